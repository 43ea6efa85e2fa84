/*
 * Reads the private loop thread by reflection, wraps up from the first title entry to the last,
 * and fires it. The loop thread must end, the state must become -1, and MicroEmulator must no
 * longer hold a context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {
	@Test
	public void exitEntryEndsTheLoopAndDestroysTheMidlet() throws Exception {
		java.lang.reflect.Field loop = GameCanvas.class.getDeclaredField("loopThread");
		loop.setAccessible(true);
		Thread thread = (Thread) loop.get(game);
		assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
		press(UP); // wraps from 开始游戏 to 退出游戏
		onEventThread(() -> game.keyPressed(FIRE));
		waitFor("the loop to end", () -> !thread.isAlive());
		assertEquals(-1, GameCanvas.state);
		assertNull("MicroEmulator dropped the destroyed MIDlet", MIDletBridge.getMIDletContext(GameMIDlet.instance));
	}
}
