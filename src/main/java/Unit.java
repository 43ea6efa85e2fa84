/*
 * Represents one game entity whose stats, hitbox and image names are read from a fixed-size binary
 * record in GameCanvas.rawData, and runs it through a timed state machine drawn from per-type
 * sprite tables. The record constructor reads fields in order through a moving cursor, then loads
 * the image and calls reset. updateLife advances stateTimer and finishes expired states, including
 * removal, drops and rhythm scoring. setState only takes effect once that timer has covered the
 * current state's duration, and expire forces state 0. paint picks a frame from type, animState
 * and direction, draws it, and advances animFrame and tickCount. moveInBounds changes screen
 * coordinates and calls step to make the same move on the world position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
   
   /**
    * State codes index stateDurations, so any value stored in state must stay within 0..7.
    */
   public static final byte STATE_NONE = 0;
   public static final byte STATE_IDLE = 1;
   
   /**
    * Shares the value 1 with STATE_IDLE, so code that tests for one also matches the other.
    */
   public static final byte STATE_WALK = 1;
   public static final byte STATE_ATTACK = 2;
   public static final byte STATE_HIT = 3;
   public static final byte STATE_DEATH = 4;

   /**
    * In STATE_RHYTHM the beat pattern in updateLife writes this value into animState to mark a
    * beat; paint then times animFrame from rhythmTimer instead of advancing it.
    */
   public static final byte STATE_STUN = 5;
   public static final byte STATE_RHYTHM = 6;
   public static final byte STATE_DYING = 7;
   
   public static final byte DIR_LEFT_CODE = 101;
   public static final byte DIR_RIGHT_CODE = 102;

   public static final short[] stepOffsets = {14, -29, -6, 64};
   public static final short[] stepOffsetsAlt = {52, 36, -7, 36};
   /**
    * The six frame* arrays are parallel and indexed by spriteIndex for type 2 units: source x, y,
    * width and height of the frame within the sprite image, then the x and y offsets added to the
    * unit position when drawing. With 16 entries spriteIndex must stay below 16; the type 2 frame
    * lists in paint reach 15 at most.
    */
   public static final short[] frameSrcX = {0, 24, 50, 81, 0, 26, 54, 85, 0, 26, 65, 89, 81, 50, 26, 54};
   public static final short[] frameSrcY = {0, 0, 0, 0, 33, 34, 34, 34, 65, 68, 67, 66, 0, 0, 68, 34};
   public static final short[] frameWidth = {25, 26, 31, 31, 26, 26, 29, 28, 26, 38, 24, 25, 31, 31, 38, 29};
   public static final short[] frameHeight = {33, 33, 34, 33, 32, 34, 33, 32, 32, 20, 30, 31, 33, 34, 20, 33};
   public static final short[] frameDrawX = {-2, -2, -11, -11, 2, 2, -9, 6, -8, -9, 0, 3, 4, 3, -3, 5};
   public static final short[] frameDrawY = {4, 4, 4, 4, 5, 4, 3, 5, 5, 23, 21, 19, 4, 3, 23, 4};
   /**
    * Same layout as the frame* tables, one set per kind of type 3 unit (kinds 2, 3, 4, 5 and 15),
    * 20 entries each. Example: kind 2 with spriteIndex 0 copies a 17 by 33 region from (0, 0) and
    * draws it 5 pixels right and 4 down from the unit position. Type 3 frame lists reach index 19.
    */
   public static final short[] kind2SrcX = {0, 18, 36, 59, 83, 100, 36, 0, 0, 20, 100, 44, 68, 106, 116, 59, 36, 68, 59, 0};
   public static final short[] kind2SrcY = {0, 0, 0, 0, 0, 0, 0, 35, 0, 33, 0, 36, 38, 33, 3, 0, 0, 38, 0, 35};
   public static final short[] kind2Width = {17, 17, 23, 24, 16, 16, 23, 19, 17, 24, 16, 23, 38, 25, 24, 24, 23, 38, 24, 19};
   public static final short[] kind2Height = {33, 33, 33, 36, 33, 32, 33, 36, 33, 33, 32, 32, 20, 31, 29, 36, 33, 20, 36, 36};
   public static final short[] kind2DrawX = {5, 2, -3, -4, 4, 5, -3, 4, 5, 6, 5, -4, -6, -3, 3, 4, 4, -4, 4, 2};
   public static final short[] kind2DrawY = {4, 4, 2, 2, 2, 5, 2, 4, 4, 4, 5, 5, 21, 20, 20, 2, 2, 21, 2, 4};
   public static final short[] kind3SrcX = {0, 20, 38, 57, 82, 105, 0, 38, 32, 20, 45, 82, 59, 99, 65, 38, 57, 59, 95, 38};
   public static final short[] kind3SrcY = {0, 0, 0, 0, 0, 0, 36, 0, 35, 0, 35, 0, 35, 35, 54, 0, 0, 35, 82, 0};
   public static final short[] kind3Width = {19, 17, 19, 25, 23, 23, 31, 19, 12, 17, 13, 23, 39, 24, 24, 19, 25, 39, 31, 19};
   public static final short[] kind3Height = {33, 36, 36, 31, 35, 35, 35, 36, 39, 36, 41, 35, 19, 29, 31, 36, 31, 19, 35, 36};
   public static final short[] kind3DrawX = {0, 5, 2, 0, 2, 3, -9, 2, 6, 5, 7, 2, -6, 0, 1, 3, -1, -6, 2, 3};
   public static final short[] kind3DrawY = {3, 3, 2, 5, 2, 2, 2, 2, 0, 3, -5, 2, 22, 20, 19, 1, 5, 22, 1, 1};
   public static final short[] kind4SrcX = {0, 26, 52, 76, 0, 17, 52, 37, 26, 61, 17, 0, 28, 69, 88, 76, 52, 28, 52, 37};
   public static final short[] kind4SrcY = {0, 0, 0, 0, 37, 37, 0, 36, 0, 37, 37, 78, 78, 74, 38, 0, 0, 78, 0, 36};
   public static final short[] kind4Width = {26, 26, 24, 29, 17, 20, 24, 25, 26, 26, 20, 28, 40, 27, 26, 29, 24, 40, 24, 25};
   public static final short[] kind4Height = {34, 32, 36, 37, 33, 35, 36, 42, 32, 36, 35, 34, 21, 31, 34, 37, 36, 21, 36, 42};
   public static final short[] kind4DrawX = {4, 3, -2, -7, 4, 1, -2, -1, 3, 5, 1, -8, -7, -4, 2, 3, 3, -2, 3, 1};
   public static final short[] kind4DrawY = {3, 5, -1, 0, 3, 1, -1, 2, 5, 2, 1, 3, 20, 18, 15, 1, -1, 19, -1, 2};
   public static final short[] kind5SrcX = {0, 35, 69, 105, 74, 0, 69, 33, 0, 72, 74, 103, 107, 1, 35, 105, 69, 107, 105, 33};
   public static final short[] kind5SrcY = {0, 0, 0, 0, 76, 38, 0, 38, 0, 38, 76, 38, 75, 77, 77, 0, 0, 75, 0, 38};
   public static final short[] kind5Width = {34, 33, 35, 35, 33, 32, 35, 39, 34, 30, 33, 31, 40, 34, 38, 35, 35, 40, 35, 39};
   public static final short[] kind5Height = {36, 38, 37, 38, 38, 38, 37, 39, 36, 35, 38, 38, 30, 38, 31, 38, 37, 30, 38, 39};
   public static final short[] kind5DrawX = {-1, 2, -11, -14, -9, -9, -11, -16, -1, -11, -9, 4, -5, 2, -14, 4, 0, -9, 4, 2};
   public static final short[] kind5DrawY = {1, -1, 0, -1, 0, 0, 0, 4, 1, 1, 0, -2, 14, 8, 17, 0, 0, 13, 0, 3};
   public static final short[] kind15SrcX = {0, 37, 74, 110, 0, 38, 74, 76, 37, 115, 38, 0, 39, 78, 113, 110, 74, 39, 110, 77};
   public static final short[] kind15SrcY = {0, 0, 0, 0, 36, 35, 0, 35, 0, 38, 35, 75, 80, 77, 84, 0, 0, 80, 0, 39};
   public static final short[] kind15Width = {37, 36, 36, 36, 37, 37, 36, 39, 36, 37, 37, 39, 39, 36, 39, 36, 36, 39, 36, 39};
   public static final short[] kind15Height = {36, 36, 35, 38, 39, 39, 35, 38, 36, 39, 39, 33, 28, 35, 28, 38, 35, 28, 38, 38};
   public static final short[] kind15DrawX = {3, 0, -16, -14, -13, -13, -16, -17, 0, -14, -13, 5, -3, 1, -15, 2, 2, -5, 2, 2};
   public static final short[] kind15DrawY = {-1, -2, 1, 1, -1, -1, 1, 4, -2, 6, -1, 3, 18, 8, 17, 0, 0, 17, 0, 4};

   public static final byte[][] stepTable = {{5, 24, 33}, {28, 27, 18}, {21, 7, -2}, {3, 17, 27}};
   public static final byte[][] pauseTable = {{0, 3, 19}, {10, 27, 41}, {0, 8, 22}, {0, 8, 22}};
   public static final short[][] spriteRects = {{3, 11, 28, 46, 25},
		                                        {5, 1, 21, 52, 29},
		                                        {2, 9, 27, 44, 22},
		                                        {11, 0, 19, 44, 21},
		                                        {0, 10, 30, 50, 23},
		                                        {40, 4, 2, 31, 21},
		                                        {0, 10, 28, 52, 21},
		                                        {1, 19, 41, 35, 23},
		                                        {35, 5, 7, 11, 27},
		                                        {26, 41, 19, 0, 17},
		                                        {1, 14, 44, 33, 12},
		                                        {2, 8, 33, 44, 15},
		                                        {26, 0, 12, 35, 48},
		                                        {26, 0, 12, 35, 48},
		                                        {26, 0, 12, 35, 48},
		                                        {26, 0, 12, 35, 48}};
   public static final short[][] spriteRectsAlt = {{16, 8, 0, 6, 12},
		                                           {1, 11, 19, 8, 6},
		                                           {16, 6, 0, 11, 15},
		                                           {1, 10, 19, 16, 7},
		                                           {38, 8, 0, 7, 20},
		                                           {6, 9, 39, 52, 28},
		                                           {15, 37, 46, 36, 24},
		                                           {9, 0, 13, 48, 24},
		                                           {2, 15, 49, 39, 17},
		                                           {1, 25, 57, 42, 29},
		                                           {18, 2, 16, 10, 23},
		                                           {13, 28, 46, 38, 25},
		                                           {62, 80, 99, 99, 80},
		                                           {62, 80, 99, 99, 80},
		                                           {62, 80, 99, 99, 80},
		                                           {62, 80, 99, 99, 80}};
   
   /**
    * Logical state; setState and updateLife change it, and it indexes stateDurations to decide
    * when it may change.
    */
   public byte state = STATE_NONE;
   
   /**
    * State that paint animates. It follows state except in STATE_RHYTHM, where updateLife
    * overwrites it from a beat pattern on each update before the state ends.
    */
   public byte animState = STATE_NONE;
   /**
    * Time spent in the current state, in frameTime units; setState resets it and compares it with
    * the current state's duration.
    */
   int stateTimer;
   /**
    * Durations per state, in the same units as GameCanvas.frameTime. Index 4 holds 9999999, so a
    * unit in STATE_DEATH cannot leave through setState in practice, only through expire().
    */
   int[] stateDurations = {0, 400, 800, 800, 9999999, 800, 5000, 1000};
   int bulletTimer = 0;
   int dropItemId;
   
   int strikeCount;
   int phaseOffset;
   int waitLimit = 300;
   int health;
   int maxHp;
   int progress = 0;
   int speedStep = 50;
   int maxRage = 100;
   int rage = 100;
   int attack;
   int defense;
   int hitRange = 70;
   int cooldown;
   int sleepTimer;
   int deathTimer;
   int faction;
   int turnCounter;
   int walkSpeed;
   int unitId;
   int kind;
   int auxValue;
   
   String label;
   int barrageType;
   boolean active;
   boolean visible;
   int variant;
   int retries;
   
   boolean paused = false;
   /**
    * Cleared once a dying unit has spent more than 300 timer units in STATE_DYING while the player
    * is not in rhythm; paint stops the dying slide when it is false. Nothing here sets it back to
    * true.
    */
   boolean canMove = true;
   boolean wasHit = false;
   int hitDamage = 0;
   boolean shotActive = false;
   int shotY = 0;
   int shotX = 0;
   int shotDir = 0;
   /**
    * Distance nudge moves the shot per call on a straight code; diagonal codes use two less on
    * each axis.
    */
   int moveStep = 6;
   /**
    * Column in kind 12's 21-pixel-wide strip that paint draws; setState sets it to 1 when such a
    * unit starts dying.
    */
   int frameIndex = 0;
   int jumpCount = 0;
   /**
    * Extra vertical draw offset. A rhythm beat lowers it by 20 per update and then brings it back;
    * updateLife sets it to 0 in any state other than STATE_RHYTHM.
    */
   int shake = 0;
   /**
    * Time into the current STATE_STUN beat while in STATE_RHYTHM; reset to 0 when a beat runs past
    * its length or a non-beat pattern entry comes up.
    */
   int rhythmTimer = 0;
   boolean beatHit = false;
   /**
    * Net count of +10 and -10 bonusScore steps given during beats. Afterwards it is unwound one
    * step at a time, reversing the score change.
    */
   int beatBalance = 0;
   boolean firstBeat = true;
   /**
    * Set with a 3 in 10 chance per update while a kind 4, 5 or 15 unit is in STATE_WALK; nothing
    * here clears it.
    */
   boolean hasTrigger = false;
   int playerFlag;
   boolean triggered;
   
   /**
    * Index into the parallel frame tables chosen by paint; it keeps its last value when no case
    * matches the current animState and direction.
    */
   int spriteIndex = 0;
   int zOrder = 0;
   
   public static int coinTotal;
   public static int killCount;
   public int[] hitTimes = new int[5];
   public int[] hitStamps = new int[5];
   int tickPhase;
   int lastSpeed;
   int nullCounter;

   int width;
   int height;
   int spawnRadius;
   int frameCount;
   int moveSpeed;
   public boolean runsBumpScript;
   int type;
   /**
    * Two straight direction codes recorded by face for a diagonal code, for example face(5) stores
    * {1, 4}.
    */
   byte[] dirPair = new byte[2];
   /**
    * Above 4, moveInBounds and step halve the vertical speed.
    */
   int moveDir;
   String imageName;
   String bumpScript;
   String hintText;
   int screenX;
   int screenY;
   int posX;
   int posY;
   /**
    * 0 or 1, selecting between the two entries of a frame list in paint; any other value would
    * index past those two-entry arrays.
    */
   int animFrame;
   /**
    * Codes 1 to 4 choose the frame list in paint; setFacing can also store 5 to 8, for which paint
    * has no case.
    */
   byte direction;
   Image sprite;
   int hitBoxX;
   int hitBoxY;
   int hitBoxW;
   int hitBoxH;
   /**
    * Paint count since the last state change: paint adds 1 and setState resets it. Its parity
    * gates step's animation and decides the sign of each beat score.
    */
   long tickCount;
   /**
    * Position as of the end of the last paint of a unit whose type is not 0.
    */
   int prevX;
   int prevY;
   /**
    * Vertical draw offset added in paint. setState sets it to -15 or -25 when dying starts, and
    * updateLife sets it to 0 after 300 timer units of dying.
    */
   int jumpOffset = 0;
   int stunTimer = 0;
   int spawnDelay;
   int charCode;
   /**
    * Grows by frameTime on every updateLife call; clearWait sets it to 0.
    */
   int waitCounter = 2000;
   /**
    * Set by setFacing: a step of 2 or 4 on one axis for straight codes, 2 on both axes for
    * diagonals.
    */
   byte dirOffsetX;
   byte dirOffsetY;
   /**
    * Byte cursor into GameCanvas.rawData used by the record readers; each read advances it.
    */
   int readPos;
   PakArchive resourceSet;
   /**
    * Label of the most recent unit removed after dying, shared by all units.
    */
   static String popLabel;
   

   /**
    * Leaves every field at its initialiser: no record is read, sprite is null and reset is not
    * called, so active and visible stay false.
    */
   public Unit(){
   }
   
   /**
    * Takes only variant, position, hitbox, moveSpeed and direction from src; other fields keep
    * their initialisers, so sprite is null, width and height are 0 and active is false.
    */
   public Unit(Unit src) {
	   variant = src.variant;
	   posX = src.posX;
	   posY = src.posY;
	   hitBoxX = src.hitBoxX;
	   hitBoxY = src.hitBoxY;
	   hitBoxW = src.hitBoxW;
	   hitBoxH = src.hitBoxH;
	   moveSpeed = src.moveSpeed;
	   direction = src.direction;
   }
   
   // 유닛 데이터 레코드를 읽어 초기화한다.
   public Unit(int kind, int unitId, boolean imageFlag) {
	   // The record is read in a fixed order of 44 bytes: one skipped byte, type, four big-endian
	   // shorts (health, maxHp, attack, defense), five bytes (width, height, spawnRadius,
	   // frameCount, moveSpeed), a bump-script flag, four hitbox bytes and three 8-byte names
	   // (image, bump script, label).
	   this.kind = kind;
	   this.unitId = unitId;
	   // Records start after a 2-byte header and are unitRecordSize bytes apart; with a size of
	   // 44, kind 3 starts at byte 134.
	   this.readPos = 2 + kind * GameCanvas.unitRecordSize;
	   // The first byte of the record is read and discarded.
	   readByte();
	   type = readByte();
	   health = readShort();
	   maxHp = readShort();
	   attack = readShort();
	   defense = readShort();
	   // readByte is signed, so stored values above 127 come back negative.
	   width = readByte();
	   height = readByte();
	   spawnRadius = readByte();
	   frameCount = readByte();
	   moveSpeed = readByte();
	   // Only a flag byte of exactly 1 sets runsBumpScript; any other value leaves it false.
	   if (readByte() == 1) {
		   runsBumpScript = true;
	   }
	   hitBoxX = readByte();
	   hitBoxY = readByte();
	   hitBoxW = readByte();
	   hitBoxH = readByte();
	   // Moves the hitbox top up 4 and makes it 2 taller, so the bottom edge rises by 2: hitBoxY
	   // 10 with hitBoxH 20 becomes 6 and 22, bottom 30 to 28.
	   hitBoxY -= 4;
	   hitBoxH += 2;
	   // Each name is null when its 8 bytes are blank.
	   imageName = readName();
	   bumpScript = readName();
	   label = readName();
	   // For kind 0, resourceSet stays as it was (null for a new unit) when it is passed to
	   // getCachedImage. currentPak is used only when findEntry finds the image name.
	   if (this.kind != 0) {
		   if (GameCanvas.currentPak != null && GameCanvas.currentPak.findEntry(imageName) >= 0) {
			   resourceSet = GameCanvas.currentPak;
		   } else {
			   resourceSet = GameCanvas.commonPak;
		   }
	   }
	   sprite = GameCanvas.getCachedImage(resourceSet, imageName, imageFlag);
	   // reset runs last, so every record-built unit starts at (0, 0) in both coordinate sets,
	   // facing code 1, active and visible.
	   reset();
   }
   
   /**
    * Returns the signed byte at the cursor and advances it by one; past the end of rawData this
    * throws ArrayIndexOutOfBoundsException.
    */
   private byte readByte() {
	   return GameCanvas.rawData[readPos++];
   }
   
   /**
    * Reads two bytes high first as unsigned values, giving 0 to 65535; bytes 0x01 and 0x2C give
    * 300.
    */
   private int readShort() {
	   int high = GameCanvas.rawData[readPos++] & 0xFF;
	   int low = GameCanvas.rawData[readPos++] & 0xFF;
	   return (high << 8) | low;
   }
   
   /**
    * Reads a fixed 8-byte field with the platform default charset, trims surrounding spaces and
    * control characters, and prefixes a slash to form a resource path; a field holding hero padded
    * with spaces gives /hero. The cursor always moves 8 bytes, even when null is returned.
    */
   private String readName() {
	   String fieldText = new String(GameCanvas.rawData, readPos, 8);
	   readPos += 8;
	   String trimmed = fieldText.trim();
	   if (trimmed.length() > 0) {
		   return "/" + trimmed;
	   } else {
		   return null;
	   }
	   
   }
   
   /**
    * Puts the unit at the origin in both screen and world coordinates, facing code 1, and marks it
    * active and visible; state and the facing offsets are left as they were.
    */
   public void reset() {
	   this.screenY = 0;
	   this.screenX = 0;
	   this.posY = 0;
	   this.posX = 0;
	   this.direction = 1;
	   this.visible = true;
	   this.active = true;
   }
   
   public void clearWait() {
	   waitCounter = 0;
   }
   
   /**
    * Switches state only if the current one has run its full duration, returning false without
    * changing anything otherwise. Example: in STATE_WALK (400) with stateTimer 250 the call fails;
    * once updateLife has pushed the timer to 400 it succeeds. State 0 has duration 0, so a unit in
    * state 0 can always switch. A switch restarts the timer, tickCount, animFrame and shake.
    */
   public boolean setState(byte newState) {
	   if (this.stateTimer >= this.stateDurations[this.state]) {
		   this.state = newState;
		   this.animState = newState;
		   this.stateTimer = 0;
		   this.tickCount = 0;
		   this.animFrame = 0;
		   this.shake = 0;
		   
		   // A new rhythm phase starts its beat timer from zero.
		   if (this.state == STATE_RHYTHM) {
			   this.rhythmTimer = 0;
		   }
		   
		   if (this.state == STATE_DYING) {
			   // The dying lift is smaller (-15 instead of -25) while the player is in
			   // STATE_RHYTHM. Kind 12 starts its strip at the second frame.
			   int playerState = GameMIDlet.gameCanvas.player.state;

               if (playerState == STATE_RHYTHM) {
                   this.jumpOffset = -15;
               } else {
                   this.jumpOffset = -25;
               }
              if(this.kind == 12) {
            	  this.frameIndex = 1;
              }
		   }
		   return true;
	   }
	   return false;
   }
   
   /**
    * Advances this unit's timers by one frame. When the current duration has run out it finishes a
    * dying unit (removal, counts, script or game-over changes, drops) and returns any unit to
    * state 0; otherwise it runs the per-state work for rhythm, death, dying and walk. Because
    * state 0 has duration 0, a unit in state 0 always takes the first branch, except kind 12,
    * whose duration is fixed.
    */
   public void updateLife() {
	   this.stateTimer += GameCanvas.frameTime;
	   int duration;
	   this.waitCounter += GameCanvas.frameTime;
	   
	   // Unit id 0 runs the player-attack pass once for each of its own updates.
	   if(unitId == 0){
		   GameMIDlet.gameCanvas.applyPlayerAttack();
	   }
	   
	   // Kind 12 ignores stateDurations and runs every state for 100 timer units.
	   if(this.kind == 12){
		   duration = 100;
	   } else{
		   duration = this.stateDurations[this.state];
	   }
	   
	     
	   // 현재 상태의 지속 시간이 끝나면 상태를 재설정한다.
		if (this.stateTimer >= duration) {
			// Removal applies only to dying units of a non-zero type, or of type 0 and kind 12;
			// other type 0 units just return to state 0.
			if(this.state == STATE_DYING && (this.type != 0 || (this.type == 0 && this.kind == 12))){
				// Only kinds 1, 2 and 3 add to the canvas kill count.
				if(this.kind == 1 || this.kind == 2 || this.kind == 3){
					GameMIDlet.gameCanvas.killCount +=1;
				}
				
				// The sprite is removed by unitId before the label, script and drop handling
				// below.
				GameMIDlet.gameCanvas.removeSprite(unitId);
				if(this.label != null){
					popLabel = this.label;
					System.out.println("pop=" + popLabel);
				}
				// Kind 4 loads the script named by its label from currentPak once unlockedLevels
				// is at least 2, kind 5 once it is at least 4; below those thresholds either kind
				// sets the canvas state to 77.
				if((this.kind == 4 && GameCanvas.unlockedLevels >= 2) || (this.kind == 5 && GameCanvas.unlockedLevels >= 4)){
					GameMIDlet.gameCanvas.loadScript(GameCanvas.currentPak, this.label);
				} else if (this.kind == 4 || this.kind == 5){
					GameCanvas.state = 77;
				}
				if(this.kind == 15){
					GameMIDlet.gameCanvas.overY=-10;
					GameCanvas.state = GameCanvas.STATE_GAME_OVER;
					GameMIDlet.gameCanvas.overTimer = 0;
				}
				// The drop tile is taken from the hitbox corner, with the same +6 used for the
				// shadow in paint. Example: posX 100, hitBoxX 4 and tileW 16 give column 6.
				// The index is row-major over mapCols.
				int nx = (this.posX + this.hitBoxX) / GameMIDlet.gameCanvas.tileW;
				int ny = (this.posY + this.hitBoxY + 6) / GameMIDlet.gameCanvas.tileH;
				int ground = ny * GameMIDlet.gameCanvas.mapCols + nx;
				if(!GameMIDlet.gameCanvas.isWalkable(ground)){
					//벽이면 처리 안 함
				} else if(this.kind == 12){
					if (GameMIDlet.gameCanvas.hasFreeItemSlot()) {

			           boolean isDiff = false;
			           while (!isDiff) {
			              // This picks an item id from 1 to 20. The loop ends only when canReceiveItem
			              // accepts it, so it relies on hasFreeItemSlot to guarantee a free one.
			              this.dropItemId = Math.abs(MainCanvas.random.nextInt()) % 20+1;
			              isDiff = GameMIDlet.gameCanvas.canReceiveItem(this.dropItemId);
			           }
			           GameMIDlet.gameCanvas.giveItem(this.dropItemId);
					}
				} else{
					// About one removal in three spawns a pickup at the drop tile. Each test draws
					// a fresh number, and since nextInt can be negative the %10 remainder runs
					// from -9 to 9, so each <= test also passes on every negative remainder. The
					// last test is always true, so when the first two fail spawnSprite gets 7.
					if(MainCanvas.random.nextInt()%3 == 0 ){
						if(MainCanvas.random.nextInt()%10 <= 4){
							GameMIDlet.gameCanvas.spawnSprite(6, 1, nx, ny, false);
						} else if(MainCanvas.random.nextInt()%10 <= 7){
							GameMIDlet.gameCanvas.spawnSprite(8, 1, nx, ny, false);
						} else if(MainCanvas.random.nextInt()%10 <= 9){
							GameMIDlet.gameCanvas.spawnSprite(7, 1, nx, ny, false);
						
						}
					}
				}
				
			}
		   // Any unit whose time runs out drops back to state 0, whether or not it was dying.
		   this.animState = 0;
		   this.state = 0;
	   } else {

		   // Rhythm changes only animState, shake, the beat timer and bonusScore; state stays
		   // STATE_RHYTHM until its 5000 units run out.
		   if (this.state == STATE_RHYTHM) {
               byte[] pattern;
		
               // speedStep divided by 50 picks the pattern: 50 to 99 gives the first, 100 to 149
               // the second, 150 to 199 the third.
               if (GameMIDlet.gameCanvas.player.speedStep/50 == 1) {
                  pattern = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
               } else if (GameMIDlet.gameCanvas.player.speedStep/50 == 2) {
                  pattern = new byte[]{1, 2, 3, 1, 2, 5, 3, 1, 2, 3};
               } else if (GameMIDlet.gameCanvas.player.speedStep/50 == 3) {
                  pattern = new byte[]{1, 2, 5, 3, 1, 5, 3, 1, 2, 3};
               } else {
                  pattern = new byte[10];
               }
               
               // Each pattern entry covers 800 timer units. With STATE_RHYTHM lasting 5000, the
               // index reaches at most 6, so every pattern must keep at least 7 entries. speedStep
               // outside 50..199 gives all zeros, so no beat happens.
               this.animState = pattern[this.stateTimer/800];
               
			   // Only entries equal to STATE_STUN (5) run a beat; the second and third patterns
			   // are the ones holding them.
			   if (this.animState == STATE_STUN) {
				   this.rhythmTimer += GameCanvas.frameTime;
				   
				   // A beat is split into thirds of stateDurations[STATE_STUN]: with 800 that is below 266,
				   // 266 to 532, and 533 to 800. The shake goes down by 20 per update, comes back
				   // up, and then the beat scores; past 800 the beat starts over.
				   if (this.rhythmTimer < this.stateDurations[STATE_STUN] / 3) {
					   this.shake -= 20;
				   } else if (this.rhythmTimer >= this.stateDurations[STATE_STUN] / 3 && this.rhythmTimer < this.stateDurations[STATE_STUN] * 2 / 3) {
					   this.shake += 20;
					   if(this.shake > -20) {
						   this.shake = 0;
						   this.beatHit = true;
					   }
				   } else if (this.rhythmTimer >= this.stateDurations[STATE_STUN] * 2 / 3 && this.rhythmTimer <= this.stateDurations[STATE_STUN]) {
					   this.shake = 0;
					   this.beatHit = true;
					   if (this.firstBeat) {
						   this.firstBeat = false;
					   }
					   
					   // The parity of tickCount at this update decides whether it adds or takes
					   // away 10; beatBalance records the net so it can be undone later.
					   if (this.tickCount % 2 == 0) {
						   GameMIDlet.gameCanvas.bonusScore += 10;
						   this.beatBalance++;
					   } else {
						   GameMIDlet.gameCanvas.bonusScore -= 10;
						   this.beatBalance--;
					   }
				   }else if(this.rhythmTimer > this.stateDurations[STATE_STUN]) {
					   this.rhythmTimer = 0;
					   this.beatHit = false;
					   
					   if (this.beatBalance > 0) {
						   GameMIDlet.gameCanvas.bonusScore -= 10;
						   this.beatBalance--;
					   } else if (this.beatBalance < 0) {
						   GameMIDlet.gameCanvas.bonusScore += 10;
						   this.beatBalance++;
					   }
				   }
			   } else if(this.animState != STATE_STUN) {
				   this.rhythmTimer = 0;
				   this.beatHit = false;
				   
				   if (this.beatBalance > 0) {
					   GameMIDlet.gameCanvas.bonusScore -= 10;
					   this.beatBalance--;
				   } else if (this.beatBalance < 0) {
					   GameMIDlet.gameCanvas.bonusScore += 10;
					   this.beatBalance++;
				   }
			   }
		   } else {
			   this.shake = 0;
			   // triggerEvent(1) fires on every update spent in STATE_DEATH, not once.
			   if(this.state == Unit.STATE_DEATH){
				   GameMIDlet.gameCanvas.triggerEvent(1);
			   } else if(this.state == Unit.STATE_DYING){
				  
				   // The lift set by setState is held for the first 300 timer units of dying, or
				   // for the whole state while the player is in STATE_RHYTHM; after that it drops
				   // to 0 and canMove is cleared.
				   int playerState = GameMIDlet.gameCanvas.player.state;
				   
				   if (playerState == STATE_RHYTHM) {
					   this.jumpOffset -= 0;
					} else if (this.stateTimer <= 300) {
						this.jumpOffset += 0;
					} else if (this.stateTimer > 300) {
			               this.jumpOffset = 0;
			               this.canMove = false;
			        }
			   }
		   }
		   
		   if(this.state == Unit.STATE_WALK){
			   if(this.kind == 4 || this.kind == 5 || this.kind == 15){
				   if(!hasTrigger){
					   if((Math.abs(MainCanvas.random.nextInt()) % 10) <= 2){//발동할 것인가의 확률
						   hasTrigger = true;
					   }
					   if(hasTrigger){
					   }
				   }
			   }
		   }
	   }

   }
   
   /**
    * Draws the unit at its world position shifted by (offsetX, offsetY). Type 0 units are drawn as
    * a plain image or as kind 12's strip, and only tickCount changes. Other types choose
    * spriteIndex and a mirror flag from type, animState and direction, then draw a shadow, a
    * health bar for types 2 and 3, and the frame. Afterwards they advance animFrame and store
    * prevX and prevY. Type 1 paints also call movePlayer, and dying type 2 and 3 units slide here.
    */
   public void paint(Graphics g, int offsetX, int offsetY) {
	   this.tickCount += 1;
	   
	   // Only the health bar uses these; the other draw calls add the offsets again.
	   int draw_X = this.posX + offsetX;
	   int draw_Y = this.posY + offsetY;
	   
	   short[] npc_rect_x = new short[25];
	   short[] npc_rect_y = new short[25];
	   short[] npc_rect_w = new short[25];
	   short[] npc_rect_h = new short[25];
	   short[] npc_rect_sx = new short[25];
	   short[] npc_rect_sy = new short[25];
	   
	   boolean drawFlip = false;
	   
	   
	   if(this.type == 0){
		   if(this.kind == 12){
			   // Frames are 21 by 24 and laid side by side, so frameIndex 1 reads from x 21.
			   GameCanvas.drawRegion(g, this.sprite, this.posX +offsetX , this.posY + offsetY, this.frameIndex * 21, 0, 21, 24);
		   } else{
			   // Skipping every third tick makes the image blink: it is drawn on two paints out of
			   // three.
			   if(this.tickCount % 3 != 0){
			  GameCanvas.drawImage2(g, this.sprite, this.posX + offsetX, this.posY + offsetY);
			   }
		   }
	   } else{
	   
		   // Frame lists hold 1-based frame numbers, hence the -1. For type 1 each animState and
		   // direction also asks the canvas to move the player, with a code that maps direction 1
		   // to 3, 2 to 4, 3 to 1 and 4 to 2.
		   if(this.type == 1){
			   switch(this.animState){
			   case STATE_NONE:
			   case STATE_DEATH:
			   case STATE_RHYTHM:
				   switch(this.direction){
				   case 1:
					   {
						   byte[] frames = new byte[]{1,2};
						   this.spriteIndex = frames[this.animFrame]-1;
					   }
					   break;
				   case 2:
					   {
						   byte[] frames = new byte[]{13,14};
						   this.spriteIndex= frames[this.animFrame]-1;
					   }
					   break;
				   case 3:
					   {
						   byte[] frames= new byte[]{5,6};
						   this.spriteIndex = frames[this.animFrame]-1;
					   }
					   break;
				   case 4:
					   {
						   byte[] frames= new byte[]{24,23};
						   drawFlip = true;
						   this.spriteIndex = frames[this.animFrame] -1;
					   }
					   break;
					   
				   }
			   break;
			   
			   case STATE_WALK:
					   {
				           // moveSpeed holds 2 only while movePlayer runs in this branch and is
				           // left at 4 afterwards; attack uses 6 and stun 1 the same way, while
				           // hit keeps whatever moveSpeed already was.
				           this.moveSpeed = 2;
				          switch(this.direction){
				          	 case 1:
				          	{
				         	    byte[] frames;
				         	    frames = new byte[]{3,15};
				                this.spriteIndex= frames[this.animFrame]-1;
				                GameMIDlet.gameCanvas.movePlayer(3);
				                this.zOrder = 11;
				         	}
				              break;
				          case 2:
				                {
				             	   byte[] frames;
				             	   frames = new byte[]{14, 16};
				                   this.spriteIndex = frames[this.animFrame]-1;
				                   GameMIDlet.gameCanvas.movePlayer(4);
				                   this.zOrder = 1;
				                }
					            break;
				          case 3:
				                {
				                   byte[] frames;
				                   frames = new byte[]{5, 12};
				                   this.spriteIndex = frames[this.animFrame]-1;
				                   GameMIDlet.gameCanvas.movePlayer(1);
				                   this.zOrder = 2;
				                }
		                      break;
				          case 4:
				                {
				                   byte[] frames;
				                   frames = new byte[]{23, 20};
				                   drawFlip = true;
				                   this.spriteIndex = frames[this.animFrame]-1;
				                   GameMIDlet.gameCanvas.movePlayer(2);
				                   this.zOrder = 1;
				                }
				                break;
				          }
				          this.moveSpeed = 4;
					   }
					   break;
				   case STATE_ATTACK:
					{
						this.moveSpeed = 6;
						switch(this.direction){
						case 1:
							{
								byte[] frames;
								frames = new byte[]{19,3};
								this.spriteIndex = frames[this.animFrame]-1;
								GameMIDlet.gameCanvas.movePlayer(3);
								this.zOrder = 9;
							}
							break;
						case 2:
							{
								byte[] frames;
								frames = new byte[]{10,11};
								this.spriteIndex = frames[this.animFrame]-1;
								GameMIDlet.gameCanvas.movePlayer(4);
								this.zOrder = 8;
							}
							break;
						case 3:
							{
								byte[] frames;
								frames = new byte[]{7,9};
								this.spriteIndex = frames[this.animFrame]-1;
								GameMIDlet.gameCanvas.movePlayer(1);
								this.zOrder = 7;
							}
							break;
						case 4:
							{
								byte[] frames;
								frames = new byte[]{22,21};
								drawFlip = true;
								this.spriteIndex = frames[this.animFrame]-1;
								GameMIDlet.gameCanvas.movePlayer(2);
								this.zOrder = 8;
							}
							break;
						}
						this.moveSpeed = 4;
					}
					break;
				   case STATE_HIT:{
					   switch(this.direction){
					   case 1:
						   {
							   byte[] frames;
							   frames = new byte[]{8,4};
							   this.spriteIndex = frames[this.animFrame] -1;
							   GameMIDlet.gameCanvas.movePlayer(3);
							   this.zOrder = 6;
						   }
					   break;
					   case 2:
						   {
							   byte[] frames;
							   frames = new byte[]{16,18};
							   this.spriteIndex = frames[this.animFrame] -1;
							   GameMIDlet.gameCanvas.movePlayer(4);
							   this.zOrder = 5;
						   }
					   break;
				   	case 3:
			   		  {
				          byte[] frames;
				          frames = new byte[]{17,12};
				          this.spriteIndex = frames[this.animFrame] -1;
				          GameMIDlet.gameCanvas.movePlayer(1);
				          this.zOrder = 4;
			   		  }
					   break;
					   
				        case 4:
				           {
				              byte[] frames;
				              frames = new byte[]{20, 25};
				              drawFlip = true;
				              this.spriteIndex = frames[this.animFrame]-1;
				              GameMIDlet.gameCanvas.movePlayer(2);
				              this.zOrder = 5;
				           }
				    	   break;
					   }
				   }
				   break;
			   case STATE_STUN:{
				   this.moveSpeed = 1;
					   switch(this.direction){
			           case 1:
			           {
			              byte[] frames;
			              frames = new byte[]{19,3};
			              this.spriteIndex= frames[this.animFrame]-1;
			              GameMIDlet.gameCanvas.movePlayer(3);
			              this.zOrder = 13;
			           }
			           break;
			        case 2:
			           {
			              byte[] frames;
			              frames = new byte[]{10,11};
			              this.spriteIndex = frames[this.animFrame]-1;
			              GameMIDlet.gameCanvas.movePlayer(4);
			              this.zOrder = 14;
			           }
			           break;
			        case 3:
			           {
			              byte[] frames;
			              frames = new byte[]{7,9};
			              this.spriteIndex = frames[this.animFrame]-1;
			              GameMIDlet.gameCanvas.movePlayer(1);
			              this.zOrder = 12;
			           }
			           break;
			        case 4:
			           {
			              byte[] frames;
			              frames = new byte[]{22,21};
			              this.spriteIndex = frames[this.animFrame]-1;
			              GameMIDlet.gameCanvas.movePlayer(2);
			              this.zOrder = 15;
			           }
			           break;
					   }
					   this.moveSpeed = 4;
				   
			   }
			   break;
				    
			   }
			   
		   } else if(this.type == 2){
			   switch(this.animState){
			   case STATE_NONE:
		          switch(this.direction){
		          case 1:
		             {
		                byte[] frames;
		                frames = new byte[]{1,2};
		                this.spriteIndex = frames[this.animFrame]-1;
		             }
		             break;
		          case 2:
		             {
		                byte[] frames;
		                frames = new byte[]{3,4};
		                this.spriteIndex = frames[this.animFrame]-1;
		             }
		             break;
		          case 3:
		             {
		                byte[] frames;
		                frames = new byte[]{5,6};
		                this.spriteIndex = frames[this.animFrame]-1;
		             }
		             break;
		          case 4:
		             {
		                byte[] frames;
		                frames = new byte[]{14,13};
		                drawFlip = true;
		                this.spriteIndex = frames[this.animFrame] - 1;
		             }
		             break;
		        }
		        break;
			  
		     case STATE_WALK:
		        {
		           switch(this.direction){
		           case 1:
		              {
		                 byte[] frames;
		                 frames = new byte[]{2,8};
		                 this.spriteIndex = frames[this.animFrame]-1;
		              }
		              break;
		           case 2:
		              {
		                 byte[] frames;
		                 frames = new byte[]{3,7};
		                 this.spriteIndex = frames[this.animFrame]-1;
		              }
		              break;
		           case 3:
		              {
		                 byte[] frames;
		                 frames = new byte[]{5,9};
		                 this.spriteIndex = frames[this.animFrame]-1;
		              }
		              break;
		           case 4:
		              {
		                 byte[] frames;
		                 frames = new byte[]{14,16};
		                 drawFlip = true;
		                 this.spriteIndex = frames[this.animFrame] -1;
		              }
		              break;
		        }
		        break;
		     }
		     // A dying unit slides 5 pixels per paint in the direction its facing code names (1
		     // up, 2 right, 3 down, 4 left), as long as canMove holds and the canvas accepts the
		     // move.
		     case STATE_DYING: 
		     switch(this.direction){
		           case 1:
		              spriteIndex = 10;
		              
		              if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
		                 this.posY -=5;
		              }
		              break;
		           case 2:
		              {
		                 spriteIndex = 9;
		                 if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
		                   this.posX+=5;
		                } 
		              }
		              break;
		           case 3:
		              
		              spriteIndex = 11;
		              if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
		                 this.posY +=5;
		              }
		              break;
		           case 4:
		              {
		                 drawFlip = true;
		                 spriteIndex = 14;
		                 if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
		                 this.posX -=5;
		                } 
		              }
		              break;
		           }
		     break;
		     }
		} else if (this.type == 3){
			switch(this.animState){
			case 0:
				switch(this.direction){
				case 1:
					{
						byte[] frames;
						frames = new byte[]{1,2};
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				case 2:
					{
						byte[] frames;
						frames = new byte[]{3,4};
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				case 3:
					{
						byte[] frames;
						frames = new byte[]{5,6};
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				case 4:
					{
						byte[] frames;
						frames = new byte[]{16, 17};
						drawFlip = true;
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				}
				break;
			case 1:
				switch(this.direction){
				case 1:
					{
						byte[] frames;
						frames = new byte[]{9,10};
						this.spriteIndex = frames[this.animFrame]-1;
					}
				break;
				case 2:
					{
						byte[] frames;
						frames = new byte[]{7,8};
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				case 3:
					{
						byte[] frames;
						frames = new byte[]{11,12};
						this.spriteIndex= frames[this.animFrame]-1;
					}
					break;
				case 4:
					{
						byte[] frames;
						frames = new byte[]{19,20};
						drawFlip = true;
						this.spriteIndex = frames[this.animFrame]-1;
					}
					break;
				}
				break;
			case STATE_DYING:
				switch(this.direction){
				case 1:
					spriteIndex = 13;
					if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
						this.posY -= 5;
					} 
				
					break;
				case 2:
					{
						spriteIndex = 12;
						if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
						  this.posX +=5;
						} 
					
					}
					break;
				case 3:
					{
						spriteIndex = 14;
						if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
						  this.posY +=5;
						} 
					}
					break;
				case 4:
					{
						drawFlip = true;
						spriteIndex = 17;
						if(this.canMove && GameMIDlet.gameCanvas.canMoveTo(this)){
						  this.posX -=5;
						} 
					}
					break;
				}
				break;
			}
		}
		   // Black ellipse drawn under the hitbox, 6 pixels below its top and 3 pixels shorter.
		   g.setColor(0);
		   int hbX = this.posX + offsetX + this.hitBoxX;
		   int hbY = this.posY + offsetY + this.hitBoxY;
		   g.fillArc(hbX ,hbY + 6, this.hitBoxW, this.hitBoxH-3 , 0, 360);
		   
		   if(this.type == 2 || this.type == 3){
				int healthBarX = draw_X - (20-this.width)/2;
				g.setColor(0xFF0000);
				// The bar is 20 pixels at full health and maxHp must not be zero. Health 30 of
				// 60 gives 10 pixels. It is centred over the unit, so a width of 16 shifts it 2
				// pixels left.
				int healthBarWidth = this.health * 20 / this.maxHp;
				g.fillRect(healthBarX , draw_Y - 3 , healthBarWidth, 3 );
				g.setColor(0);
				g.drawRect(healthBarX-1, draw_Y-4 , 21,4);
			}
		

		npc_rect_x = new short[25];
		npc_rect_y = new short[25];
		npc_rect_w = new short[25];
		npc_rect_h = new short[25];
		npc_rect_sx = new short[25];
		npc_rect_sy = new short[25];
		
		if(this.type == 1){
		}
		// Type 2 always uses the frame* tables and type 3 picks the set for its kind; type 1
		// units, and type 3 units of any other kind, keep the fresh arrays of 25 zeros.
		if(this.type == 2){
			npc_rect_x = frameSrcX;
			npc_rect_y = frameSrcY;
			npc_rect_w = frameWidth;
			npc_rect_h = frameHeight;
			npc_rect_sx = frameDrawX;
			npc_rect_sy = frameDrawY;
		}
		if(this.type == 3){
			if(this.kind == 2){
				npc_rect_x = kind2SrcX;
				 npc_rect_y = kind2SrcY;
				 npc_rect_w = kind2Width;
				 npc_rect_h = kind2Height;
				 npc_rect_sx = kind2DrawX;
				 npc_rect_sy = kind2DrawY;
			}
			if(this.kind == 3){
				npc_rect_x = kind3SrcX;
				 npc_rect_y = kind3SrcY;
				 npc_rect_w = kind3Width;
				 npc_rect_h = kind3Height;
				 npc_rect_sx = kind3DrawX;
				 npc_rect_sy = kind3DrawY;
			}
			if(this.kind == 4){
				npc_rect_x = kind4SrcX;
				 npc_rect_y = kind4SrcY;
				 npc_rect_w = kind4Width;
				 npc_rect_h = kind4Height;
				 npc_rect_sx = kind4DrawX;
				 npc_rect_sy = kind4DrawY;
			}
			
			if(this.kind == 5){
				npc_rect_x = kind5SrcX;
				 npc_rect_y = kind5SrcY;
				 npc_rect_w = kind5Width;
				 npc_rect_h = kind5Height;
				 npc_rect_sx = kind5DrawX;
				 npc_rect_sy = kind5DrawY;
			}
			if(this.kind == 15){
				npc_rect_x = kind15SrcX;
				npc_rect_y = kind15SrcY;
				npc_rect_w = kind15Width;
				npc_rect_h = kind15Height;
				npc_rect_sx = kind15DrawX;
				npc_rect_sy = kind15DrawY;
			}
		}
		if(this.type ==1){
			GameCanvas.drawRegion(g, this.sprite, this.posX +offsetX + npc_rect_sx[this.spriteIndex], 
					this.posY + offsetY + npc_rect_sy[this.spriteIndex] + this.jumpOffset + this.shake,
					 npc_rect_x[this.spriteIndex],npc_rect_y[this.spriteIndex],npc_rect_w[this.spriteIndex],npc_rect_h[this.spriteIndex]);
			
			
			if(drawFlip){
				Image imageInver = Image.createImage(npc_rect_w[this.spriteIndex],npc_rect_h[this.spriteIndex]);
				Graphics g2 = imageInver.getGraphics();
				
				if(this.state != STATE_RHYTHM && this.state == STATE_DEATH){
				}
				
			}
		} else{
			// A mirrored frame is first copied into a new image of the frame's size, then drawn
			// through drawMirroredImage at the spot the plain frame would use. A new image is made
			// on every such paint.
			if(drawFlip){
				Image imageInver = Image.createImage(npc_rect_w[this.spriteIndex],npc_rect_h[this.spriteIndex]);
				GameCanvas.drawRegion(imageInver.getGraphics(), this.sprite, 0, 0,npc_rect_x[this.spriteIndex],npc_rect_y[this.spriteIndex],npc_rect_w[this.spriteIndex],npc_rect_h[this.spriteIndex] );
				GameCanvas.drawMirroredImage(g, imageInver, this.posX+offsetX + npc_rect_sx[this.spriteIndex], 
						this.posY + offsetY + npc_rect_sy[this.spriteIndex] + this.jumpOffset + this.shake);
				
			} else {
				// The draw position is the unit position plus the offset plus the frame's own
				// offset, with jumpOffset and shake added vertically.
				GameCanvas.drawRegion(g, this.sprite, this.posX+offsetX + npc_rect_sx[this.spriteIndex], 
						this.posY +offsetY + npc_rect_sy[this.spriteIndex] + this.jumpOffset + this.shake, 
						npc_rect_x[this.spriteIndex],npc_rect_y[this.spriteIndex], npc_rect_w[this.spriteIndex],npc_rect_h[this.spriteIndex]);
			}
		}
		     // During a beat, the first half of stateDurations[STATE_STUN] shows frame 0 and the
		     // rest frame 1 (split at 400 with the default 800). Otherwise animFrame goes from 0
		     // to 1 and then stays at 1 until setState or step changes it.
		     if(this.animState == STATE_STUN){
		    	 if(this.rhythmTimer <= this.stateDurations[STATE_STUN]/2){
		    		 this.animFrame = 0;
		    	 } else {
		    		 this.animFrame = 1;
		    	 }
		     } else{
		    	 this.animFrame++;
		    	 if(this.animFrame >= 2){
		    		 this.animFrame =1;
		    	 }
		     }
			// These are stored after drawing, so they include the dying movement done above.
			this.prevX = this.posX;
			this.prevY = this.posY;

		}
   }

   /**
    * Forces the unit into state 0 and sets stateTimer past every duration except STATE_DEATH's, so
    * the next setState and updateLife see the state as finished.
    */
   public void expire() {
	   this.stateTimer = 9999; // 매우 크게 설정
	   this.animState = 0;
	   this.state = 0;
	}



   /**
    * Moves one step for the given direction code, changing screenX or screenY only if the unit is
    * still inside the bounds, then calls step to make the same move in world coordinates. The
    * bound is checked before moving, so the result can pass it by up to one step: screenY 3 with
    * minY 0 and speed 5 ends at -2. Other codes do nothing.
    */
   public void moveInBounds(int dx, int minX, int minY, int maxX, int maxY) {
	   int speed = this.moveSpeed;
      
	   // When moveDir is above 4, vertical moves use half speed with integer division, so
	   // moveSpeed 5 gives 2. Horizontal moves keep the full moveSpeed.
	   if(this.moveDir > 4){
		   speed = this.moveSpeed/2;
	   } else {
		   speed = this.moveSpeed;
	   }
      
      // Codes are 1 up, 2 right, 3 down, 4 left. screenY follows vertical moves and is checked
      // against minY/maxY; screenX follows horizontal moves and is checked against minX/maxX.
      switch(dx) {
      case 1:
         if(this.screenY > minY) {
            this.screenY -= speed;
            this.step(dx);
         }
         break;
      case 2:
    	  if(this.screenX < maxX){
    		  this.screenX += this.moveSpeed;
    		  this.step(dx);
    	  }
    	  break;
      case 3:
    	  if(this.screenY < maxY){
    		  this.screenY += speed;
    		  this.step(dx);
    	  }
    	  break;
      case 4:
    	  if(this.screenX > minX){
    		  this.screenX -= this.moveSpeed;
    		  this.step(dx);
    	  }
         
      }

   }

   /**
    * Moves posX or posY by the same amounts moveInBounds applies to the screen coordinates. In
    * state 0 it also animates: animFrame advances when tickCount is even and wraps from 2 back to
    * 0, so calls made while tickCount is even alternate between 0 and 1.
    */
   public void step(int dx) {
	   int speed = 0;
		if(this.state == STATE_NONE) {
			if(this.tickCount % 2 == 0){
				this.animFrame++;
			}
			if(this.animFrame >= 2){
				this.animFrame = 0;
			}
		}
	   
	   if(this.moveDir > 4){
		   speed = this.moveSpeed/2;
	   } else {
		   speed = this.moveSpeed;
	   }
		switch(dx){
		case 1:
			this.posY -= speed;
			break;
		case 2:
			this.posX+=this.moveSpeed;
			break;
		case 3:
			this.posY+=speed;
			break;
		case 4:
			this.posX-=this.moveSpeed;
			break;
		}
   }
   
   /**
    * True when the unit is active and the point lies inside the hitbox, edges included: posX 100,
    * hitBoxX 4 and hitBoxW 10 accept x from 104 to 114.
    */
   public boolean hitBoxContains(int px, int py) {
      return !this.active?false: px >= this.posX + this.hitBoxX && py >= this.posY + this.hitBoxY?px <= this.posX + this.hitBoxX + this.hitBoxW && py <= this.posY + this.hitBoxY + this.hitBoxH:false;
   }
   
   /**
    * Same test against the full width by height box from the record, anchored at posX and posY.
    */
   public boolean containsPoint(int px,int py){
	   return !this.active?false:px >= this.posX && py >= this.posY?px <= this.posX + this.width && py <= this.posY + this.height : false;
   }

   /**
    * Sets direction and the facing offsets for codes 1 to 8. The offsets are zeroed first, so an
    * unknown code keeps direction but clears both offsets. Straight codes get 2 with variant 1 and
    * 4 otherwise, with a sign opposite to step's move: step(1) lowers posY, but code 1 here sets
    * dirOffsetY to +2 or +4. Diagonal codes get 2 on both axes whatever the variant.
    */
   public void setFacing(int dir) {
      this.dirOffsetY = 0;
      this.dirOffsetX = 0;
      switch(dir) {
      case 1:
         this.direction = 1;
         if(variant==1){
        	 this.dirOffsetY = 2;
         }else{
        	 this.dirOffsetY = 4;
         }
         break;
      case 2:
         this.direction = 2;
         if(variant==1){
        	 this.dirOffsetX = -2;
         }else{
        	 this.dirOffsetX = -4;
         }
         break;
      case 3:
         this.direction = 3;
         if(variant==1){
        	 this.dirOffsetY = -2;
         }else{
        	 this.dirOffsetY = -4;
         }
         break;
      case 4:
         this.direction = 4;
         if(variant==1){
        	 this.dirOffsetX = 2;
         }else{
        	 this.dirOffsetX = 4;
         }
         break;
      case 5:
         this.direction = 5;
         this.dirOffsetX = -2;
         this.dirOffsetY = -2;
         break;
      case 6:
         this.direction = 6;
         this.dirOffsetX = 2;
         this.dirOffsetY = -2;
         break;
      case 7:
         this.direction = 7;
         this.dirOffsetX = -2;
         this.dirOffsetY = 2;
         break;
      case 8:
         this.direction = 8;
         this.dirOffsetX = 2;
         this.dirOffsetY = 2;
         break;
      default:
         break;
      }

   }

   /**
    * Turns the unit to the opposite code: 1 and 3 swap, 2 and 4 swap, 5 and 8 swap, 6 and 7 swap.
    * Diagonal inputs also record their two straight parts in dirPair; straight inputs leave
    * dirPair as it was.
    */
   public void face(int dir) {
      switch(dir) {
      case 1:
         this.setFacing(3);
         break;
      case 2:
         this.setFacing(4);
         break;
      case 3:
         this.setFacing(1);
         break;
      case 4:
         this.setFacing(2);
         break;
      case 5:
         this.setFacing(8);
         this.dirPair[0] = 1;
         this.dirPair[1] = 4;
         break;
      case 6:
         this.setFacing(7);
         this.dirPair[0] = 1;
         this.dirPair[1] = 2;
         break;
      case 7:
         this.setFacing(6);
         this.dirPair[0] = 3;
         this.dirPair[1] = 4;
         break;
      case 8:
         this.setFacing(5);
         this.dirPair[0] = 3;
         this.dirPair[1] = 2;
      }

   }

   /**
    * Moves the shot position by moveStep on straight codes, and by moveStep minus 2 on both axes
    * for diagonals (6 and 4 with the defaults). Here code 1 moves along x and code 2 along y, a
    * different mapping from step's.
    */
   public void nudge(int dir) {
      int step = this.moveStep - 2;
      switch(dir) {
      case 1:
         this.shotX += this.moveStep;
         break;
      case 2:
         this.shotY -= this.moveStep;
         break;
      case 3:
         this.shotX -= this.moveStep;
         break;
      case 4:
         this.shotY += this.moveStep;
         break;
      case 5:
         this.shotY -= step;
         this.shotX -= step;
         break;
      case 6:
         this.shotY += step;
         this.shotX -= step;
         break;
      case 7:
         this.shotY -= step;
         this.shotX += step;
         break;
      case 8:
         this.shotY += step;
         this.shotX += step;
      }

   }
}
