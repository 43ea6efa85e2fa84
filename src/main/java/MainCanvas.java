/*
 * Holds the game's shared screen settings, key codes, fonts and random source as static fields,
 * and provides static helpers for drawing and key translation. The constructor switches to full
 * screen and writes per-platform layout numbers into those statics, so they match the platform
 * only after a MainCanvas has been built. mapKey uses the same platform value to translate raw key
 * codes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {

	public static String copyright = "(C)2005 Example Games";
	public static final byte
		KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52,
		KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57,
		KEY_STAR = 42, KEY_POUND = 35, KEY_CLEAR = -11;
	/**
	 * Each raw code pairs with the action code at the same index in actionKeyCodes, for example
	 * raw 6 with -2 (ACTION_DOWN).
	 */
	public static final byte[] rawKeyCodes = new byte[]{1, 6, 2, 5, 20, 22, 21};
	public static final byte[] actionKeyCodes = new byte[]{
		-1, -2, -3, -4, -5, -6, -7
	};
	public static final byte
		ACTION_UP = -1, ACTION_DOWN = -2,
		ACTION_LEFT = -3, ACTION_RIGHT = -4, ACTION_FIRE = -5,
		ACTION_SOFT_LEFT = -6, ACTION_SOFT_RIGHT = -7;
	Command confirmCommand = new Command("确定", Command.OK, 0);
	Command backCommand = new Command("返回", Command.BACK, 0);

	public static byte platform;
	public static final byte
		STATE_INIT = 0, STATE_GAME = 1,
		STATE_PAUSE = 2;
	/**
	 * These starting values are overwritten for width, height and the fields each platform case
	 * sets when the constructor runs.
	 */
	public static int
		screenWidth = 176, screenHeight = 208,
		cameraX = 128, cameraY = 128,
		optionWidthPad = 0, speedA = 0, labelLiftY = 0, offsetY = 0, timerStart = 0,
		textWidthPad = 0, transparentColor = -1, hudOffset = 0, hudY = 0,
		titleLabelOffsetX = 0, titleLabelLiftY = 0, hintLiftY = 0;
	public static int
		COLOR_WHITE = 0xffffff;
	public static boolean isLowRes = false;
	public static final byte ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	public static final Font
		smallFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL
		),
		largeFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE
		);
	public static Random random = new Random();
	public static String dataPath = "/mask";

	/** 画像描画 */
	public static void drawImageIfPresent(Graphics g, Image i, int x, int y) {
		// A missing image is skipped, so callers may pass images that failed to load.
		if (i != null) {
			g.drawImage(i, x, y, ANCHOR_TOP_LEFT);
		}
	}

	public MainCanvas() {
		setFullScreenMode(true);
		screenWidth = 128;
		screenHeight = 160;
		platform = 0;
		// platform is set to 0 just before this switch, so only the case 0 values are applied
		// here.
		switch (platform) {
			case 0:
				screenHeight = 160;
				timerStart = 3 * 5;
				break;
			case 1:
				screenHeight = 224;
				speedA = 4;
				labelLiftY = 4;
				offsetY = 12;
				timerStart = 4 * 5 + 3;
				hudY = -4;
				break;
			case 2:
				screenHeight = 208;
				optionWidthPad = 5;
				speedA = 8;
				textWidthPad = 4;
				labelLiftY = 3;
				offsetY = -12;
				timerStart = 13;
				transparentColor = 0xfff8f8f8;
				hudOffset = -50;
				isLowRes = true;
				hudY = -4;
				break;
		}
	}

	/** キーコード変換 */
	public static int mapKey(int keyCode) {
		// On platform 2 the sign is dropped and the code is looked up in rawKeyCodes, so -6
		// becomes 6, is found at index 1, and returns -2. On other platforms -11 becomes -7, and
		// any other code is returned unchanged.
		if (platform == 2) {
			keyCode = Math.abs(keyCode);
			// キー配置変換
			for (int i = 0; i < rawKeyCodes.length; i++) {
				if (keyCode == rawKeyCodes[i]) {
					return actionKeyCodes[i];
				}
			}
		}
		if (keyCode == KEY_CLEAR) {
			return ACTION_SOFT_RIGHT;
		}
		return keyCode;
	}

	/** 描画 */
	public void paint(Graphics g) {}

	/** 長方形塗りつぶし */
	public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
		// Fills a width by height pixel buffer with one colour and draws it with alpha processing
		// on, so the top byte of color sets the transparency, for example 0x80000000 for
		// half-transparent black.
		int numPixels = width * height;
		int[] argb = new int[numPixels];
		for (int i = 0; i < numPixels; i++) {
			argb[i] = color;
		}
		g.drawRGB(argb, 0, width, x, y, width, height, true);
	}
}
