/*
 * Walks DOWN through menu indices 1, 2, 3 and back to 0, then UP from 0 wraps to 3, all while
 * staying on the title screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest extends GameTestBase {
	@Test
	public void upAndDownWalkTheFourEntriesAndWrap() {
		int[] down = {1, 2, 3, 0};
		for (int expected : down) {
			press(DOWN);
			assertEquals(expected, game.menuIndex);
		}
		press(UP);
		assertEquals(3, game.menuIndex);
		assertEquals(GameCanvas.STATE_TITLE, GameCanvas.state);
	}
}
