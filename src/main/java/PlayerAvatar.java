/*
 * Represents the player's avatar as a Unit. The constructor cuts 200 sprites out of /role.png in
 * /rl.pak, derives health, attack, defense and speed from the equipment slots, and picks the frame
 * tables that match slot 1. setAction moves the avatar out of idle into a new animState, or ends
 * state 13. Each paint call draws the current frame, then advances it by the rules of animState,
 * calling gameCanvas to apply hits and move the player. When a sequence runs past its end, paint
 * returns to idle and releases the inputLocked flag and effect frames it shares with GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data has two levels. frameTable[animIndex][frameIndex2] names a part list in
 * partTable, and each part is {sprite index, x offset, y offset}, drawn relative to the avatar's
 * screen position. Combat stats live in the inherited Unit fields and are written once, in the
 * constructor.
 */
public class PlayerAvatar extends Unit {
    /**
     * This and spriteData are set only inside the constructor, and are nulled there as soon as
     * frameTable and partTable take their arrays.
     */
    LookupTables lookupTables;
    ConstantTables constTables;
    SpriteData spriteData;
    /**
     * Until the constructor replaces it, this is a zero-filled 50 by 20 grid. It is kept when slot
     * 1 is neither 6 nor 0, and then every sequence is 20 frames long and every frame points at
     * part list 0.
     */
    public short[][] frameTable = new short[50][20];
    /**
     * The default is likewise zero-filled: each of the 150 part lists holds 30 parts of {0, 0, 0},
     * so drawing one places sprite 0 at the avatar position 30 times.
     */
    public short[][][] partTable = new short[150][30][3];
    public boolean effectPending = false;
    public boolean actionPending = false;
    // Not used in play: saved and restored with the game, except mana, which only addMana changes
    public int maxMana, mana, rank, exp, nextExp, gold, potions, killBonus;
    public int strength, agility, vitality, intellect, luck, statPoints, skillPoints;
    public int effectType;
    /**
     * This is the position that clearIfOffscreen tests. No method in this class assigns it.
     */
    public int posX2;
    public int posY2;
    public int unusedValue;
    public int mode;
    /**
     * Non-null only while the constructor runs; it is cleared once the sheet is read and
     * loadAssets has returned.
     */
    PakArchive pakLoader;
    public int unusedIndex;
    /**
     * animIndex is the sequence currently shown and frameIndex2 is its frame. paint sets animIndex
     * from animState, direction and slot 1, and frameIndex2 counts from 0 until it reaches the
     * sequence length.
     */
    public int animIndex;
    public int frameIndex2;
    int unusedOffset;
    int unusedCounter;
    int unusedStep;
    public int unusedLevel;
    public int[] weaponExp = {0, 0, 0};
    public int[] weaponLevel = {1, 1, 1};
    /**
     * Row n-1 holds the bonuses of item value n, so slot values must be 0 for empty or 1 to 20.
     * Column 0 is added to both health and maxHp, column 1 to attack, column 2 to defense and
     * column 3 to moveSpeed.
     */
    public int[][] equipStats = {new int[]{5, 0, 0, 0}, new int[]{10, 0, 0, 0}, new int[]{15, 0, 0, 0}, new int[]{20, 0, 0, 0}, new int[]{20, 0, 0, 0}, new int[]{0, 25, 10, 0}, new int[]{0, 25, 0, 0}, new int[]{10, 20, 0, 0}, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, new int[]{0, 0, 10, 0}, new int[]{0, 0, 20, 0}, new int[]{0, 0, 30, 0}, new int[]{0, 0, 40, 0}, new int[]{0, 0, 50, 0}, new int[]{0, 0, 0, 1}, new int[]{0, 0, 0, 1}, new int[]{0, 0, 0, 2}, new int[]{0, 0, 0, 2}, new int[]{0, 0, 0, 3}};
    /**
     * Holds four item values, indexes 0 to 3. Slot 0 feeds health; slot 1 feeds health, attack and
     * defense and also picks the animations; slot 2 feeds defense; slot 3 feeds speed. The totals
     * are computed only in the constructor, so changing a slot later changes neither the stats nor
     * the frame tables.
     */
    public int[] equipment;
    /**
     * The array is static, so all instances share it, and each new PlayerAvatar recuts and
     * overwrites all 200 entries. An entry whose createRGBImage failed keeps its earlier value,
     * which is null on first construction.
     */
    public static Image[] sprites = new Image[200];
    /**
     * These values match the animState cases in paint. Value 2 has no case in paint or in
     * setAction.
     */
    public static final byte STATE_STAND = 0;
    public static final byte STATE_MOVE = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_HURT = 3;
    public static final byte STATE_COMBO1 = 4;
    public static final byte STATE_COMBO2 = 5;
    public static final byte STATE_COMBO3 = 6;
    public static final byte STATE_SPECIAL1 = 11;
    public static final byte STATE_SPECIAL2 = 12;
    public static final byte STATE_SPECIAL3 = 13;
    public static final byte STATE_REST = 20;
    int unusedTick = 0;
    int timeout = 700;
    /**
     * The avatar's screen position for the current paint, used to place the state 12 effect images
     * around the body.
     */
    int drawX;
    int drawY;
    int unusedOriginX;
    int unusedOriginY;
    /**
     * These are the stats before equipment. The constructor adds the matching equip bonus to each
     * and writes the sums into the Unit fields.
     */
    int baseAttack = 20;
    int baseDefense = 20;
    int baseHp = 100;
    int baseMaxHp = 100;
    int baseSpeed = 3;
    /**
     * These are the bonuses read from equipStats. Each stays 0 when every slot it reads is empty.
     */
    int equipAttack = 0;
    int equipDefense = 0;
    int unusedBonus = 0;
    int equipHp = 0;
    int equipSpeed = 0;
    public int unusedLimit = 10;
    /**
     * Both arrays take their length from slotCount when the class loads, so assigning slotCount
     * later leaves them at 2 entries.
     */
    public static byte slotCount = 2;
    public static int[] slotCooldowns = new int[slotCount];
    public static int[] slotCharges = new int[slotCount];
    Barrage unusedBarrage;
    Barrage spareBarrage;
    Barrage extraBarrage;
    // Source rectangles {left, top, right, bottom} of each sprite in /role.png
    static final short[][] spriteRects = {
            new short[]{0, 0, 8, 8}, new short[]{8, 0, 16, 8}, new short[]{8, 8, 16, 16}, new short[]{8, 8, 16, 16}, new short[]{0, 16, 8, 24},
            new short[]{0, 24, 8, 32}, new short[]{16, 16, 24, 24}, new short[]{16, 0, 24, 16}, new short[]{24, 32, 32, 40}, new short[]{32, 0, 40, 8}, new short[]{24, 16, 32, 32},
            new short[]{32, 8, 40, 16}, new short[]{32, 0, 40, 8}, new short[]{32, 16, 48, 24}, new short[]{32, 24, 40, 32}, new short[]{40, 24, 48, 32}, new short[]{48, 16, 56, 32},
            new short[]{40, 0, 48, 16}, new short[]{48, 0, 56, 16}, new short[]{56, 0, 72, 16}, new short[]{64, 16, 72, 24}, new short[]{64, 24, 80, 32}, new short[]{64, 16, 72, 24},
            new short[]{72, 16, 80, 24}, new short[]{72, 0, 88, 8}, new short[]{72, 8, 88, 16}, new short[]{104, 0, 112, 8}, new short[]{80, 16, 88, 32}, new short[]{88, 16, 96, 32},
            new short[]{96, 16, 104, 32}, new short[]{104, 16, 112, 32}, new short[]{112, 0, 120, 8}, new short[]{120, 0, 128, 8}, new short[]{112, 0, 120, 8},
            new short[]{104, 8, 112, 16}, new short[]{112, 8, 120, 16}, new short[]{120, 8, 128, 16}, new short[]{128, 8, 136, 16}, new short[]{128, 0, 136, 8},
            new short[]{112, 16, 120, 24}, new short[]{112, 24, 120, 32}, new short[]{120, 16, 136, 24}, new short[]{128, 24, 136, 32}, new short[]{128, 24, 136, 32},
            new short[]{136, 0, 152, 16}, new short[]{152, 0, 160, 16}, new short[]{144, 16, 152, 24}, new short[]{144, 24, 152, 32}, new short[]{152, 16, 160, 24},
            new short[]{152, 24, 160, 32}, new short[]{168, 0, 176, 8}, new short[]{168, 0, 176, 8}, new short[]{176, 0, 184, 8}, new short[]{184, 0, 192, 16},
            new short[]{176, 8, 184, 16}, new short[]{160, 8, 176, 16}, new short[]{192, 0, 208, 24}, new short[]{208, 0, 224, 24}, new short[]{240, 24, 248, 32},
            new short[]{240, 8, 248, 16}, new short[]{240, 0, 248, 8}, new short[]{160, 16, 176, 24}, new short[]{248, 0, 256, 8}, new short[]{248, 8, 256, 16},
            new short[]{240, 32, 248, 40}, new short[]{248, 16, 256, 32}, new short[]{240, 32, 248, 40}, new short[]{248, 32, 256, 40}, new short[]{232, 24, 240, 40},
            new short[]{224, 24, 232, 40}, new short[]{208, 24, 224, 40}, new short[]{200, 24, 208, 40}, new short[]{192, 24, 200, 40}, new short[]{176, 16, 192, 40},
            new short[]{168, 24, 176, 32}, new short[]{160, 24, 168, 32}, new short[]{16, 32, 24, 40}, new short[]{16, 40, 24, 48}, new short[]{0, 32, 16, 48},
            new short[]{120, 24, 128, 32}, new short[]{24, 32, 32, 40}, new short[]{240, 16, 248, 32}, new short[]{240, 16, 248, 32}, new short[]{240, 16, 248, 32},
            new short[]{240, 16, 248, 32}, new short[]{240, 16, 248, 32}, new short[]{240, 16, 248, 32}, new short[]{240, 16, 248, 32}, new short[]{224, 0, 240, 24},
            new short[]{56, 16, 64, 32}, new short[]{88, 0, 104, 16}, new short[]{136, 24, 144, 32}, new short[]{136, 16, 144, 24}, new short[]{96, 40, 112, 48},
            new short[]{88, 40, 96, 48}, new short[]{80, 40, 88, 48}, new short[]{72, 32, 80, 48}, new short[]{64, 32, 72, 48}, new short[]{56, 32, 64, 48}, new short[]{48, 32, 56, 48},
            new short[]{40, 32, 48, 48}, new short[]{32, 32, 40, 48}, new short[]{80, 32, 96, 40}, new short[]{96, 32, 112, 40}, new short[]{112, 32, 136, 40},
            new short[]{136, 32, 160, 40}, new short[]{160, 32, 176, 40}, new short[]{128, 40, 136, 48}, new short[]{120, 40, 128, 48}, new short[]{112, 48, 120, 56},
            new short[]{24, 40, 32, 48}, new short[]{96, 48, 104, 56}, new short[]{80, 48, 88, 72}, new short[]{40, 56, 80, 65}, new short[]{0, 48, 40, 56}, new short[]{0, 56, 40, 64},
            new short[]{136, 40, 144, 56}, new short[]{144, 40, 152, 56}, new short[]{40, 48, 80, 56}, new short[]{160, 40, 168, 56}, new short[]{152, 40, 160, 56},
            new short[]{16, 16, 24, 32}, new short[]{8, 16, 16, 32}, new short[]{168, 64, 176, 72}, new short[]{152, 56, 160, 64}, new short[]{144, 56, 152, 64},
            new short[]{136, 56, 144, 64}, new short[]{136, 64, 152, 72}, new short[]{128, 64, 136, 72}, new short[]{120, 64, 128, 72}, new short[]{120, 56, 128, 64},
            new short[]{112, 56, 120, 64}, new short[]{112, 48, 120, 56}, new short[]{120, 48, 128, 56}, new short[]{96, 64, 104, 72}, new short[]{96, 56, 104, 64},
            new short[]{104, 48, 112, 56}, new short[]{104, 56, 112, 64}, new short[]{104, 48, 112, 56}, new short[]{128, 56, 136, 64}, new short[]{128, 48, 136, 56},
            new short[]{168, 48, 176, 56}, new short[]{168, 40, 176, 48}, new short[]{104, 64, 112, 72}, new short[]{112, 64, 120, 72}, new short[]{24, 0, 32, 16},
            new short[]{96, 48, 104, 56}, new short[]{88, 48, 96, 72}, new short[]{112, 40, 120, 48}, new short[]{0, 8, 8, 16}, new short[]{176, 40, 184, 48},
            new short[]{184, 40, 192, 48}, new short[]{192, 40, 200, 48}, new short[]{200, 40, 208, 48}, new short[]{208, 40, 216, 48}, new short[]{176, 48, 184, 72},
            new short[]{184, 48, 192, 72}, new short[]{208, 48, 216, 56}, new short[]{200, 48, 208, 56}, new short[]{192, 48, 200, 56}, new short[]{216, 40, 224, 64},
            new short[]{224, 40, 232, 64}, new short[]{168, 64, 176, 72}, new short[]{168, 56, 176, 64}, new short[]{152, 64, 168, 72}, new short[]{232, 40, 240, 48},
            new short[]{232, 48, 240, 56}, new short[]{232, 56, 240, 64}, new short[]{240, 40, 248, 48}, new short[]{240, 48, 248, 56}, new short[]{240, 56, 248, 64},
            new short[]{248, 40, 256, 48}, new short[]{248, 48, 256, 64}, new short[]{248, 64, 256, 80}, new short[]{192, 56, 200, 64}, new short[]{200, 56, 208, 64},
            new short[]{208, 56, 216, 64}, new short[]{192, 64, 216, 72}, new short[]{192, 72, 216, 80}, new short[]{216, 64, 240, 72}, new short[]{216, 72, 240, 80},
            new short[]{240, 64, 248, 80}, new short[]{0, 64, 32, 72}, new short[]{0, 72, 32, 80}, new short[]{0, 80, 32, 88}, new short[]{0, 88, 16, 96}, new short[]{16, 88, 32, 96},
            new short[]{0, 96, 32, 104}, new short[]{32, 64, 64, 72}, new short[]{32, 72, 64, 80}, new short[]{32, 80, 64, 88}, new short[]{48, 88, 64, 96}, new short[]{32, 88, 48, 96},
            new short[]{32, 96, 64, 104}, new short[]{64, 64, 72, 72}, new short[]{64, 72, 88, 80}, new short[]{104, 80, 112, 88}, new short[]{64, 80, 80, 96},
            new short[]{80, 80, 88, 88}, new short[]{96, 80, 104, 96}};

