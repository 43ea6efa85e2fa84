/*
 * Opens the pause menu with the left soft key and checks its labels, the return to play, and the
 * help page and the way back. Last, it saves and quits to the title. The kill count of 9 must
 * appear in S1 as the big-endian int starting 32 bytes before the record's end.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PauseMenuTest extends GameTestBase {
	@Test
	public void pauseMenuReturnsShowsHelpAndSavesToTheTitle() {
		startNewGame();
		press(SOFT_LEFT);
		assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.state);
		assertArrayEquals(GameCanvas.pauseMenuItems, game.pauseMenu.labels);
		press(FIRE); // 返回游戏
		assertEquals(GameCanvas.STATE_PLAY, GameCanvas.state);
		press(SOFT_LEFT, DOWN, FIRE); // 操作说明
		assertEquals(GameCanvas.STATE_HELP_TEXT, GameCanvas.state);
		assertEquals(GameCanvas.controlHelp[0].replace("\n", ""), String.join("", game.helpPopup.labels));
		press(SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_PAUSE, GameCanvas.state);
		game.killCount = 9; // 游戏设置 is SettingsTest's
		press(DOWN, DOWN, FIRE); // 保存退出
		assertEquals(GameCanvas.STATE_TITLE, GameCanvas.state);
		byte[] save = record("S1");
		assertEquals(9, ByteBuffer.wrap(save, save.length - 32, 4).getInt());
	}
}
