import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** 保存退出 is PauseMenuTest's, the save point's ']' TalkAndPickupTest's, what Continue reads ContinueTest's. */
public class SavingTest extends GameTestBase {
	static int killCountSaved() {
		byte[] save = record("S1");
		return ByteBuffer.wrap(save, save.length - 32, 4).getInt();
	}

	@Test
	public void theEndOfLoadingAndTheScriptSaveWriteS1() {
		assertNull(record("S1"));
		startNewGame();
		assertEquals("the end of loading saved", 0, killCountSaved());
		game.killCount = 2;
		onEventThread(() -> game.executeCommand("2")); // /end.s's last line
		assertEquals(2, killCountSaved());
		assertEquals(GameCanvas.STATE_TITLE, GameCanvas.state);
	}
}
