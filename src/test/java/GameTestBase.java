import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game once per test class (each class runs in its own JVM) in a headless
 * MicroEmulator, with the record stores in memory, and plays it through the phone's keys.
 */
public abstract class GameTestBase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas game;

	@BeforeClass
	public static void startGame() {
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		waitFor("the title", () -> GameMIDlet.gameCanvas != null && GameCanvas.state == GameCanvas.STATE_TITLE);
		game = GameMIDlet.gameCanvas;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs on the phone's event thread, as its keys and paints do, and waits for it. */
	static void onEventThread(Runnable task) {
		final boolean[] done = {false};
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
			task.run();
			done[0] = true;
		});
		waitFor("the event thread", () -> done[0]);
	}

	/** Presses and releases each key, letting a few frames run after each. */
	static void press(int... keys) {
		for (int key : keys) {
			hold(key, 60);
			sleep(100);
		}
	}

	static void hold(int key, long ms) {
		onEventThread(() -> game.keyPressed(key));
		sleep(ms);
		onEventThread(() -> game.keyReleased(key));
		sleep(50);
	}

	/** What the screen shows now, painted into an image of the game's size. */
	static int[] screen() {
		Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		onEventThread(() -> game.paint(image.getGraphics()));
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** Record 1 of a record store, or null when the store has no record. */
	static byte[] record(String store) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds a key until the condition holds, then releases it. */
	static void holdUntil(int key, String what, Condition condition) {
		onEventThread(() -> game.keyPressed(key));
		waitFor(what, condition);
		onEventThread(() -> game.keyReleased(key));
	}

	/** The first unit of that kind on the map, or null. */
	static Unit unit(int kind) {
		for (int i = 1; i < GameCanvas.sprites.size(); i++) {
			Unit u = (Unit) GameCanvas.sprites.elementAt(i);
			if (u.kind == kind) {
				return u;
			}
		}
		return null;
	}

	/** Presses and releases a key once the player is idle; gives the player's action right after the press. */
	static int pressSeeing(int key) {
		waitFor("the player idle", () -> GameCanvas.player.animState == 0);
		int[] action = new int[1];
		onEventThread(() -> {
			game.keyPressed(key);
			action[0] = GameCanvas.player.animState;
		});
		onEventThread(() -> game.keyReleased(key));
		return action[0];
	}

	/** Attacks with fire until the unit has left the map. */
	static void attackUntilGone(Unit target) {
		for (int i = 0; i < 40 && GameCanvas.sprites.contains(target); i++) {
			press(FIRE);
		}
		waitFor("the unit gone", () -> !GameCanvas.sprites.contains(target));
	}

	/** Title, 开始游戏, 新的游戏: waits until the first map is in play. */
	static void startNewGame() {
		press(FIRE, FIRE);
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAY && GameCanvas.gameState == 5);
	}
}
