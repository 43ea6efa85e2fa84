/*
 * Opens the help menu from the title and visits its three entries in turn. Entries 0 and 2 fill
 * the info popup and entry 1 the help popup, each with its page's text stripped of line breaks.
 * The painted page must be black at the top-left and hold some white pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends GameTestBase {
	@Test
	public void eachHelpEntryShowsItsPageAndRightSoftKeyGoesBack() {
		press(DOWN, FIRE);
		assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.state);
		String[] pages = {GameCanvas.introTexts[0], GameCanvas.controlHelp[0], GameCanvas.introTexts[1]};
		for (int i = 0; i < 3; i++) {
			press(FIRE);
			MenuList page = i == 1 ? game.helpPopup : game.infoPopup;
			assertEquals(i == 1 ? GameCanvas.STATE_HELP_TEXT : GameCanvas.STATE_INFO_TEXT, GameCanvas.state);
			assertEquals(pages[i].replace("\n", ""), String.join("", page.labels));
			int[] shown = screen();
			assertEquals(0xff000000, shown[0]);
			assertTrue("white text", java.util.Arrays.stream(shown).anyMatch(p -> p == 0xffffffff));
			// After going back, DOWN moves the cursor to the next entry for the next pass of the
			// loop.
			press(SOFT_RIGHT, DOWN);
			assertEquals(GameCanvas.STATE_ABOUT, GameCanvas.state);
		}
		press(SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_TITLE, GameCanvas.state);
	}
}
