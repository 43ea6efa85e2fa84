/*
 * Runs in name order on one shared run: a level 9 weapon first ignores full experience, then
 * armour pieces with no weapon set the stats and the bare-handed tables. Last come the bag rules
 * of canReceiveItem, giveItem and a chest. The fixed order keeps the bag from being filled until
 * the final test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Item and equipment rules: weapon levels, equipping, and which items are given where. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemRulesTest extends GameTestBase {
	@BeforeClass
	public static void play() {
		startNewGame();
	}

	@Test
	public void aWeaponAtLevelNineLevelsNoFurther() {
		PlayerAvatar player = GameCanvas.player;
		player.weaponLevel[0] = 9;
		// The caps are refreshed after the level is set, so cap 300 matches level 9.
		game.updateWeaponLevels();
		assertEquals(300, game.levelCaps[0]);
		int bonus = player.equipAttack;
		// Experience at the cap followed by a hit must change neither the level nor the attack
		// bonus at level 9.
		player.weaponExp[0] = 300;
		press(FIRE);
		sleep(1000);
		assertEquals(9, player.weaponLevel[0]);
		assertEquals("no level-up bonus", bonus, player.equipAttack);
		assertTrue("kept full", player.weaponExp[0] >= 300);
	}

	@Test
	public void equippingAHelmetArmourBootsAndNoWeaponSetsStatsAndTables() {
		PlayerAvatar player = GameCanvas.player;
		game.items[3] = 5; // 无双盔, health 20
		game.items[4] = 15; // 无双甲, defense 50
		game.items[5] = 20; // 无双靴, speed 3
		// The screen opens on the helmet row: RIGHT picks the helmet, each DOWN moves one row,
		// LEFT steps the weapon back to none, and RIGHT picks the armour and then the boots.
		press(SOFT_RIGHT, RIGHT, DOWN, LEFT, DOWN, RIGHT, DOWN, RIGHT, SOFT_LEFT);
		assertArrayEquals(new int[] {5, 0, 15, 20}, player.equipment);
		// Worked stats: max health 100 + 20, attack 20 with no weapon, defence 20 + 50, and speed
		// 3 + 3.
		assertEquals(120, player.maxHp);
		assertEquals(20, player.attack);
		assertEquals(70, player.defense);
		assertEquals(6, player.moveSpeed);
		assertEquals("the bare-handed tables", 17, player.frameTable.length);
		int exp = player.weaponExp[0];
		assertEquals("no combo bare-handed", "44", "" + pressSeeing(FIRE) + pressSeeing(FIRE));
		assertEquals(exp, player.weaponExp[0]);
	}

	@Test
	public void itemsGoToTheFirstFreeSlotButNotWhenOwnedNeverGivenOrFull() {
		game.items[1] = 0; // the bow 7 dropped
		// Item 6 stays in another slot, so it counts as owned even though slot 1 is empty.
		assertFalse("owned", game.canReceiveItem(6));
		for (int never : new int[] {7, 9, 10}) {
			assertFalse("never given", game.canReceiveItem(never));
		}
		assertTrue(game.canReceiveItem(3));
		onEventThread(() -> game.giveItem(3));
		assertEquals(3, game.items[1]);
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY);

		// With every slot holding 1 there is no free slot, so breaking the kind 12 chest must
		// leave the bag and the play state unchanged.
		Arrays.fill(game.items, 1);
		assertFalse(game.hasFreeItemSlot());
		onEventThread(() -> game.placePlayer(12, 3)); // left of the chest
		attackUntilGone(unit(12));
		sleep(300);
		assertEquals("a full bag takes nothing from the chest", GameCanvas.STATE_PLAY, GameCanvas.state);
		assertTrue(Arrays.stream(game.items).allMatch(i -> i == 1));
	}
}
