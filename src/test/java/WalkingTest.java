/*
 * Holds direction keys on a new game and checks the player stops at the top wall and again at a
 * placed chest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkingTest extends GameTestBase {
	@Test
	public void directionKeysMoveAndScrollUntilAWallOrAUnitBlocks() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		holdUntil(UP, "the top wall (y < 16)", () -> player.posY == 18);
		// Holding 200 ms more shows the position is held, not just reached.
		hold(UP, 200);
		assertEquals("held by the wall", 18, player.posY);
		onEventThread(() -> game.executeCommand("<12,d,5,1,false")); // a chest at x 80
		holdUntil(RIGHT, "the chest", () -> player.posX == 63);
		hold(RIGHT, 200);
		assertEquals("held by the chest", 63, player.posX);
		assertEquals("the map scrolled with the player", -12, game.viewX);
	}
}
