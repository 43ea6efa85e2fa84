/*
 * Checks blocking rules on one game shared by every test, started once in play. The map tests
 * change single map bytes and player fields on the event thread, then restore them. They cover
 * which cells are walkable, the map edge clearing the player's target, dying units passing through
 * others, and bumping an NPC while the player is dead or a script runs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Collision and blocking rules: isWalkable, canMoveTo's map edge and its unit checks. */
public class CollisionRulesTest extends GameTestBase {
	@BeforeClass
	public static void play() {
		startNewGame();
	}

	@Test
	public void aCellBlocksWhenZeroOrNegativeOnEitherLayer() {
		// Cell 85 keeps its two layer bytes at 4 + 2 * 85 = 174 and 175.
		int cell = 4 + 2 * (5 * 16 + 5); // floor at 5,5
		byte[] map = game.mapData;
		assertTrue(game.isWalkable(5 * 16 + 5));
		assertFalse("the wall", game.isWalkable(7 * 16 + 5));
		assertFalse("off the map data", game.isWalkable(100000));
		boolean[] walkable = new boolean[2];
		// Each changed byte is set back, since later tests share this map.
		onEventThread(() -> {
			map[cell + 1] = -1;
			walkable[0] = game.isWalkable(5 * 16 + 5);
			map[cell + 1] = 0;
			map[cell] = 0;
			walkable[1] = game.isWalkable(5 * 16 + 5);
			map[cell] = 1;
		});
		assertFalse("negative on layer 1", walkable[0]);
		assertFalse("zero on layer 0", walkable[1]);
	}

	@Test
	public void leavingTheMapIsBlockedAndDropsThePlayersTarget() {
		PlayerAvatar player = GameCanvas.player;
		boolean[] free = new boolean[1];
		int[] target = new int[1];
		onEventThread(() -> {
			int x = player.posX;
			byte direction = player.direction;
			game.targetSpriteId = 5;
			// At x 2, facing left, the next step leaves the map.
			player.posX = 2;
			player.direction = GameCanvas.LEFT;
			free[0] = game.canMoveTo(player);
			target[0] = game.targetSpriteId;
			player.posX = x;
			player.direction = direction;
		});
		assertFalse(free[0]);
		assertEquals(-1, target[0]);
	}

	@Test
	public void aDyingUnitPassesThroughUnits() {
		PlayerAvatar player = GameCanvas.player;
		boolean[] free = new boolean[2];
		onEventThread(() -> {
			Unit chest = game.spawnSprite(12, 1, 5, 2, false); // x 80, right of the player
			int x = player.posX, y = player.posY;
			// Here the player stands against the chest, so only the unit check decides.
			player.posX = 63;
			player.posY = 48;
			player.direction = GameCanvas.RIGHT;
			free[0] = game.canMoveTo(player);
			// Animation state 7 marks the player as dying.
			player.animState = 7;
			free[1] = game.canMoveTo(player);
			player.animState = 0;
			player.posX = x;
			player.posY = y;
			game.removeSprite(chest.unitId);
		});
		assertFalse("the chest blocks", free[0]);
		assertTrue("but not a dying unit", free[1]);
	}

	@Test
	public void bumpingStartsNoScriptWhileOneRunsOrThePlayerIsDead() {
		PlayerAvatar player = GameCanvas.player;
		Unit npc = unit(9);
		player.health = 0;
		holdUntil(RIGHT, "the old man", () -> player.posX + 18 >= npc.posX);
		hold(RIGHT, 200);
		assertNotEquals("dead", "/npc.s", game.currentScript);
		player.health = 100;
		// With gameState 4 a script counts as running, so bumping again starts none; the player
		// still stops 18 pixels left of the old man.
		GameCanvas.gameState = 4;
		hold(RIGHT, 200);
		GameCanvas.gameState = 5;
		assertNotEquals("a script holds", "/npc.s", game.currentScript);
		assertEquals("against the old man", npc.posX - 18, player.posX);
	}
}
