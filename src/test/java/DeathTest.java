/*
 * Starts a run with 1 health and walks the player down into the kind 1 monster until their boxes
 * meet. The monster's hit must take health below zero, run the end script and show its message,
 * then return to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest extends GameTestBase {
	@Test
	public void healthBelowZeroRunsEndScriptBackToTheTitle() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		player.health = 1;
		onEventThread(() -> game.placePlayer(3, 8)); // two rows above the kind 1 monster at 3,10
		Unit monster = unit(1);
		holdUntil(DOWN, "the monster", () -> player.posY + 25 >= monster.posY + monster.hitBoxY);
		waitFor("/end.s's message", () -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
		assertEquals("/end.s", game.currentScript);
		assertTrue(String.join("", GameCanvas.popupLines).startsWith("胜败乃兵家常事"));
		waitFor("the title", () -> GameCanvas.state == GameCanvas.STATE_TITLE);
	}
}
