/*
 * Turns music and weather off from the title's option menu, and SG1's first two bytes must follow.
 * During play it turns weather back on from the pause menu's settings. A new GameCanvas must then
 * replace a changed static saveData with the stored bytes and set weatherOn from them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest extends GameTestBase {
	@Test
	public void titleAndPauseSettingsToggleMusicAndWeatherAndKeepThemInSG1() {
		press(DOWN, DOWN, FIRE);
		assertEquals(GameCanvas.STATE_OPTION, GameCanvas.state);
		assertArrayEquals(new String[] {"音乐音效:开", "天气效果:开"}, game.optionMenu.labels);
		press(FIRE, DOWN, FIRE);
		assertArrayEquals(new String[] {"音乐音效:关", "天气效果:关"}, game.optionMenu.labels);
		assertFalse(GameCanvas.weatherOn);
		assertArrayEquals(new byte[] {0, 0, 1, 0}, record("SG1"));
		press(SOFT_RIGHT, UP, UP);
		startNewGame();
		press(SOFT_LEFT, DOWN, DOWN, FIRE);
		assertEquals(GameCanvas.STATE_GAME_OPTION, GameCanvas.state);
		press(DOWN, FIRE);
		assertArrayEquals(new String[] {"音乐音效:关", "天气效果:开"}, game.optionMenu.labels);
		assertTrue(GameCanvas.weatherOn);
		assertArrayEquals("a save exists since the end of loading", new byte[] {0, 1, 1, 1}, record("SG1"));
		// the next run reads them back
		GameCanvas.saveData = new byte[] {1, 0, 1, 1};
		GameCanvas.weatherOn = false;
		onEventThread(() -> new GameCanvas());
		assertArrayEquals(new byte[] {0, 1, 1, 1}, GameCanvas.saveData);
		assertTrue(GameCanvas.weatherOn);
	}
}
