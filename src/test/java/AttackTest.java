/*
 * Plays one new game through the attack path: three fire presses show the combo frames 4, 5 and 6
 * and add 3 spear experience. Then it kills monster 1 from above and breaks chest 12 for one new
 * item. Finally one hit from 49 experience levels the weapon.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class AttackTest extends GameTestBase {
	@Test
	public void fireCombosHitsKillsBreaksTheChestAndLevelsTheWeapon() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		assertEquals("the spear's three-hit combo", "456", "" + pressSeeing(FIRE) + pressSeeing(FIRE) + pressSeeing(FIRE));
		assertEquals(3, player.weaponExp[0]);

		onEventThread(() -> game.placePlayer(3, 8)); // two rows above the kind 1 monster
		Unit monster = unit(1);
		holdUntil(DOWN, "the monster", () -> player.posY + 25 >= monster.posY + monster.hitBoxY);
		press(FIRE);
		assertTrue("its health fell", monster.health < 40);
		attackUntilGone(monster);
		assertEquals(1, game.killCount);

		onEventThread(() -> game.placePlayer(12, 3)); // left of the chest
		long owned = Arrays.stream(game.items).filter(i -> i != 0).count();
		attackUntilGone(unit(12));
		waitFor("the chest's item", () -> Arrays.stream(game.items).filter(i -> i != 0).count() == owned + 1);
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY);

		// One more hit from 49 reaches level 2, which resets experience to 0.
		player.weaponExp[0] = 49;
		press(FIRE);
		waitFor("武器升级", () -> game.upgradeFlash);
		waitFor("level 2", () -> player.weaponLevel[0] == 2 && player.weaponExp[0] == 0);
		assertEquals(80, game.levelCaps[0]);
	}
}
