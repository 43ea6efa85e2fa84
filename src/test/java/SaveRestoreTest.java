/*
 * Calls the private saveUnlockedLevels twice by reflection, first with 3 levels and then with 4.
 * The BGM store's single record must then carry 4 at byte 4, and a new GameCanvas must read 4 back
 * into the static count.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class SaveRestoreTest extends GameTestBase {
	@Test
	public void unlockedLevelsAreKeptInBGMForTheNextRun() throws Exception {
		assertEquals("no store yet: one level", 1, GameCanvas.unlockedLevels);
		// written only after a paid text message, which the stand-in never grants
		Method save = GameCanvas.class.getDeclaredMethod("saveUnlockedLevels");
		save.setAccessible(true);
		GameCanvas.unlockedLevels = 3;
		save.invoke(game);
		GameCanvas.unlockedLevels = 4;
		save.invoke(game);
		assertEquals("the one record is rewritten", 4, record("BGM")[4]);
		GameCanvas.unlockedLevels = 1;
		onEventThread(() -> new GameCanvas());
		assertEquals(4, GameCanvas.unlockedLevels);
	}
}