    /**
     * The order here matters. The archive must still be open for the sheet load and for
     * loadAssets, the sprites must exist before any paint, and the frame tables are taken last,
     * chosen by slot 1.
     */
    public PlayerAvatar() {
        this.pakLoader = new PakArchive("/rl.pak", true);
        this.mode = 0;
        // Slot 1 selects both the frame tables loaded below and the animation branches in paint.
        // Paint has cases for 0, 6, 7 and 8.
        this.equipment = new int[4];
        this.equipment[0] = 0;
        this.equipment[1] = 6;
        this.equipment[2] = 0;
        this.equipment[3] = 0;
        this.variant = 0;
        this.unitId = 0;
        this.readPos = 0;
        this.type = 0;
        // Column 0 is summed over slots 0 and 1, and a zero slot contributes nothing. The default
        // slots {0, 6, 0, 0} read row 5: equipHp 0, equipAttack 25, equipDefense 10 and
        // equipSpeed 0.
        if (this.equipment[0] != 0 && this.equipment[1] != 0) {
            // Both bonuses are added. For example, slots 0 and 1 holding 2 and 8 read rows 1 and
            // 7, giving 10 + 10 = 20.
            this.equipHp = this.equipStats[this.equipment[0] - 1][0] + this.equipStats[this.equipment[1] - 1][0];
        } else if (this.equipment[0] != 0) {
            this.equipHp = this.equipStats[this.equipment[0] - 1][0];
        } else if (this.equipment[1] != 0) {
            this.equipHp = this.equipStats[this.equipment[1] - 1][0];
        }
        if (this.equipment[1] != 0) {
            // Attack comes from slot 1 alone; for example, value 7 reads row 6 and gives 25.
            this.equipAttack = this.equipStats[this.equipment[1] - 1][1];
        }
        if (this.equipment[2] != 0 && this.equipment[1] != 0) {
            // Defense sums slots 2 and 1. With slot 2 at 13 (row 12, worth 30) and slot 1 at 6
            // (row 5, worth 10), the result is 40.
            this.equipDefense = this.equipStats[this.equipment[2] - 1][2] + this.equipStats[this.equipment[1] - 1][2];
        } else if (this.equipment[2] != 0) {
            this.equipDefense = this.equipStats[this.equipment[2] - 1][2];
        } else if (this.equipment[1] != 0) {
            this.equipDefense = this.equipStats[this.equipment[1] - 1][2];
        }
        if (this.equipment[3] != 0) {
            // Speed comes from slot 3 only. Values 16 to 20 give 1, 1, 2, 2 and 3, and every other
            // nonzero value up to 20 gives 0.
            this.equipSpeed = this.equipStats[this.equipment[3] - 1][3];
        }
        // With the default slots this gives health 100, maxHp 100, attack 20 + 25 = 45, defense
        // 20 + 10 = 30 and moveSpeed 3.
        this.health = this.baseHp + this.equipHp;
        this.maxHp = this.baseMaxHp + this.equipHp;
        this.attack = this.baseAttack + this.equipAttack;
        this.defense = this.baseDefense + this.equipDefense;
        this.moveSpeed = this.baseSpeed + this.equipSpeed;
        // Key 3 spends 300 rage, so the player's cap is three bars.
        this.maxRage = 300;
        this.hitRange = 80;
        this.width = 30;
        this.height = 22;
        this.spawnRadius = 4;
        this.frameCount = 4;
        if (0 == 1) {
            this.runsBumpScript = true;
        }
        // The hit box starts 15 pixels left of the position and is 30 by 22, the same as width and
        // height, so it is centred horizontally on posX.
        this.hitBoxX = -15;
        this.hitBoxY = 0;
        this.hitBoxW = 30;
        this.hitBoxH = 22;
        // The sheet is loaded once; each tile below copies its own rectangle out of it.
        Image roleImage = this.pakLoader.loadImage("/role.png");
        // Cut each sprite out of the sheet, turning white pixels transparent
        for (int index = 0; index < 200; index++) {
            // Width is right minus left and height is bottom minus top, so {40, 56, 80, 65} gives
            // a 40 by 9 tile. The loop reads indexes 0 to 199, so spriteRects needs at least 200
            // rows.
            Image tile = Image.createImage(spriteRects[index][2] - spriteRects[index][0], spriteRects[index][3] - spriteRects[index][1]);
            int[] pixels = new int[(spriteRects[index][2] - spriteRects[index][0]) * (spriteRects[index][3] - spriteRects[index][1])];
            short originX = spriteRects[index][0];
            short originY = spriteRects[index][1];
            Graphics tileGraphics = tile.getGraphics();
            // The tile is filled white before the sheet is drawn on it. Pixels that are
            // transparent in the sheet therefore come out as opaque white in this mutable tile and
            // are made transparent again below.
            tileGraphics.setColor(16777215);
            tileGraphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
            // Drawing the sheet at minus the origin puts the rectangle's top-left corner at tile
            // (0, 0), and the tile's edges clip the rest. For {8, 0, 16, 8} the sheet lands at
            // (-8, 0).
            tileGraphics.drawImage(roleImage, 0 - originX, 0 - originY, 0);
            // Reads the whole tile as ARGB ints with offset 0 and a scanlength equal to the width,
            // so pixels[y * width + x] is the pixel at (x, y).
            tile.getRGB(pixels, 0, spriteRects[index][2] - spriteRects[index][0], 0, 0, spriteRects[index][2] - spriteRects[index][0], spriteRects[index][3] - spriteRects[index][1]);
            for (int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++) {
                // -1 is 0xFFFFFFFF, opaque white, and 0 is fully transparent. Any pure white in
                // the artwork itself also becomes transparent.
                if (pixels[pixelIndex] == -1) {
                    pixels[pixelIndex] = 0;
                }
            }
            try {
                // Passing true for processAlpha keeps the zeroed pixels transparent in the final
                // image.
                sprites[index] = Image.createRGBImage(pixels, spriteRects[index][2] - spriteRects[index][0], spriteRects[index][3] - spriteRects[index][1], true);
            } catch (Exception e) {
                // On failure, only the index and the exception text are printed, and the loop
                // continues with the next rectangle.
                System.out.println("eeeeeeee   " + index + "   " + e.toString());
            }
        }
        // Requests a collection once the sheet and the temporary tiles are no longer needed,
        // before the frame tables are built.
        System.gc();
        // This call runs while pakLoader is still set.
        loadAssets();
        // From here on pakLoader is null, so no method run after construction may read from the
        // archive through it.
        this.pakLoader = null;
        // Only slot 1 values 6 and 0 load tables, and 6 is the value set above. For 7 and 8, which
        // paint also handles, the zero-filled defaults remain in place.
        if (this.equipment[1] == 6) {
            this.lookupTables = new LookupTables();
            // Only the two array references are kept; the holder object is dropped right after, in
            // both branches.
            this.frameTable = this.lookupTables.indexTable;
            this.partTable = this.lookupTables.valueTable;
            this.lookupTables = null;
        } else if (this.equipment[1] == 0) {
            this.spriteData = new SpriteData();
            this.frameTable = this.spriteData.animationSequences;
            this.partTable = this.spriteData.frameData;
            this.spriteData = null;
        }
        System.gc();
    }

