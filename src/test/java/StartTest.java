import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class StartTest extends GameTestBase {
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void titleShowsBackgroundAndSelectedLabelAndStartsTheTitleTrack() throws Exception {
		int[] title = screen();
		int w = MainCanvas.screenWidth;
		assertEquals(pixel(GameCanvas.menuBackground, 0, 0), title[0]);
		// the label of entry 0 is drawn at (29, 73); the background shows beside it
		assertEquals(pixel(GameCanvas.menuLabelImages[0], 35, 9), title[(73 + 9) * w + 29 + 35]);
		assertEquals(title[0], title[(73 + 9) * w + 29 + 75]);
		// music is on, and the title asked the player for the title track (no audio device here)
		assertEquals(1, GameCanvas.saveData[0]);
		assertNotNull(game.soundPlayer.inputStream);
		assertTrue(MidiSystem.getSequence(GameMIDlet.class.getResourceAsStream("/bg.mid")).getMicrosecondLength() > 2000000);
	}
}
