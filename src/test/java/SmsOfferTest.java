/*
 * The pound key opens the refill offer (state 79), where star changes neither health nor rage and
 * pound returns to play. Killing the kind 4 boss then brings the level offer (state 77), where
 * star unlocks no level. Pound lets the boss's script go on to its story and item 18.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The billing stand-in refuses every send, so the offers grant nothing. */
public class SmsOfferTest extends GameTestBase {
	static final int STAR = 42, POUND = 35;

	@Test
	public void starGrantsNothingUnpaidAndPoundGoesBack() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		player.health = 50;
		press(POUND);
		assertEquals("the refill offer", 79, GameCanvas.state);
		press(STAR);
		assertEquals(79, GameCanvas.state);
		assertEquals(50, player.health);
		assertEquals(100, player.rage);
		press(POUND);
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);

		onEventThread(() -> game.placePlayer(14, 12)); // above and right of the kind 4 boss at 12,13
		Unit boss = unit(4);
		holdUntil(DOWN, "the boss", () -> player.posY + 25 >= boss.posY + boss.hitBoxY);
		attackUntilGone(boss);
		waitFor("the level offer", () -> GameCanvas.state == 77);
		int health = player.health;
		press(STAR);
		assertEquals(77, GameCanvas.state);
		assertEquals(1, GameCanvas.unlockedLevels);
		assertEquals(health, player.health);
		press(POUND);
		waitFor("the boss's script: its story", () -> GameCanvas.state == GameCanvas.STATE_STORY);
		waitFor("and its item, 疾风靴", () -> Arrays.stream(game.items).anyMatch(i -> i == 18));
	}
}