    @Override // Unit
    public void expire() {
        // Forces idle and sets stateTimer to 9999. frameIndex2, animIndex and inputLocked are left
        // as they are, so the next paint still draws from the old sequence before the idle case
        // takes over.
        this.stateTimer = 9999;
        this.animState = 0;
    }

    // Nothing else to load: the constructor has cut the sprites and takes the frame tables.
    public void loadAssets() {
    }

    // Nothing is left to run here: paint already steps, moves and hits for every state.
    public void runAction() {
    }

    /**
     * Called once per game frame with the camera offset, which is added to posX and posY to get
     * screen coordinates. Each call draws the frame chosen by the previous call and then advances
     * the state. As a result, a sequence's last frame is shown once, and the same call that steps
     * past it returns to idle.
     */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        // The count is incremented before any test, so the % 2 and % 3 pacing below and the effect
        // image index all use this frame's count.
        this.tickCount++;
        this.drawX = this.posX + offsetX;
        this.drawY = this.posY + offsetY;
        // Walk state 1 is kept only while a direction key is held.
        // Otherwise it drops back to idle at frame 0 before anything is drawn.
        if (this.animState == 1 && !GameCanvas.keyUpHeld && !GameCanvas.keyDownHeld && !GameCanvas.keyLeftHeld && !GameCanvas.keyRightHeld) {
            this.frameIndex2 = 0;
            this.animState = 0;
        }
        // drawParts and drawSprite draw only when they are given 8192, and paint always passes
        // this value.
        int layerMask = 8192;
        graphics.setClip(0, 0, 128, 128);
        // The state 12 effect is drawn in two 21-pixel halves around the body: the upper half
        // here, behind the avatar, and the lower half after it, in front. With drawY 100 the upper
        // clip covers rows 80 to 100 and the lower clip rows 101 to 121, both cut from the same
        // image placed at row 80. skillFrames must be non-null and hold at least 3 images for
        // the whole state.
        if (this.animState == 12 && this.equipment[1] == 6) {
            graphics.setClip(this.drawX - 25, this.drawY - 20, 50, 21);
            // tickCount % 3 cycles through the three skill images, one step per paint, and both
            // halves use the same index within a paint.
            graphics.drawImage(GameCanvas.skillFrames[((int) this.tickCount) % 3], this.drawX - 25, this.drawY - 20, 0);
            graphics.setClip(0, 0, 128, 128);
        }
        if (this.visible) {
            // These are the same 176 by 208 bounds that clearIfOffscreen checks. The avatar's
            // parts are drawn under this clip, not under the 128 by 128 one.
            graphics.setClip(0, 0, 176, 208);
            // A frame index past the end of the sequence is skipped rather than drawn. On the
            // first paint after setAction, animIndex still names the previous sequence, because
            // the switch below picks the new one only after drawing, so that paint shows frame 0
            // of the old sequence.
            if (this.frameIndex2 < this.frameTable[this.animIndex].length) {
                if (this.frameIndex2 == this.frameTable[this.animIndex].length) {
                    this.frameIndex2 = this.frameTable[this.animIndex].length - 1;
                }
                // The frame entry is a part list index into partTable, and the position passed
                // equals drawX and drawY.
                drawParts(graphics, this.posX + offsetX, this.posY + offsetY, this.frameTable[this.animIndex][this.frameIndex2], layerMask);
            }
        }
        if (this.animState == 12 && this.equipment[1] == 6) {
            graphics.setClip(this.drawX - 25, (this.drawY - 20) + 21, 50, 21);
            graphics.drawImage(GameCanvas.skillFrames[((int) this.tickCount) % 3], this.drawX - 25, this.drawY - 20, 0);
            graphics.setClip(0, 0, 128, 128);
        }
        if (this.animState == 12 && this.equipment[1] == 8) {
            // The wind image has no clip of its own. It is drawn under the 176 by 208 clip left by
            // the avatar, or under 128 by 128 when visible is false, and windFrames must hold at
            // least 3 images for the whole state.
            graphics.drawImage(GameCanvas.windFrames[((int) this.tickCount) % 3], this.drawX - 18, this.drawY - 20, 0);
        }
        if (this.effectPending) {
            switch (this.effectType) {
            }
        }
        // A direction outside 1 to 4, or a slot 1 value with no case, leaves animIndex and
        // frameIndex2 unchanged for this paint. Such a state then ends only through expire or, for
        // state 13, through setAction.
        switch (this.animState) {
            case 0:
                // Idle wraps to frame 0 on its own, so it never reaches the end check and loops
                // until setAction starts another state. Directions 1 to 4 use sequences 0 to 3.
                switch (this.direction) {
                    case 1:
                        this.animIndex = 0;
                        // Idle advances every third paint, for example on ticks 3, 6 and 9, so
                        // each idle frame stays on screen for three paints.
                        if (this.tickCount % 3 == 0) {
                            this.frameIndex2++;
                            if (this.frameIndex2 >= this.frameTable[this.animIndex].length) {
                                this.frameIndex2 = 0;
                                break;
                            }
                        }
                        break;
                    case 2:
                        this.animIndex = 1;
                        if (this.tickCount % 3 == 0) {
                            this.frameIndex2++;
                            if (this.frameIndex2 >= this.frameTable[this.animIndex].length) {
                                this.frameIndex2 = 0;
                                break;
                            }
                        }
                        break;
                    case 3:
                        this.animIndex = 2;
                        if (this.tickCount % 3 == 0) {
                            this.frameIndex2++;
                            if (this.frameIndex2 >= this.frameTable[this.animIndex].length) {
                                this.frameIndex2 = 0;
                                break;
                            }
                        }
                        break;
                    case 4:
                        this.animIndex = 3;
                        if (this.tickCount % 3 == 0) {
                            this.frameIndex2++;
                            if (this.frameIndex2 >= this.frameTable[this.animIndex].length) {
                                this.frameIndex2 = 0;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 1:
                // Walking advances on every paint, since tickCount % 1 is always 0. When the
                // sequence runs out, the end check drops the avatar to idle, so continued walking
                // needs another setAction(1).
                switch (this.direction) {
                    case 1:
                        this.animIndex = 4;
                        if (this.tickCount % 1 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 2:
                        this.animIndex = 5;
                        if (this.tickCount % 1 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 3:
                        this.animIndex = 6;
                        if (this.tickCount % 1 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 4:
                        this.animIndex = 7;
                        if (this.tickCount % 1 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                }
                break;
            case 3:
                // The hurt state advances every second paint, so each frame is shown twice.
                // Directions 1 to 4 use sequences 12, 13, 15 and 14.
                switch (this.direction) {
                    case 1:
                        this.animIndex = 12;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 2:
                        this.animIndex = 13;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 3:
                        this.animIndex = 15;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 4:
                        this.animIndex = 14;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                }
                break;
            // With slots 0 and 7 this state reuses the state 3 sequences with directions 1 and 2
            // swapped. Slot 7 keeps them in states 11 to 13, as every table it may hold has them.
            // Here, and in states 5, 6, 11, 12 and 13, applyPlayerAttack runs on every paint
            // while the state lasts.
            case 4:
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            case 0:
                            case 7:
                                this.animIndex = 13;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            // Slots 6 and 8 run the same code in this state; directions 1 to 4 use
                            // sequences 16, 17, 19 and 18, and the frame advances on every paint.
                            case 6:
                                this.animIndex = 16;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 16;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 0:
                            case 7:
                                this.animIndex = 12;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 17;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 17;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 0:
                            case 7:
                                this.animIndex = 15;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 19;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 19;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 0:
                            case 7:
                                this.animIndex = 14;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 18;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 18;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            case 5:
                // Only slots 6 and 8 have cases here, and both use sequences 27, 25, 28 and 26 for
                // directions 1 to 4, advancing every paint before the attack is applied.
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 27;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 27;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 25;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 25;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 28;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 28;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 26;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 26;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            case 6:
                // Slots 6 and 8 share sequences 23, 21, 24 and 22. Slot 6 only animates and
                // attacks, while slot 8 also moves the player during frames 11 to 13.
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 23;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 23;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                // The check runs after the increment, and the end check runs only
                                // after the move. So movePlayer is called on the paints whose new
                                // frame is 11, 12 and 13, three calls whenever the sequence has at
                                // least 13 frames.
                                if (this.frameIndex2 >= 11 && this.frameIndex2 <= 13) {
                                    // The movePlayer argument is not the direction itself:
                                    // directions 1, 2, 3 and 4 pass 3, 4, 1 and 2, here and in
                                    // states 11 and 13.
                                    GameMIDlet.gameCanvas.movePlayer(3);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 21;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 21;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 >= 11 && this.frameIndex2 <= 13) {
                                    GameMIDlet.gameCanvas.movePlayer(4);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 24;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 24;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 >= 11 && this.frameIndex2 <= 13) {
                                    GameMIDlet.gameCanvas.movePlayer(1);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 6:
                                this.animIndex = 22;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 22;
                                if (this.tickCount % 1 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 >= 11 && this.frameIndex2 <= 13) {
                                    GameMIDlet.gameCanvas.movePlayer(2);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            // inputLocked is set on every paint of this state and cleared only when the sequence
            // ends. The frame is incremented before the check, so the first paint does not move the
            // player and every paint after it does.
            case 11:
                GameCanvas.inputLocked = true;
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            // Slot 7 reuses sequences 13, 12, 15 and 14 in this state, advancing
                            // every paint without calling movePlayer.
                            case 7:
                                this.animIndex = 13;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                // Slots 6 and 8 share sequences 10, 8, 11 and 9 for directions 1
                                // to 4 and advance on every paint, so the lock lasts exactly as
                                // many paints as the sequence has frames.
                                this.animIndex = 10;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(3);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 10;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(3);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 12;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 8;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(4);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 8;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(4);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 15;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 11;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(1);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 11;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(1);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 14;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 9;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(2);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 9;
                                this.frameIndex2++;
                                if (this.frameIndex2 > 1) {
                                    GameMIDlet.gameCanvas.movePlayer(2);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            case 12:
                // Slot 6 advances every paint and slot 8 every second paint, both on sequences 36,
                // 34, 37 and 35. The effect images drawn above, skill for 6 and wind for 8, follow
                // the same slot value.
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 13;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 36;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 36;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 12;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 34;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 34;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 15;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 37;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 37;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 14;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 35;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 35;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            case 13:
                GameCanvas.inputLocked = true;
                // The lock is reasserted on every paint, so it holds until the end check or
                // setAction clears it.
                switch (this.direction) {
                    case 1:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 13;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 31;
                                // With slot 6 the frame stops advancing at 8. If the sequence is
                                // longer, it holds there until setAction is called, which ends
                                // state 13.
                                if (this.tickCount % 2 == 0 && this.frameIndex2 < 8) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 31;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                // The frame changes only on even ticks, so frames 5 and 6 each
                                // last two paints. movePlayer therefore runs four times when the
                                // sequence has more than 6 frames: on the paint that reaches 5,
                                // the next one, and twice at 6.
                                if (this.frameIndex2 > 4 && this.frameIndex2 <= 6) {
                                    GameMIDlet.gameCanvas.movePlayer(3);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 2:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 12;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 29;
                                if (this.tickCount % 2 == 0 && this.frameIndex2 < 8) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 29;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 > 4 && this.frameIndex2 <= 6) {
                                    GameMIDlet.gameCanvas.movePlayer(4);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 3:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 15;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 32;
                                if (this.tickCount % 2 == 0 && this.frameIndex2 < 8) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 32;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 > 4 && this.frameIndex2 <= 6) {
                                    GameMIDlet.gameCanvas.movePlayer(1);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                    case 4:
                        switch (this.equipment[1]) {
                            case 7:
                                this.animIndex = 14;
                                this.frameIndex2++;
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 6:
                                this.animIndex = 30;
                                if (this.tickCount % 2 == 0 && this.frameIndex2 < 8) {
                                    this.frameIndex2++;
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                            case 8:
                                this.animIndex = 30;
                                if (this.tickCount % 2 == 0) {
                                    this.frameIndex2++;
                                }
                                if (this.frameIndex2 > 4 && this.frameIndex2 <= 6) {
                                    GameMIDlet.gameCanvas.movePlayer(2);
                                }
                                GameMIDlet.gameCanvas.applyPlayerAttack();
                                break;
                        }
                        break;
                }
                break;
            case 20:
                // Rest ignores direction. It uses sequence 16 for slots 0 and 7, 33 for slot 6 and
                // 20 for slot 8, advancing every second paint.
                switch (this.equipment[1]) {
                    case 0:
                        this.animIndex = 16;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 6:
                        this.animIndex = 33;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 7:
                        this.animIndex = 16;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                    case 8:
                        this.animIndex = 20;
                        if (this.tickCount % 2 == 0) {
                            this.frameIndex2++;
                            break;
                        }
                        break;
                }
                break;
        }
        // This is the shared end of every sequence that does not loop: the avatar returns to idle,
        // inputLocked is cleared and both effect frame sets are released. A later state 12 needs
        // the matching effect frames set again before its first paint, because paint indexes them
        // directly.
        if (this.frameIndex2 >= this.frameTable[this.animIndex].length) {
            this.frameIndex2 = 0;
            this.animState = 0;
            GameCanvas.inputLocked = false;
            if (GameCanvas.skillFrames != null) {
                GameCanvas.skillFrames = null;
            }
            if (GameCanvas.windFrames != null) {
                GameCanvas.windFrames = null;
            }
        }
        // These are saved after the state switch, so prevX and prevY hold the position this paint
        // ended with, including any change made during the switch.
        this.prevX = this.posX;
        this.prevY = this.posY;
    }

    /**
     * Starts a state only from idle. newState 1, 3 to 6, 11 to 13 or 20 becomes animState with
     * frameIndex2 reset to 0, and any other value, 0 and 2 included, is ignored. In state 13 any
     * call returns to idle instead of starting newState, and in every other state the call does
     * nothing, so an action requested mid-sequence is dropped.
     */
    public void setAction(byte newState) {
        if (this.animState == 0) {
            switch (newState) {
                case 1:
                    this.animState = 1;
                    this.frameIndex2 = 0;
                    return;
                case 3:
                    this.animState = 3;
                    this.frameIndex2 = 0;
                    return;
                case 4:
                    this.animState = 4;
                    this.frameIndex2 = 0;
                    return;
                case 5:
                    this.animState = 5;
                    this.frameIndex2 = 0;
                    return;
                case 6:
                    this.animState = 6;
                    this.frameIndex2 = 0;
                    return;
                case 11:
                    this.animState = 11;
                    this.frameIndex2 = 0;
                    return;
                case 12:
                    this.animState = 12;
                    this.frameIndex2 = 0;
                    return;
                case 13:
                    this.animState = 13;
                    this.frameIndex2 = 0;
                    return;
                case 20:
                    this.animState = 20;
                    this.frameIndex2 = 0;
                    return;
                default:
                    return;
            }
        } else if (this.animState == 13) {
            // Clears the lock at once, where the end check in paint would clear it only after the
            // sequence runs past its last frame.
            GameCanvas.inputLocked = false;
            this.animState = 0;
            System.gc();
            this.frameIndex2 = 0;
            // fireFrames and lightningFrames are released only here. When state 13 ends through
            // the end check in paint instead, they stay set.
            if (GameCanvas.fireFrames != null) {
                GameCanvas.fireFrames = null;
            }
            if (GameCanvas.lightningFrames != null) {
                GameCanvas.lightningFrames = null;
            }
        }
    }

    /**
     * Draws every part of part list partIndex, each with its own sprite at (x + dx, y + dy). Parts
     * are drawn in list order, so later parts cover earlier ones. Any layer other than 8192 draws
     * nothing.
     */
    public void drawParts(Graphics graphics, int x, int y, int partIndex, int layer) {
        if (layer == 8192) {
            for (int p = 0; p < this.partTable[partIndex].length; p++) {
                drawSprite(graphics, x + this.partTable[partIndex][p][1], y + this.partTable[partIndex][p][2], this.partTable[partIndex][p][0], layer);
            }
        }
    }

    /**
     * Anchor 0 places the sprite's top-left corner at (x, y), as TOP | LEFT would. spriteIndex
     * must be from 0 to 199 and name a sprite the constructor created.
     */
    public void drawSprite(Graphics graphics, int x, int y, int spriteIndex, int layer) {
        if (layer == 8192) {
            graphics.drawImage(sprites[spriteIndex], x, y, 0);
        }
    }

    public void clearIfOffscreen() {
        // The bounds are inclusive: x from -10 to 176 and y from -10 to 208 keep the effect, while
        // posX2 of 177 or -11 clears it. This method never sets the flag back to true.
        if (this.posX2 < -10 || this.posX2 > 176 || this.posY2 < -10 || this.posY2 > 208) {
            this.effectPending = false;
        }
    }
}
