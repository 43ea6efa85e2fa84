/*
 * Checks that number keys 2, 8 and 5 move and choose like the arrows and fire, and that clear
 * (-11) maps to the right soft key and goes back. The left soft key must choose on the title, and
 * in play releasing any key must stop walking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeyMappingTest extends GameTestBase {
	static final int KEY_2 = 50, KEY_5 = 53, KEY_8 = 56, CLEAR = -11;

	@Test
	public void numberKeysClearAndSoftKeysMapToTheirActions() {
		assertEquals(SOFT_RIGHT, MainCanvas.mapKey(CLEAR));
		press(KEY_8);
		assertEquals(1, game.menuIndex);
		press(KEY_2);
		assertEquals(0, game.menuIndex);
		press(KEY_5);
		assertEquals(GameCanvas.STATE_NEW_GAME, GameCanvas.state);
		press(CLEAR);
		assertEquals("clear goes back like the right soft key", GameCanvas.STATE_TITLE, GameCanvas.state);
		press(SOFT_LEFT);
		assertEquals("the left soft key chooses on the title", GameCanvas.STATE_NEW_GAME, GameCanvas.state);
		press(KEY_5); // 新的游戏
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.gameState == 5);
		press(KEY_5);
		// One attack gives the weapon 1 experience, so a count of 1 shows that key 5 attacked.
		assertEquals("5 attacks like fire", 1, GameCanvas.player.weaponExp[0]);
		onEventThread(() -> {
			game.keyPressed(RIGHT);
			game.keyPressed(DOWN);
			game.keyReleased(KEY_5);
		});
		assertFalse("any release stops walking", GameCanvas.keyRightHeld || GameCanvas.keyDownHeld);
	}
}
