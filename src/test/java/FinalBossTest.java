/*
 * Walks the player down from just above the final boss (kind 15) until they meet, then attacks
 * until it leaves the sprite list. The game-over state must follow with its image loaded, and then
 * the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinalBossTest extends GameTestBase {
	@Test
	public void killingTheFinalBossShowsTheGameOverPanelThenTheTitle() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		onEventThread(() -> game.placePlayer(3, 12)); // above the final boss at 3,13, below the kind 1 monster
		Unit boss = unit(15);
		holdUntil(DOWN, "the boss", () -> player.posY + 25 >= boss.posY + boss.hitBoxY);
		attackUntilGone(boss);
		waitFor("the game-over panel", () -> GameCanvas.state == GameCanvas.STATE_GAME_OVER && game.overImage != null);
		waitFor("the title", () -> GameCanvas.state == GameCanvas.STATE_TITLE);
	}
}
