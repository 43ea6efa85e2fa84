/*
 * Starts a new game, then walks into the first character, three pickups and a save point, checking
 * the gift in the inventory, the "gift" script variable, health, rage, speed step and the saved
 * record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TalkAndPickupTest extends GameTestBase {
	static boolean owns(int item) {
		// Scans game.items in order and returns false when the list is empty.
		for (int i : game.items) {
			if (i == item) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void walkingIntoTheNpcThePickupsAndTheSavePointRunsTheirScripts() {
		startNewGame();
		PlayerAvatar player = GameCanvas.player;
		holdUntil(RIGHT, "the old man's words", () -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
		assertTrue(GameCanvas.popupLines[0].startsWith("老者"));
		press(FIRE);
		waitFor("his gift, the helmet 金盔", () -> owns(2) && game.getVariable("gift") == 1);

		player.health = 10;
		holdUntil(DOWN, "below the old man", () -> player.posY > 56);
		holdUntil(RIGHT, "the three pickups", () -> unit(6) == null && unit(7) == null && unit(8) == null);
		// Health was set to 10 above, so the two healing pickups give 10 + 50 + 30 = 90.
		assertEquals("healed by 50 and 30", 90, player.health);
		assertEquals("rage filled by 100 and 50", 250, player.rage);

		// The S1 record is read before using the save point, so a differing record afterwards
		// shows the save point wrote it.
		byte[] saved = record("S1");
		onEventThread(() -> game.placePlayer(9, 4)); // under the save point
		holdUntil(UP, "the save point's message", () -> GameCanvas.state == GameCanvas.STATE_MESSAGE);
		assertEquals(player.maxHp, player.health);
		assertEquals("speed step raised", 100, player.speedStep);
		assertFalse("saved here", java.util.Arrays.equals(saved, record("S1")));
	}
}
