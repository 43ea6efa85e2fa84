/*
 * Puts the player two rows above the kind 1 monster, which must turn up and move toward him before
 * he walks into it. Its hits cost health in steps of 2 and raise rage from 100 by the same amount.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MonsterTest extends GameTestBase {
	@Test
	public void aMonsterTurnsToThePlayerComesAndHurtsHim() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		onEventThread(() -> game.placePlayer(3, 8)); // two rows above the kind 1 monster at 3,10
		Unit monster = unit(1);
		waitFor("the monster turned up to the player", () -> monster.direction == GameCanvas.UP);
		waitFor("the monster came", () -> monster.posY < 160);
		holdUntil(DOWN, "the monster", () -> player.posY + 25 >= monster.posY + monster.hitBoxY);
		waitFor("a hit", () -> player.health < 100);
		assertEquals("2 a hit", 0, (100 - player.health) % 2);
		assertEquals("rage rose by as much", 100 + 100 - player.health, player.rage);
	}
}
