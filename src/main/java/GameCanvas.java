/*
 * Runs a J2ME game on one canvas. A loop thread started by the constructor steps the script engine
 * once per frame, updates the world for the screen held in `state`, repaints, then waits out the
 * rest of the frame time. keyPressed and paint branch on the same `state` byte, while a second
 * value, gameState, gates the script: stepScript runs one line per call only while it is 3,
 * commands that open popups or load maps set 4, and 5 marks a finished script. Scripts are text
 * files in pak archives, one command character per line, that switch paks, enter maps, spawn
 * units, show messages and finish loading. Settings, the game save and the unlocked-level count
 * live in three RecordStores, and most map and unit state is static, so the script, update and
 * paint paths all see the same data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas extends MainCanvas implements Runnable {
  static final String COLON = ":";
  /**
   * Entries 0 and 1 are wrapped to screenWidth - 20 and shown by the about menu's first and third
   * items. wrapText turns each embedded newline into a line break, so the leading newlines become
   * blank rows above the text.
   */
  static final String[] introTexts = {
         "\n\n        \u70fd\u706b\u8fde\u5929\uff0c\u72fc\u70df\u98d8\u8361\uff0c\u52a8\u4e71\u7684\u6218\u56fd\u65f6\u4ee3\uff0c\u6b63\u662f\u82f1\u6770\u8f88\u51fa\u7684\u65f6\u4ee3\u3002" +
         "\u4f17\u591a\u7684\u62db\u5f0f\u3001\u593a\u76ee\u7684\u5fc5\u6740\u6280\uff0c\u8ba9\u4f60\u611f\u53d7\u7684\u9a70\u9a8b\u7684\u4e50\u8da3\uff0c\u5b8c\u5584\u7684\u9053\u5177\u3001\u66f2\u6298\u7684\u5267\u60c5\uff0c" +
         "\u4ee4\u4f60\u5c3d\u878d\u5176\u4e2d\u3002\u300a\u6218\u56fd\u65e0\u53cc\u4e4b\u56f4\u9b4f\u6551\u8d75\u300b\uff0c\u518d\u6b21\u56de\u5230\u5e7f\u88a4\u7684\u6218\u573a\uff0c\u5c3d\u5728\u4f60\u7684\u6307\u638c\u4e4b\u95f4\u3002\n \n",

        "\n\n      \u7248\u672c\u53f7\uff1a1.0.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\n " };
  /**
   * Holds one text, wrapped and shown in helpPopup from both the pause menu and the about menu.
   * Its newlines become separate rows, as in introTexts.
   */
  static final String[] controlHelp = { "\n\n              - \u64cd\u4f5c\u8bf4\u660e -\n\n\u5355\u51fb5\u952e\uff1a\u653b\u51fb\n1\u952e--3\u952e\uff1a\u7279\u6b8a\u653b\u51fb\n\u65b9\u5411\u952e\uff1a4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u88c5\u5907\u83dc\u5355\n\n" };
  static final String[] mainMenuItems = {
    "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
  /**
   * onMenuCommand maps item 0 to startPlay(false) and item 1 to startPlay(true). Item 1 works only
   * when saveData[3] records a save.
   */
  static final String[] newGameMenuItems = {
    "\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f" };
  /**
   * updateMenuLabels appends entry 0 when a setting byte is non-zero and entry 1 when it is 0.
   */
  static final String[] onOffLabels = {
    "\u5f00", "\u5173" };
  /**
   * Order must match onMenuCommand's pauseMenu cases: 0 resumes play, 1 opens the control help, 2
   * opens the in-game options, 3 saves and returns to the title. keyPressed copies the array
   * before building the menu.
   */
  static final String[] pauseMenuItems = {
    "\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa" };
  /**
   * Order must match onMenuCommand's aboutMenu cases: 0 shows introTexts[0], 1 the control help, 2
   * introTexts[1].
   */
  static final String[] aboutMenuItems = {
    "\u6e38\u620f\u4fe1\u606f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u5173\u4e8e" };
  /**
   * Index 0 labels the music flag saveData[0] and index 1 the weather flag saveData[1].
   * updateMenuLabels writes each label plus its on/off text into the option menu rows.
   */
  static final String[] optionLabels = {
  "\u97f3\u4e50\u97f3\u6548:", "\u5929\u6c14\u6548\u679c:" };
  /**
   * Shown for two seconds before saveGame and resetToMenu. Both the pause menu's last item and
   * script command '2' use it.
   */
  static final String savingText = "\u6b63\u5728\u4fdd\u5b58\u6570\u636e";
  public static int[] sortBuf = new int[3];
  public static int sharedCounter;
  String[] nameSlots = new String[5];
  String[] valueSlots = new String[5];
  /**
   * setAction and setState in this class take literals, not these names. The literals 1, 3, 4, 5
   * and 6 have the values of ACT_WALK, ACT_HURT, ACT_ATTACK, ACT_COMBO2 and ACT_COMBO3.
   */
  static final byte ACT_STAND = 0;
  static final byte ACT_WALK = 1;
  static final byte ACT_RUN = 2;
  static final byte ACT_HURT = 3;
  static final byte ACT_ATTACK = 4;
  static final byte ACT_COMBO2 = 5;
  static final byte ACT_COMBO3 = 6;
  static final byte ACT_DIE = 7;
  static final byte ACT_JUMP = 8;
  static final byte ACT_GUARD = 9;
  static final byte SPRITE_WALK = 1;
  static final byte SPRITE_COMBO2 = 5;
  static final byte SPRITE_DIE = 7;
  static final byte SPRITE_ATTACK = 4;
  static final byte SPRITE_COMBO3 = 6;
  static final byte SPRITE_GUARD = 9;
  /**
   * Screen to go back to after a popup, story or help text. showMessage, showPopup and showStory
   * store the current state here; closePopup and the help-text keys restore it.
   */
  byte prevState;
  byte lastState;
  static byte savedState;
  /**
   * Current screen; run, keyPressed and paint all switch on it. Setting -1 ends the run loop,
   * which then calls GameMIDlet.exit. The values 77, 78 and 79 are used as literals for the three
   * SMS screens.
   */
  static byte state;
  /**
   * STATE_INIT holds only until run's fourth frame, when loadTitleAssets replaces it with
   * STATE_TITLE.
   */
  static final byte STATE_INIT = 100;
  static final byte STATE_TITLE_REFRESH = 101;
  static final byte STATE_INFO_TEXT = 102;
  static final byte STATE_HELP_TEXT = 103;
  static final byte STATE_TITLE = 104;
  static final byte STATE_IDLE = 99;
  static final byte STATE_PLAY = 11;
  static final byte STATE_RESUME = 12;
  static final byte STATE_LOADING = 13;
  static final byte STATE_MESSAGE = 14;
  /**
   * STATE_PAUSE and STATE_GAME_OPTION keep the map painted underneath, because paint handles them
   * together with the in-game states.
   */
  static final byte STATE_PAUSE = 18;
  static final byte STATE_TUTORIAL = 39;
  static final byte STATE_ABOUT = 41;
  static final byte STATE_WAIT = 42;
  static final byte STATE_REPAINT = 43;
  static final byte STATE_OPTION = 48;
  static final byte STATE_GAME_OPTION = 49;
  static final byte STATE_NEW_GAME = 51;
  static final byte STATE_EQUIP = 56;
  static final byte STATE_STORY = 58;
  static final byte STATE_STORY_END = 59;
  static final byte STATE_GAME_OVER = 60;
  /**
   * Held-key flags. keyPressed sets one per direction during play and the tutorial, and
   * keyReleased clears all of them on any release. In STATE_PLAY, handleHeldKeys turns the first
   * set flag into a step each frame.
   */
  public	static	boolean keyUpHeld;
	public	static	boolean keyDownHeld;
	public	static	boolean keyLeftHeld;
	public	static	boolean keyRightHeld;
	/**
	 * Set by beginLoading and cleared by finishLoading. While it is set, keyPressed returns before
	 * looking at the key, so no input reaches any screen during a load.
	 */
	public	static	boolean inputLocked;
	public	static	boolean keyStarHeld;
	public	static	boolean keyPoundHeld;
	public	static	boolean keyFireHeld;
  /**
   * Counts frames with the fire key held. Once it reaches 10, about 300 ms at 30 ms frames, run
   * calls player.setState(4) on every frame; keyReleased resets it.
   */
  public int fireHoldTicks = 0;
  /**
   * Direction codes shared by units and scripts. advanceUnitStep adds to posY for 1, subtracts
   * from posX for 2, subtracts from posY for 3 and adds to posX for 4. Codes 5 to 8 are the
   * diagonal codes used for moveDir and shot directions.
   */
  static final byte UP = 3;
  static final byte DOWN = 1;
  static final byte LEFT = 2;
  static final byte RIGHT = 4;
  static final byte UP_LEFT = 5;
  static final byte UP_RIGHT = 6;
  static final byte DOWN_LEFT = 7;
  static final byte DOWN_RIGHT = 8;
  static final int	COLOR_RED = 0xff0000;
  static final int	COLOR_GOLD = 0xC55926;
  static final int	COLOR_HILITE = 0xffffff;
  static final int	COLOR_YELLOW = 0xffff00;
  static final int	COLOR_GRAY = 0x727272;
  static final int	COLOR_BLACK = 0x000000;
  static final int	COLOR_DARK = 0x222222;
  static final int	COLOR_BLUE = 0x0000ff;
  /**
   * Values accepted by rotateImage. Any other angle, such as the 0 passed by most drawIm calls,
   * returns the source image unchanged.
   */
  public static final int ROT_90 = 90;
  public static final int ROT_180 = 180;
  public static final int ROT_270 = 270;
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  /**
   * Created and started once by the constructor; it runs run() until state becomes -1.
   */
  private Thread loopThread;
  /**
   * Target length of one loop frame in milliseconds, set to 30 by the constructor. Popup and story
   * timers add it once per frame, so they track real time only while frames keep this length.
   */
  public static int frameTime;
  /**
   * Archive for the current screen or map; switchPak and startPlay replace it. loadScript falls
   * back to commonPak for scripts this archive lacks.
   */
  static PakArchive currentPak;
  static PakArchive commonPak;
  static PakArchive extraPak;
  String spaceText = " ";
  static Image titleImage;
  static Image bgImage;
  static Image menuBackground;
  static Image adImage;
  static Image[] panelImages;
  static Image blankImage;
  static Image swatchImage;
  static Image bgTile;
  static Image[] rainFrames;
  static Image mapBuffer;
  static Image warnImage;
  static Image effectImage;
  static Image[] iconImages;
  public static Image[] tileSets = new Image[3];
  static int [][] tileValues = new int[3][1];
  static int [][] tileIndices = new int[3][1];
  static int [] tileCounts = new int[3];
  static int [] tileOffsets = new int[3];
  public static int dirMap[] = { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
  /**
   * Title menu cursor, 0 to 3. keyPressed wraps it at both ends, paint draws
   * menuLabelImages[menuIndex], and a selection dispatches on it.
   */
  int menuIndex;
  /**
   * The info and help text screens update, take keys and paint only when this is 0 or 2.
   */
  int mapLayer;
  int pendingSteps;
  String  mapName;
	/**
	 * Settings stored as record 1 of store "SG1": [0] music on, [1] weather on, [2] effects flag,
	 * [3] a game save exists. The constructor replaces the array with the stored record, so its
	 * length is whatever was stored.
	 */
	public static byte[] saveData = new byte[4];
  /**
   * drawPanel packs these into panelColor as alpha, red, green and blue bytes. With the defaults
   * that is 0x60000000, black at 96/255 opacity.
   */
  public static int panelAlpha = 0x60;
  public static int panelRed = 0;
  public static int panelGreen = 0;
  public static int panelBlue = 0;
  public static int panelColor;
  /**
   * Weather particles, created by script command 'p' with 20 for snow and 10 for rain. switchPak,
   * enterMap and resetToMenu drop it and clear both weather flags.
   */
  public Barrage effectLayer;
  static boolean snowOn = false;
  static boolean rainOn = false;
  /**
   * warnCount, stoneCount and coinCount size the warning, stone and coin arrays and bound every
   * loop over them.
   */
  public	static	int	warnCount	=	10;
  public  static  int stoneCount=4;
  public	static	int	maxTraps	=	6;
  public	static	int	coinCount	=	20;
  public	static	int	maxHints	=	4;
	/**
	 * Warning markers. warnX and warnY hold cell coordinates chosen by spawnWarnings; paint blinks
	 * the markers and counts warnTimer in frames, hiding them after 70.
	 */
	static boolean 	showWarnings		= false;
	static int   	  warnX[]			= new int[warnCount];
	static int		  warnY[]			= new int[warnCount];
	static int		  warnTimer         = 0;
  /**
   * Falling stones. stoneX and stoneY are map-space pixel positions set by spawnStones;
   * applyPlayerAttack hurts units in a stone's cell row.
   */
  static boolean  stoneFall		= false;
  static int			stoneX[]		= new int[stoneCount];
  static int			stoneY[]		= new int[stoneCount];
  static int			stoneTimer		= 0;
	/**
	 * Coin rain. coinX and coinY are map-space pixel positions from spawnCoins; applyPlayerAttack
	 * clears coinAlive for a coin that hits a unit.
	 */
	static boolean 	coinRain		= false;
	static int			coinX[]			= new int[coinCount];
	static int			coinY[]			= new int[coinCount];
	static boolean	coinAlive[]	= new boolean[coinCount];
	static int			coinTimer		= 0;
  int initialTick = 0;
  boolean loadDone = false;
  int loadPhase = 0;
  String tileSheetName;
  /**
   * Raw map file. Bytes 0 to 3 are columns, rows, tile width and tile height. Then come two bytes
   * per cell, layer 0 and layer 1 interleaved, then the event table and the empty tile id.
   * getTileByIndex and isWalkable read the cell bytes at index * 2 + layer + 4.
   */
  byte[] mapData;
  public static byte[] rawData;
  public static byte unitRecordSize = 44;
  /**
   * Tiles cut from the map's sheet. A tile value v draws tileImages[v - 1], so value 0 means no
   * tile.
   */
  Image tileImages[];
  /**
   * Units on the current map. enterMap adds the player first, so index 0 is the player and the
   * update and attack loops start at 1. canMoveTo also tests i == 0 to recognise the player.
   */
  static Vector sprites = new Vector();
  static Vector effects = new Vector();
  byte layerCount = 2;
  /**
   * Map scroll offset in pixels, 0 or negative: a map point x is drawn at x + viewX. scrollView
   * stops scrolling at 0 and at screen size minus map size.
   */
  int viewX;
  int viewY;
  String scriptName;
  /**
   * Parallel arrays read by enterMap: a cell index and a script name. movePlayer loads the name,
   * with a leading slash, when the player's centre enters that cell.
   */
  String mapEvents[];
  int mapEventIds[];
  int mapCols;
  int mapRows;
  int tileW;
  int tileH;
  /**
   * Tiles needed to cover the screen, rounded up by enterMap. visibleCols and visibleRows add one
   * more for a partly scrolled edge.
   */
  int viewCols;
  int viewRows;
  /**
   * Name-keyed image cache filled by getCachedImage. imageCacheCount is the next free slot, and
   * clearMapCache resets it together with the arrays.
   */
  static byte imageCacheCount;
  static byte IMAGE_CACHE_SIZE = 20;
  static String[] imageNames = new String[IMAGE_CACHE_SIZE];
  static Image[] imageCache = new Image[IMAGE_CACHE_SIZE];
  byte spawnMode;
  /**
   * unitId of the unit last bumped, or -1 for none. canMoveTo sets it; checkPlayerTalk,
   * spawnSprite and removeTargetSprite read it.
   */
  int targetSpriteId;
  /**
   * Side outputs of the last canMoveTo call: the cell tested last, whether a map cell blocked, and
   * whether a unit bumped the player. Every call resets them, so callers must read them right
   * after the call.
   */
  int blockedIndex;
  boolean blockedHard;
  boolean blockedByEnemy;
  /**
   * Cursor into mapData for readByte and readBytes; enterMap sets it to 0 before reading the
   * header.
   */
  int readOffset;
  /**
   * Loop frame count, reset by beginLoading. STATE_INIT waits for it to reach 4 before loading the
   * title.
   */
  int frameCounter;
  /**
   * Incremented every loop frame. animTick % 3 picks the frame of three-frame animations such as
   * rage icons and skill effects.
   */
  int animTick;
  int frameTimer;
  String currentPakName = null;
  /**
   * Cell index of the player's centre at the last movePlayer call. A map event script starts only
   * on entering a cell, not on every step inside it.
   */
  int lastGridIdx;
  static String loadedTileSheet;
  boolean hintShown;
  /**
   * Pak name of the map that was active when the current script was jumped to. saveGame stores it,
   * and restoreSave queues an 'M' command to reopen it.
   */
  String savedMapName;
  String statusText = new String(" ");
  /**
   * Last unit id handed out. enterMap resets it to 0 and spawnSprite pre-increments it, so the
   * first unit spawned on a map gets id 1.
   */
  int unitIdCounter;
  /**
   * restoreSave stores the view, position and facing here and sets restorePending. finishLoading
   * copies them back after the map is rebuilt, because enterMap resets the view and the player.
   */
  boolean restorePending;
  int savedRank;
  int savedViewX;
  int savedViewY;
  int savedPlayerX;
  int savedPlayerY;
  int savedScreenX;
  int savedScreenY;
  byte savedDir;
  int lastAnim;
  int spawnLogSize = 5;
  /**
   * spawnRandomUnits records kind and count for at most spawnLogSize - 1 calls.
   */
  int spawnLogKinds[] = new int[spawnLogSize];
  int spawnLogCounts[] = new int[spawnLogSize];
  int spawnLogIndex;
  int dropTimer;
  int emptyTileId;
  public static boolean loading;
  boolean sfxReady = true;
  boolean exitRequested = false;
  int idleTicks = 0;
  int spawnTimer;
  int spawnCount;
  /**
   * Checkpoint target: the pak, script and cell that script command 'g' returns to. setCheckpoint
   * fills them, and -1 in the cell fields means unset.
   */
  String returnPakName = " ";
  String returnScriptName = " ";
  int returnTileX;
  int returnTileY;
  /**
   * Checkpoint progress. -1 means none, and setCheckpoint sets 0. Command 'g' at 0 jumps to
   * /start.s and sets 1, which finishLoading turns into 2. Otherwise 'g' reopens the return pak
   * and script and sets 3; finishLoading then places the player at the return cell and resets to
   * -1.
   */
  int pendingAction = -1;
  String emptyText = "";
  int idleSteps;
  int flashCount = 2;
  static final int TUTORIAL_MAX = 30;
  int savedBonus;
  boolean playing = true;
  int attackTicks;
  int comboLeft;
  int weaponHold;
  /**
   * Combo stage for the fire key: 0 before a first attack, 1 after it, 2 after the second. The
   * third attack or a late tap resets it to 0.
   */
  int comboStep;
  /**
   * Time of the last tap that advanced the combo. The second attack must follow within 1000 ms,
   * and the third within 2500 ms of the second.
   */
  long  lastTapTime;
  /**
   * Menus are created when their screen opens and set to null when it closes; paint draws
   * whichever of them are non-null.
   */
  MenuList pauseMenu;
  MenuList messagePopup;
  MenuList aboutMenu;
  MenuList infoPopup;
  MenuList helpPopup;
  MenuList optionMenu;
  MenuList newGameMenu;
  public final static byte CMD_3 = 3;
  public final static byte CMD_4 = 4;
  public final static byte CMD_5 = 5;
  static String[] mapTitles;
  String lastSaveFile;
  int cursorX;
  /**
   * Message lifetime in ms and the time shown so far. run adds frameTime each frame, so a 2000 ms
   * message closes on the 67th 30 ms frame (67 * 30 = 2010).
   */
  int popupDuration;
  int popupTimer;
  static String[] popupLines;
  static String[] altLines;
  boolean canExit = true;
  String loadTarget;
  String emptyLabel = " ";
  /**
   * Index of the next script line. stepScript increments it after each command, which is why
   * jumpToScript sets it to -1.
   */
  private static int scriptLinePos;
  /**
   * Number of lines counted for the loading bar: the index of the first '4' or 'I' command, or the
   * whole script if there is none.
   */
  public int scriptLineCount;
  private static Vector scriptLines;
  /**
   * ScriptVariable list. Command '7' appends, '8' assigns and '9' tests through evaluateCondition;
   * names match without regard to case.
   */
  public static Vector variables;
  /**
   * Script gate. stepScript runs a line only when this is 3; 4 pauses the script while a popup,
   * story or load is in progress, and 5 means the script has finished. movePlayer and canMoveTo
   * start map and bump scripts only at 5.
   */
  public static int gameState;
  String currentScript;
  public boolean mapReady = true;
  public int loadCounterA;
  public int loadCounterB;
  int hintTick;
  int lastLoadA;
  /**
   * 20 x 20 icons cut from /arm.png; item id v uses itemIcons[v - 1].
   */
  Image[] itemIcons;
  /**
   * Indexed by item id - 1 in giveItem. openEquipment groups ids 1-5, 6-10, 11-15 and 16 up into
   * the four equipment slots.
   */
  String itemNames[] = {
    "\u5934\u51a0", "\u91d1\u76d4","\u51e4\u773c\u76d4","\u7384\u5929\u51a0","\u65e0\u53cc\u76d4",
    "\u98de\u9f99\u67aa", "\u706b\u795e\u5f13", "\u6d41\u4e91\u5200", "", "",
    "\u76ae\u7532","\u9752\u94dc\u7532","\u94c1\u7532","\u9cde\u7532","\u65e0\u53cc\u7532","\u5e03\u978b",
    "\u76ae\u9774","\u75be\u98ce\u9774","\u65e0\u5f71\u9774","\u65e0\u53cc\u9774"
  };
  int shopPrices[];
  /**
   * Inventory of 20 item ids; 0 marks a free slot.
   */
  public int items[];
  static PlayerAvatar player;
  /**
   * Last value of script command 'p': 1 rain, 2 snow, 3 a tiled overlay image, anything else no
   * weather.
   */
  int effectMode;
  public static Image hitImage;
  static Image overlayImage;
  static Image frameTiles[];
  static Image starImage;
  static Image jtImage;
  /**
   * Equipment screen row: 0 helmet, 1 weapon, 2 armour, 3 boots. These match the player.equipment
   * indexes and the slotRectX/slotRectY order.
   */
  public int equipSlot;
  public int helmetCount;
  public int weaponCount;
  public int armorCount;
  public int bootCount;
  /**
   * Slot box offsets from the equipment frame at (18, 2): a two by two grid in the order helmet,
   * weapon, armour, boots.
   */
  public int[] slotRectX = { 15, 51, 15, 51 };
  public int[] slotRectY = { 60, 60, 85, 85 };
  public int[] helmetList = new int[6];
  public int[] weaponList = new int[6];
  public int[] armorList = new int[6];
  public int[] bootList = new int[6];
  int helmetIndex;
  int weaponIndex;
  int armorIndex;
  int bootIndex;
  /**
   * Level digits cut from /lv.png in 4 x 6 cells; weapon level L draws lvImages[L - 1].
   */
  static Image lvImages[];
  public String[][] skillNames = {
          {"\u8c6a\u9f99\u7a81\u523a","\u706b\u9f99\u62a4\u8eab","\u6218\u9f99\u5728\u91ce"},
          {"\u70c8\u706b\u7bad",
          "\u708e\u4e4b\u77e2",
          "\u8ffd\u98ce\u7bad"},
          {
          "\u5e7b\u5f71\u65a9\u51fb",
          "\u98ce\u5377\u6b8b\u4e91",
          "\u65a9\u5929\u88c2\u5730"}
  	};
  /**
   * Story lines wrapped at 110 px by showStory and drawn by paintStory.
   */
  static String[]	infoTexts;
  int panelX;
  int panelY;
  int panelW;
  static Image[] menuLabelImages;
  /**
   * Story display time in ms. run adds frameTime and calls endStory when infoTimer reaches
   * infoTimeout.
   */
  int infoTimer;
  int infoTimeout = 2000;
  /**
   * Vertices of the stat chart drawn by paintEquipment. All start at the centre (64, 40), and
   * updateStats moves one coordinate of each.
   */
  int chartCenter[] = { 64, 40 };
  int chartAttack[] = { 64, 40 };
  int chartDefense[] = { 64, 40 };
  int chartSpeed[] = { 64, 40 };
  int chartHp[] = { 64, 40 };
  /**
   * Held only while equipping a weapon: keyPressed copies the two tables into the player and then
   * drops the holder.
   */
  LookupTables lookupTables;
  ConstantTables constTables;
  SpriteData spriteData;
  static Image hudImage;
  static Image rageIcons[];
  int pauseTicks = 0;
  int killCount;
  int bonusScore = 0;
  int hitCount = 0;
  int fxFrames = 0;
  /**
   * Mirror of saveData[1]. When false, run and paint skip weather movement and drawing.
   */
  public static boolean weatherOn = true;
  static Image fireFrames[];
  static Image lightningFrames[];
  public static Image windFrames[];
  public static Image skillFrames[];
  int shakeX;
  int shakeY;
  int shakeTimer;
  int shakePower;
  /**
   * Game-over banner. overTimer counts paint frames and overY slides the image down 2 px per frame
   * up to 58; after 60 frames paint returns to the title.
   */
  int overTimer;
  public Image overImage;
  int overY;
  boolean overShown;
  int overState;
  /**
   * Track 0 plays on the title screens and track 1 in game.
   */
  MusicPlayer soundPlayer;
  /**
   * Tutorial progress. 0 asks for a direction key and 1 for the attack key. At 2 the fire key or
   * key 49 moves on, and at 3 paint sets the save flag and switches to STATE_PLAY.
   */
  int tutorialStep = 0;
  /**
   * Experience cap per weapon, indexed by equipment[1] % 6, so weapon ids 6, 7 and 8 use 0, 1 and
   * 2. updateWeaponLevels sets the caps from weaponLevel.
   */
  int levelCaps[] = new int[3];
  /**
   * Set by run when the weapon's experience reaches its cap. paint counts upgradeTicks and raises
   * the level after 20 frames.
   */
  boolean upgradeFlash = false;
  int upgradeTicks = 0;
  int retryCount = 0;
  /**
   * Stored in byte 4 of the record in store "BGM". loadUnlockedLevels reads it at start, and SMS
   * screen 77 raises it.
   */
  static int unlockedLevels = 1;

  /**
   * Sets the starting inventory, reads or creates the settings record, opens the shared and title
   * paks, and starts the loop thread. The thread runs at once, but STATE_INIT waits for frame 4,
   * so the title assets load a few frames after construction.
   */
  public GameCanvas()
	{
		items			=	new	int	[20];
		for	(int i = 0; i < 20; i++)
			items[i] = 0;
		// Ids 6 and 8 are weapons by openEquipment's ranges; startPlay rebuilds the inventory
		// anyway.
		items[0]       =    6;
		items[1]       =    8;
		try	{
			// Opened with create set to true, so a missing store is made empty and the else branch
			// writes the defaults.
			RecordStore rs = RecordStore.openRecordStore ("SG1", true);
			if	(rs.getNumRecords() > 0)
				saveData = rs.getRecord (1);
			else	{
				// First run: music, weather and effects on, no saved game.
				saveData[2] = saveData[1] = saveData[0] = 1;
				saveData[3] = 0;
				rs.addRecord (saveData, 0, saveData.length);
			}
			rs.closeRecordStore ();
		}
		catch (Exception ex)	{
		}

		// When the store could not be read, saveData keeps its initial zero bytes, so every
		// setting is off.
		weatherOn            =   saveData[1] == 1;

		// commonPak stays open for the whole run; currentPak is replaced for each screen and map.
		commonPak               =   new PakArchive("/co.pak", true);

		// The title logo comes from /ma.pak; loadTitleAssets later replaces currentPak with
		// /oe.pak.
		currentPak	=	new	PakArchive ("/ma.pak", true);
		titleImage	=	currentPak.loadImage ("/mo.png");

		soundPlayer            =    new MusicPlayer();

		loadUnlockedLevels();
		state               =   STATE_INIT;
		frameTime        =   30;

		if (loopThread == null)
	    {
		    loopThread = new Thread (this);
		    loopThread.start ();
	   }
		try	{
			postInit ();
		   }
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}
  /**
   * Stores the music flag in saveData[0] and starts or stops the matching track. It does not
   * persist the flag itself.
   */
  public void setMusicEnabled(boolean flag) {
    if (flag) {
      saveData[0] = 1;
      // menuLabelImages is set only while the title is loaded, so track 0 plays there and track 1
      // in the game. The options menu stores the flag with saveSettings.
      if(menuLabelImages!=null){
         soundPlayer.play(0);
      }else{
         soundPlayer.play(1);
      }
    } else {
      saveData[0] = 0;
      if(menuLabelImages!=null){
          soundPlayer.stop(0);
      }else{
          soundPlayer.stop(1);
      }
    }
  }
  /**
   * Stores the weather flag in saveData[1] and mirrors it to weatherOn. onMenuCommand saves the
   * record afterwards.
   */
  public void setWeatherEnabled(boolean flag) {
    if (flag) {
      saveData[1] = 1;
      weatherOn = true;
    } else {
      saveData[1] = 0;
      weatherOn = false;
    }
  }
  /**
   * Writes saveData[2]; saveSettings persists it together with the other flags.
   */
  public void setEffectsEnabled(boolean flag) {
    if (flag) {
      saveData[2] = 1;
    } else {
      saveData[2] = 0;
    }
  }
  /**
   * Writes the has-save byte saveData[3], which onMenuCommand checks before allowing continue.
   */
  public void setSaveFlag(boolean flag) {
    if (flag) {
      saveData[3] = 1;
    } else {
      saveData[3] = 0;
    }
  }
  /**
   * Overwrites record 1 of "SG1" with saveData; the constructor creates that record on first run.
   * Failures are ignored, leaving only the in-memory flags.
   */
  private void saveSettings() {
    try {
      RecordStore rs = RecordStore.openRecordStore("SG1", true);
      rs.setRecord(1, saveData, 0, saveData.length);
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Store "RLS" holds one UTF string per slot, whose first space-separated token is the slot name.
   * Every record whose first token equals os is replaced by ns as a whole, so ns must carry the
   * full entry, not just the new name: "old 5" with os "old" becomes exactly ns.
   */
  public void renameSaveSlot(String ns, String os) {
    try {
        RecordStore rs = RecordStore.openRecordStore("RLS", true);
        if (rs.getNumRecords() > 0) {
            int nr = rs.getNumRecords();
            String[] data = new String[nr];
            // Record ids are read as 1 to n, which holds while records are only added or rebuilt
            // by deleteRecord.
            for (int i = 0; i < nr; i++) {
                byte[] b = rs.getRecord(i + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                data[i] = dis.readUTF();
                dis.close();
                bais.close();
            }
            for (int i = 0; i < data.length; i++) {
                if (getToken(data[i], 1, " ").equals(os)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeUTF(ns);
                    byte[] b = baos.toByteArray();
                    rs.setRecord(i + 1, b, 0, b.length);
                    dos.close();
                    baos.close();
                }
            }
        }
        rs.closeRecordStore();
    } catch (Exception ex) {
    }
}

  /**
   * Writes rms as one UTF record in "RLS". It is appended when found is false, otherwise written
   * over record id i, which is 1-based.
   */
  public void saveRecord(String rms, boolean found, int i) {
    try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore rs = RecordStore.openRecordStore("RLS", true);
        dos.writeUTF(rms);
        byte[] b = baos.toByteArray();
        if (!found) {
            rs.addRecord(b, 0, b.length);
        } else {
            rs.setRecord(i, b, 0, b.length);
        }
        rs.closeRecordStore();
        dos.close();
        baos.close();
    } catch (Exception e) {
    }
}

  public void deleteRecord(String rms) {
        // Three phases: drop the slot's "S"+name store, read back every other index entry and
        // delete "RLS", then rebuild it so the ids are 1..n again. An empty index returns before
        // anything is deleted. arr holds the pos entries that are kept.
        int size = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }
            size = rs.getNumRecords();
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("S" + rms);
        } catch (Exception e) {
        }

        int pos = 0;
        String[] arr = new String[size];
        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            // Reads ids 1 to size in order, relying on the ids being contiguous, which the rebuild
            // below keeps.
            for (int i = 1; i <= size; i++) {
                byte[] b = rs.getRecord(i);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                String temp = dis.readUTF();
                dis.close();
                bais.close();
                if (!getToken(temp, 1, " ").equals(rms)) {
                    arr[pos] = temp;
                    pos++;
                }
            }
            rs.closeRecordStore();
            // RecordStore never reuses a deleted id, so removing single records would leave gaps.
            // Deleting the whole store is how the ids restart at 1.
            RecordStore.deleteRecordStore("RLS");
        } catch (Exception e) {
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            for (int i = 0; i < pos; i++) {
                System.out.println(i + "____");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(arr[i]);
                byte[] b = baos.toByteArray();
                rs.addRecord(b, 0, b.length);
                dos.close();
                baos.close();
                dos = null;
                baos = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

    }

  /**
   * Opens with create first, so deleteRecordStore finds a store even when none existed. Any
   * failure is ignored.
   */
  public void deleteRecordStore(String name) {
    try {
      RecordStore.openRecordStore(name, true).closeRecordStore();
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
  }
  /**
   * Drops game references, opens /oe.pak and loads the title background, the menu label strip, the
   * ad image and the panel border tiles. It then shows the title at item 0 and plays track 0 if
   * music is on.
   */
  public void loadTitleAssets() {
    player = null;
    titleImage = null;
    loadedTileSheet = null;
    tileImages = null;
    mapEvents = null;
    currentPak = null;
    currentPak = new PakArchive("/oe.pak", true);
    menuBackground = currentPak.loadImage("/m1.png");
    // One 70 x 19 label image per title item, in menuIndex order. A non-null value also tells
    // setMusicEnabled and onMenuCommand that the title is showing.
    menuLabelImages = splitImage(currentPak.loadImage("/zi.png"), 70, 19);
    adImage = currentPak.loadImage("/ad.png");
    // panelImages is static and kept across screens, so it is loaded only the first time.
    if (panelImages == null) {
      panelImages = splitImage(currentPak.loadImage("/r.png"), 8,
          8);
    }
    menuIndex = 0;
    state = STATE_TITLE;
    pauseMenu = null;
    if (saveData[0] == 1) {
        soundPlayer.play(0);
    }
  }

  /**
   * Each pass makes one script step, does per-state updates, repaints and blocks until painted,
   * then busy-waits with yields until frameTime has passed since the pass began. Work taking 12 ms
   * yields for about 18 ms at 30 ms frames. The loop exits the MIDlet once state is -1.
   */
  public void run() {
    while (state != -1) {
      long startTime = System.currentTimeMillis();
      // Called on every frame whatever the state, so scripts advance one line per frame while
      // gameState is 3.
      stepScript();
      frameCounter++;
      animTick++;
      idleTicks++;
      switch (state) {
        case STATE_PLAY:
          // After 10 held frames the player switches to state 4. The counter keeps growing, so
          // setState(4) repeats every further frame until the key is released.
          if (keyFireHeld) {
            fireHoldTicks++;
          }
          if (fireHoldTicks >= 10) {
            player.setState((byte) 4);
          }
          handleHeldKeys();
          if (player.actionPending) {
            player.runAction();
          }
          // weapon experience full: show the upgrade notice
          if (player.weaponExp[player.equipment[1] % 6] >= levelCaps[player.equipment[1] % 6]
              && player.weaponLevel[player.equipment[1] % 6] < 9) {
            // Clamps experience at the cap, since attacks can add one past it. paint applies the
            // level up after the flash.
            player.weaponExp[player.equipment[1] % 6] = levelCaps[player.equipment[1] % 6];
            upgradeFlash = true;
          }
          try {
            for (int i = 0; i < effects.size(); i++) {
              Barrage fx = (Barrage) effects.elementAt(i);
              // A finished effect is removed and its owner may fire again: the player through
              // effectPending, other units through hasTrigger.
              if (fx.finished) {
                effects.removeElementAt(i);
                System.gc();
                if (fx.host == player) {
                  player.effectPending = false;
                } else {
                  fx.host.hasTrigger = false;
                }
              } else {
                fx.update();
              }
            }
            // Snow and rain share effectLayer.moveAll; command 'p' never turns both flags on
            // together.
            if (weatherOn) {
              if (snowOn) {
                effectLayer.moveAll();
              }
              if (rainOn) {
                effectLayer.moveAll();
              }
            }
            // Starts at 1 to skip the player. updateLife runs here for every unit and again inside
            // updateMonster for on-screen living ones; off-screen units get no AI step.
            for (int i = 1; i < sprites.size(); i++) {
              Unit t = (Unit) sprites.elementAt(i);
              t.updateLife();
              if (isOnScreen(t)) {
                if (t.state != Unit.STATE_DYING) {
                  updateMonster(t);
                  checkGameEnd();
                } else if (!t.triggered) {
                  t.face(player.direction);
                  t.triggered = true;
                }
              }
            }
            // Any exception in the play update quietly ends this frame's update; the loop
            // continues with the next frame.
            break;
          } catch (Exception e) {
            break;
          }
        case STATE_MESSAGE:
          popupTimer += frameTime;
          messagePopup.update();
          if (popupTimer >= popupDuration) {
            closePopup();
          }
          break;
        case STATE_REPAINT:
          repaint();
          break;
        case STATE_STORY:
          infoTimer += frameTime;
          if (infoTimer >= infoTimeout) {
            endStory();
          }
          repaint();
          break;
        case STATE_INIT:
          // frameCounter is incremented before this switch, so the title loads on the fourth pass,
          // about 90 ms after start at 30 ms frames.
          if (frameCounter == 4) {
            loadTitleAssets();
          }
          break;
        case STATE_TITLE_REFRESH:
        case STATE_TITLE:
          repaint();
          serviceRepaints();
          break;
        case STATE_INFO_TEXT:
          // The info screen updates its popup only when mapLayer is 0 or 2, the same test
          // keyPressed and paint use.
          if (mapLayer == 2 || mapLayer == 0) {
            infoPopup.update();
          }
          repaint();
          break;
        case STATE_HELP_TEXT:
          if (mapLayer == 2 || mapLayer == 0) {
            helpPopup.update();
          }
          repaint();
          break;
        default:
          break;
      }
      // requestRepaint also calls serviceRepaints, so paint finishes before the frame wait starts.
      if (state != -1) {
        requestRepaint();
      }
      while (System.currentTimeMillis() - startTime < frameTime) {
        Thread.yield();
      }
    }
    GameMIDlet.exit();
  }

  /**
   * Sums charWidth over the characters of text; the loading screen uses it to centre its label.
   */
  public static int measureText(String text, Font font) {
    int len = 0;
    for (int i = 0; i < text.length(); i++) {
    	len += font.charWidth(text.charAt(i));
    }
    return len;
  }
  /**
   * Draws at the top-left anchor and does nothing when image is null.
   */
  public static void drawImage2(Graphics g1, Image image, int x1, int y1) {
    if (image != null)
      g1.drawImage(image, x1, y1, Graphics.TOP | Graphics.LEFT);
  }
  /**
   * Mirrors img left to right by swapping pixel pairs in each row, turns transparentColor pixels
   * fully transparent, and draws the result as a new RGB image on every call. w1 is half the width
   * rounded up, so an odd middle column swaps with itself. w2 rounds w1 down to a multiple of ten:
   * the unrolled loop covers columns below w2 and the tail loop the rest. For width 25, w1 = 13
   * and w2 = 10, so columns 0-9 go unrolled and 10-12 through the tail.
   */
  public static void drawMirroredImage(Graphics g1, Image img, int x, int y) {

    int w = img.getWidth();
    int h = img.getHeight();
    int p = 0;
    int w1 = 0;
    int w2 = 0;
    int py = 0;
    int[] data = new int[w * h];
    int x1 = 0;
    int y1 = 0;
    img.getRGB(data, 0, w,  0, 0, w, h);
    w1 = w / 2;
    if (w % 2 == 1) {
      w1 = w1 + 1;
    }
    w2 = w1 / 10 * 10;
    for (p = 0; p < h; p++) {
      py = p * w;
      for (int aa = 0; aa < w2; aa++) {
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        // Pixels equal to transparentColor become fully transparent (0) on both sides of the swap.
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
        aa++;
        if (aa >= w2) {
          break;
        }
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
      }
      for (int aa = w2; aa < w1; aa++) {
        x1 = data[py + aa];
        y1 = data[py + (w - aa - 1)];
        if (x1 == transparentColor) {
          x1 = 0;
        }
        if (y1 == transparentColor) {
          y1 = 0;
        }
        data[py + aa] = y1;
        data[py + (w - aa - 1)] = x1;
      }
    }
    drawImage2(g1, Image.createRGBImage(data, w, h, true), x, y);
  }

  /**
   * Returns a new RGB image rotated or flipped by angle, or in_img itself for any other angle,
   * after allocating both buffers. ROT_90 writes pixel (x, y) to column y, row w - 1 - x of an
   * h-wide image. In a 3 x 2 image the top-right pixel (2, 0) lands at (0, 0), so ROT_90 turns
   * counter-clockwise and ROT_270 clockwise. The flips swap pixels within inData and do not clear
   * transparentColor.
   */
  public static Image rotateImage(Image in_img, int angle) {
    int w = in_img.getWidth();
    int h = in_img.getHeight();
    int[] inData = new int[w * h];
    int[] outData = new int[w * h];
    Image tmp = in_img;
    switch (angle) {
      case ROT_90:
        in_img.getRGB(inData, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; ++y) {
          for (int x = 0; x < w; ++x) {
            outData[y + (w - 1 - x) * h] = inData[x + y * w];
          }
        }
        tmp = Image.createRGBImage(outData, h, w, true);
        break;
      case ROT_180:
        in_img.getRGB(inData, 0, w, 0, 0, w, h);
        for (int a = 0; a < w * h; a++) {
          outData[w * h - a - 1] = inData[a];
        }
        tmp = Image.createRGBImage(outData, w, h, true);
        break;
      case ROT_270:
        in_img.getRGB(inData, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; ++y) {
          for (int x = 0; x < w; ++x) {
            outData[x * h + (h - 1 - y)] = inData[x + y * w];
          }
        }
        tmp = Image.createRGBImage(outData, h, w, true);
        break;
      case FLIP_HORIZONTAL:
        in_img.getRGB(inData, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; ++y) {
          for (int x = 0; x < w / 2; ++x) {
            int pixel = inData[x + y * w];
            inData[x + y * w] = inData[w - x - 1 + y * w];
            inData[w - x - 1 + y * w] = pixel;
          }
        }
        tmp = Image.createRGBImage(inData, w, h, true);
        break;
      case FLIP_VERTICAL:
        in_img.getRGB(inData, 0, w, 0, 0, w, h);
        for (int x = 0; x < w; ++x) {
          for (int y = 0; y < h / 2; ++y) {
            int pixel = inData[x + y * w];
            inData[x + y * w] = inData[x + (h - 1 - y) * w];
            inData[x + (h - 1 - y) * w] = pixel;
          }
        }
        tmp = Image.createRGBImage(inData, w, h, true);
        break;
    }
    return tmp;
  }
  /**
   * Draws through rotateImage, so angles other than the five constants draw the image as is. A
   * real rotation builds a new image on every call.
   */
  public static void drawIm(Graphics g, Image image, int x, int y, int angle) {
    g.drawImage(rotateImage(image, angle), x, y, Graphics.TOP | Graphics.LEFT);
  }
  public static void drawRegion(Graphics g, Image image, int x, int y,
      int srcX, int srcY, int w, int h) {

    // Draws the (srcX, srcY, w, h) part of image at (x, y). Afterwards the clip is reset to
    // screenWidth × screenHeight, losing any earlier clip.
    g.setClip(x, y, w, h);
    g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }
  /**
   * Draws the text four times, offset by one pixel in outlineColor, then once in textColor on top.
   */
  public static void drawOutlinedString(Graphics g1, String string, int x, int y, int outlineColor, int textColor) {
    g1.setColor(outlineColor);
    g1.drawString(string, x-1, y, Graphics.TOP|Graphics.LEFT);
		g1.drawString(string, x + 1, y, Graphics.TOP|Graphics.LEFT);
		g1.drawString(string, x, y-1, Graphics.TOP|Graphics.LEFT);
		g1.drawString(string, x, y+1, Graphics.TOP|Graphics.LEFT);
    g1.setColor(textColor);
    g1.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
  }
  /**
   * Same as the five-argument form with twinkle set to false.
   */
  public static Image[] splitFrames(Image img, int part_w, int part_h, int max_frames) {
    return splitFrames(img, part_w, part_h, max_frames, false);
  }
  public static Image cropImage(Image img, int x, int y, int w, int h) {
    // The mutable buffer starts white, so transparent areas of img come out white. Only transparentColor
    // pixels are cleared.
    Image buffer = Image.createImage(w, h);
    // Drawing at (-x, -y) puts the requested region at the buffer's origin.
    buffer.getGraphics().drawImage(img, x * -1, y * -1, Graphics.TOP | Graphics.LEFT);
    System.gc();
    int[] pixels = new int[w * h];
    buffer.getRGB(pixels, 0, w, 0, 0, w, h);
    buffer = null;
    System.gc();
    for (int k = 0; k < pixels.length; k++) {
      if (pixels[k] == transparentColor) {
        pixels[k] = 0;
      }
    }
    return Image.createRGBImage(pixels, w, h, true);
  }
  /**
   * Cuts img into part_w x part_h cells in row-major order and turns pure white (0xffffffff)
   * transparent, so white in the art disappears too; a null image returns null. cnt drops by
   * part_w per cell, and Java's truncating / and sign-keeping % turn it into a negative draw
   * offset. On a 24-wide sheet of 8-wide cells, cnt -8 and -16 give sx -8 and -16 with sy 0; cnt
   * -24 gives sx 0, sy -part_h. The sheet width must be a whole number of cells.
   */
  public static Image[] splitImage(Image img, int part_w, int part_h) {
    if (img == null) {
      return null;
    }
    int cnt = 0;
    int iw = img.getWidth() / part_w;
    int ih = img.getHeight() / part_h;
    Image[] parts = new Image[iw * ih];
    int[] pixels = new int[part_w*part_h];
    Image buffer = Image.createImage(part_w, part_h);
    for (int j = 0; j < iw * ih; j++) {
      int sx = cnt % img.getWidth();
      int sy = cnt / img.getWidth() * part_h;
      Graphics g = buffer.getGraphics();
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      g.drawImage(img, sx, sy, 0);
      buffer.getRGB(pixels, 0, part_w, 0, 0, part_w, part_h);
      // white background becomes transparent
      for (int k = 0; k < pixels.length; k++) {
        if (pixels[k] == 0xffffffff) {
          pixels[k] = 0;
        }
      }
      parts[j] = Image.createRGBImage(pixels, part_w, part_h, true);
      cnt -= part_w;
    }
    return parts;
  }
  /**
   * Cuts frames like splitImage, but with one shared buffer filled white before each cell. With
   * twinkle, every kept pixel goes through shadeColor at 120/255, about 47 % brightness.
   */
  public static Image[] splitFrames(Image img, int part_w, int part_h, int max_frames, boolean twinkle) {
    int cnt = 0;
    int iw = img.getWidth() / part_w;
    int ih = img.getHeight() / part_h;
    Image[] parts = new Image[iw * ih];
    int[] pixels = new int[part_w*part_h];
    Image buffer = Image.createImage(part_w, part_h);
    Graphics g = buffer.getGraphics();
    g.setColor(0xffffff);
    int tmp = 0;
    // Same cell arithmetic as splitImage. Here only pixels equal to transparentColor are cleared, so
    // transparent areas of the sheet stay white unless transparentColor is white.
    for (int j = 0; j < iw * ih; j++) {
      int sx = cnt % img.getWidth();
      int sy = cnt / img.getWidth() * part_h;
      g.fillRect(0,0, part_w,part_h);
      g.drawImage(img, sx, sy, Graphics.TOP | Graphics.LEFT);
      buffer.getRGB(pixels, 0, part_w, 0, 0, part_w, part_h);
      int alpha = 120;
      // Unrolled ten pixels per step over the first length / 10 * 10 pixels; the loop below
      // handles the remaining pixels, at most nine.
      for (int upper = pixels.length / 10, k = 0; k < upper; k++) {
        tmp = k * 10;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
        if (pixels[tmp] == transparentColor) {
          pixels[tmp] = 0;
        } else {
          if (twinkle) {
            pixels[tmp] = shadeColor(pixels[tmp], alpha);
          }
        }
        tmp++;
      }
      for (int upper = pixels.length / 10 * 10, k = upper; k < pixels.length; k++) {
        if (pixels[k] == transparentColor) {
          pixels[k] = 0;
        } else {
          if (twinkle) {
            pixels[k] = shadeColor(pixels[k], alpha);
          }
        }
      }
      parts[j] = Image.createRGBImage(pixels, part_w, part_h, true);
      cnt -= part_w;
    }
    pixels = null;
    System.gc();
    return parts;
  }
  // scales the colour channels by alpha/255, result is opaque
  public static int shadeColor(int color, int alpha) {
    int r1 = 0;
    int g1 = 0;
    int b1 = 0;

    int r2 = 0x00;
    int g2 = 0x00;
    int b2 = 0x00;

    r1 = (color >> 16) & 0xff;
    g1 = (color >> 8) & 0xff;
    b1 = color & 0xff;

    // r2, g2 and b2 are zero, so only color * alpha / 255 remains. 0xFF8040 at alpha 120 gives
    // 120, 60 and 30, that is 0xFF783C1E.
    return 0xff000000 | (r1 * alpha + r2 * (255 - alpha)) / 0xff << 16 |
        (g1 * alpha + g2 * (255 - alpha)) / 0xff << 8 |
        (b1 * alpha + b2 * (255 - alpha)) / 0xff;
  }
  /**
   * Splits text into lines of about line_max_w pixels in the current font. A '\n' is appended so
   * the last line is flushed. A newline ends a line and is dropped, so consecutive newlines give
   * empty lines.
   */
  public static String[] wrapText(String text, int line_max_w) {
    int last_end = 0;
    int w = 0;
    Vector words = new Vector();
    String buffer = new StringBuffer().append(text).append('\n').toString();
    for (int a = 0; a < buffer.length(); a++) {
      // Widths use smallFont when platform is 1 and largeFont otherwise, matching the font paint
      // selects.
      if (platform == 1) {
        w += smallFont.charWidth(buffer.charAt(a));
      } else {
        w += largeFont.charWidth(buffer.charAt(a));
      }
      // A line is cut before the character that reaches the width. With 12-px characters and a
      // 100-px limit, the ninth character brings w to 108, so the line keeps the first eight (96
      // px) and the ninth starts the next line with w reset to 0.
      if (w >= line_max_w || buffer.charAt(a) == '\n') {
        words.addElement(new String(buffer.substring(last_end, a)));
        last_end = a;
        if (buffer.charAt(a) == '\n') {
          last_end++;
        }
        w = 0;
      }
    }
    String[] lines = new String[words.size()];
    for (int k = 0; k < words.size(); k++) {
      lines[k] = (String) words.elementAt(k);
    }
    return lines;
  }
  /**
   * Begins a play session: resets hazard state, loads the HUD and item images, starts a fresh
   * script engine, creates the player and shows the loading screen. With loadSave it queues the
   * saved map through restoreSave; otherwise it sets the starting inventory and loads /start.s.
   * The queued script lines then run from the loop thread.
   */
  public void startPlay(boolean loadSave) {
    killCount = 0;
    currentPak = new PakArchive("/oe.pak", true);

    showWarnings = false;
		warnTimer	=	0;
		stoneFall = false;
		stoneTimer	=	0;
		coinRain = false;
		coinTimer	=	0;
    initialTick = 0;
    loadDone = false;
    loadPhase = 0;
	// HUD and sprite data come from /oe.pak; currentPak is then dropped until a script 'M' command
	// opens the map's pak.
	rawData = currentPak.loadBytes ("/x.spr");
	hudImage = currentPak.loadImage ("/xue.png");
	rageIcons = splitImage(currentPak.loadImage("/dou.png"), 10,11);
  itemIcons = splitImage(commonPak.loadImage("/arm.png"), 20, 20);
  initScriptEngine();
  currentPak = null;
  System.gc();

  rainFrames = splitImage(commonPak.loadImage("/rain.png"),7,16);
	hitImage =	commonPak.loadImage ("/hit.png");

        beginLoading("");
	viewY = 0;
	viewX = 0;
	pendingAction = -1;
	returnTileY         =   -1;
	returnTileX         =   -1;
	state           =   STATE_LOADING;
        requestRepaint();
        player = null;
        player = new PlayerAvatar();
        player.playerFlag = 1;
        // Right after initScriptEngine the line list is empty and gameState is 3. The first
        // stepScript therefore sets gameState to 5, and this returns after one step.
        runScriptUntilIdle();
    if (loadSave) {
      try {
        RecordStore rs = RecordStore.openRecordStore("S1", true);
        if (rs.getNumRecords() <= 0) {
          gameState = 3;
          rs.closeRecordStore();
          return;
        }
        // gameState 5 keeps the loop thread's stepScript from running or clearing the list while
        // restoreSave queues its 'M' and '6' lines. Setting 3 afterwards lets them run.
        gameState = 5;
        scriptLines.removeAllElements();
        statusText = " ";
        beginLoading("");
        requestRepaint();
        restoreSave(rs.getRecord(1));
        rs.closeRecordStore();
      } catch (Exception e) {
      }
      System.gc();
      gameState = 3;
      return;
    }
      // New game: weapons 6, 7 and 8 in the inventory, empty equipment lists, fresh weapon caps
      // and the opening script.
      for (int ii = 0; ii < 20; ii++) {
        items[ii] = 0;
      }
         items[0]       =    6;
         items[1]       =    7;
         items[2]       =    8;
      for (int ii = 0; ii < helmetList.length; ii++) {
        helmetList[ii] = 0;
        weaponList[ii] = 0;
        armorList[ii] = 0;
        bootList[ii] = 0;
      }
      updateWeaponLevels();
      loadScript(commonPak, "/start.s");
      gameState = 3;
  }
  /**
   * Reads fields in exactly the order saveGame writes them, so the two must change together.
   * pendingAction is stored twice and the second read wins. Names are a one-byte length followed
   * by their bytes, so a length above 127 reads back negative and fails. An exception keeps the
   * fields read so far and skips the queued commands.
   */
  public void restoreSave(byte[] saveBytes){
    try {
        ByteArrayInputStream bais = new ByteArrayInputStream(saveBytes);
        DataInputStream dis = new DataInputStream(bais);
        viewX = dis.readShort();
        viewY = dis.readShort();
        player.rank = dis.readShort();
        player.exp = dis.readInt();
        player.nextExp = dis.readInt();
        savedBonus = dis.readInt();
        player.gold = dis.readInt();
        player.baseMaxHp = dis.readInt();
        player.potions = dis.readInt();
        player.speedStep = dis.readInt();
        player.baseAttack = dis.readInt();
        player.baseDefense = dis.readInt();
        player.posX = dis.readShort();
        player.posY = dis.readShort();
        player.screenX = dis.readShort();
        player.screenY = dis.readShort();
        player.direction = dis.readByte();
        player.baseSpeed = dis.readInt();
        player.maxMana = dis.readInt();
        player.strength = dis.readShort();
        player.agility = dis.readShort();
        player.vitality = dis.readShort();
        player.intellect = dis.readShort();
        player.luck = dis.readShort();
        player.statPoints = dis.readShort();
        player.skillPoints = dis.readByte();
        pendingAction = dis.readByte();
        byte[] mapNameBytes = new byte[dis.readByte()];
        dis.read(mapNameBytes);
        this.savedMapName = new String(mapNameBytes);
        byte[] strScript = new byte[dis.readByte()];
        dis.read(strScript);
        String scriptFile = new String(strScript);
        // Positions are kept aside because loading the map resets the view and the player;
        // finishLoading restores them when restorePending is set.
        savedViewX = viewX;
        savedViewY = viewY;
        savedPlayerX = player.posX;
        savedPlayerY = player.posY;
        savedScreenX = player.screenX;
        savedScreenY = player.screenY;
        savedDir = player.direction;
        restorePending = true;
        this.returnTileX = dis.readShort();
        this.returnTileY = dis.readShort();
        pendingAction = dis.readByte();
        byte[] returnPakBytes = new byte[dis.readByte()];
        dis.read(returnPakBytes);
        this.returnPakName = new String(returnPakBytes);
        byte[] returnScriptBytes = new byte[dis.readByte()];
        dis.read(returnScriptBytes);
        this.returnScriptName = new String(returnScriptBytes);
        for (int ii = 0; ii < 20; ii++) {
        items[ii] = dis.readInt();
      }
      for (int ii = 0; ii < 4; ii++) {
          player.equipment[ii] = dis.readInt();
       }
      player.rage = dis.readInt();
      this.killCount = dis.readInt();
      player.killBonus = dis.readInt();
      for (int ii = 0; ii < 3; ii++) {
          player.weaponExp[ii] = dis.readInt();
       }
      for (int ii = 0; ii < 3; ii++) {
          player.weaponLevel[ii] = dis.readInt();
       }
      updateWeaponLevels();
      // The weapon level adds twice its value to equipAttack, for example +6 at level 3.
      player.equipAttack = player.equipAttack + player.weaponLevel[player.equipment[1] %
          6] * 2;
      // Queues 'M' to reopen the saved pak and '6' to jump to the saved script. startPlay then
      // sets gameState to 3 so the loop thread runs them.
      scriptLinePos = 0;
      this.addScriptLine("M" + savedMapName);
      this.addScriptLine("6" + scriptFile);
      dis.close();
      bais.close();
      dis = null;
      bais = null;
    } catch (Exception e) {}
  }
  /**
   * Sets each weapon's experience cap from its level: 50 for levels 0 and 1, 80 for level 2, then
   * 30 * level + 30 from 3 to 9 (120 at 3, 300 at 9). A level above 9 keeps its previous cap and
   * is clamped to 9.
   */
  public void updateWeaponLevels() {
    for (int ii = 0; ii < 3; ii++) {
      if ((player.weaponLevel[ii] != 1) && (player.weaponLevel[ii] != 0)) {
        if (player.weaponLevel[ii] == 2) {
          levelCaps[ii] = 80;
        } else
        if (player.weaponLevel[ii] == 3) {
          levelCaps[ii] = 120;
        }else
        if (player.weaponLevel[ii] == 4) {
          levelCaps[ii] = 150;
        }else
        if (player.weaponLevel[ii] == 5) {
          levelCaps[ii] = 180;
        }else
        if (player.weaponLevel[ii] == 6) {
          levelCaps[ii] = 210;
        }else
        if (player.weaponLevel[ii] == 7) {
          levelCaps[ii] = 240;
        }else
        if (player.weaponLevel[ii] == 8) {
          levelCaps[ii] = 270;
        }else
        if (player.weaponLevel[ii] == 9) {
          levelCaps[ii] = 300;
        }
      } else {
        levelCaps[ii] = 50;
      }
      if (player.weaponLevel[ii] > 9) {
        player.weaponLevel[ii] = 9;
      }
    }
  }
  /**
   * Splits comma-terminated text from currentPak into alternating pairs: "a,1,b,2," gives _s1 =
   * {a, b} and _s2 = {1, 2}. Text after the last comma is dropped, and each array must hold half
   * the comma count.
   */
  private void parseLevelTable(String table, int _type, String[] _s1, String[] _s2) {
    String wlc = currentPak.loadText(table);
    int parseStep = 0;
    int parsePos = 0;
    for (int a = 0; a < wlc.length(); a++) {
      if (wlc.charAt(a) == ',') {
        if (parseStep % 2 == 0) {
          _s1[parseStep / 2] = new String(wlc.substring(parsePos, a));
        } else {
          _s2[parseStep / 2] = new String(wlc.substring(parsePos, a));
        }
        parseStep++;
        parsePos = a + 1;
      }
    }
  }
  /**
   * Writes save record 1 of store "S1", then sets and persists the has-save flag. Health of 0 or
   * less is first raised by 200, capped at maxHp; health itself is not among the written fields.
   * The field order is the contract with restoreSave.
   */
  public void saveGame() {
    if (player.health <= 0) {
      addHealth(200);
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(viewX);
      dos.writeShort(viewY);
      dos.writeShort(player.rank);
      dos.writeInt(player.exp);
      dos.writeInt(player.nextExp);
      dos.writeInt(savedBonus);
      dos.writeInt(player.gold);
      dos.writeInt(player.baseMaxHp);
      dos.writeInt(player.potions);
      dos.writeInt(player.speedStep);
      dos.writeInt(player.baseAttack);
      dos.writeInt(player.baseDefense);
      dos.writeShort(player.posX);
      dos.writeShort(player.posY);
      dos.writeShort(player.screenX);
      dos.writeShort(player.screenY);
      dos.writeByte(player.direction);
      dos.writeInt(player.baseSpeed);
      dos.writeInt(player.maxMana);
      dos.writeShort(player.strength);
      dos.writeShort(player.agility);
      dos.writeShort(player.vitality);
      dos.writeShort(player.intellect);
      dos.writeShort(player.luck);
      dos.writeShort(player.statPoints);
      dos.writeByte(player.skillPoints);
      dos.writeByte(pendingAction);
      // Strings are written as their char count in one byte plus their default-encoded bytes. A
      // null scriptName throws here, and the catch then skips both the record and the has-save
      // flag.
      dos.writeByte(savedMapName.length());
      dos.write(savedMapName.getBytes());
      dos.writeByte(scriptName.length());
      dos.write(scriptName.getBytes());
      dos.writeShort(returnTileX);
      dos.writeShort(returnTileY);
      dos.writeByte(pendingAction);
      dos.writeByte(returnPakName.length());
      dos.write(returnPakName.getBytes());
      dos.writeByte(returnScriptName.length());
      dos.write(returnScriptName.getBytes());
      for (int ii = 0; ii < 20; ii++) {
        dos.writeInt(items[ii]);
      }
      for (int ii = 0; ii < 4; ii++) {
        dos.writeInt(player.equipment[ii]);
      }
      dos.writeInt(player.rage);
      dos.writeInt(killCount);
      dos.writeInt(player.killBonus);
      for (int ii = 0; ii < 3; ii++) {
        dos.writeInt(player.weaponExp[ii]);
      }
      for (int ii = 0; ii < 3; ii++) {
        dos.writeInt(player.weaponLevel[ii]);
      }
      RecordStore rs = RecordStore.openRecordStore("S1", true);
      if (rs.getNumRecords() > 0) {
        // Record 1 is overwritten once it exists, so there is only one save.
        rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      } else {
        rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      dos.close();
      baos.close();
      dos = null;
      baos = null;
      rs.closeRecordStore();
      // Once the save is written, the settings record gets the "has save" flag; the title menu
      // checks this flag before allowing a continue.
      saveData[3] = 1;
      saveSettings();
    } catch (Exception e) {
    }
  }
  /**
   * Empties the unit list, the player included, and replaces the image cache arrays. enterMap
   * re-adds the player afterwards.
   */
  public static void clearMapCache() {
    sprites.removeAllElements();
    sprites = null;
    sprites = new Vector();
    imageNames = null;
    imageCache = null;
    System.gc();
    imageNames = new String[IMAGE_CACHE_SIZE];
    imageCache = new Image[IMAGE_CACHE_SIZE];
    imageCacheCount = 0;
  }
  /**
   * With cache_it false, returns the entry already loaded under filename. With cache_it true the
   * lookup is skipped and a new entry is always appended. Each new entry takes the next of
   * IMAGE_CACHE_SIZE slots, which only clearMapCache frees, so at most 20 images load through here
   * between clears.
   */
  public static Image getCachedImage(PakArchive arc, String filename, boolean cache_it) {
    int hitIdx = -1;
    for (int i = 0; i < imageCacheCount; i++) {
      if ((imageNames[i]).compareTo(filename) == 0 && !cache_it) {
        hitIdx = i;
        break;
      }
    }
    if (hitIdx == -1) {
      imageNames[imageCacheCount] = filename;
      imageCache[imageCacheCount] = arc.loadCachedImage(filename, cache_it);
      imageCacheCount++;
      return imageCache[imageCacheCount - 1];
    } else {
      return imageCache[hitIdx];
    }
  }
  /**
   * Opens with create set to true, so asking about a missing store creates it empty. Returns true
   * only when the store has records.
   */
  private boolean recordStoreExists(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() <= 0) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }
  public int parseInteger(String s) {
    return parseInt(s);
  }
  public String intToString(int i) {
    return String.valueOf(i);
  }
  /**
   * Raises speedStep by 50 up to 150 (120 becomes 150), refills health and saves. Script command
   * ']' calls it.
   */
  public void restoreHealth() {
    player.speedStep = player.speedStep + 50;
    if (player.speedStep >= 150) {
      player.speedStep = 150;
    }
    player.health = player.maxHp;
    saveGame();
  }
  public void switchPak(String currentPakName) {
    // Drops the current map and effects, then opens the named pak as currentPak; statusText shows
    // its name while loading.
    state = STATE_LOADING;
    this.currentPakName = currentPakName;
    clearEffects();
    clearMapCache();
    if (effects != null) {
      effects.removeAllElements();
    }
    if (effectLayer != null) {
      effectLayer = null;
      snowOn = rainOn = false;
    }
    System.gc();
    loadedTileSheet = null;
    fireFrames = null;
    lightningFrames = null;
    tileImages = null;
    mapEvents = null;
    clearMapCache();
    mapData = null;
    if (overImage != null) {
      overImage = null;
    }
    if (frameTiles != null) {
      frameTiles = null;
    }
    currentPak = null;
    System.gc();
    statusText = currentPakName;
    // Script commands 'M' and 'g' call this; loadScript and enterMap read from the new pak until
    // the next switch.
    currentPak = new PakArchive(currentPakName, true);
  }
  /**
   * viewX is 0 or negative, so its absolute value is the scroll distance: viewX -40 with 16-px
   * tiles gives column 2. A zero tile width, before any map loads, returns 0.
   */
  public final int firstVisibleCol() {
    if (tileW <= 0) {
      return 0;
    }
    return Math.abs(viewX) / tileW;
  }
  public final int firstVisibleRow() {
    if (tileH <= 0) {
      return 0;
    }
    return Math.abs(viewY) / tileH;
  }
  /**
   * One extra column is drawn unless the map's right edge sits exactly on the screen edge, because
   * a scroll that is not tile-aligned shows part of one more tile.
   */
  public final int visibleCols() {
    if (mapCols * tileW + viewX == screenWidth) {
      return viewCols;
    }
    return viewCols + 1;
  }
  public final int visibleRows() {
    if (mapRows * tileH + viewY == screenHeight) {
      return viewRows;
    }
    return viewRows + 1;
  }
  public final byte getTile(int col, int row, int layer) {
    return getTileByIndex(mapCols * row + col, layer);
  }
  /**
   * Cell bytes start after the 4-byte header, with the two layers interleaved: cell 43, layer 0 is
   * byte 90. Math.abs drops the negative sign that isWalkable treats as blocked, so a blocked cell
   * draws the same tile.
   */
  public final byte getTileByIndex(int index, int layer) {
    return (byte) Math.abs(mapData[index * 2 + layer + 4]);
  }
  public byte readByte() {
    byte value = mapData[readOffset];
    readOffset++;
    return value;
  }
  public void readBytes(byte[] out) {
    for (int i = 0; i < out.length; i++) {
      out[i] = mapData[readOffset];
      readOffset++;
    }
  }
  /**
   * Clears the previous map, adds the player as the first unit, and reads the header, event table
   * and empty-tile id from mapData. It then cuts the tile sheet and builds the background buffer.
   * gameState is 4 while loading and 3 at the end, so the calling script continues with its next
   * line.
   */
  public boolean enterMap(String mapFile, String tileSheetName) {
    if (effects != null) {
      effects.removeAllElements();
    }
    if (effectLayer != null) {
      effectLayer = null;
      snowOn = rainOn = false;
    }
    System.gc();
    loadedTileSheet = null;
    fireFrames = null;
    lightningFrames = null;
    tileImages = null;
    mapEvents = null;
    clearMapCache();
    mapData = null;
    if (overImage != null) {
      overImage = null;
    }
    if (frameTiles != null) {
      frameTiles = null;
    }
    System.gc();
    this.tileSheetName = tileSheetName;
    gameState = 4;
    viewY = 0;
    viewX = 0;
    mapReady = true;
    scriptName = currentScript;
    mapEvents = null;
    clearMapCache();
    unitIdCounter = 0;
    sprites.addElement(player);
    player.reset();
    savedRank = player.rank;
    readOffset = 0;
    mapData = currentPak.loadBytes(mapFile);
    // Header values are signed bytes, so dimensions and tile sizes above 127 read back negative.
    mapCols = readByte();
    mapRows = readByte();
    tileW = readByte();
    tileH = readByte();
    // Skips the cell data, two bytes per cell; getTile reads it in place later.
    readOffset += mapCols * mapRows * layerCount;
    // map event table: id, name length, name
    byte eventCount = readByte();
    mapEvents = new String[eventCount];
    mapEventIds = new int[eventCount];
    int pos = 0;
    for (int i = 0; i < eventCount; i++) {
      // The event id is a big-endian 16-bit value: bytes 0x01 and 0x2C give 300. Java evaluates
      // the two readByte calls left to right.
      int id = readByte() << 8 | readByte() & 0xff;
      byte len = readByte();
      mapEventIds[pos] = id;
      // Name bytes are decoded with the platform default encoding.
      String name = new String(mapData, readOffset, len);
      readOffset += len;
      mapEvents[pos] = name;
      pos++;
    }
    emptyTileId = readByte();
    loadTiles(tileSheetName);
    loadedTileSheet = tileSheetName;
    // Rounded up: a 128-px screen with 24-px tiles needs 5.33 tiles, so 6 columns.
    viewCols = screenWidth / tileW;
    viewRows = screenHeight / tileH;
    if (viewCols * tileW != screenWidth) {
      viewCols++;
    }
    if (viewRows * tileH != screenHeight) {
      viewRows++;
    }
    buildMapBuffer();
    gameState = 3;
    return true;
  }
  /**
   * Paints a 3 x 3 block of the empty tile. paint stamps it every third row and column as the
   * background, then draws the other tiles. emptyTileId must be at least 1.
   */
  public void buildMapBuffer() {
    mapBuffer = Image.createImage(3 * tileW, 3 * tileH);
    Graphics g = mapBuffer.getGraphics();
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < 3; k++) {
        drawImage2(g, tileImages[emptyTileId - 1], i * tileW, k * tileH);
      }
    }
  }
  /**
   * Also drops tileImages, so loadTiles cuts the sheet again afterwards.
   */
  public void clearEffects() {
    effects.removeAllElements();
    if (player.effectPending) {
      player.effectPending = false;
    }
    tileImages = null;
    System.gc();
  }
  /**
   * Cuts with the current tileW and tileH, so the map header must be read first.
   */
  public void loadTiles(String name) {
    clearEffects();
    tileImages = splitFrames(currentPak.loadImage(name), tileW, tileH, -1, false);
    System.gc();
  }
  /**
   * Returns the first event whose id equals gridIdx and whose name is set, or -1.
   */
  public int findMapEvent(int gridIdx) {
    for (int i = 0; i < mapEventIds.length; i++) {
      if (gridIdx == mapEventIds[i] && mapEvents[i] != null) {
        return i;
      }
    }
    return -1;
  }
  /**
   * Accepts the '5' key (53) and the mapped codes -5 and -6.
   */
  public static boolean isFireKey(int key) {
    if (key != -6 && key != 53 && key != -5) {
      return false;
    }
    return true;
  }
  /**
   * Starts the bump script of the last bumped unit when the walking player is blocked by a unit,
   * not by a wall. canMoveTo comes first in the condition so that blockedHard, targetSpriteId and
   * blockedIndex hold its results when the later tests read them.
   */
  private void checkPlayerTalk() {
    if (player.animState == 1 && !canMoveTo(player) && !loading && !blockedHard && findSpriteById(targetSpriteId) != null
        && blockedIndex >= 0 && blockedIndex < mapCols * mapRows) {
      if (findSpriteById(targetSpriteId).bumpScript != null) {
        loadScript(currentPak, findSpriteById(targetSpriteId).bumpScript);
      }
      gameState = 3;
      return;
    }
  }
  /**
   * Maps the key, ignores it while input is locked or when it maps to -11, and hands it to the
   * current screen. In play, -1 to -4 set the held direction flags, -5 and 53 attack, and 49 to 51
   * use skills. -6 opens the pause menu, -7 the equipment screen, and 35 SMS screen 79. Menu
   * screens pass keys to their MenuList and close on -7.
   */
  public void keyPressed(int keyCode) {
    int key = MainCanvas.mapKey(keyCode);
    if (inputLocked) {
      return;
    }
    if (key == -11) {
      return;
    }
    switch (state) {
    case STATE_PLAY:
    case STATE_TUTORIAL:
    	switch (key){
        	case -6:
        		if (state != STATE_TUTORIAL) {
        		  String[] pmi = new String[pauseMenuItems.length];
        		  for (int i = 0; i < pauseMenuItems.length; i++) {
        			  pmi[i] = pauseMenuItems[i];
        		  }
        		  pauseMenu = new MenuList(null, pmi, 22, 100, pauseMenuItems.length, 1, 55 + textWidthPad);
        		  pauseMenu.useGameStyle();
        		  pauseMenu.refresh();
        		  pauseMenu.setVisible(true);
        		  state = STATE_PAUSE;
        		}
            break;
        	case -7:
        		if (state != STATE_TUTORIAL) {
        		  openEquipment();
        		}
            break;
        	case -5:
        	case 53: {
            keyFireHeld = true;
        		// Step 2 is tested before step 1, so one press advances the tutorial by only one
        		// step.
        		if (state == STATE_TUTORIAL && tutorialStep == 2) {
        			tutorialStep = 3;
        		}
        		if (state == STATE_TUTORIAL && tutorialStep == 1) {
        			tutorialStep = 2;
        		}
            // Weapons other than none (0) and 7 chain a three-stage combo; weapon 0 and weapon 7
            // take the single attack below.
            if (player.equipment[1] != 0 && player.equipment[1] != 7) {
              // combo chain: each tap within the time window continues the combo
              if (comboStep == 1) {
                // Second stage: a tap within 1000 ms of the first, while the player is idle
                // (animState 0), plays action 5. A late tap only resets the chain and does not
                // attack. A tap during an animation is ignored and keeps the stage. Each stage
                // also calls movePlayer with a code picked from player.direction.
                if (System.currentTimeMillis() - lastTapTime < 1000L) {
                  if (player.animState == 0) {
                    player.setAction((byte) 5);
                    if (player.direction == 3) {
                      movePlayer(1);
                    } else if (player.direction == 1) {
                      movePlayer(3);
                    } else if (player.direction == 2) {
                      movePlayer(4);
                    } else if (player.direction == 4) {
                      movePlayer(2);
                    }
                    comboStep++;
                    lastTapTime = System.currentTimeMillis();
                  }
                } else {
                  comboStep = 0;
                }
              } else if (comboStep == 2) {
                // Third stage: within 2500 ms of the second, action 6, then the chain restarts.
                if (System.currentTimeMillis() - lastTapTime < 2500L) {
                  if (player.animState == 0) {
                    player.setAction((byte) 6);
                    if (player.direction == 3) {
                      movePlayer(1);
                    } else if (player.direction == 1) {
                      movePlayer(3);
                    } else if (player.direction == 2) {
                      movePlayer(4);
                    } else if (player.direction == 4) {
                      movePlayer(2);
                    }
                    comboStep = 0;
                  }
                } else {
                  comboStep = 0;
                }
              } else {
                comboStep = 0;
                if (player.animState == 0) {
                  player.setAction((byte) 4);
                  if (player.equipment[1] != 7) {
                    if (player.direction == 3) {
                      movePlayer(1);
                    } else if (player.direction == 1) {
                      movePlayer(3);
                    } else if (player.direction == 2) {
                      movePlayer(4);
                    } else if (player.direction == 4) {
                      movePlayer(2);
                    }
                  }
                  comboStep++;
                  lastTapTime = System.currentTimeMillis();
                }
              }
              // Weapon 6 trains weaponExp[0] and weapon 8 trains weaponExp[2]. The test is <= cap,
              // so experience can reach cap + 1 before run clamps it.
              if (player.equipment[1] == 6) {
                if (player.weaponExp[0] <= levelCaps[0]) {
                  player.weaponExp[0]++;
                }
                break;
              }
              if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                player.weaponExp[2]++;
              }
              break;
            }
            if (player.animState == 0) {
              player.setAction((byte) 4);
              if (player.equipment[1] == 6) {
                if (player.weaponExp[0] <= levelCaps[0]) {
                  player.weaponExp[0]++;
                }
              } else if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                player.weaponExp[2]++;
              }
            }
            break;
          }
          case -4:
            if (state == STATE_TUTORIAL && tutorialStep == 0) {
              tutorialStep = 1;
            }
            keyRightHeld = true;
            break;
          case -3:
            if (state == STATE_TUTORIAL && tutorialStep == 0) {
              tutorialStep = 1;
            }
            keyLeftHeld = true;
            break;
          case -2:
            if (state == STATE_TUTORIAL && tutorialStep == 0) {
              tutorialStep = 1;
            }
            keyDownHeld = true;
            break;
          case -1:
            if (state == STATE_TUTORIAL && tutorialStep == 0) {
              tutorialStep = 1;
            }
            keyUpHeld = true;
            break;
          case 35:
            state = 79;
            break;
          // Skill 1 needs 100 rage and weapon level 1; key 50 needs 200 rage and level 3; key 51
          // needs 300 rage and level 5. Each skill spends its rage. Otherwise the key falls back
          // to a plain attack: with 250 rage, key 51 attacks normally.
          case 49: {
            if (state == STATE_TUTORIAL && tutorialStep == 2) {
              tutorialStep = 3;
            }
            if (player.equipment[1] != 0) {
              if (player.animState == 0 && player.rage / 100 >= 1
                  && player.weaponLevel[player.equipment[1] % 6] >= 1) {
                player.setAction((byte) 11);
                player.rage -= 100;
                if (player.equipment[1] == 6) {
                  if (player.weaponExp[0] <= levelCaps[0]) {
                    player.weaponExp[0]++;
                  }
                  break;
                }
                if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                  player.weaponExp[2]++;
                }
                break;
              }
            }
            if (player.animState == 0) {
              player.setAction((byte) 4);
              if (player.equipment[1] == 6) {
                if (player.weaponExp[0] <= levelCaps[0]) {
                  player.weaponExp[0]++;
                }
              } else if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                player.weaponExp[2]++;
              }
            }
            break;
          }
          case 50: {
            if (player.equipment[1] != 0) {
              if (player.animState == 0 && player.rage / 100 >= 2
                  && player.weaponLevel[player.equipment[1] % 6] >= 3) {
                // Skill images load when the skill starts: 50 x 42 frames for weapon 6, 35 x 38
                // for weapon 8.
                if (player.equipment[1] == 6) {
                  skillFrames = splitImage(commonPak.loadImage("/12.png"), 50, 42);
                } else if (player.equipment[1] == 8) {
                  windFrames = splitImage(commonPak.loadImage("/feng.png"), 35, 38);
                }
                player.setAction((byte) 12);
                player.rage -= 200;
                if (player.equipment[1] == 6) {
                  if (player.weaponExp[0] <= levelCaps[0]) {
                    player.weaponExp[0]++;
                  }
                  break;
                }
                if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                  player.weaponExp[2]++;
                }
                break;
              }
            }
            if (player.animState == 0) {
              player.setAction((byte) 4);
              if (player.equipment[1] == 6) {
                if (player.weaponExp[0] <= levelCaps[0]) {
                  player.weaponExp[0]++;
                }
              } else if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                player.weaponExp[2]++;
              }
            }
            break;
          }
          case 51: {
            if (player.equipment[1] != 0) {
              if (player.animState == 0 && player.rage / 100 >= 3
                  && player.weaponLevel[player.equipment[1] % 6] >= 5) {
                // Weapon 6 loads the fire and lightning frames that paint draws during this
                // action.
                if (player.equipment[1] == 6) {
                  fireFrames = splitImage(commonPak.loadImage("/huo.png"), 25, 51);
                  lightningFrames = splitImage(commonPak.loadImage("/dian.png"), 28, 64);
                  fxFrames = 0;
                }
                player.setAction((byte) 13);
                player.rage -= 300;
                if (player.equipment[1] == 6) {
                  if (player.weaponExp[0] <= levelCaps[0]) {
                    player.weaponExp[0]++;
                  }
                  break;
                }
                if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                  player.weaponExp[2]++;
                }
                break;
              }
            }
            if (player.animState == 0) {
              player.setAction((byte) 4);
              if (player.equipment[1] == 6) {
                if (player.weaponExp[0] <= levelCaps[0]) {
                  player.weaponExp[0]++;
                }
              } else if (player.equipment[1] == 8 && player.weaponExp[2] <= levelCaps[2]) {
                player.weaponExp[2]++;
              }
            }
            break;
          }
          default:
            break;
        }
        break;
      // Any key resumes play and the script.
      case STATE_RESUME:
        gameState = 3;
        state = STATE_PLAY;
        break;
      case STATE_MESSAGE:
        // Only -5, -6 and -7 close a message early; otherwise it closes when its time runs out.
        if (key != -5 && key != -6 && key != -7 && key != -11) {
          break;
        }
        closePopup();
        break;
      case STATE_PAUSE:
        // Every key goes to the menu; -7 also closes the menu and returns to play.
        pauseMenu.keyPressed(key);
        if (key != -7 && key != -11) {
          break;
        }
        pauseMenu = null;
        state = STATE_PLAY;
        break;
      case STATE_ABOUT:
        aboutMenu.keyPressed(key);
        if (key != -7 && key != -11) {
          break;
        }
        aboutMenu = null;
        System.gc();
        state = STATE_TITLE;
        break;
      case STATE_WAIT:
        if (key != -7 && key != -11) {
          break;
        }
        state = STATE_PLAY;
        break;
      case STATE_OPTION:
        optionMenu.keyPressed(key);
        if ((key != -7 && key != -11) || optionMenu == null) {
          break;
        }
        optionMenu = null;
        System.gc();
        state = STATE_TITLE;
        break;
      case STATE_GAME_OPTION:
        optionMenu.keyPressed(key);
        // Closing the in-game options returns to the pause menu and refreshes it, because the
        // pause menu stays alive underneath.
        if ((key != -7 && key != -11) || optionMenu == null) {
          break;
        }
        optionMenu = null;
        System.gc();
        state = STATE_PAUSE;
        pauseMenu.refresh();
        break;
      case STATE_NEW_GAME:
        newGameMenu.keyPressed(key);
        if (key != -7 && key != -11) {
          break;
        }
        newGameMenu = null;
        System.gc();
        state = STATE_TITLE;
        break;
      case STATE_EQUIP:
		// -7 leaves without equipping and frees the screen's images. -6 equips the four selected
		// ids and loads the weapon's animation tables.
		switch	(key)		{
		case -7:
			state = STATE_PLAY;
			jtImage	=	null;
			starImage	=	null;
			frameTiles	=	null;
			lvImages = null;
			break;
		case -6:
			player.equipment[0]	=	helmetList[helmetIndex];
			player.equipment[1]	=	weaponList[weaponIndex];
			player.equipment[2]	=	armorList[armorIndex];
			player.equipment[3]	=	bootList[bootIndex];
			// Weapon 6, weapon 8 and no weapon each bring their own part and frame tables; weapon
			// 7 keeps whatever tables the player had.
			if	(player.equipment[1]	==	6)		{
				lookupTables	=	new	LookupTables ();
				player.partTable	=	lookupTables.valueTable;
				player.frameTable	=	lookupTables.indexTable;
                                lookupTables = null;
			} else
			if	(player.equipment[1]	==	8)		{
				constTables	=	new	ConstantTables ();
				player.partTable	=	constTables.valueTable;
				player.frameTable	=	constTables.indexTable;
                                constTables = null;
			} else
			if	(player.equipment[1]	==	0)		{
				spriteData	=	new	SpriteData ();
				player.partTable	=	spriteData.frameData;
				player.frameTable	=	spriteData.animationSequences;
                                spriteData = null;
			}
			state = STATE_PLAY;
			jtImage	=	null;
			starImage	=	null;
			frameTiles	=	null;
			lvImages = null;
			break;
		case -4:
			// Indexes run from 0 up to the count inclusive and wrap at either end. The entry at the
			// count is 0, no item, so each list has room for one past its five items.
			if (equipSlot ==	0)		{
				if (helmetIndex < helmetCount) helmetIndex++;
				else helmetIndex	=	0;
			}
			if (equipSlot == 1)		{
				if (weaponIndex < weaponCount) weaponIndex++;
				else weaponIndex	=	0;
			}
			if (equipSlot == 2) {
				if (armorIndex < armorCount) armorIndex++;
				else armorIndex	=	0;
			}
			if (equipSlot == 3) {
				if (bootIndex < bootCount) bootIndex++;
				else bootIndex	=	0;
			}
			break;
		case -3:
			if (equipSlot ==	0)		{
				if (helmetIndex < 1) helmetIndex	=	helmetCount;
				else helmetIndex--;
			}
			if (equipSlot == 1) {
				if (weaponIndex < 1) weaponIndex	=	weaponCount;
				else weaponIndex--;
			}
			if (equipSlot == 2) {
				if (armorIndex < 1) armorIndex	=	armorCount;
				else armorIndex--;
			}
			if (equipSlot == 3)		{
				if (bootIndex < 1) bootIndex	=	bootCount;
				else bootIndex--;
			}
			break;
		case -2:
			 // Down and up move between the four slots, wrapping from 3 to 0 and back.
			 if (equipSlot > 2) {
			   equipSlot = 0;
			   break;
			 }
			 equipSlot++;
                        break;
		case -1:
			if (equipSlot < 1) {
			  equipSlot = 3;
			  break;
			}
			equipSlot--;
			break;
		default:
			break;
		}
	break;
      case STATE_STORY:
        endStory();
        break;
      case 77:
        // SMS screens: '*' (42) sends a message and, when sendSms reports success, applies the
        // reward and returns to play. Screen 77 also adds an unlocked level and stores it, and
        // screen 79 also fills rage.
        if (key == 42 && sendSms("000000000", "YOUR_SMS_PAYLOAD_A")) {
          unlockedLevels++;
          player.health = player.maxHp;
          saveUnlockedLevels();
          state = STATE_PLAY;
          break;
        }
        if (key == 35) {
          // '#' on screen 77 runs the script named by Unit.popLabel, on screen 78 the end script,
          // and on screen 79 it returns to play.
          GameMIDlet.gameCanvas.loadScript(currentPak, Unit.popLabel);
        }
        break;
      case 78:
        if (key == 42 && sendSms("000000000", "YOUR_SMS_PAYLOAD_B")) {
          player.health = player.maxHp;
          state = STATE_PLAY;
          break;
        }
        if (key == 35) {
          loadScript(commonPak, "/end.s");
        }
        break;
      case 79:
        if (key == 42 && sendSms("000000000", "YOUR_SMS_PAYLOAD_A")) {
          player.health = player.maxHp;
          player.rage = player.maxRage;
          state = STATE_PLAY;
          break;
        }
        if (key == 35) {
          state = STATE_PLAY;
        }
        break;
      // Any key on the refreshed title returns to the normal title.
      case STATE_TITLE_REFRESH:
        System.gc();
        state = STATE_TITLE;
        break;
      case STATE_INFO_TEXT:
        // Info text closes back to the about menu; help text closes back to prevState, which is
        // the pause or about menu.
        if (mapLayer == 2 || mapLayer == 0) {
          infoPopup.keyPressed(key);
          if (key == -7 || key == -11) {
            infoPopup = null;
            state = STATE_ABOUT;
          }
        }
        repaint();
        serviceRepaints();
        break;
      case STATE_HELP_TEXT:
        if (mapLayer == 2 || mapLayer == 0) {
          helpPopup.keyPressed(key);
          if (key == -7 || key == -11) {
            helpPopup = null;
            state = prevState;
          }
        }
        repaint();
        serviceRepaints();
        break;
      // On the title, -7 enters the refresh screen, the select keys (-6, -5, 53) act on menuIndex,
      // and -2/56 and -1/50 move the cursor.
      case STATE_TITLE:
            switch (key) {
            case -11:
            case -7:
               state = STATE_TITLE_REFRESH;
                 break;
           case -6:
           case -5:
           case 53:
              switch (menuIndex) {
                  case 0 :
                    newGameMenu = new MenuList(null, newGameMenuItems, 22, 60,
                    newGameMenuItems.length, 1, 53 + textWidthPad);
                    newGameMenu.useTitleStyle();
                    newGameMenu.refresh();
                    newGameMenu.setVisible(true);
                    state = STATE_NEW_GAME;
                  break;
                  case 1 : {
                    int l = aboutMenuItems.length;
                    String[] aboutLabels = new String[l];
                    for (int i = 0; i < l; i++) {
                      aboutLabels[i] = aboutMenuItems[i];
                    }
                    aboutMenu = new MenuList(null, aboutLabels, 22, 35, l, 1, 53 + textWidthPad);
                    aboutMenu.useTitleStyle();
                    aboutMenu.refresh();
                    aboutMenu.setVisible(true);
                    state = STATE_ABOUT;
                  break;
                  }
                  case 2: {
                    int l1 = optionLabels.length;
                    String[] optLabels = new String[l1];
                    for (int i = 0; i < l1; i++) {
                      optLabels[i] = optionLabels[i];
                    }
                    optionMenu = new MenuList(null, optLabels, 22, 35, l1, 1, 100 + optionWidthPad);
                    updateMenuLabels();
                    optionMenu.useTitleStyle();
                    optionMenu.refresh();
                    optionMenu.setVisible(true);
                    state = STATE_OPTION;
                  break;
                  }
                  // Quit: state -1 makes run leave its loop and exit the MIDlet.
                  case 3:
                        soundPlayer.stop(0);
                        state = -1;
                        return;
                  default:
                        break;
                 }
              repaint();
              serviceRepaints();
              break;
           case -2:
           case 56:
              if (menuIndex > 2) {
                menuIndex = 0;
                break;
              }
              menuIndex++;
              break;
           case -1:
           case 50:
              if (menuIndex < 1) {
                menuIndex = 3;
                break;
              }
              menuIndex--;
              break;
           default:
              break;
          }
          break;
      default:
        break;
    }
  }
  /**
   * Every release clears all held flags and the fire counter, so letting go of one of two held
   * keys stops both.
   */
  protected void keyReleased(int key) {
	 key	=	MainCanvas.mapKey	(key);
    keyPoundHeld = false;
    keyRightHeld = false;
    keyLeftHeld = false;
    keyDownHeld = false;
    keyUpHeld = false;
    keyStarHeld = false;
    keyFireHeld = false;
    fireHoldTicks	=	0;
    switch (key)   {
      case -4:
      case 54:
        keyRightHeld = false;
        break;
      case -3:
      case 52:
        keyLeftHeld = false;
        break;
      case -2:
      case 56:
        keyDownHeld = false;
        break;
      case -1:
      case 50:
        keyUpHeld = false;
        break;
      case 35:
        keyPoundHeld = false;
        break;
      case 42:
        keyStarHeld	=	false;
        break;
      case 49:
        keyUpHeld = false;
        keyLeftHeld = false;
        break;
      case 51:
        keyUpHeld = false;
        keyRightHeld = false;
        break;
      case 55:
        keyDownHeld = false;
        keyLeftHeld = false;
        break;
      case 57:
        keyDownHeld = false;
        keyRightHeld = false;
        break;
      default:
        break;
    }
  }
  /**
   * Scales base by a random percentage. With deltaPct 90 and range 21, nextInt() % 21 lies in
   * -20..20, so base 50 gives 35 to 55 after the abs.
   */
  private int randomRange(int base, int deltaPct, int range) {
    return Math.abs( base * (deltaPct + random.nextInt() % range) / 100);
  }
  /**
   * Runs the end script when health is below 0; exactly 0 does not end the game here. run calls it
   * after each living on-screen unit's update.
   */
  public void checkGameEnd() {
    if (player.health < 0) {
      loadScript(commonPak, "/end.s");
    }
  }
  /**
   * Handles a selection from whichever menu sent it, comparing sender by identity with the current
   * menu fields.
   */
  public void onMenuCommand(Object sender, int command, int menuIndex) {
          if (sender == newGameMenu) {
          switch (menuIndex) {
          case 0:
            if (newGameMenu != null) {
            	newGameMenu = null;
            }
            menuBackground = null;
            menuLabelImages = null;
            adImage = null;
            System.gc();
            if (saveData[0] == 1)
                soundPlayer.stop(0);
            startPlay(false);
          break;
          case 1:
            // Continue needs the has-save flag. showPopup leaves gameState alone, since no script
            // runs on the title.
            if (saveData[3] == 0) {
            	showPopup("\u6ca1\u6709\u4fdd\u5b58\u6570\u636e\uff01", 2000, false);
            	break;
            }
            if (newGameMenu != null) {
            	newGameMenu = null;
            }
            menuBackground = null;
            menuLabelImages = null;
            adImage = null;
            System.gc();
            if (saveData[0] == 1)
               soundPlayer.stop(0);
            startPlay(true);
            break;
          default:
            break;
          }
        }else if (sender == optionMenu) {
          switch (menuIndex) {
          case 0:
            if (saveData[0] == 1) {
              setMusicEnabled(false);
            } else {
              setMusicEnabled(true);
            }
            updateMenuLabels();
            saveSettings();
            // Returns to whichever option screen is active, title or in game.
            if (menuLabelImages != null) {
              state = STATE_OPTION;
              break;
            }
            state = STATE_GAME_OPTION;
            break;
          case 1:
            if (saveData[1] == 1) {
              setWeatherEnabled(false);
            } else {
              setWeatherEnabled(true);
            }
            updateMenuLabels();
            saveSettings();
            if (menuLabelImages != null) {
              state = STATE_OPTION;
              break;
            }
            state = STATE_GAME_OPTION;
            break;
          default:
            break;
          }
       } else if (sender == pauseMenu) {
          switch (menuIndex) {
          case 0:
            pauseMenu = null;
            state = STATE_PLAY;
            break;
          case 1: {
            // The help text is wrapped 20 px narrower than the screen; prevState records which
            // menu to return to.
            String[] helpText = wrapText(controlHelp[0], screenWidth - 20);
    			helpPopup = new MenuList(null, helpText, -2, 5, 9, 1, screenWidth);
    			helpPopup.showFrame = false;
    			helpPopup.textColor = 0xffffff;
    			helpPopup.showCursor = false;
    			helpPopup.centered = true;
            prevState = STATE_PAUSE;
            state = STATE_HELP_TEXT;
            break;
          }
          case 2: {
            int l = optionLabels.length;
            String[] optLabels = new String[l];
            for (int i = 0; i < l; i++) {
              optLabels[i] = optionLabels[i];
            }
            optionMenu = new MenuList(null, optLabels, 22, 12, l, 1, 100 + optionWidthPad);
            updateMenuLabels();
            optionMenu.useGameStyle();
            optionMenu.refresh();
            optionMenu.setVisible(true);
            state = STATE_GAME_OPTION;
            break;
          }
          case 3:
                // Save and quit: the message is painted once, the player is set idle, the game is
                // saved and the title reloads.
                showMessage(savingText, 2000, false);
                requestRepaint();
                player.setAction((byte) 0);
                loadDone = false;
                saveGame();
                resetToMenu();
                break;
          default:
                break;
          }
        } else if (sender == aboutMenu) {
          switch (menuIndex) {
          case 0: {
            String[] hintText = wrapText(introTexts[0], screenWidth - 20);
	  		infoPopup = new MenuList(null, hintText, -2, 5, 8, 1, screenWidth);
	  		infoPopup.showFrame = false;
	  		infoPopup.textColor = 0xffffff;
	  		infoPopup.showCursor = false;
	  		infoPopup.centered = true;
            state = STATE_INFO_TEXT;
            break;
          }
          case 1: {
            String[] helpText = wrapText(controlHelp[0], screenWidth - 20);
			helpPopup = new MenuList(null, helpText, -2, 5, 9, 1, screenWidth);
			helpPopup.showFrame = false;
			helpPopup.textColor = 0xffffff;
			helpPopup.showCursor = false;
			helpPopup.centered = true;
            prevState = STATE_ABOUT;
            state = STATE_HELP_TEXT;
            break;
          }
          case 2: {
            String[] hintText = wrapText(introTexts[1], screenWidth - 20);
	  		infoPopup = new MenuList(null, hintText, -2, 5, 8, 1, screenWidth);
	  		infoPopup.showFrame = false;
	  		infoPopup.textColor = 0xffffff;
	  		infoPopup.showCursor = false;
	  		infoPopup.centered = true;
            state = STATE_INFO_TEXT;
            break;
          }
          default:
            break;
          }
        }
      }
  /**
   * Adds health and clamps at maxHp; nothing limits it from below.
   */
  public void addHealth(int amount) {
    player.health += amount;
    if (player.health > player.maxHp) {
      player.health = player.maxHp;
    }
  }
  public void addMana(int amount) {
    player.mana += amount;
    if (player.mana > player.maxMana) {
      player.mana = player.maxMana;
    }
  }
  /**
   * Adds rage and clamps at maxRage.
   */
  public void addGauge(int amount) {
    player.rage += amount;
    if (player.rage >= player.maxRage) {
      player.rage = player.maxRage;
    }
  }
  /**
   * Changes only the derived attack. updateStats recomputes attack from base and equipment, which
   * replaces this bonus when the equipment screen paints.
   */
  public void addAttack(int amount) {
    player.attack += amount;
  }
  public void addDefense(int amount) {
    player.defense += amount;
  }
  /**
   * Marks warnCount random visible cells for a timed hazard. Each cell must be empty, walkable and
   * unoccupied, with an empty, walkable cell below. The while loop retries until a cell qualifies,
   * so at least one such cell must be on screen. Offsets run 0 to screenWidth / tileW - 1 from the
   * first visible column: 0 to 10 with 176 px and 16-px tiles.
   */
  public void spawnWarnings() {
    showWarnings = true;
		warnTimer	=	0;
    int offsetY = 0;
    int offsetX = 0;
		int startCol = -viewX / tileW;
		int startRow = -viewY / tileH;
		int found	=	0;
    for (int i = 0; i < warnCount; i++) {
      while (found == 0) {
        offsetX = Math.abs(random.nextInt() % (screenWidth / tileW));
        offsetY = Math.abs(random.nextInt() % (screenHeight / tileH));
        if (getTile(startCol + offsetX, startRow + offsetY, 0) == emptyTileId
            && getTile(startCol + offsetX, startRow + offsetY + 1, 0) == emptyTileId
            && isWalkable((startRow + offsetY) * mapCols + startCol + offsetX)
            && isWalkable((startRow + offsetY + 1) * mapCols + startCol + offsetX)
            && !isTileOccupied(startCol + offsetX, startRow + offsetY)) {
          found = 1;
        }
      }
      warnX[i] = startCol + offsetX;
      warnY[i] = startRow + offsetY;
      found = 0;
    }
  }
  /**
   * Places the stones in four columns a quarter screen apart, starting 10 px in and 16 to 54 px
   * above the visible top. With 176 px the x offsets are 10, 54, 98 and 142.
   */
  public void spawnStones() {
		stoneFall = true;
		stoneTimer	=	0;
		for (int i = 0; i < stoneCount; i++)		{
			stoneX[i] = -viewX + 10 + i * screenWidth / 4;
			stoneY[i] = -viewY - 35 + random.nextInt() % 20;
		}
  }
  /**
   * Coin 0 starts above the screen at the top right. Each further coin steps about 20 px right and
   * down from the previous one. Every fifth coin instead starts a new group 20 px right of and 25
   * px above the first coin of the previous group. Each step gets up to 9 px of random spread.
   */
  public void spawnCoins() {
		coinRain = true;
		coinTimer	=	0;
		int step = 20;
		coinX[0]	=	-viewX + screenWidth - step * 2;
		coinY[0]	=	-viewY - step * 3;
		for (int i = 1; i < coinCount; i++)		{
			coinAlive[i] = true;
			if	(i % 5 == 0)		{
				coinX[i] = coinX[i - 5] + 20 + random.nextInt() % 10;
				coinY[i] = coinY[i - 5] - 25;
			} else{
				coinX[i] = coinX[i - 1] + step + random.nextInt() % 10;
				coinY[i] = coinY[i - 1] + step + random.nextInt() % 10;
			}
		}
  }
  /**
   * Blocks until the queued repaint has been painted.
   */
  public void requestRepaint() {
    repaint();
    serviceRepaints();
  }
  public void repaintRegion(int x, int y, int w, int h) {
    repaint(x, y, w, h);
    serviceRepaints();
  }
  /**
   * Turns at most one held direction into a step and a walk action per frame, checking down, up,
   * right, then left. Held keys therefore never combine into a diagonal here.
   */
  public void handleHeldKeys() {
    if	(keyDownHeld)	{
    	movePlayer (3);
    	player.setAction ((byte) 1);
    } else
    if	(keyUpHeld)		{
    		movePlayer (1);
    		player.setAction ((byte) 1);
    } else
    if	(keyRightHeld)	{
    	movePlayer (2);
    	player.setAction ((byte) 1);
    }
    else
    if	(keyLeftHeld)	{
    	movePlayer (4);
    	player.setAction ((byte) 1);
    }
    else
    if	(keyStarHeld) {
      frameTimer++;
    	idleSteps++;
    }
  }
  /**
   * One AI step for unit t, which run calls only for on-screen units that are not dying. Type 0
   * units toggle animFrame. Kind 3 keeps away and shoots. Other units of non-zero type chase the
   * player, attack when blocked by the player, and wander otherwise. Returns true only when the
   * unit was blocked by the player with a target set; run ignores the result.
   */
  public boolean updateMonster(Unit t) {
    t.updateLife();
    if (!t.active) {
      return false;
    }
    int col = t.posX / tileW;
    int row = t.posY / tileH;
    // dr and dc are the x and y pixel distances; colDist and rowDist are the same distances in
    // whole tiles.
    int dr = Math.abs(t.posX - player.posX);
    int dc = Math.abs(t.posY - player.posY);
    int colDist = dr / tileW;
    int rowDist = dc / tileH;
    byte old = t.direction;
    if (t.type == 0) {
      t.animFrame = t.animFrame + 1;
      if (t.animFrame >= 2) {
        t.animFrame = 0;
      }
    }
    if (t.type != 0 && t.kind != 3) {
      // Faces the player along x when within 3 columns, else along y when within 3 rows. Kinds 4,
      // 5 and 15 sometimes enter state 1: nextInt() % 5 == 1 holds about once in ten calls, since
      // half the remainders are negative.
      if (colDist <= 3 && colDist > 0) {
        if (t.posX > player.posX) {
          t.setFacing(LEFT);
        } else if (t.posX < player.posX) {
          t.setFacing(RIGHT);
        }
        if (random.nextInt() % 5 == 1 && (t.kind == 15 || t.kind == 4 || t.kind == 5)) {
          t.setState((byte) 1);
        }
      } else if (rowDist <= 3 && rowDist > 0) {
        if (t.posY > player.posY) {
          t.setFacing(UP);
        } else if (t.posY < player.posY) {
          t.setFacing(DOWN);
        }
        if (random.nextInt() % 3 == 1 && (t.kind == 15 || t.kind == 4 || t.kind == 5)) {
          t.setState((byte) 1);
        }
      }
      // Blocked by the player rather than a wall. Melee kinds hit about once in ten calls for 2
      // health and 2 rage. Kinds 4, 5 and 15 hit about five times in six, remainders -2 to 1 of %
      // 3, for 5 health and 1 rage. A player already hurt (animState 3) or in skill action 11 to
      // 13 takes no damage.
      if (!canMoveTo(t)) {
        if (!blockedHard && blockedByEnemy) {
          if (targetSpriteId > 0) {
            if (t.kind != 4 && t.kind != 5 && t.kind != 15) {
              if (random.nextInt() % 10 >= 8 && t.attack > 0) {
                t.setState((byte) 1);
                if (player.animState != 3) {
                  if (player.animState == 13 || player.animState == 12 || player.animState == 11) {
                    return true;
                  }
                  player.health -= 2;
                  player.setAction((byte) 3);
                  if (player.rage < player.maxRage) {
                    player.rage += 2;
                  } else {
                    player.rage = player.maxRage;
                  }
                }
              }
            } else {
              t.setState((byte) 1);
              if (random.nextInt() % 3 <= 1) {
                player.wasHit = true;
                player.hitRange = 10;
                if (player.animState != 3) {
                  if (player.animState == 13 || player.animState == 12 || player.animState == 11) {
                    return true;
                  }
                  player.health -= 5;
                  player.setAction((byte) 3);
                  if (player.rage < player.maxRage) {
                    player.rage++;
                  } else {
                    player.rage = player.maxRage;
                  }
                }
              }
            }
            return true;
          }
          // With no target id, the facing chosen above is undone and the unit turns at random
          // instead.
          t.direction = old;
          turnRandomly(t, 1);
          return false;
        }
        // Blocked by the map, or by a unit other than the player: turn at random and step only if
        // the new way is free.
        turnRandomly(t, 1);
        if (canMoveTo(t)) {
          advanceUnitStep(t);
        }
      } else {
        advanceUnitStep(t);
      }
      if (t.active) {
        // A new random facing roughly once in 30 calls; turnRandomly with 1 always turns.
        turnRandomly(t, 30);
      }
    } else if (t.kind == 3) {
      // Within one tile on both axes, kind 3 flees along the axis of the larger distance. At a map
      // edge it turns toward the middle row or column instead.
      if (colDist <= 1 && rowDist <= 1) {
        // too close: run away from the player
        if (dr >= dc) {
          if (t.posX > player.posX) {
            if (col < mapCols - 1) {
              t.setFacing(RIGHT);
            } else if (row > mapRows / 2) {
              t.setFacing(UP);
            } else if (row < mapRows / 2) {
              t.setFacing(DOWN);
            }
          } else if (t.posX < player.posX) {
            if (col > 0) {
              t.setFacing(LEFT);
            } else if (row > mapRows / 2) {
              t.setFacing(UP);
            } else if (row < mapRows / 2) {
              t.setFacing(DOWN);
            }
          }
        } else if (t.posY > player.posY) {
          if (row < mapRows - 2) {
            t.setFacing(DOWN);
          } else if (col > mapCols / 2) {
            t.setFacing(LEFT);
          } else if (col < mapCols / 2) {
            t.setFacing(RIGHT);
          }
        } else if (t.posY < player.posY) {
          if (row > 0) {
            t.setFacing(UP);
          } else if (col > mapCols / 2) {
            t.setFacing(LEFT);
          } else if (col < mapCols / 2) {
            t.setFacing(RIGHT);
          }
        }
        if (!canMoveTo(t)) {
          if (blockedHard || !blockedByEnemy) {
            turnRandomly(t, 1);
            if (canMoveTo(t)) {
              advanceUnitStep(t);
            }
          }
        } else {
          advanceUnitStep(t);
        }
      } else if (colDist <= 3 && rowDist <= 3) {
        // Within three tiles it faces the player and fires when no shot is in flight.
        if (dr >= dc) {
          if (t.posX > player.posX) {
            t.setFacing(LEFT);
          } else if (t.posX < player.posX) {
            t.setFacing(RIGHT);
          }
        } else if (t.posY > player.posY) {
          t.setFacing(UP);
        } else if (t.posY < player.posY) {
          t.setFacing(DOWN);
        }
        // start a shot towards the player
        if (!t.shotActive) {
          t.setState((byte) 1);
          t.shotActive = true;
          // shotX/shotY hold the shot's position and start at the unit. shotDir takes a direction
          // code: one axis when its distance is at least three times the other, otherwise a
          // diagonal code 5 to 8.
          t.shotX = t.posX;
          t.shotY = t.posY;
          // For dr 30 and dc 8, dr >= 24, so the shot is horizontal. For dr 20 and dc 15 neither
          // axis dominates, and a diagonal code is chosen.
          if (t.posY > player.posY && dc >= 3 * dr) {
            t.shotDir = 3;
          }
          if (t.posX > player.posX && dr >= 3 * dc) {
            t.shotDir = 2;
          }
          if (t.posY < player.posY && dc >= 3 * dr) {
            t.shotDir = 1;
          }
          if (t.posX < player.posX && dr >= 3 * dc) {
            t.shotDir = 4;
          }
          if (t.posX > player.posX && t.posY < player.posY && dr < 3 * dc && dc < 3 * dr) {
            t.shotDir = 7;
          }
          if (t.posX < player.posX && t.posY < player.posY && dr < 3 * dc && dc < 3 * dr) {
            t.shotDir = 8;
          }
          if (t.posX > player.posX && t.posY > player.posY && dr < 3 * dc && dc < 3 * dr) {
            t.shotDir = 5;
          }
          if (t.posX < player.posX && t.posY > player.posY && dr < 3 * dc && dc < 3 * dr) {
            t.shotDir = 6;
          }
        }
      }
      // A shot ends when it reaches the player's cell or leaves the visible area; only a shot
      // ending in the player's cell hurts, for 5 health. No damage applies while the player is
      // already hurt or in skill action 12 or 13. This method tests the shot position but does not
      // move it.
      shotCheck: {
        if (t.shotX / tileW == player.posX / tileW && t.shotY / tileH == player.posY / tileH
            || t.shotX < -viewX || t.shotX > -viewX + screenWidth || t.shotY < -viewY
            || t.shotY > -viewY + screenHeight) {
          t.shotActive = false;
          if (t.shotX / tileW == player.posX / tileW && t.shotY / tileH == player.posY / tileH && player.health >= 0) {
            player.wasHit = true;
            player.hitRange = 2;
            if (player.animState != 3) {
              if (player.animState == 13 || player.animState == 12) {
                break shotCheck;
              }
              player.health -= 5;
              player.setAction((byte) 3);
              if (player.rage < player.maxRage) {
                player.rage++;
              } else {
                player.rage = player.maxRage;
              }
            }
          }
        }
      }
      // Beyond three tiles on either axis and not attacking, kind 3 wanders like the melee units.
      if (t.state != 1 && (colDist > 3 || rowDist > 3)) {
        if (!canMoveTo(t)) {
          if (blockedHard || !blockedByEnemy) {
            turnRandomly(t, 1);
            if (canMoveTo(t)) {
              advanceUnitStep(t);
            }
          }
        } else {
          advanceUnitStep(t);
        }
        if (t.active) {
          turnRandomly(t, 30);
        }
      }
    }
    return false;
  }

  /**
   * Ends the story screen: play resumes and so does the script.
   */
  private void endStory() {
	    gameState = 3;
	    state = STATE_PLAY;
	    requestRepaint();
	  }

  /**
   * Closes the message and returns to prevState, or to play when the message was opened from
   * another message. The script resumes unless the message came from the new-game menu, where no
   * script runs.
   */
  private void closePopup() {
    popupTimer = 0;
    messagePopup = null;
    if (prevState != STATE_NEW_GAME) {
      gameState = 3;
    }
    if (state == prevState) {
      state = STATE_PLAY;
    } else {
      state = prevState;
    }
    requestRepaint();
  }
 /**
  * For the first second, shows infoTexts on a black 128 x 160 card. After that it repaints the
  * card through four clip windows anchored at the screen corners, each shrinking by (infoTimer -
  * 1000) / 12 px. A widening cross through the centre then shows what is beneath. At 1600 ms on a
  * 176 x 208 screen, each window is 38 x 54.
  */
 public void paintStory(Graphics g) {
	if(infoTimer<=1000)	{
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
		g.setColor(255,255,255);
		for(int i=0;i<infoTexts.length;i++)
			g.drawString (infoTexts[i],5,20+15*i,0);
	}
	if(infoTimer>1000)	{
		// the text splits into four quarters that slide apart
		g.setClip(0,0,screenWidth/2-(infoTimer-1000)/12,screenHeight/2-(infoTimer-1000)/12);
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
		g.setColor(255,255,255);
		for(int i=0;i<infoTexts.length;i++)
			g.drawString (infoTexts[i],5,20+15*i,0);
		g.setClip(screenWidth/2+(infoTimer-1000)/12,0,screenWidth/2-(infoTimer-1000)/12,screenHeight/2-(infoTimer-1000)/12);
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
		g.setColor(255,255,255);
		for(int i=0;i<infoTexts.length;i++)
			g.drawString (infoTexts[i],5,20+15*i,0);
		g.setClip(0,screenHeight/2+(infoTimer-1000)/12,screenWidth/2-(infoTimer-1000)/12,screenHeight/2-(infoTimer-1000)/12);
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
		g.setColor(255,255,255);
		for(int i=0;i<infoTexts.length;i++)
			g.drawString (infoTexts[i],5,20+15*i,0);
		g.setClip(screenWidth/2+(infoTimer-1000)/12,screenHeight/2+(infoTimer-1000)/12,screenWidth/2-(infoTimer-1000)/12,screenHeight/2-(infoTimer-1000)/12);
		g.setColor(0,0,0);
		g.fillRect(0,0,128,160);
		g.setColor(255,255,255);
		for(int i=0;i<infoTexts.length;i++)
			g.drawString (infoTexts[i],5,20+15*i,0);
	}
 }
  /**
   * Recomputes the derived stats as base plus equipment and moves the chart vertices.
   */
  public void updateStats() {
    player.maxHp = player.baseMaxHp + player.equipHp;
    player.attack = player.baseAttack + player.equipAttack;
    player.defense = player.baseDefense + player.equipDefense;
    player.moveSpeed = player.baseSpeed + player.equipSpeed;
    // Each point moves along one axis only; x of chartAttack and y of chartDefense stay at the centre.
    // baseAttack 30 and equipAttack 10 put chartAttack at y = 40 - 3 - 6 - 2 = 29.
    chartAttack[1] = chartCenter[1] - player.baseAttack / 10 - 6 - player.equipAttack / 5;
    chartDefense[0] = chartCenter[0] - player.baseDefense / 10 - 6 - player.equipDefense / 5;
    chartHp[1] = chartCenter[1] + player.baseMaxHp / 10 + player.equipHp / 5;
    chartSpeed[0] = chartCenter[0] + player.baseSpeed + 7 + player.equipSpeed;
  }
  /**
   * Previews the selected, not yet equipped items, each from player.equipStats[id - 1]: helmet and
   * weapon add health, weapon adds attack, armour and weapon add defence, boots add speed. The
   * results go to the player on every paint, so they stay as last previewed whichever key closes
   * the screen. It then draws the frame, stat chart, slots, cursor arrows and icons.
   */
  public void paintEquipment(Graphics g) {
    if (helmetList[helmetIndex] > 0 && weaponList[weaponIndex] > 0) {
      player.equipHp = player.equipStats[helmetList[helmetIndex] - 1][0] + player.equipStats[weaponList[weaponIndex] - 1][0];
    } else if (helmetList[helmetIndex] > 0) {
      player.equipHp = player.equipStats[helmetList[helmetIndex] - 1][0];
    } else if (weaponList[weaponIndex] > 0) {
      player.equipHp = player.equipStats[weaponList[weaponIndex] - 1][0];
    } else {
      player.equipHp = 0;
    }
    if (weaponList[weaponIndex] > 0) {
      player.equipAttack = player.equipStats[weaponList[weaponIndex] - 1][1];
    } else {
      player.equipAttack = 0;
    }
    if (armorList[armorIndex] > 0 && weaponList[weaponIndex] > 0) {
      player.equipDefense = player.equipStats[armorList[armorIndex] - 1][2] + player.equipStats[weaponList[weaponIndex] - 1][2];
    } else if (armorList[armorIndex] > 0) {
      player.equipDefense = player.equipStats[armorList[armorIndex] - 1][2];
    } else if (weaponList[weaponIndex] > 0) {
      player.equipDefense = player.equipStats[weaponList[weaponIndex] - 1][2];
    } else {
      player.equipDefense = 0;
    }
    if (bootList[bootIndex] > 0) {
      player.equipSpeed = player.equipStats[bootList[bootIndex] - 1][3];
    } else {
      player.equipSpeed = 0;
    }
    drawOutlinedString(g, "#\u952e\u53d1\u9001\u77ed\u4fe1", 10, screenHeight - 20, 0, 65280);
    drawFrame(g, 18, 2, 92, 120, true);
    g.drawImage(starImage, 36, 12, 0);
    g.setColor(255, 0, 0);
    updateStats();
    g.fillTriangle(chartCenter[0], chartCenter[1], chartAttack[0], chartAttack[1], chartDefense[0], chartDefense[1]);
    g.fillTriangle(chartCenter[0], chartCenter[1], chartDefense[0], chartDefense[1], chartHp[0], chartHp[1]);
    g.fillTriangle(chartCenter[0], chartCenter[1], chartHp[0], chartHp[1], chartSpeed[0], chartSpeed[1]);
    g.fillTriangle(chartCenter[0], chartCenter[1], chartSpeed[0], chartSpeed[1], chartAttack[0], chartAttack[1]);
    g.setColor(100, 100, 100);
    for (int i = 0; i < 4; i++) {
      g.fillRect(18 + slotRectX[i], 2 + slotRectY[i], 26, 25);
    }
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.fillRect(18 + slotRectX[i] + 1, 2 + slotRectY[i] + 1, 24, 23);
    }
    drawImage2(g, jtImage, 18 + slotRectX[equipSlot] + 27, 2 + slotRectY[equipSlot] + 7);
    drawIm(g, jtImage, 18 + slotRectX[equipSlot] - 6, 2 + slotRectY[equipSlot] + 7, FLIP_HORIZONTAL);
    if (helmetList[helmetIndex] > 0) {
      drawIm(g, itemIcons[helmetList[helmetIndex] - 1], 20 + slotRectX[0], 2 + slotRectY[0], 0);
    }
    if (weaponList[weaponIndex] > 0) {
      drawIm(g, itemIcons[weaponList[weaponIndex] - 1], 20 + slotRectX[1], 2 + slotRectY[1], 0);
      // weaponId % 5 - 1 maps weapons 6, 7 and 8 to weaponLevel 0, 1 and 2. Level L picks
      // lvImages[L - 1], so the shown weapon must have level 1 or more.
      drawIm(g, lvImages[player.weaponLevel[weaponList[weaponIndex] % 5 - 1] - 1], 18 + slotRectX[1] + 20, 2 + slotRectY[1] + 2, 0);
    }
    if (armorList[armorIndex] > 0) {
      drawIm(g, itemIcons[armorList[armorIndex] - 1], 20 + slotRectX[2], 2 + slotRectY[2], 0);
    }
    if (bootList[bootIndex] > 0) {
      drawIm(g, itemIcons[bootList[bootIndex] - 1], 20 + slotRectX[3], 2 + slotRectY[3], 0);
    }
  }
  /**
   * Blacks out the missing part of each 65-px bar from its right end at x = 100: maxHp 200 and
   * health 150 cover 65 * 50 / 200 = 16 px. The second bar shows rage % 100, with one icon per
   * full 100 rage. The thin bar shows weapon experience over its cap, 69 px when full. maxHp and
   * the cap must be non-zero.
   */
  public void paintHud(Graphics g) {
    drawImage2(g, hudImage, 0, 0);
    g.setColor(0, 0, 0);
    g.fillRect(100 - 65 * (player.maxHp - player.health) / player.maxHp, 7, 65 * (player.maxHp - player.health) / player.maxHp, 6);
    g.fillRect(100 - 65 * (100 - player.rage % 100) / 100, 15, 65 * (100 - player.rage % 100) / 100, 6);
    for (int i = 0; i <= player.rage / 100; i++) {
      if (i != 0) {
        drawIm(g, rageIcons[animTick % 3], 33 + (i - 1) * 10, 8, 0);
      }
    }
    g.setColor(0, 0, 0);
    g.fillRect(30, 22, 70, 4);
    g.setColor(0, 255, 0);
    g.fillRect(30, 23, player.weaponExp[player.equipment[1] % 6] * 69 / levelCaps[player.equipment[1] % 6], 2);
  }
  /**
   * In-world states draw, in order: background blocks, layer-0 tiles, warning markers,
   * depth-sorted units, the upgrade text, effects, skill fire, weather, HUD, menus and screen
   * overlays. Other states draw the loading screen, a message, the title group, an SMS screen or a
   * text page. An exception in the world path is printed and ends the frame.
   */
  public void paint(Graphics g) {
    if (platform == 1) {
      g.setFont(smallFont);
    } else {
      g.setFont(largeFont);
    }
    switch (state) {
      case STATE_PLAY:
      case STATE_PAUSE:
      case STATE_TUTORIAL:
      case STATE_WAIT:
      case STATE_REPAINT:
      case STATE_GAME_OPTION:
      case STATE_EQUIP:
      case STATE_STORY:
      case STATE_GAME_OVER:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
          if (tileW != 0 && tileH != 0 && state != STATE_LOADING) {
            // One background stamp covers three rows and three columns.
            for (int row = firstVisibleRow(); row < firstVisibleRow() + visibleRows(); row += 3) {
              for (int col = firstVisibleCol(); col < firstVisibleCol() + visibleCols(); col += 3) {
                drawImage2(g, mapBuffer, col * tileW + viewX, row * tileH + viewY);
              }
            }
            for (int row = firstVisibleRow(); row < firstVisibleRow() + visibleRows(); row++) {
              for (int col = firstVisibleCol(); col < firstVisibleCol() + visibleCols(); col++) {
                // Cells holding the empty tile are already covered by the background stamps, so
                // only other non-zero tiles are drawn.
                if (row < mapRows && col < mapCols && row >= 0 && col >= 0 && getTile(col, row, 0) != 0
                    && getTile(col, row, 0) != emptyTileId) {
                  drawImage2(g, tileImages[getTile(col, row, 0) - 1], col * tileW + viewX, row * tileH + viewY);
                }
              }
            }
            if (showWarnings) {
              for (int i = 0; i < warnCount; i++) {
                // Markers blink on even warnTimer values. While playing, each painted frame also
                // runs applyPlayerAttack and advances the timer, which ends the warning after 70
                // frames, about 2.1 s.
                if (warnTimer % 2 == 0) {
                  drawImage2(g, warnImage, warnX[i] * tileW + viewX, warnY[i] * tileH + viewY);
                }
              }
              if (state == STATE_PLAY) {
                applyPlayerAttack();
                warnTimer++;
              }
              if (warnTimer >= 70) {
                showWarnings = false;
                warnTimer = 0;
              }
            }
            // draw units ordered by their bottom edge
            int size = sprites.size();
            int[] depth = new int[size];
            int[] order = new int[size];
            int firstPass = 1;
            Unit first = (Unit) sprites.elementAt(0);
            depth[0] = first.posY + first.height;
            order[0] = 0;
            // A selection sort on posY + height that fills depth and order during its first inner
            // pass. Each unit is drawn as soon as its position is fixed, so lower units come later
            // and overlap higher ones: bottoms 80, 60 and 70 draw as 60, 70, 80.
            for (int i = 0; i <= size - 1; i++) {
              if (i < size - 1) {
                int minDepth = depth[i];
                int minOrder = order[i];
                int minPos = i;
                for (int k = i + 1; k < size; k++) {
                  if (firstPass != 0) {
                    Unit other = (Unit) sprites.elementAt(k);
                    depth[k] = other.posY + other.height;
                    order[k] = k;
                  }
                  if (depth[k] < minDepth) {
                    minDepth = depth[k];
                    minOrder = order[k];
                    minPos = k;
                  }
                }
                firstPass = 0;
                depth[minPos] = depth[i];
                depth[i] = minDepth;
                order[minPos] = order[i];
                order[i] = minOrder;
              }
              Unit drawn = (Unit) sprites.elementAt(order[i]);
              if (drawn.visible && isOnScreen(drawn)) {
                drawn.paint(g, viewX, viewY);
              }
            }
            // The text rises 1 px per frame. After 20 frames the level goes up, the caps are
            // recomputed, equipAttack gains twice the new level and experience restarts at 0.
            if (upgradeFlash) {
              upgradeTicks++;
              drawOutlinedString(g, "\u6b66\u5668\u5347\u7ea7", player.screenX - 15, player.screenY - 10 - upgradeTicks, 0, 16776960);
              if (upgradeTicks > 20) {
                player.weaponLevel[player.equipment[1] % 6]++;
                updateWeaponLevels();
                player.equipAttack = player.equipAttack + player.weaponLevel[player.equipment[1] % 6] * 2;
                player.weaponExp[player.equipment[1] % 6] = 0;
                upgradeFlash = false;
                upgradeTicks = 0;
              }
            }
          }
          for (int i = 0; i < effects.size(); i++) {
            ((Barrage) effects.elementAt(i)).paint(g, viewX, viewY);
          }
          // Fire-skill frames show once frameIndex2 passes 5. The action ends after 10 painted
          // frames, and fxFrames is reset when the skill starts.
          if (player.animState == 13 && player.equipment[1] == 6 && player.frameIndex2 > 5) {
            fxFrames++;
            drawIm(g, fireFrames[animTick % 3], player.drawX - 13 - 20, player.drawY - 25, 0);
            drawIm(g, fireFrames[animTick % 3], player.drawX - 13 + 20, player.drawY - 25, 0);
            drawIm(g, lightningFrames[animTick % 3], player.drawX - 13, player.drawY - 40, 0);
            if (fxFrames > 10) {
              player.setAction((byte) 0);
            }
          }
          // The clip is reset to a fixed 176 x 208 area before weather and HUD.
          g.setClip(0, 0, 176, 208);
          if (weatherOn) {
            if (snowOn) {
              effectLayer.paintWeather(g, 1);
            }
            if (rainOn) {
              effectLayer.paintWeather(g, 2);
            }
            if (effectMode == 3) {
              // 11 x 19 tiles of 16 px cover 176 x 304 px.
              for (int i = 0; i < 11; i++) {
                for (int k = 0; k < 19; k++) {
                  drawImage2(g, overlayImage, 0 + i * 16, 0 + k * 16);
                }
              }
            }
          }
          paintHud(g);
          if (pauseMenu != null) {
            pauseMenu.paint(g);
          }
          if (optionMenu != null) {
            optionMenu.paint(g);
          }
          if (state == STATE_EQUIP) {
            paintEquipment(g);
          }
          if (state == STATE_PLAY || state == STATE_TUTORIAL || state == STATE_GAME_OVER) {
            g.setFont(smallFont);
            drawOutlinedString(g, "\u6740\u654c\u6570\uff1a" + killCount, 5, 30,
                0, 16776960);
            drawOutlinedString(g, "#\u952e\u53d1\u9001\u77ed\u4fe1", 0, screenHeight - 10, 0, 65280);
            drawOutlinedString(g, "\u53f3\u8f6f\u952e\u6362\u88c5", 50, screenHeight - 10, 0, 65280);
            g.setFont(largeFont);
          }
          if (state == STATE_TUTORIAL) {
            if (tutorialStep == 0) {
              g.setFont(smallFont);
              drawOutlinedString(g, "\u6309\u65b9\u5411\u952e\u662f\u79fb\u52a8", 40, 80, 0, 16776960);
              g.setFont(largeFont);
            } else if (tutorialStep == 1) {
              g.setFont(smallFont);
              drawOutlinedString(g, "\u63095\u952e\u662f\u666e\u901a\u653b\u51fb", 40, 80, 0, 16776960);
              g.setFont(largeFont);
            } else if (tutorialStep == 2) {
              g.setFont(smallFont);
              drawOutlinedString(g, "\u63091--3\u952e\u662f", 40, 80, 0, 16776960);
              drawOutlinedString(g, "\u6b66\u5668\u76843\u7ea7\u7279\u6b8a\u653b\u51fb", 30, 100, 0, 16776960);
              g.setFont(largeFont);
            } else if (tutorialStep == 3) {
              saveData[3] = 1;
              state = STATE_PLAY;
            }
          }
          if (state == STATE_GAME_OVER) {
            // The images load on the first game-over frame only.
            if (overImage == null) {
              frameTiles = splitImage(commonPak.loadImage("/jz.png"), 23, 23);
              overImage = currentPak.loadImage("/over.png");
            }
            overTimer++;
            if (overTimer < 30) {
              overY = overTimer * 2;
            }
            drawFrame(g, 12, overY - 8, 110, 40, true);
            g.drawImage(overImage, 20, overY, 0);
            if (overTimer > 60) {
              resetToMenu();
            }
          }
          if (state == STATE_STORY) {
            paintStory(g);
          }
          break;
        } catch (Exception e) {
          e.printStackTrace();
          break;
        }
      case STATE_LOADING: {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        String text = "\u52a0\u8f7d\u4e2d...";
        int x = (screenWidth - measureText(text, smallFont)) / 2;
        g.drawString(text, x - 15, screenHeight / 2 - 20, 20);
        // With no counted lines there is no progress to show, which also avoids dividing by zero.
        if (scriptLineCount <= 0) {
          return;
        }
        // Progress is lines run over lines counted: 12 of 40 gives 30 % and an 18-px bar out of
        // 60.
        int percent = 100 * scriptLinePos / scriptLineCount;
        if (percent >= 100) {
          percent = 100;
        }
        g.drawString(percent + "%", x + 45 + textWidthPad - 15,
            screenHeight / 2 - 20, 20);
        g.setColor(255, 255, 255);
        g.fillRect(30, 90, 60, 5);
        g.setColor(255, 0, 0);
        g.fillRect(30, 90, 60 * scriptLinePos / scriptLineCount, 5);
        // repaint at the end keeps the loading screen redrawing while the script runs.
        repaint();
        break;
      }
      case STATE_MESSAGE:
        if (messagePopup != null) {
          messagePopup.paint(g);
        }
        break;
      case STATE_ABOUT:
      case STATE_OPTION:
      case STATE_NEW_GAME:
      case STATE_TITLE:
        // Anchor 20 is TOP | LEFT; the title also draws the label image of the current item.
        g.drawImage(menuBackground, 0, 0, 20);
        if (state == STATE_TITLE && menuLabelImages != null) {
          drawIm(g, menuLabelImages[menuIndex], 29, 73, 0);
        }
        if (newGameMenu != null) {
          newGameMenu.paint(g);
        }
        if (aboutMenu != null) {
          aboutMenu.paint(g);
        }
        if (optionMenu != null) {
          optionMenu.paint(g);
        }
        repaint();
        break;
      case 77:
        g.setColor(7912152);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);
        // Anchor 33 is HCENTER | BOTTOM, centring each line horizontally.
        g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1", screenWidth / 2, screenHeight / 2 - 40, 33);
        g.drawString("\u6765\u589e\u52a0\u60a8\u7684\u5173\u5361\u6570.", screenWidth / 2, screenHeight / 2 - 20, 33);
        g.drawString("\u8d44\u8d39:1\u5143\u4eba\u6c11\u5e01/\u6761.", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u6309#\u952e\u8fd4\u56de\u6e38\u620f", screenWidth / 2, screenHeight / 2 + 20, 33);
        break;
      case 78:
        g.setColor(7912152);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);
        g.drawString("\u6309*\u952e\u53d1\u9001\u77ed\u4fe1", screenWidth / 2, screenHeight / 2 - 40, 33);
        g.drawString("\u590d\u6d3b\u60a8\u7684\u82f1\u96c4.", screenWidth / 2, screenHeight / 2 - 20, 33);
        g.drawString("\u8d44\u8d39:1\u5143\u4eba\u6c11\u5e01/\u6761.", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u6309#\u952e\u8fd4\u56de\u6e38\u620f", screenWidth / 2, screenHeight / 2 + 20, 33);
        break;
      case 79:
        g.setColor(7912152);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);
        g.drawString("\u6309*\u952e\u53d1\u9001\u77ed\u4fe1", screenWidth / 2, screenHeight / 2 - 40, 33);
        g.drawString("\u589e\u6ee1\u751f\u547d\u548c\u6012\u6c14.", screenWidth / 2, screenHeight / 2 - 20, 33);
        g.drawString("\u8d44\u8d39:1\u5143\u4eba\u6c11\u5e01/\u6761.", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u6309#\u952e\u8fd4\u56de\u6e38\u620f", screenWidth / 2, screenHeight / 2 + 20, 33);
        break;
      case STATE_INFO_TEXT:
        if (mapLayer == 0 || mapLayer == 2) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          infoPopup.paint(g);
        }
        repaint();
        break;
      case STATE_HELP_TEXT:
        if (mapLayer == 0 || mapLayer == 2) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          helpPopup.paint(g);
        }
        repaint();
        break;
      default:
        break;
    }
  }

 	/**
 	 * Wraps text at 110 px for paintStory, remembers the current state, pauses the script and
 	 * starts the story timer. run ends the story after infoTimeout, and any key ends it at once.
 	 */
 	public void showStory(String text)	{
		infoTimer	=	0;
		infoTexts	=	wrapText(text,110);
		prevState = state;
		state = STATE_STORY;
		gameState	=	4;
	}

  /**
   * Builds the four slot lists from the inventory, finds where the equipped ids sit in them, loads
   * the screen images and opens STATE_EQUIP.
   */
  public void openEquipment() {
    helmetCount = 0;
    weaponCount = 0;
    armorCount = 0;
    bootCount = 0;
    helmetList[0] = 0;
    armorList[0] = 0;
    weaponList[0] = 0;
    bootList[0] = 0;
    // sort owned items by id range into the four slots
    for (int i = 0; i < items.length; i++) {
      if (items[i] > 0 && items[i] <= 5) {
        helmetList[helmetCount] = items[i];
        helmetCount++;
      } else if (items[i] > 5 && items[i] <= 10) {
        weaponList[weaponCount] = items[i];
        weaponCount++;
      } else if (items[i] > 10 && items[i] <= 15) {
        armorList[armorCount] = items[i];
        armorCount++;
      } else if (items[i] > 15) {
        bootList[bootCount] = items[i];
        bootCount++;
      }
    }
    // Each index ends at the last list position holding the equipped id, or keeps its previous
    // value when none does; entries past the count are searched too.
    for (int i = 0; i < helmetList.length; i++) {
      if (helmetList[i] == player.equipment[0]) {
        helmetIndex = i;
      }
    }
    for (int i = 0; i < weaponList.length; i++) {
      if (weaponList[i] == player.equipment[1]) {
        weaponIndex = i;
      }
    }
    for (int i = 0; i < armorList.length; i++) {
      if (armorList[i] == player.equipment[2]) {
        armorIndex = i;
      }
    }
    for (int i = 0; i < bootList.length; i++) {
      if (bootList[i] == player.equipment[3]) {
        bootIndex = i;
      }
    }
    jtImage = commonPak.loadImage("/jt.png");
    starImage = commonPak.loadImage("/star.png");
    frameTiles = splitImage(commonPak.loadImage("/jz.png"), 23, 23);
    lvImages = splitFrames(commonPak.loadImage("/lv.png"), 4, 6, -1);
    state = STATE_EQUIP;
  }

  /**
   * Adds a fixed offset per tint to the channels, for example 5, 100 and 10 for tint 0. It clamps
   * at 255 and blends toward the result by opacity / 255. 0x204060 with tint 2 at opacity 128
   * becomes 0xFF224288. An unknown tint leaves the targets at 0, so the colour darkens toward
   * black by opacity.
   */
  public static int applyColorTint(int color, int tint, int opacity) {
    int r = 0;
    int g = 0;
    int b = 0;
    int r2 = 0;
    int g2 = 0;
    int b2 = 0;
    int a = 0;
    r = (color >> 16) & 0xff;
    g = (color >> 8) & 0xff;
    b = color & 0xff;
    a = opacity & 0xff;
    switch (tint) {
      case 0:
        r2 = 5 + r;
        g2 = 100 + g;
        b2 = 10 + b;
        break;
      case 1:
        r2 = 5 + r;
        g2 = 80 + g;
        b2 = 5 + b;
        break;
      case 2:
        r2 = 5 + r;
        g2 = 5 + g;
        b2 = 80 + b;
        break;
      case 3:
        r2 = 30 + r;
        g2 = 10 + g;
        b2 = 140 + b;
        break;
      case 4:
        r2 = 80 + r;
        g2 = 10 + g;
        b2 = 5 + b;
        break;
      default:
        break;
    }
    if (r2 > 255) {
      r2 = 255;
    }
    if (g2 > 255) {
      g2 = 255;
    }
    if (b2 > 255) {
      b2 = 255;
    }
    return 0xff000000 | ( (r2 * a + r * (255 - a)) / 0xff) << 16 |
        ( (g2 * a + g * (255 - a)) / 0xff) << 8 |
        ( (b2 * a + b * (255 - a)) / 0xff);
  }

  /**
   * Turns the player and starts a map event script when the hit-box centre enters a new cell while
   * the script is idle, then moves. A blocked cardinal step only animates the walk in place. Steps
   * happen only in STATE_PLAY, so in the tutorial the player turns without moving. Diagonal codes
   * try each of player.dirPair's directions, then restore the diagonal facing.
   */
  public void movePlayer(int dir) {
    player.face(dir);
    int newGridIdx = gridIndex(player.posX + player.hitBoxX + player.hitBoxW / 2,
                             player.posY + player.hitBoxY + player.hitBoxH / 2);
    int ns = findMapEvent(newGridIdx);
    if (ns != -1 && lastGridIdx != newGridIdx && gameState == 5) {
      loadScript(currentPak, "/" + mapEvents[ns]);
      gameState = 3;
    }
    lastGridIdx = newGridIdx;

    if (dir <= 4) {
        player.moveDir = dir;
        if (state == STATE_PLAY) {
          if (canMoveTo(player)) {
             movePlayerDir(dir);
          } else {
              if (player.animState == 1) {
                  if ((player.tickCount % 2L) == 0L) {
                      player.animFrame = player.animFrame + 1;
                  }
                  if (player.animFrame >= 2) {
                      player.animFrame = 0;
                  }
              }
          }
      }
    } else {
        // diagonal: try each component direction
        player.moveDir = dir;
        for (int i = 0; i < player.dirPair.length; i++) {
          player.face(player.dirPair[i]);
          if (canMoveTo(player)) {
            movePlayerDir(player.dirPair[i]);
          }
        }
        player.setFacing(player.moveDir);
      }
  }
  /**
   * After a wall block, checks the cell just beyond the hit-box edge in dir, on its centre line.
   * When that cell is walkable, the player is nudged sideways at speed 4 toward the tile line,
   * then moveSpeed is restored. For dir 1 with centre x 37 and 16-px tiles the line is 32; posX
   * below 32 moves with code 2, otherwise code 4.
   */
  public void slideAroundCorner(int dir) {
    if (!blockedHard) {
      return;
    }
    int left = player.posX + player.hitBoxX;
    int top = player.posY + player.hitBoxY;
    int centX = left + player.hitBoxW / 2;
    int centY = top + player.hitBoxH / 2;
    int right = left + player.hitBoxW;
    int bottom = top + player.hitBoxH;
    int s = player.moveSpeed;
    player.moveSpeed = 4;
    switch (dir) {
      case 1:
        if (isWalkable(gridIndex(centX, top - player.moveSpeed))) {
          int snapX = centX / tileW * tileW;
          if (player.posX - snapX < 0) {
            movePlayerDir(2);
            break;
          }
          movePlayerDir(4);
        }
        break;
      case 2:
        if (isWalkable(gridIndex(right + player.moveSpeed, centY))) {
          int snapY = (centY / tileH - 1) * tileH;
          if (player.posY - snapY < 0) {
            movePlayerDir(3);
            break;
          }
          movePlayerDir(1);
        }
        break;
      case 3:
        if (isWalkable(gridIndex(centX, bottom + player.moveSpeed))) {
          int snapX = centX / tileW * tileW;
          if (player.posX - snapX < 0) {
            movePlayerDir(2);
            break;
          }
          movePlayerDir(4);
        }
        break;
      case 4:
        if (isWalkable(gridIndex(left - player.moveSpeed, centY))) {
          int snapY = (centY / tileH - 1) * tileH;
          if (player.posY - snapY < 0) {
            movePlayerDir(3);
            break;
          }
          movePlayerDir(1);
        }
        break;
      default:
        break;
    }
    player.moveSpeed = s;
  }
  /**
   * Tests whether t can take one step in its facing. The shifted hit box is checked against the
   * map at nine points: corners, edge midpoints and centre. A 12 x 16 box at (20, 30) tests x 20,
   * 26, 32 and y 30, 38, 46. Then, unless t is dying, nearby on-screen units are checked for
   * overlap. Results go to blockedIndex, blockedHard, blockedByEnemy and targetSpriteId, and bumps
   * may start scripts.
   */
  public boolean canMoveTo(Unit t) {
    blockedIndex = -1;
    blockedHard = false;
    blockedByEnemy = false;
    int l = t.posX + t.hitBoxX;
    int ti = t.posY + t.hitBoxY;
    int ai = t.posX;
    int aj = t.posY;
    int k = t.moveSpeed;
    // Units with moveDir above 4 step half as far on the vertical axis only; horizontal steps
    // keep the full moveSpeed.
    if (t.moveDir > 4) {
      k = k / 2;
    }
    switch (t.direction) {
      case 1:
        ti += k;
        aj += k;
        break;
      case 2:
        l -= t.moveSpeed;
        ai -= t.moveSpeed;
        break;
      case 3:
        ti -= k;
        aj -= k;
        break;
      case 4:
        l += t.moveSpeed;
        ai += t.moveSpeed;
        break;
      default:
        break;
    }
    // The stepped position must be non-negative, and the unit's width and height must end inside
    // the map's pixels.
    if (ai >= 0 && aj >= 0 && ai + t.width < mapCols * tileW && aj + t.height < mapRows * tileH) {
      blockedIndex = gridIndex(l + t.hitBoxW / 2, ti);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l + t.hitBoxW / 2, ti + t.hitBoxH);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l, ti + t.hitBoxH / 2);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l + t.hitBoxW, ti + t.hitBoxH / 2);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l, ti);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l + t.hitBoxW, ti);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l + t.hitBoxW, ti + t.hitBoxH);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l, ti + t.hitBoxH);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      blockedIndex = gridIndex(l + t.hitBoxW / 2, ti + t.hitBoxH / 2);
      if (!isWalkable(blockedIndex)) {
          blockedHard = true;
          return false;
      }
      // Dying units skip unit collision. Only other units within two tiles and on
      // screen are tested.
      if (t.animState != Unit.STATE_DYING) {
        boolean clear = true;
        try {
          for (int i = 0; i < sprites.size(); i++) {
            Unit t2 = (Unit) sprites.elementAt(i);
            if (isOnScreen(t2)) {
              int dc = Math.abs(t2.posX - t.posX) / tileW;
              int dr = Math.abs(t2.posY - t.posY) / tileH;
              if (t2.unitId != t.unitId && dc < 2 && dr < 2) {
                  if (t2.hitBoxContains(l, ti)) {
                    clear = false;
                  } else if (t2.hitBoxContains(l + t.hitBoxW, ti)) {
                    clear = false;
                  } else if (t2.hitBoxContains(l, ti + t.hitBoxH)) {
                    clear = false;
                  } else if (t2.hitBoxContains(l + t.hitBoxW, ti + t.hitBoxH)) {
                    clear = false;
                  } else if (t2.hitBoxContains(l + t.hitBoxW / 2, ti + t.hitBoxH / 2)) {
                    clear = false;
                  }
                  if (!clear) {
                    // bumping into the player starts this unit's script
                    if (t.playerFlag != 1 && i == 0 && t.runsBumpScript && t.health > 0 && gameState == 5) {
                      blockedByEnemy = true;
                      targetSpriteId = t.unitId;
                      if (player.health > 0) {
                        loadScript(currentPak, t.bumpScript);
                      }
                      gameState = 3;
                    }
                    // The player walking into a unit with a bump script turns that unit toward the
                    // player's direction and runs its script.
                    if (t.playerFlag == 1) {
                      targetSpriteId = ((Unit) sprites.elementAt(i)).unitId;
                      if (findSpriteById(targetSpriteId) != null && gameState == 5 && findSpriteById(targetSpriteId).runsBumpScript) {
                        findSpriteById(targetSpriteId).face(player.direction);
                        if (player.health > 0) {
                          loadScript(currentPak, findSpriteById(targetSpriteId).bumpScript);
                        }
                        gameState = 3;
                        return false;
                      }
                    }
                    return false;
                  }
              }
            }
          }
          return true;
        } catch (Exception e) {
          return true;
        }
      }
      return true;
    }
    // Leaving the map bounds is always blocked. For the player (unit id 0) it also clears the
    // current target.
    if (t.unitId == 0) {
      targetSpriteId = -1;
    }
    return false;
  }
  /**
   * Rewrites both option rows from the music and weather bytes; optionMenu must exist.
   */
  public void updateMenuLabels() {
    String onOffLabel = onOffLabels[0];
    if (saveData[0] == 0) {
      onOffLabel = onOffLabels[1];
    }
    optionMenu.labels[0] = optionLabels[0] + onOffLabel;
    String onOffLabel2 = onOffLabels[0];
    if (saveData[1] == 0) {
      onOffLabel2 = onOffLabels[1];
    }
    optionMenu.labels[1] = optionLabels[1] + onOffLabel2;
  }
  public void turnRandomly(Unit t, int oneIn) {
    if (t.state == Unit.STATE_DYING) {
      return;
    }
    int tdir = 0;
    // nextInt() % oneIn == 0 holds about once in oneIn calls. Direction 1..4 maps to DOWN, LEFT,
    // UP, RIGHT; 0 keeps the current facing.
    if (random.nextInt() % oneIn == 0) {
      tdir = Math.abs(random.nextInt() % 4) + 1;
    }
    switch (tdir) {
      case 1:
        t.setFacing(DOWN);
        break;
      case 2:
        t.setFacing(LEFT);
        break;
      case 3:
        t.setFacing(UP);
        break;
      case 4:
        t.setFacing(RIGHT);
        break;
      default:
        break;
    }
  }
  /**
   * Moves t one moveSpeed step in its facing without any collision test, so callers check
   * canMoveTo first. The walk frame advances on even ticks and wraps at 2.
   */
  public void advanceUnitStep(Unit t) {
    if (t.active && t.visible) {
      if ((t.tickCount % 2L) == 0L) {
        t.animFrame++;
      }
      switch (t.direction) {
        case 1:
          t.posY += t.moveSpeed;
          break;
        case 2:
          t.posX -= t.moveSpeed;
          break;
        case 3:
          t.posY -= t.moveSpeed;
          break;
        case 4:
          t.posX += t.moveSpeed;
          break;
        default:
          break;
      }
      if (t.animFrame >= 2) {
        t.animFrame = 0;
      }
    }
  }
  /**
   * A layer-0 byte of 0 (no tile), or a negative byte on either layer, blocks the cell. An index
   * past mapData throws and counts as blocked.
   */
  public boolean isWalkable(int gridIdx) {
    try {
      if (mapData[gridIdx * 2 + 4] == 0) {
        return false;
      }
      // a negative value on any layer blocks the tile
      for (int i = 0; i < layerCount; i++) {
        if (mapData[gridIdx * 2 + i + 4] < 0) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  /**
   * Converts a pixel position to a row-major cell index: (37, 50) with 16-px tiles on a 20-column
   * map is 3 * 20 + 2 = 62. There is no bounds check; isWalkable handles indexes past the data.
   */
  public int gridIndex(int x, int y) {
    return y / tileH * mapCols + x / tileW;
  }
  /**
   * True when t's width x height box overlaps the visible map rectangle that starts at (-viewX,
   * -viewY).
   */
  public boolean isOnScreen(Unit t) {
    if (t.posX + t.width > Math.abs(viewX) && t.posY + t.height > Math.abs(viewY) && t.posX < Math.abs(viewX) + screenWidth
        && t.posY < Math.abs(viewY) + screenHeight) {
      return true;
    }
    return false;
  }
  /**
   * Scrolls only when the player's centre is on the far half for the move. Codes 2 and 3 need it
   * at or past the screen middle; codes 4 and 1 need it at or before the middle. On a 176-px
   * screen, a centre at x 90 scrolls for code 2 but not for code 4.
   */
  public boolean shouldScroll(int dir) {
    int centerX = player.screenX + player.width / 2;
    int centerY = player.screenY + player.height / 2;
    int midX = screenWidth / 2;
    int midY = screenHeight / 2;
    if (dir == 2) {
      if (centerX < midX) {
        return false;
      }
      return true;
    }
    if (dir == 4) {
      if (centerX > midX) {
        return false;
      }
      return true;
    }
    if (dir == 3) {
      if (centerY < midY) {
        return false;
      }
      return true;
    }
    if (dir == 1) {
      if (centerY > midY) {
        return false;
      }
      return true;
    }
    return true;
  }
  /**
   * Null when no unit has the id, since elementAt(-1) throws.
   */
  public Unit findSpriteById(int id) {
    try {
      int idx = findSpriteIndex(id);
      return (Unit) sprites.elementAt(idx);
    } catch (Exception e) {
      return null;
    }
  }
  public int findSpriteIndex(int id) {
    try {
      for (int i = 0; i < sprites.size(); i++) {
        if (((Unit) sprites.elementAt(i)).unitId == id) {
          return i;
        }
      }
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }
  /**
   * Scrolls and returns true when the view has room in dir. At the map's edge it returns false, so
   * movePlayerDir moves the sprite instead. Vertical steps are halved for diagonal moves, matching
   * canMoveTo; horizontal steps use the full amount.
   */
  public boolean scrollView(int dir, int amount) {
    int step = amount;
    if (player.moveDir > 4) {
      step = amount / 2;
    }
    switch (dir) {
      case 1:
        if (viewY < 0) {
          viewY += step;
          return true;
        }
        return false;
      case 2:
        // Map scrolling limit: viewX runs from 0 down to screenWidth - mapCols*tileW. With 30
        // columns of 16 px on a 176-wide screen the floor is -304. At a limit false is returned
        // and the player sprite moves instead.
        if (viewX - amount > screenWidth - mapCols * tileW - amount) {
          viewX -= amount;
          return true;
        }
        return false;
      case 3:
        // Equivalent to viewY > screenHeight - mapRows * tileH: with 20 rows of 16 px on a 208-px
        // screen, the floor is -112.
        if (viewY - step > screenHeight - mapRows * tileH - step) {
          viewY -= step;
          return true;
        }
        return false;
      case 4:
        if (viewX < 0) {
          viewX += amount;
          return true;
        }
        return false;
      default:
        return true;
    }
  }
  /**
   * Scrolls the map with the player when shouldScroll and scrollView allow. Otherwise moves the
   * sprite on screen within the screen bounds.
   */
  public void movePlayerDir(int dir) {
    if (shouldScroll(dir)) {
      if (scrollView(dir, player.moveSpeed)) {
        player.step(dir);
      } else {
        player.moveInBounds(dir, 0, 0, screenWidth, screenHeight);
      }
    } else {
      player.moveInBounds(dir, 0, 0, screenWidth, screenHeight);
    }
  }
  public void placePlayer(int col, int row) {
    gameState = 4;
    viewY = 0;
    viewX = 0;
    player.reset();
    player.moveDir = 1;
    int oldSpeed = player.moveSpeed;
    player.moveSpeed = tileW;
    for (int i = 0; i < col * tileW; i += player.moveSpeed) {
      movePlayerDir(2);
    }
    player.moveSpeed = tileH;
    for (int i = 0; i < row * tileH; i += player.moveSpeed) {
      movePlayerDir(3);
    }
    player.moveSpeed = oldSpeed;
    gameState = 3;
  }
  public boolean hasFreeItemSlot() {
    for (int i = 0; i < items.length; i++) {
      if (items[i] == 0) {
        return true;
      }
    }
    return false;
  }
  public boolean canReceiveItem(int id) {
    if (id != 9 && id != 10 && id != 7) {
      for (int i = 0; i < items.length; i++) {
        if (id == items[i]) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  public void giveItem(int id) {
    for (int i = 0; i < items.length; i++) {
      if (items[i] == 0) {
        items[i] = id;
        break;
      }
    }
    showMessage("\u5f97\u5230" + itemNames[id - 1], 1000, false);
  }
  public void showMessage(String message, int timeout, boolean isCenter) {
    popupDuration = timeout;
    if (isCenter) {
       message = new StringBuffer().append("\n").append(message).toString();
    }
    popupLines = wrapText(message, screenWidth - 40);
    int i = popupLines.length;
    if (i >= 5) {
      i = 4;
    }
    messagePopup = new MenuList(null, popupLines, 8,
   (screenHeight - popupLines.length * 17) / 2, i, 1,
     screenWidth - 26);
    messagePopup.showFrame = false;
    messagePopup.centered = isCenter;
    messagePopup.setVisible(true);
    messagePopup.useGameStyle();
    prevState = state;
    state = STATE_MESSAGE;
    gameState = 4;
  }
  public void showPopup(String message, int timeout, boolean isCenter) {
    popupDuration = timeout;
    if (isCenter) {
      message = new StringBuffer().append("\n").append(message).toString();
    }
    popupLines = wrapText(message, screenWidth - 40);
    int i = popupLines.length;
    if (i >= 5) {
      i = 4;
    }
    messagePopup = new MenuList(null, popupLines, 8,
        (screenHeight - popupLines.length * 17) / 2, i, 1,
        screenWidth - 26);
    messagePopup.showFrame = false;
    messagePopup.centered = isCenter;
    messagePopup.setVisible(true);
    messagePopup.useGameStyle();
    prevState = state;
    state = STATE_MESSAGE;
  }
  public void resetToMenu() {
    if (effects != null) {
      effects.removeAllElements();
    }
    if (effectLayer != null) {
      effectLayer = null;
      snowOn = rainOn = false;
    }
    System.gc();
    loadedTileSheet = null;
    fireFrames = null;
    lightningFrames = null;
    tileImages = null;
    mapEvents = null;
    clearMapCache();
    mapData = null;
    if (overImage != null) {
      overImage = null;
    }
    if (frameTiles != null) {
      frameTiles = null;
    }
    System.gc();
    loadCounterA = 0;
    loadCounterB = 0;
    loadTitleAssets();
  }
  public void applyPlayerAttack(){
    int temp = 0;
	switch (player.animState)		{
		case 4:
		case 5:
		case 6:
			temp	=	player.attack	/	2;
			break;
		case 11:
			temp	=	player.attack	/	2	+ 5;
			break;
		case 12:
			temp	=	player.attack	/	2	+ 10;
			break;
		case 13:
			temp	=	player.attack	/	2	+ 15;
			break;
		case 14:
			temp	=	player.attack	/	2	+ 20;
			break;
		default:
			break;
		}

                try	{
                	for	(int i = 1; i	<	sprites.size (); i++)	{
                		Unit	t	= ((Unit)sprites.elementAt(i));
                		if	((isOnScreen(t)) && (t.state != Unit.STATE_DYING))		{
                			t.wasHit	=	false;
                			if	((player.animState == 4) || (player.animState == 5) || (player.animState == 6) || (player.animState == 11) || (player.animState == 12) || (player.animState == 13))		{
                				if	(t.type	!=	0 ||	t.kind ==	12)		{
                					// four hit points around the player
                					for	(int k = 0; k	<=	4; k++)	{
                						int deltaX = 0;
                						int deltaY	=	0;
                						if(player.equipment[1] !=7){
                  						if	(k == 0)	{
                  							deltaX = -20;
                  							deltaY = -4;
                  						} else if	(k == 1)	{
                  							deltaX = -20;
                  							deltaY = 26;
                  						} else if	(k == 2)	{
                  							deltaX = 20;
                  							deltaY = -4;
                  						} else if	(k == 3)	{
                  							deltaX = 20;
                  							deltaY = 26;
                  						}
					                  }
					                if((player.equipment[1] != 7) && (t.containsPoint (player.posX + deltaX, player.posY + deltaY)))		{
					                	t.wasHit	=	true;
					                	if	(player.rage < player.maxRage)
					                		player.rage++;
					                	else
					                		player.rage = player.maxRage;
					                }
                				}
                				if	((t.wasHit) && (t.kind != 12))		{
                					switch	(player.direction)		{
                					case	1:
                						if	(canMoveTo(t))
                							t.posY	=	t.posY + 4;
                						break;
                					case	2:
                						if	(canMoveTo(t))
                							t.posX	=	t.posX - 4;
                						break;
                					case 3:
                						if	(canMoveTo(t))
                							t.posY	=	t.posY - 4;
                						break;
                					case	4:
                						if	(canMoveTo(t))
                							t.posX	=	t.posX + 4;
                						break;
                					default:
                						break;
                					}
                				}
                			}
                			}
                			if	(showWarnings)			{
                				for	(int k = 0; k	<	warnCount; k++)	{
                					if	((t.posX / tileW == warnX[k])		&& (t.posY	/	tileH	<=	warnY[k])	&&	(t.posY	/	tileH	>=	warnY[k]	- 1))		{
                						t.wasHit	=	true;
                						temp	+=	5;
                					}
                				}
                			}
                			if	(stoneFall)		{
                				for	(int k = 0; k	<	stoneCount; k++)	{
                					if	((t.posX / tileW	>= stoneX[k] / tileW)	&&	(t.posX / tileW <=	stoneX[k] / tileW + 1)	&& (t.posY / tileH == stoneY[k] / tileH))		{
                						t.wasHit	=	true;
                						temp	+=	10;
                					}
                				}
                			}
                			if	(coinRain)		{
                				for	(int k = 0; k	<	coinCount; k++)	{
                					if	((t.posX / tileW == coinX[k] / tileW)	&& (t.posY / tileH == coinY[k] / tileH))		{
                						t.wasHit	=	true;
                						temp	+=	5;
                						coinAlive[k] = false;
                					}
                				}
                			}
                			if	(t.wasHit)		{
                				t.hitRange	=	temp;
                				t.health = t.health - (temp - t.defense);
                				if	(t.health	<= 0)		{
                					t.setState(Unit.STATE_DYING);
                			  }
                		  }
                	 }
                	}
                } catch (Exception e){
        	}
       }
  public void spawnRandomUnits(int kind, int count,  boolean flag){
		if(spawnLogIndex+1	<	spawnLogSize)			{
			spawnLogKinds[spawnLogIndex] = kind;
			spawnLogCounts[spawnLogIndex] = count;
			spawnLogIndex++;
		}
		int row = 0;
		int col = 0;
		int found = 0;
		for	(int i = 0; i	<	count; i++)		{
			while	(found == 0)			{
				col	=	Math.abs(random.nextInt()	%	mapCols);
				row	=	Math.abs(random.nextInt()	%	(mapRows - 3)) + 1;
				if	((getTile (col, row, 0)	==	emptyTileId)	&&	(getTile (col, row + 1, 0)	== emptyTileId) &&	(isWalkable(row * mapCols + col)) && (isWalkable ((row + 1) * mapCols + col)) && (!isTileOccupied(col, row)))
						found	=	1;
			}
			spawnSprite (kind, Math.abs(random.nextInt()	%	4)	+ 1, col, row, flag);
			found = 0;
		}
	}

   private boolean isTileOccupied(int gx, int gy){
		try{
		    for(int scan = 0;scan< sprites.size(); scan++)
		    {
		    	Unit oth = (Unit)sprites.elementAt(scan);
		    	if((oth.posX/tileW)==gx&&(oth.posY/tileH)==gy)
		    		return true;
		    	if((oth.posX/tileW)==gx&&(oth.posY/tileH)==gy+1)
		    		  return true;
			}
		    return false;
		}catch (Exception e) {
		    e.printStackTrace();
		    return false;
		  }
}
  public Unit spawnSprite(int kind, int facing, int gridx, int gridy, boolean freshImage) {
    unitIdCounter++;
    gameState = 4;
    Unit sprite = new Unit(kind, unitIdCounter, freshImage);
    sprite.setFacing(facing);
    System.out.println(gridx + "__" + gridy);
    sprite.posX = gridx * tileW;
    sprite.posY = gridy * tileH;
    if (sprite.health == 30000 && sprite.attack == 0) {
      if (!this.canMoveTo(sprite)) {
        Unit ts = findSpriteById(targetSpriteId);
        if (ts != null) {
          sprite.posY = ts.posY + sprite.hitBoxH;
          if (!canMoveTo(sprite)) {
            sprite.posY = ts.posY - sprite.hitBoxH;
          }
          if (!canMoveTo(sprite)) {
            sprite.posX = ts.posX + sprite.hitBoxW;
            sprite.posY = ts.posY;
          }
          if (!canMoveTo(sprite)) {
            sprite.posX = ts.posX - sprite.hitBoxW;
            sprite.posY = ts.posY;
          }
        } else {
          int tmpX = sprite.posX;
          int tmpY = sprite.posY;
          sprite.posY = tmpY + sprite.hitBoxH;
          if (!canMoveTo(sprite)) {
            sprite.posY = tmpY - sprite.hitBoxH;
          }
          if (!canMoveTo(sprite)) {
            sprite.posX = tmpX + sprite.hitBoxW;
            sprite.posY = tmpY;
          }
          if (!canMoveTo(sprite)) {
            sprite.posX = tmpX - sprite.hitBoxW;
            sprite.posY = tmpY;
          }
        }
     }
    } else if((sprite.playerFlag != 1)&& ((sprite.hitBoxContains(savedPlayerX + player.hitBoxX, savedPlayerY + player.hitBoxY)) || (sprite.hitBoxContains(savedPlayerX + player.hitBoxX, savedPlayerY + player.hitBoxY + player.hitBoxH)) || (sprite.hitBoxContains(savedPlayerX + player.hitBoxX + player.hitBoxW, savedPlayerY + player.hitBoxY + player.hitBoxH)) || (sprite.hitBoxContains(savedPlayerX + player.hitBoxX + player.hitBoxW, savedPlayerY + player.hitBoxY)))) {
        // spawned on top of the player: shift it aside
        sprite.posY = sprite.posY + tileH;
        if(!canMoveTo(sprite)){
           sprite.posY = sprite.posY - tileH*2;
        }
        if(!canMoveTo(sprite)){
            sprite.posX = sprite.posX +tileW;
            sprite.posY = player.posY;
        }
        if(!canMoveTo(sprite)){
            sprite.posX = sprite.posX -tileW*2;
            sprite.posY = player.posY;
        }
    }
    sprites.addElement(sprite);
    gameState = 3;
    System.out.println(sprite.state+"_"+sprite.type);
    return sprite;
  }
  public void removeSprite(int id) {
    targetSpriteId = -1;
    try {
      sprites.removeElementAt(findSpriteIndex(id));
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
  public void triggerEvent(int id) {
    // Called by a unit in state 4, which no unit of this version enters: nothing to run.
  }
  public void removeTargetSprite() {
    removeSprite(targetSpriteId);
  }
  public void beginLoading(String loadTarget) {
    this.loadTarget = loadTarget;
    frameCounter = 0;
    state = STATE_LOADING;
    inputLocked = true;
    loading = true;
    canExit = false;
  }
  public void finishLoading() {
    if (restorePending) {
      restorePending = false;
      viewX = savedViewX;
      viewY = savedViewY;
      player.posX = savedPlayerX;
      player.posY = savedPlayerY;
      player.screenX = savedScreenX;
      player.screenY = savedScreenY;
      player.direction = savedDir;
    }
    if (pendingAction == 0 && scriptName.compareTo(returnScriptName) == 0) {
      setCheckpoint();
    }
    if (pendingAction == 1) {
      pendingAction = 2;
    }
    if (pendingAction == 2 && scriptName.compareTo("/1.s") == 0) {
      spawnSprite(4, 1,
          player.posX / tileW - 1,
          player.posY / tileH, false).active = false;
    }
    if (pendingAction == 3) {
      placePlayer(returnTileX, returnTileY);
      pendingAction = -1;
      returnTileX = -1;
      returnTileY = -1;
    }
    if (player.health < 0) {
      player.health = 0;
    }
    player.expire();
    stoneFall = false;
		stoneTimer	=	0;
		coinRain = false;
		coinTimer	=	0;
		showWarnings = false;
		warnTimer	=	0;
		upgradeFlash = false;
		upgradeTicks = 0;
    saveGame();
    state = STATE_PLAY;
    canExit = true;
    inputLocked = false;
  }
  public void initScriptEngine() {
    variables = new Vector();
    scriptLines = new Vector();
    gameState = 3;
  }
  public void runScriptUntilIdle() {
    while (gameState != 5) {
      stepScript();
    }
  }
  private void addScriptLine(String line) {
    scriptLines.addElement(line);
  }
  boolean loadScript(PakArchive pak, String currentScript) {
    scriptLineCount = 0;
    if (currentScript == null) {
      return false;
    }
    // A script not found in the given pak is read from commonPak.
    if (pak.findEntry(currentScript) < 0) {
      pak = commonPak;
    }
    gameState = 4;
    this.currentScript = currentScript;
    String text = pak.loadText(currentScript) + '\r';
    int start = 0;
    scriptLinePos = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\r') {
        String line = new String(text.substring(start, i).trim());
        start = i;
        if (line.trim().length() > 0) {
          // progress counts up to the first message or load-finished command
          if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptLineCount == 0) {
            scriptLineCount = scriptLines.size();
          }
          scriptLines.addElement(line);
        }
      }
    }
    if (scriptLineCount == 0) {
      scriptLineCount = scriptLines.size();
    }
    System.gc();
    gameState = 3;
    return true;
  }
  private void jumpToScript(String script) {
    savedMapName = currentPakName;
    gameState = 5;
    loadScript(currentPak, script);
    scriptLinePos = -1;
  }
  public final boolean executeCommand(String line) {
    if (line.charAt(line.length() - 1) == ':') {
      return true;
    }
    System.out.println("CID:" + (int) line.charAt(0));
    ScriptVariable var = new ScriptVariable();
    switch (line.charAt(0)) {
      case '0':
        placePlayer(getIntArg(line, 1), getIntArg(line, 2));
        break;
      case '2':
        showMessage(savingText, 2000, false);
        requestRepaint();
        saveGame();
        resetToMenu();
        break;
      case '3':
        enterMap(getArg(line, 1), getArg(line, 2));
        break;
      case '4': {
        int timeout = getIntArg(line, 2);
        if (timeout <= 0) {
          timeout = 1000;
        }
        showMessage(getArg(line, 1), timeout, getBoolArg(line, 3));
        break;
      }
      case '6':
        jumpToScript(getArg(line, 1));
        break;
      case '7': {
        String name = getArg(line, 1);
        int value = getIntArg(line, 2);
        var.name = name;
        var.value = value;
        variables.addElement(var);
        break;
      }
      case '8':
        ((ScriptVariable) variables.elementAt(findVariable(getArg(line, 1)))).value = getIntArg(line, 2);
        break;
      case '9':
        // condition false: skip to the next "a" line
        if (!evaluateCondition(getArg(line, 1))) {
          for (int pos = scriptLinePos; pos < scriptLines.size() && ((String) scriptLines.elementAt(pos)).compareTo("a") != 0; pos++) {
            scriptLinePos++;
          }
        }
        break;
      case ';':
        gameState = 5;
        scriptLinePos = scriptLines.size();
        break;
      case '<':
        spawnSprite(getIntArg(line, 1), parseDirection(getArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getBoolArg(line, 5));
        break;
      case '>':
        player.setFacing(parseDirection(getArg(line, 1).toLowerCase()));
        break;
      case '@':
        removeSprite(getIntArg(line, 1));
        break;
      case 'C':
        findSpriteById(getIntArg(line, 1)).active = getBoolArg(line, 2);
        break;
      case 'E':
        removeTargetSprite();
        break;
      case 'H':
        beginLoading(getArg(line, 1));
        break;
      case 'I':
        finishLoading();
        break;
      case 'M':
        switchPak(getArg(line, 1));
        break;
      case 'O':
        giveItem(getIntArg(line, 1));
        break;
      case 'V':
        addHealth(player.maxHp);
        addGauge(player.speedStep);
        addMana(player.maxMana);
        break;
      case ']':
        restoreHealth();
        break;
      case 'c':
        showStory(getArg(line, 1));
        break;
      case 'd':
        spawnRandomUnits(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
        break;
      case 'f':
        loading = false;
        break;
      case 'g':
        if (pendingAction == 0) {
          jumpToScript("/start.s");
          pendingAction = 1;
          break;
        }
        switchPak(returnPakName);
        jumpToScript(returnScriptName);
        pendingAction = 3;
        break;
      case 'i':
        addHealth(getIntArg(line, 1));
        break;
      case 'j':
        addGauge(getIntArg(line, 1));
        break;
      case 'k':
        addAttack(getIntArg(line, 1));
        break;
      case 'l':
        addDefense(getIntArg(line, 1));
        break;
      case 'm':
        spawnWarnings();
        break;
      case 'n':
        spawnStones();
        break;
      case 'o':
        spawnCoins();
        break;
      case 'p':
        effectMode = getIntArg(line, 1);
        if (effectMode == 2) {
          snowOn = true;
          rainOn = false;
          effectLayer = new Barrage(20);
          break;
        }
        if (effectMode == 1) {
          snowOn = false;
          rainOn = true;
          effectLayer = new Barrage(10);
          break;
        }
        if (effectMode == 3) {
          overlayImage = commonPak.loadImage("/wutian.png");
          snowOn = false;
          rainOn = false;
          break;
        }
        snowOn = false;
        rainOn = false;
        break;
      default:
        break;
    }
    return true;
  }
  private void setCheckpoint() {
    returnPakName = savedMapName;
    returnScriptName = scriptName;
    if (returnTileX == -1) {
      returnTileX = player.posX / tileW;
    }
    if (returnTileY == -1) {
      returnTileY = player.posY / tileH;
    }
    pendingAction = 0;
    spawnSprite(4, 1, returnTileX, returnTileY, false).active = false;
  }
  public int parseDirection(String text) {
    char first = text.charAt(0);
    if (first == 'l') {
      return 2;
    }
    if (first == 'r') {
      return 4;
    }
    if (first == 'u') {
      return 3;
    }
    return 1;
  }
  public int oppositeDirection(int dir) {
    switch (dir) {
      case 1:
        return 3;
      case 2:
        return 4;
      case 3:
        return 1;
      case 4:
        return 2;
      default:
        return 1;
    }
  }
  public final boolean evaluateCondition(String cond) {
    String[] ops = {"<", "=", ">", "!"};
    int opIndex = 0;
    int pos = 0;
    for (int i = 0; i < ops.length; i++) {
      pos = cond.indexOf(ops[i]);
      if (pos >= 0) {
        opIndex = i;
        break;
      }
    }
    if (pos < 0) {
      return false;
    }
    int left = getVariable(cond.substring(0, pos));
    int right = parseInt(cond.substring(pos + 1, cond.length()));
    switch (opIndex) {
      case 0:
        return left < right;
      case 1:
        return left == right;
      case 2:
        return left > right;
      case 3:
        return left != right;
      default:
        return true;
    }
  }
  public final int findVariable(String name) {
    for (int i = 0; i < variables.size(); i++) {
      if (((ScriptVariable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }
  public final int getVariable(String name) {
    if (variables != null) {
      for (int i = 0; i < variables.size(); i++) {
        ScriptVariable var = (ScriptVariable) variables.elementAt(i);
        if (var != null && var.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
          return var.value;
        }
      }
    }
    return 0;
  }
  public final String getArg(String line, int index) {
    try {
      String args = new String(line.substring(1, line.length()).trim());
      return getToken(args + ",", index, ",");
    } catch (Exception e) {
      return null;
    }
  }
  public final boolean getBoolArg(String line, int index) {
    try {
      if (getArg(line, index).toLowerCase().compareTo("true") != 0) {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  public final int getIntArg(String line, int index) {
    try {
      return parseInt(getArg(line, index));
    } catch (Exception e) {
      return 0;
    }
  }
  public final void stepScript() {
    if (gameState == 3) {
      if (scriptLinePos < scriptLines.size()) {
        executeCommand((String) scriptLines.elementAt(scriptLinePos));
        scriptLinePos++;
      } else {
        gameState = 5;
        scriptLines.removeAllElements();
        scriptLineCount = 0;
        scriptLinePos = 0;
      }
    }
  }
  public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
    if (filled) {
      g.setColor(15258046);
      g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }
    g.setClip(x - 3, y, w - 4, h);
    for (int i = 0; i < w / frameTiles[1].getWidth() + 1; i++) {
      drawIm(g, frameTiles[1], x + frameTiles[1].getWidth() * i + 4, y, 0);
      drawIm(g, frameTiles[7], x + frameTiles[1].getWidth() * i + 4, y + h - frameTiles[7].getHeight(), 0);
    }
    g.setClip(x, y + 3, w, h - 6);
    for (int i = 0; i < h / frameTiles[3].getHeight() + 1; i++) {
      drawIm(g, frameTiles[3], x, y + frameTiles[3].getHeight() * i, 0);
      drawIm(g, frameTiles[5], x + w - frameTiles[5].getWidth(), y + frameTiles[5].getHeight() * i, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawIm(g, frameTiles[0], x, y, 0);
    drawIm(g, frameTiles[2], x + w - frameTiles[2].getWidth(), y, 0);
    drawIm(g, frameTiles[6], x, y + h - frameTiles[6].getHeight(), 0);
    drawIm(g, frameTiles[8], x + w - frameTiles[8].getWidth(), y + h - frameTiles[8].getHeight(), 0);
  }
  public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean translucent) {
    if (!translucent) {
      g.setColor(14737600);
      g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }
    if (translucent) {
      if (w < 8) {
        w = 8;
      }
      if (h < 16) {
        h = 16;
      }
      panelColor = panelAlpha * 16777216 + panelRed * 65536 + panelGreen * 256 + panelBlue;
      fillAlphaRect(g, panelColor, x + 3, y + 3, w - 6, h - 6);
    }
    g.setClip(x - 3, y, w - 4, h);
    for (int i = 0; i < w / panelImages[1].getWidth() + 1; i++) {
      drawIm(g, panelImages[1], x + panelImages[1].getWidth() * i + 4, y, 0);
      drawIm(g, panelImages[7], x + panelImages[1].getWidth() * i + 4, y + h - panelImages[7].getHeight(), 0);
    }
    g.setClip(x, y + 3, w, h - 6);
    for (int i = 0; i < h / panelImages[3].getHeight() + 1; i++) {
      drawIm(g, panelImages[3], x, y + panelImages[3].getHeight() * i, 0);
      drawIm(g, panelImages[5], x + w - panelImages[5].getWidth(), y + panelImages[5].getHeight() * i, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawIm(g, panelImages[0], x, y, 0);
    drawIm(g, panelImages[2], x + w - panelImages[2].getWidth(), y, 0);
    drawIm(g, panelImages[6], x, y + h - panelImages[6].getHeight(), 0);
    drawIm(g, panelImages[8], x + w - panelImages[8].getWidth(), y + h - panelImages[8].getHeight(), 0);
  }
  public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
    int[] pixels = new int[w * h];
    for (int i = 0; i < w * h; i++) {
      pixels[i] = argb;
    }
    g.drawRGB(pixels, 0, w, x, y, w, h, true);
  }
  public static String getToken(String text, int index, String sep) {
    int start = tokenStart(text, index, sep);
    if (start == -1) {
      return null;
    }
    return new String(text.substring(start, tokenEnd(text, index, sep)));
  }
  public static int tokenStart(String text, int index, String sep) {
    if (index == 1) {
      return 0;
    }
    int pos = 0;
    int count = 1;
    do {
      int found = text.indexOf(sep, pos);
      count++;
      if (found == -1) {
        return -1;
      }
      pos = found + sep.length();
    } while (count != index);
    return pos;
  }
  public static int tokenEnd(String text, int index, String sep) {
    int count = 0;
    int pos = 0;
    while (true) {
      int found = text.indexOf(sep, pos);
      count++;
      if (found == -1) {
        return text.length();
      }
      if (count == index) {
        return found;
      }
      pos = found + sep.length();
    }
  }
  public static int parseInt(String s) {
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return 0;
    }
  }
  private void postInit() throws Exception {}

  protected void hideNotify() {
    requestRepaint();
  }

  protected void showNotify() {
    if (state == STATE_TITLE || state == STATE_TITLE_REFRESH) {
      if (saveData[0] == 1) {
        soundPlayer.play(0);
      }
    }
    requestRepaint();
  }

  private boolean saveUnlockedLevels() {
    byte[] data = new byte[5];
    try {
      RecordStore rs = RecordStore.openRecordStore("BGM", true);
      data[4] = (byte) unlockedLevels;
      if (rs.getNumRecords() == 1) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.err.println("Exception caught while saving record");
      e.printStackTrace();
    }
    System.gc();
    return true;
  }

  private boolean loadUnlockedLevels() {
    boolean found = false;
    byte[] data = new byte[5];
    try {
      RecordStore rs = RecordStore.openRecordStore("BGM", false);
      if (rs.getNumRecords() > 0) {
        rs.getRecord(1, data, 0);
        unlockedLevels = data[4];
        found = true;
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    System.gc();
    return found;
  }

  public boolean sendSms(String number, String text) {
    MessageConnection connection = null;
    boolean sent = true;
    try {
      String address = "sms://" + number;
      connection = (MessageConnection) Connector.open(address);
      if (connection.newMessage("text") == null) {
        return sendSms(number, text);
      }
      TextMessage message = (TextMessage) connection.newMessage("text");
      message.setAddress(address);
      message.setPayloadText("" + text);
      connection.send(message);
    } catch (IOException e) {
      return sendSms(number, text);
    } catch (Throwable e) {
      sent = false;
    }
    if (connection != null) {
      try {
        connection.close();
        return sent;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }
}
