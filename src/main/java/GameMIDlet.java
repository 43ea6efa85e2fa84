import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the one game screen and shows it.
 */
public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static GameCanvas gameCanvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
		}
		// The canvas's showNotify repaints at once, and MicroEmulator calls it before the new screen
		// is current: an empty screen shown first gives that repaint a current screen.
		Display.getDisplay(this).setCurrent(new Form(""));
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Ends the MIDlet. */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
