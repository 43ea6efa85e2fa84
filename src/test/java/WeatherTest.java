/*
 * Counts the screen pixels drawn in each weather mode's overlay colour, expecting some while
 * weather is on and none once it is disabled.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class WeatherTest extends GameTestBase {
	static final int[] RAIN_SNOW_OVERLAY = {0x78a0ff, 0xffffff, 0xaaaabe};

	static long shown(int mode) {
		onEventThread(() -> game.executeCommand("p" + mode));
		sleep(200);
		// The colour table is indexed from mode 1, and the alpha byte is added so colours match
		// opaque screen pixels.
		return Arrays.stream(screen()).filter(p -> p == (0xff000000 | RAIN_SNOW_OVERLAY[mode - 1])).count();
	}

	@Test
	public void rainSnowAndOverlayShowOnlyWhileWeatherIsOn() {
		startNewGame(); // the map's script turns weather off (p0); MapEventTest starts it from the event cell
		for (int mode = 1; mode <= 3; mode++) {
			assertTrue("weather " + mode, shown(mode) > 0);
		}
		onEventThread(() -> game.setWeatherEnabled(false));
		for (int mode = 1; mode <= 3; mode++) {
			assertEquals("weather " + mode, 0, shown(mode));
		}
	}
}
