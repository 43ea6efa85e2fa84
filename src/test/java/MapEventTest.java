/*
 * Places the player above the event cell at 8,8 and walks down onto it. The first visit runs the
 * branch that sets n to 1, spawns two monsters and turns on warnings and rain. Leaving and
 * stepping back runs the second branch, which sets n to 2 and starts falling stones and snow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapEventTest extends GameTestBase {
	@Test
	public void steppingOntoTheEventCellRunsItsScriptAgainstItsVariable() {
		startNewGame();
		onEventThread(() -> game.placePlayer(8, 5)); // above the gap in the wall, the event at 8,8 below
		int units = GameCanvas.sprites.size();
		holdUntil(DOWN, "the story", () -> GameCanvas.state == GameCanvas.STATE_STORY);
		press(FIRE);
		waitFor("the first branch's end", () -> game.getVariable("n") == 1);
		assertEquals("two monsters spawned", units + 2, GameCanvas.sprites.size());
		assertTrue("warning squares", GameCanvas.showWarnings);
		assertTrue("rain", GameCanvas.rainOn);
		holdUntil(UP, "the cell left", () -> GameCanvas.player.posY < 100);
		holdUntil(DOWN, "the second branch's message", () -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
		waitFor("the second branch's end", () -> game.getVariable("n") == 2);
		assertTrue("falling stones", GameCanvas.stoneFall);
		assertTrue("snow", GameCanvas.snowOn);
	}
}
