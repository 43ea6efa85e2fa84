import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void titleShowsBackgroundAndMenuThenNewGameReachesTheMap() {
		int[] title = screen();
		assertNotEquals(0, title[0]);
		startNewGame();
		assertNotNull(GameCanvas.player);
	}
}
