import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest extends GameTestBase {
	@Test
	public void theRightSoftKeyBrowsesTheLeftEquipsAndTheBladeChangesTheAttack() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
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
		assertSame("the blade's tables", player.frameTable[37], player.frameTable[33]);
		assertEquals(40, player.attack);
		assertEquals("the blade's three-hit combo", "456", "" + pressSeeing(FIRE) + pressSeeing(FIRE) + pressSeeing(FIRE));
		assertEquals("its own experience", 3, player.weaponExp[2]);
	}
}
