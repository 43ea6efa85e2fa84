/*
 * Plays Continue with no save first, which shows a message and falls back to the new-game menu. It
 * then starts a run, walks right, and sets rage, equipment, weapon level and experience, one item
 * and the kill count on the event thread. It saves and quits from the pause menu, then continues.
 * The restored run must match the map, script, position, view offset and every value set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends GameTestBase {
	@Test
	public void withoutSaveSaysSoThenBringsBackMapPositionStatsItemsAndEquipment() {
		press(FIRE, DOWN, FIRE); // 继续游戏
		assertEquals("没有保存数据！", String.join("", game.messagePopup.labels));
		waitFor("the popup to close", () -> GameCanvas.state == GameCanvas.STATE_NEW_GAME);
		press(SOFT_RIGHT, FIRE, FIRE); // back to the title, 新的游戏
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.gameState == 5);
		int startX = GameCanvas.player.posX;
		hold(RIGHT, 200);
		onEventThread(() -> {
			GameCanvas.player.rage = 150;
			GameCanvas.player.equipment[0] = 1;
			GameCanvas.player.weaponLevel[0] = 3;
			GameCanvas.player.weaponExp[0] = 40;
			game.items[3] = 1;
			game.killCount = 4;
		});
		int x = GameCanvas.player.posX, y = GameCanvas.player.posY, viewX = game.viewX;
		assertTrue(x > startX);
		press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE); // 保存退出
		waitFor("the title", () -> GameCanvas.state == GameCanvas.STATE_TITLE);
		// With the bag cleared here, the expected items 6, 7, 8 and 1 can only come back through
		// Continue's load.
		java.util.Arrays.fill(game.items, 0); // as in a new run
		press(FIRE, DOWN, FIRE); // 继续游戏
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.gameState == 5);
		assertEquals("/d1.pak", game.savedMapName);
		assertEquals("/d1.s", game.scriptName);
		assertArrayEquals(new int[] {x, y, viewX}, new int[] {GameCanvas.player.posX, GameCanvas.player.posY, game.viewX});
		assertEquals(150, GameCanvas.player.rage);
		assertEquals(4, game.killCount);
		assertEquals(40, GameCanvas.player.weaponExp[0]);
		assertEquals(3, GameCanvas.player.weaponLevel[0]);
		assertEquals("the spear's 25 and 2 a weapon level", 25 + 6, GameCanvas.player.equipAttack);
		assertArrayEquals(new int[] {6, 7, 8, 1}, java.util.Arrays.copyOf(game.items, 4));
		assertEquals(1, GameCanvas.player.equipment[0]);
	}
}
