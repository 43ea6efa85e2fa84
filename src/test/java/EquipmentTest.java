/*
 * Drives the equipment screen with the soft keys. Browsing to the blade previews its stats without
 * equipping it, and the left soft key equips it. The blade brings its own frame tables, three-hit
 * combo, experience slot and skill pose. Last, it gives all five helmets and steps one past the
 * last to unequip the helmet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest extends GameTestBase {
	@Test
	public void theRightSoftKeyBrowsesTheLeftEquipsAndTheBladeChangesTheAttack() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		// The spear's tables are kept here to show that equipping replaces them with a different
		// array.
		short[][] spearTables = player.frameTable;
		assertEquals(45, player.attack);
		press(SOFT_RIGHT, DOWN, RIGHT, RIGHT); // the weapons' row, 流云刀 (8) highlighted
		assertEquals(GameCanvas.STATE_EQUIP, GameCanvas.state);
		assertEquals(8, game.weaponList[game.weaponIndex]);
		waitFor("its preview: attack 20 + 20", () -> player.attack == 40 && player.maxHp == 110);
		press(SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);
		assertEquals("left unchanged", 6, player.equipment[1]);

		press(SOFT_RIGHT, RIGHT, RIGHT, SOFT_LEFT);
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);
		assertEquals("the blade equipped", 8, player.equipment[1]);
		assertNotSame("the blade's tables", spearTables, player.frameTable);
		assertEquals(40, player.attack);
		assertEquals("the blade's three-hit combo", "456", "" + pressSeeing(FIRE) + pressSeeing(FIRE) + pressSeeing(FIRE));
		// Three hits with the blade count in weapon slot 2, not in the spear's slot 0.
		assertEquals("its own experience", 3, player.weaponExp[2]);
		// Rage 200 and weapon level 3 are set so that key 2 starts skill 2 rather than a plain
		// attack.
		player.rage = 200;
		player.weaponLevel[2] = 3;
		hold(UP, 60);
		assertEquals(GameCanvas.UP, player.direction);
		assertEquals("the blade's skill 2", 12, pressSeeing(50));
		waitFor("its pose", () -> player.animIndex == 37 || player.animIndex == 33);
		assertEquals("facing up, the row of the other weapons", 37, player.animIndex);
		waitFor("the skill's end", () -> player.animState == 0);

		// all five helmets: one step past the fifth is none
		onEventThread(() -> {
			for (int i = 0; i < 5; i++) {
				// Inventory slots 10 to 14 receive helmets 1 to 5.
				game.items[10 + i] = i + 1;
			}
		});
		press(SOFT_RIGHT, UP);
		// At most six steps right are enough to stop on helmet 5, wherever the list starts.
		for (int i = 0; i < 6 && game.helmetList[game.helmetIndex] != 5; i++) {
			press(RIGHT);
		}
		press(SOFT_LEFT);
		assertEquals(5, player.equipment[0]);
		press(SOFT_RIGHT, RIGHT, SOFT_LEFT);
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);
		assertEquals(0, player.equipment[0]);
	}
}
