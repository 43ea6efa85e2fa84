/*
 * Starts a new game from the title and watches for the red progress bar while loading. It then
 * checks the first map: the player is sprite 0 of twelve, and the screen shows the HUD colours,
 * the kill count, the player and a unit.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
	static boolean shows(int[] screen, int rgb) {
		return Arrays.stream(screen).anyMatch(p -> p == (0xff000000 | rgb));
	}

	/** The loading screen, painted here: its paint may divide by a line count the loop thread is resetting. */
	static boolean loadingBarShown() {
		Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		try {
			// This paint runs off the event thread, so a divide by zero counts as the bar not
			// shown, and the next poll tries again.
			game.paint(image.getGraphics());
		} catch (ArithmeticException e) {
			return false;
		}
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 30, 90, 1, 1);
		return rgb[0] == 0xffff0000; // the red progress bar
	}

	@Test
	public void newGameShowsTheLoadingBarThenTheMapWithPlayerUnitsAndHud() {
		press(FIRE);
		assertEquals(GameCanvas.STATE_NEW_GAME, GameCanvas.state);
		onEventThread(() -> game.keyPressed(FIRE)); // 新的游戏
		boolean[] bar = {false};
		waitFor("play", () -> {
			// The flag is OR-ed over every poll because the loading state may last only a few of
			// them.
			bar[0] |= GameCanvas.state == GameCanvas.STATE_LOADING && loadingBarShown();
			return GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.gameState == 5;
		});
		assertTrue("the loading screen showed its progress", bar[0]);
		assertSame(GameCanvas.player, GameCanvas.sprites.elementAt(0));
		assertEquals(12, GameCanvas.sprites.size());
		waitFor("the HUD (health, rage, weapon experience), kill count, player and a unit (type 0 units flicker)", () -> {
			int[] play = screen();
			return play[2 * MainCanvas.screenWidth + 2] == 0xffc81e1e && shows(play, 0xffff00)
					&& shows(play, 0x2878dc) && shows(play, 0xf0c896);
		});
	}
}
