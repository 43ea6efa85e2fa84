/*
 * Feeds script texts to loadScript and waits for game state 5, the play state the engine returns
 * to when a script ends. It checks variables, conditions, labels, splitting of lines on CR, and
 * the end marker.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest extends GameTestBase {
	/** Runs a script text through loadScript and the script engine, as a pak's script runs. */
	static void run(String text) {
		// Every entry name yields the same text, so the script name passed to loadScript has no
		// effect on what runs.
		PakArchive pak = new PakArchive("/test", true) {
			public byte[] loadBytes(String entry) {
				return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			}
		};
		onEventThread(() -> game.loadScript(pak, "/t.s"));
		waitFor("the script to end", () -> GameCanvas.gameState == 5);
	}

	@Test
	public void variablesConditionsLabelsAndLineSplitting() {
		startNewGame();
		int attack = GameCanvas.player.attack;
		run("top:\r\n7x,1\r7X,5\r9x<2\r8x,7\ra\r8x,50:\r9x=1\r8x,100\ra\r9x>6\r7y,3\rk5\ra\r"
				+ "9nothing\r7z,1\ra\r;\r7w,1\r");
		assertEquals("7 X repeats x (names ignore case): the first stays; the label is skipped", 7, game.getVariable("x"));
		assertEquals(3, game.getVariable("y"));
		assertEquals(attack + 5, GameCanvas.player.attack);
		assertEquals("no operator: false", -1, game.findVariable("z"));
		assertEquals("';' ends the script", -1, game.findVariable("w"));
		assertFalse(game.evaluateCondition("y!3"));
		assertTrue(game.evaluateCondition("y!4"));
		assertFalse("x!=7 reads variable x! (0)", game.evaluateCondition("x!=7"));
		assertTrue("unknown names and non-numbers read 0", game.evaluateCondition("q=abc"));
		// Both commands sit on one line here, so v is created but left at 0.
		run("7v,1\n8v,2\n");
		assertEquals("LF alone does not split lines", 0, game.getVariable("v"));
		assertTrue(game.findVariable("v") >= 0);
	}
}
