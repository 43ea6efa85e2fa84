/*
 * Builds and animates the player character. The constructor turns the item ids in equipIds into
 * stat bonuses through itemBonusTable, cuts /role.png into 239 part images along frameBounds, and
 * takes its animation tables from the AnimSet chosen by equipIds[1]. Each paint call first draws
 * the movement afterimages, the body (through paintFrame and drawFrame) and the state overlays,
 * then runs the state machine that picks animIndex from state, direction and equipIds[1] and
 * advances animFrame. A state starts through setState, which accepts one only from idle, and ends
 * when animFrame runs past its row. The sprite shares static state with GameCanvas and
 * AppHost.game: input locking, image arrays, counters, hero movement and the effects list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frameImages, effectImages and the trail arrays are static, so every instance draws from the same
 * crops and trail history, and constructing another RoleSprite crops the sheet again and
 * overwrites them.
 */
public class RoleSprite extends Sprite {
    // === Animation sets, chosen by equipIds[1] ===
    AnimSetA animSetA;     // equipIds[1] == 6
    AnimSetB animSetB;     // equipIds[1] == 8
    AnimSetC animSetC;     // equipIds[1] == 0
    AnimSetD animSetD;     // equipIds[1] == 7

    // === Layout arrays ===
    public short  [][]     frameRanges  = new short[50][20];  // [animIndex][frame] -> frameParts index
    /**
     * Each subframe is a list of parts {chunk, xOffset, yOffset}. paintFrame draws
     * frameImages[chunk] at the paint position plus the offsets, in array order, so later parts
     * cover earlier ones.
     */
    public short  [][][]   frameParts   = new short[150][30][3]; // [subframe][part][chunk,xOffset,yOffset]

    // === Visibility ===
    public boolean effectVisible = false;
    public int     actionType;

    // === Screen position checked by checkBounds ===
    public int     screenX, screenY;
    public int     unitSizeA, unitSizeB;

    // === Resource loading ===
    ResourceLoader resourcePak; // /rl.pak
    public int     levelCountA;
    /**
     * animIndex selects the row of frameRanges, and animFrame is the position in that row. Both
     * are read for drawing before the state machine updates them, so each paint shows the frame
     * chosen on the previous call.
     */
    public int     animIndex, animFrame;

    // === Counters (misc) ===
    int unusedCounterA, unusedCounterB, unusedCounterC;
    public int tickCounter;

    public int[] levelCounts = new int[] {0, 0, 0};
    public int[] levelLimits = new int[] {1, 1, 1};

    // === Equipment bonus table, indexed by item id - 1 ===
    public int[][] itemBonusTable = new int[][]{
         {  5,  0,  0, 0 },
         { 10,  0,  0, 0 },
         { 15,  0,  0, 0 },
         { 20,  0,  0, 0 },
         { 25,  0,  0, 0 },
         {  0, 20, 10, 0 },
         {  0, 25,  0, 0 },
         { 10, 20,  0, 0 },
         {  0,  0,  0, 0 },
         {  0,  0,  0, 0 },
         {  0,  0, 10, 0 },
         {  0,  0, 20, 0 },
         {  0,  0, 30, 0 },
         {  0,  0, 40, 0 },
         {  0,  0, 50, 0 },
         {  0,  0,  0, 1 },
         {  0,  0,  0, 1 },
         {  0,  0,  0, 2 },
         {  0,  0,  0, 2 },
         {  0,  0,  0, 3 },
    };

    // === Equipped item ids, 0 = none ===
    public int[] equipIds;

    // === Frame image cache: 239 pre-cropped role body parts ===
    public static Image[] frameImages = new Image[239];
    /**
     * Cut from /canying.png by GameCanvas.splitGrid in 22x39 cells. The trail draws index base +
     * (frameTick % 2) * 4, with base 0, 1, 2 or 3 for facing 3, 2, 1 or 4, so at least 8 cells are
     * needed. For example, facing 2 alternates between cells 1 and 5.
     */
    public static Image[] effectImages;

    // === State constants ===
    public static final byte STATE_IDLE     = 0;
    /**
     * setState stores these named values, but paint's state switch matches the same numbers as
     * literals, so renumbering a constant means editing both places.
     */
    public static final byte STATE_MOVE     = 1;
    public static final byte STATE_HIT      = 2;
    public static final byte STATE_ATTACK   = 3;
    public static final byte STATE_DEFEND   = 4;
    public static final byte STATE_CAST     = 5;
    public static final byte STATE_GUARD    = 6;
    public static final byte STATE_SPECIAL1 = 11;
    public static final byte STATE_SPECIAL2 = 12;
    public static final byte STATE_SPECIAL3 = 13;
    public static final byte STATE_SPECIAL4 = 14;
    public static final byte STATE_REST     = 20;

    // === Base stats ===
    int startHpA = 100;
    int startHpB = 1000;

    // === Draw position: posX/posY plus the paint offset ===
    int drawX, drawY;
    int trailEffect;

    // === Stats (base + equipment bonuses) ===
    int statValueA;
    /**
     * Base values of the two derived stats: the constructor adds hpBonus to statValueB to get
     * totalStatB, and defenseBonus to statValueC to get totalStatC.
     */
    int statValueB = 10, statValueC = 10;
    /**
     * baseMaxHp and baseMaxMp both receive attackBonus (column 0 of itemBonusTable), not hpBonus.
     * So equipment with only column 1 or 2 values does not change the two maxima.
     */
    int baseMaxHp  = 100;
    int baseMaxMp  = 100;
    /**
     * Added to magicBonus (column 3) to give totalSpeed. Only ids 16 to 20 in slot 3 raise it, by
     * 1, 1, 2, 2 and 3.
     */
    int baseSpeed  = 3;
    /**
     * Taken only from slot 1, column 1. That column is nonzero only for ids 6, 7 and 8 (20, 25 and
     * 20), and the field stays 0 if slot 1 is empty.
     */
    int hpBonus    = 0;
    /**
     * Sum of column 2 for slots 2 and 1, or whichever of them is set. Ids 11 to 15 give 10 to 50
     * in steps of 10, and id 6 gives 10.
     */
    int defenseBonus = 0;
    int statValueD = 0;
    /**
     * attackBonus sums column 0 of slots 0 and 1: ids 1 to 5 give 5 to 25, and id 8 gives 10.
     * magicBonus reads column 3 of slot 3 only.
     */
    int attackBonus = 0, magicBonus = 0;

    // === Direction history (trail afterimages while moving) ===
    public int trailCount = 10;
    /**
     * The trail code writes trailX[1] and trailY[1] directly, so this length must stay at least 2.
     * Index 0 holds the newest entry.
     */
    public static byte historyLength = 2;
    /**
     * Both arrays start at zero, and the drawing loops skip any entry whose trailY is 0. Slots
     * that have never been filled therefore draw nothing.
     */
    public static int[] trailX = new int[historyLength];
    public static int[] trailY = new int[historyLength];

    /**
     * Newest effect spawned in Special D: effectA for layout 6, effectB for layout 8, effectC for
     * layout 7. Each new effect is also appended to GameCanvas.effects, so these fields hold only
     * the latest one.
     */
    ParticleEffect effectA, effectB, effectC;

    // === Source rectangles in /role.png: {x1, y1, x2, y2} ===
    static final short[][] frameBounds = {{0, 0, 8, 8}, {8, 0, 16, 8}, {8, 8, 16, 16}, {8, 8, 16, 16}, {0, 16, 8, 24},
            {0, 24, 8, 32}, {16, 16, 24, 24}, {16, 0, 24, 16}, {24, 32, 32, 40}, {32, 0, 40, 8}, {24, 16, 32, 32},
            {32, 8, 40, 16}, {32, 0, 40, 8}, {32, 16, 48, 24}, {32, 24, 40, 32}, {40, 24, 48, 32}, {48, 16, 56, 32},
            {40, 0, 48, 16}, {48, 0, 56, 16}, {56, 0, 72, 16}, {64, 16, 72, 24}, {64, 24, 80, 32}, {64, 16, 72, 24},
            {72, 16, 80, 24}, {72, 0, 88, 8}, {72, 8, 88, 16}, {104, 0, 112, 8}, {80, 16, 88, 32}, {88, 16, 96, 32},
            {96, 16, 104, 32}, {104, 16, 112, 32}, {112, 0, 120, 8}, {120, 0, 128, 8}, {112, 0, 120, 8},
            {104, 8, 112, 16}, {112, 8, 120, 16}, {120, 8, 128, 16}, {128, 8, 136, 16}, {128, 0, 136, 8},
            {112, 16, 120, 24}, {112, 24, 120, 32}, {120, 16, 136, 24}, {128, 24, 136, 32}, {128, 24, 136, 32},
            {136, 0, 152, 16}, {152, 0, 160, 16}, {144, 16, 152, 24}, {144, 24, 152, 32}, {152, 16, 160, 24},
            {152, 24, 160, 32}, {168, 0, 176, 8}, {168, 0, 176, 8}, {176, 0, 184, 8}, {184, 0, 192, 16},
            {176, 8, 184, 16}, {160, 8, 176, 16}, {192, 0, 208, 24}, {208, 0, 224, 24}, {240, 24, 248, 32},
            {240, 8, 248, 16}, {240, 0, 248, 8}, {160, 16, 176, 24}, {248, 0, 256, 8}, {248, 8, 256, 16},
            {240, 32, 248, 40}, {248, 16, 256, 32}, {240, 32, 248, 40}, {248, 32, 256, 40}, {232, 24, 240, 40},
            {224, 24, 232, 40}, {208, 24, 224, 40}, {200, 24, 208, 40}, {192, 24, 200, 40}, {176, 16, 192, 40},
            {168, 24, 176, 32}, {160, 24, 168, 32}, {16, 32, 24, 40}, {16, 40, 24, 48}, {0, 32, 16, 48},
            {120, 24, 128, 32}, {24, 32, 32, 40}, {240, 16, 248, 32}, {240, 16, 248, 32}, {240, 16, 248, 32},
            {240, 16, 248, 32}, {240, 16, 248, 32}, {240, 16, 248, 32}, {240, 16, 248, 32}, {224, 0, 240, 24},
            {56, 16, 64, 32}, {88, 0, 104, 16}, {136, 24, 144, 32}, {136, 16, 144, 24}, {96, 40, 112, 48},
            {88, 40, 96, 48}, {80, 40, 88, 48}, {72, 32, 80, 48}, {64, 32, 72, 48}, {56, 32, 64, 48}, {48, 32, 56, 48},
            {40, 32, 48, 48}, {32, 32, 40, 48}, {80, 32, 96, 40}, {96, 32, 112, 40}, {112, 32, 136, 40},
            {136, 32, 160, 40}, {160, 32, 176, 40}, {128, 40, 136, 48}, {120, 40, 128, 48}, {112, 48, 120, 56},
            {24, 40, 32, 48}, {96, 48, 104, 56}, {80, 48, 88, 72}, {40, 56, 80, 65}, {0, 48, 40, 56}, {0, 56, 40, 64},
            {136, 40, 144, 56}, {144, 40, 152, 56}, {40, 48, 80, 56}, {160, 40, 168, 56}, {152, 40, 160, 56},
            {16, 16, 24, 32}, {8, 16, 16, 32}, {168, 64, 176, 72}, {152, 56, 160, 64}, {144, 56, 152, 64},
            {136, 56, 144, 64}, {136, 64, 152, 72}, {128, 64, 136, 72}, {120, 64, 128, 72}, {120, 56, 128, 64},
            {112, 56, 120, 64}, {112, 48, 120, 56}, {120, 48, 128, 56}, {96, 64, 104, 72}, {96, 56, 104, 64},
            {104, 48, 112, 56}, {104, 56, 112, 64}, {104, 48, 112, 56}, {128, 56, 136, 64}, {128, 48, 136, 56},
            {168, 48, 176, 56}, {168, 40, 176, 48}, {104, 64, 112, 72}, {112, 64, 120, 72}, {24, 0, 32, 16},
            {96, 48, 104, 56}, {88, 48, 96, 72}, {112, 40, 120, 48}, {0, 8, 8, 16}, {176, 40, 184, 48},
            {184, 40, 192, 48}, {192, 40, 200, 48}, {200, 40, 208, 48}, {208, 40, 216, 48}, {176, 48, 184, 72},
            {184, 48, 192, 72}, {208, 48, 216, 56}, {200, 48, 208, 56}, {192, 48, 200, 56}, {216, 40, 224, 64},
            {224, 40, 232, 64}, {168, 64, 176, 72}, {168, 56, 176, 64}, {152, 64, 168, 72}, {232, 40, 240, 48},
            {232, 48, 240, 56}, {232, 56, 240, 64}, {240, 40, 248, 48}, {240, 48, 248, 56}, {240, 56, 248, 64},
            {248, 40, 256, 48}, {248, 48, 256, 64}, {248, 64, 256, 80}, {192, 56, 200, 64}, {200, 56, 208, 64},
            {208, 56, 216, 64}, {192, 64, 216, 72}, {192, 72, 216, 80}, {216, 64, 240, 72}, {216, 72, 240, 80},
            {240, 64, 248, 80}, {0, 64, 32, 72}, {0, 72, 32, 80}, {0, 80, 32, 88}, {0, 88, 16, 96}, {16, 88, 32, 96},
            {0, 96, 32, 104}, {32, 64, 64, 72}, {32, 72, 64, 80}, {32, 80, 64, 88}, {48, 88, 64, 96}, {32, 88, 48, 96},
            {32, 96, 64, 104}, {64, 64, 72, 72}, {64, 72, 88, 80}, {104, 80, 112, 88}, {64, 80, 80, 96},
            {80, 80, 88, 88}, {96, 80, 104, 96}, {104, 80, 112, 88}, {112, 72, 120, 80}, {112, 80, 120, 96},
            {120, 72, 128, 88}, {128, 72, 136, 88}, {120, 88, 128, 96}, {128, 88, 136, 96}, {136, 72, 144, 80},
            {136, 80, 144, 88}, {136, 88, 144, 96}, {144, 72, 152, 80}, {144, 80, 152, 88}, {144, 88, 152, 96},
            {152, 72, 160, 80}, {152, 80, 160, 88}, {152, 88, 160, 96}, {160, 72, 168, 80}, {160, 80, 168, 88},
            {160, 88, 168, 96}, {168, 72, 176, 80}, {168, 80, 176, 88}, {168, 88, 176, 96}, {176, 72, 184, 88},
            {176, 88, 184, 96}, {184, 72, 192, 88}, {184, 88, 192, 96}, {192, 80, 200, 88}, {192, 88, 200, 96},
            {200, 80, 208, 88}, {200, 88, 208, 96}, {208, 80, 216, 88}, {208, 88, 216, 96}, {216, 80, 224, 88},
            {216, 88, 224, 96}, {224, 80, 232, 88}, {224, 88, 232, 96}, {232, 80, 240, 88}, {232, 88, 240, 96},
            {240, 80, 248, 88}};

    /**
     * The steps run in a fixed order. Stats come from equipIds first, frameImages must be filled
     * before any paint, effectImages is loaded before resourcePak is released, and the layout
     * tables are swapped last. With equipIds fixed here to {0, 6, 0, 0}, the AnimSetA tables are
     * the ones used.
     */
    public RoleSprite() {
        // Loads /role.png, crops 239 frames, builds frame/animation tables.
        resourcePak = new ResourceLoader("/rl.pak", true);
        unitSizeB = 0;
        // Four slots. Slot 0 feeds attack, slot 1 feeds attack, HP and defense and also picks the
        // layout, slot 2 feeds defense, and slot 3 feeds magic. A nonzero id n reads row n - 1 of
        // itemBonusTable, so ids must be 1 to 20, and 0 means empty.
        equipIds = new int[4];
        equipIds[0] = 0;
        // Id 6 reads row 5 {0, 20, 10, 0} and selects AnimSetA together with every "case 6" branch
        // in paint.
        equipIds[1] = 6;
        equipIds[2] = 0;
        equipIds[3] = 0;
        // Clear the inherited movement fields so the new sprite starts with no movement and no
        // queued moves.
        moveX = 0;
        moveY = 0;
        pendingMoves = 0;
        pendingCount = 0;

        // === Compute stat bonuses from equipment ===
        if ((equipIds[0] != 0) && (equipIds[1] != 0)) {
            // Each branch skips empty slots because id 0 would index row -1. With both slots set
            // the bonuses add: ids 3 and 8 give 15 + 10 = 25.
            attackBonus = ((itemBonusTable[equipIds[0] - 1][0]) + (itemBonusTable[equipIds[1] - 1][0]));
        } else if (equipIds[0] != 0) {
            attackBonus = (itemBonusTable[equipIds[0] - 1][0]);
        } else if (equipIds[1] != 0) {
            attackBonus = (itemBonusTable[equipIds[1] - 1][0]);
        }
        if (equipIds[1] != 0) {
            // Only slot 1 is read for HP. The default id 6 gives hpBonus = 20.
            hpBonus     = (itemBonusTable[equipIds[1] - 1][1]);
        }
        if ((equipIds[2] != 0) && (equipIds[1] != 0)) {
            // Slot 2 and slot 1 defense add in the same way as attack. For example, ids 12 and 6
            // give 20 + 10 = 30.
            defenseBonus = ((itemBonusTable[equipIds[2] - 1][2]) + (itemBonusTable[equipIds[1] - 1][2]));
        } else if (equipIds[2] != 0) {
            defenseBonus = (itemBonusTable[equipIds[2] - 1][2]);
        } else if (equipIds[1] != 0) {
            defenseBonus = (itemBonusTable[equipIds[1] - 1][2]);
        }

        if (equipIds[3] != 0) {
            // With slot 3 empty, magicBonus keeps its initial 0.
            magicBonus   = (itemBonusTable[equipIds[3] - 1][3]);
        }

        // === Aggregate base stats ===
        maxHp    = (baseMaxHp + attackBonus);
        // maxMp uses attackBonus as well, so the two maxima always differ only by baseMaxHp versus
        // baseMaxMp.
        maxMp    = (baseMaxMp + attackBonus);
        // With the default equipment, attackBonus is 0, hpBonus 20, defenseBonus 10 and magicBonus
        // 0. This gives maxHp 100, maxMp 100, totalStatB 30, totalStatC 20 and totalSpeed 3.
        totalStatB = (statValueB + hpBonus);
        totalStatC = (statValueC + defenseBonus);
        totalSpeed = (baseSpeed + magicBonus);

        // === Bounding box ===
        pivotX = 80;
        // The hit box uses the same 30 x 22 as bodyWidth and bodyHeight below, so a size change
        // has to be made in both places to keep them equal.
        hitWidth  = 30;
        hitHeight = 22;
        shadowOffset  = 4;

        layerIndex = 4;
        if (false == true) { flipped = true; }
        offY = -15;
        velocityX = 0;
        bodyWidth  = 30;
        bodyHeight = 22;

        // === Load & crop source sprite sheet ===
        Image roleImage = resourcePak.loadImage("/role.png");
        // frameBounds row i, {x1, y1, x2, y2}, becomes frameImages[i] of size (x2 - x1) by (y2 -
        // y1). For example, row 0 {0, 0, 8, 8} gives an 8x8 image, and {80, 48, 88, 72} gives
        // 8x24. The bound 239 must not exceed the length of either array.
        for (int i = 0; i < 239; i++) {
            // A small mutable image acts as the cut-out. Drawing the whole sheet into it at a
            // negative offset keeps only the rectangle, because pixels outside the small image are
            // discarded.
            Image cropped = Image.createImage(frameBounds[i][2] - frameBounds[i][0],
                                              frameBounds[i][3] - frameBounds[i][1]);
            int[] pixels = new int[(frameBounds[i][2] - frameBounds[i][0])
                                 * (frameBounds[i][3] - frameBounds[i][1])];
            // y1 holds the rectangle's left edge and y2 its top edge. Drawing the sheet at (-y1,
            // -y2) moves that corner to the crop's origin; for {24, 32, 32, 40} the sheet is drawn
            // at (-24, -32).
            short y1 = frameBounds[i][0];
            short y2 = frameBounds[i][1];
            Graphics g = cropped.getGraphics();
            // Mutable MIDP images are opaque, so transparent pixels of the sheet would otherwise
            // be black. Filling with white first makes them white, and the loop below keys white
            // out.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, cropped.getWidth(), cropped.getHeight());
            g.drawImage(roleImage, 0 - y1, 0 - y2, 0);
            // The scan length equals the crop width, so pixels are packed row after row into the
            // array with no gaps.
            cropped.getRGB(pixels, 0,
                           frameBounds[i][2] - frameBounds[i][0], 0, 0,
                           frameBounds[i][2] - frameBounds[i][0],
                           frameBounds[i][3] - frameBounds[i][1]);
            for (int px = 0; px < pixels.length; px++) {
                // -1 is ARGB 0xFFFFFFFF, opaque white. Setting it to 0 makes the pixel fully
                // transparent, so pure white in the sheet can never show as a visible colour.
                if (pixels[px] == -1) pixels[px] = 0; // white -> transparent
            }
            try {
                // processAlpha is true, so the zeroed pixels keep alpha 0. If creation throws, the
                // index and error are printed and frameImages[i] keeps its previous value, which
                // is null on the first construction.
                frameImages[i] = Image.createRGBImage(pixels,
                                                      frameBounds[i][2] - frameBounds[i][0],
                                                      frameBounds[i][3] - frameBounds[i][1], true);
            } catch (Exception ex) {
                System.out.println("eeeeeeee   " + i + "   " + ex.toString());
            }
        }
        // Drop the full sheet before collecting, so its memory can be reclaimed before the
        // afterimage sheet is loaded.
        roleImage = null;
        System.gc();

        initImages();
        // Afterimage frames for the movement trail
        effectImages = GameCanvas.splitGrid(resourcePak.loadImage("/canying.png"), 22, 39);
        // The loader is no longer needed once both sheets are loaded.
        resourcePak = null;

        // === Build animation layout for the active equipment set ===
        if (equipIds[1] == 6) {
            // Build the set, take its two tables, and drop the holder. The same pattern repeats
            // for ids 7, 8 and 0.
            animSetA = new AnimSetA();
            frameRanges  = animSetA.frameRanges;
            frameParts   = animSetA.frameParts;
            animSetA     = null;
        }
        else if (equipIds[1] == 7) {
            animSetD = new AnimSetD();
            frameRanges  = animSetD.frameRanges;
            frameParts   = animSetD.frameParts;
            animSetD     = null;
        }
        else if (equipIds[1] == 8) {
            animSetB = new AnimSetB();
            frameRanges  = animSetB.frameRanges;
            frameParts   = animSetB.frameParts;
            animSetB     = null;
        }
        else if (equipIds[1] == 0) {
            animSetC = new AnimSetC();
            frameRanges  = animSetC.frameRanges;
            frameParts   = animSetC.frameParts;
            animSetC     = null;
        }
        // Once a set's tables replace the initial 50x20 and 150x30x3 arrays, those arrays are no
        // longer referenced, and this collection can reclaim them.
        System.gc();
    }

    /**
     * Forces idle without clearing animFrame, unlike the exits in setState. A stale animFrame past
     * the idle row is not drawn, and the end-of-animation check in paint resets it to 0.
     */
    public void resetAnimation() {
        idleTimer = 9999;
        state = 0;
    }

    /**
     * posX_ and posY_ are added to posX and posY for every drawing call. Drawing uses the current
     * animIndex and animFrame, and only afterwards does the state machine change them, so the
     * changes show on the next call.
     */
    public void paint(Graphics g, int posX_, int posY_) {
        // Every rate below divides this count: idle advances on every third paint, several attacks
        // on every second, the afterimages flicker over 2 paints and the overlays cycle over 3.
        frameTick++;
        // drawX and drawY are the on-screen position used only by the overlay effects; the trail
        // and the body recompute their positions from posX and posY.
        drawX = posX + posX_;
        drawY = posY + posY_;
        int spare = 0;

        // Reset to stand-still when key released
        if (state == 1 && !GameCanvas.keyUpPressed && !GameCanvas.downHeld && !GameCanvas.keyLeftPressed && !GameCanvas.keyRightPressed) {
            // Walking stops on the first paint with none of the four direction keys held.
            // animFrame is cleared so the idle row starts from its first frame.
            animFrame = 0;
            state = 0;
        }
        // paintFrame and drawFrame draw only when their group argument equals 1 << 13, which is
        // 8192. Passing fullMask is what makes the body appear.
        int unusedB = 0, unusedC = 0, fullMask = 8192;
        // During Special A with any layout other than 7, trailCount is reset every paint once
        // animFrame is past 1. The afterimages then keep drawing for the whole dash and for three
        // paints after it. trailCount starts at 10, so no trail shows before the first reset.
        if (state == 11 && equipIds[1] != 7) {
            if (animFrame > 1) trailCount = 0;
        }
        // Facings 1, 2 and 4 draw their afterimages here, behind the body. Facing 3 draws after
        // the body further down. Each reset gives three paints of trail, while trailCount is 0, 1
        // and 2.
        if (trailCount < 3 && direction != 3) {
            // Push direction history (newest at index 0)
            for (int i = historyLength - 1; i > 0; i--) {
                // Shift the history one step older before writing the newest entry at index 0.
                trailX[i] = trailX[i - 1];
                trailY[i] = trailY[i - 1];
            }

            // The anchor is offset per facing: facing 2 adds 7 to x, facing 4 subtracts 25 from x,
            // and facing 1 subtracts 30 from y.
            int cx = posX, cy = posY;
            if (direction == 2) cx = posX + 7;
            else if (direction == 4) cx = posX - 25;
            else if (direction == 1) cy = posY - 30;

            if (direction == 2 || direction == 4) {
                // Sideways, the newest x follows the anchor while both y entries are set to cy -
                // 15. The older image keeps its shifted x but moves up and down with the body.
                trailX[0] = cx; trailY[0] = cy - 15;
                trailY[1] = cy - 15;
            } else if (direction == 1) {
                // Upward, both x entries are set to cx - 12 and only trailY[0] is new, so the
                // older image keeps its previous height.
                trailX[0] = cx - 12; trailX[1] = cx - 12;
                trailY[0] = cy;
            }

            // Draw afterimage trail
            for (int i = historyLength - 1; i >= 0; i--) {
                // Skips slots that have never been written, which still hold 0.
                if (trailY[i] == 0) continue;
                if (direction == 4) {
                    // Alternates effectImages 3 and 7 on each paint. Each older entry (larger i)
                    // is moved a further 15 px toward negative x.
                    GameCanvas.drawImageIfPresent(g, effectImages[3 + ((int) (frameTick % 2L)) * 4],
                                    trailX[i] + posX_ - i * 15, trailY[i] + posY_);
                } else if (direction == 2) {
                    // Alternates cells 1 and 5, moving older entries 15 px toward positive x.
                    GameCanvas.drawImageIfPresent(g, effectImages[1 + ((int) (frameTick % 2L)) * 4],
                                    trailX[i] + posX_ + i * 15, trailY[i] + posY_);
                } else if (direction == 1) {
                    // Alternates cells 2 and 6, moving older entries 15 px toward negative y.
                    GameCanvas.drawImageIfPresent(g, effectImages[2 + ((int) (frameTick % 2L)) * 4],
                                    trailX[i] + posX_, trailY[i] + posY_ - i * 15);
                }
            }
            ++trailCount;
        }

        // Restores the full 176x208 clip before the overlays and the body.
        g.setClip(0, 0, 176, 208);

        // Upper half of the effect, drawn behind the sprite
        if (state == 12 && equipIds[1] == 6) {
            // The same 3-frame image is drawn twice with clips on each side of drawY + 1: rows
            // drawY - 20 to drawY here, and the next 21 rows after the body. The body therefore
            // covers the top half and is covered by the bottom half. magicImages must be loaded,
            // with 3 entries, while Special B runs with layout 6.
            g.setClip(drawX - 25, drawY - 20, 50, 21);
            g.drawImage(GameCanvas.magicImages[((int) frameTick) % 3], drawX - 25, drawY - 20, 0);
        }

        // === Main character sprite ===
        if (visible) {
            // The overlay clip above narrows the drawing area, so it is widened again before the
            // body is drawn.
            g.setClip(0, 0, 176, 208);
            // The body is drawn only while animFrame is inside the current row. An animFrame left
            // past the end of a shorter row skips drawing for that paint instead of indexing
            // outside the row.
            if ((animFrame) < frameRanges[animIndex].length) {
                if (animFrame == frameRanges[animIndex].length) animFrame = frameRanges[animIndex].length - 1;
                // frameRanges gives the subframe for this animation frame, and paintFrame then
                // places each of its parts relative to the sprite's screen position.
                paintFrame(g, posX + posX_,
                           posY + posY_,
                           frameRanges[animIndex][animFrame], fullMask);
            }
        }

        // Lower half of the effect, drawn in front of the sprite
        if (state == 12 && equipIds[1] == 6) {
            // Bottom 21 rows of the same overlay, drawn after the body so they appear in front of
            // it.
            g.setClip(drawX - 25, drawY - 20 + 21, 50, 21);
            g.drawImage(GameCanvas.magicImages[((int) frameTick) % 3], drawX - 25, drawY - 20, 0);
        }

        // Overlay effect for equipment 8
        if (state == 12 && equipIds[1] == 8) {
            // Layout 8 draws its 3-frame overlay fully on top of the body, 18 px left of drawX.
            // fengImages must be loaded while this state runs.
            g.drawImage(GameCanvas.fengImages[((int) frameTick) % 3], drawX - 18, drawY - 20, 0);
        }

        if (effectVisible) {
            switch (actionType) {
                default: break;
            }
        }

        // Trail drawn after the sprite when facing direction 3
        if (trailCount < 3 && direction == 3) {
            // Facing 3 updates and draws its trail after the body, so these afterimages appear in
            // front of it.
            for (int i = historyLength - 1; i > 0; i--) {
                trailX[i] = trailX[i - 1];
                trailY[i] = trailY[i - 1];
            }
            int cx = posX, cy = posY;
            // The anchor is 13 px below posY and 10 px left of posX. Both x entries use it, and
            // only trailY[0] is new.
            if (direction == 3) cy = posY + 13;
            if (direction == 3) {
                trailX[0] = cx - 10; trailX[1] = cx - 10;
                trailY[0] = cy;
            }
            for (int i = historyLength - 1; i >= 0; i--) {
                if (trailY[i] == 0) continue;
                if (direction == 3) {
                    // Alternates effectImages 0 and 4, drawing each older entry 15 px lower.
                    GameCanvas.drawImageIfPresent(g, effectImages[((int) (frameTick % 2L)) * 4],
                                    trailX[i] + posX_, trailY[i] + posY_ + i * 15);
                }
            }
            ++trailCount;
        }

        // ===== STATE MACHINE =====
        switch (state) {
        // Each case maps facing 1 to 4 onto a row. The order differs by state: idle uses rows 0 to
        // 3, move 4 to 7, attack 12, 13, 15 and 14. The idle row loops back to 0 every third
        // paint, so idle never reaches the end-of-animation check.
        case 0: // === Idle ===
            switch (direction) {
            case 1: animIndex = 0; if (frameTick % 3L == 0L) { animFrame += 1; if (animFrame >= frameRanges[animIndex].length) animFrame = 0; } break;
            case 2: animIndex = 1; if (frameTick % 3L == 0L) { animFrame += 1; if (animFrame >= frameRanges[animIndex].length) animFrame = 0; } break;
            case 3: animIndex = 2; if (frameTick % 3L == 0L) { animFrame += 1; if (animFrame >= frameRanges[animIndex].length) animFrame = 0; } break;
            case 4: animIndex = 3; if (frameTick % 3L == 0L) { animFrame += 1; if (animFrame >= frameRanges[animIndex].length) animFrame = 0; } break;
            } break;
        // Move advances on every paint, because frameTick % 1 is always 0, and it does not loop.
        // Past the row's end the check below returns to idle, so continuing to walk takes another
        // setState(1).
        case 1: // === Move ===
            switch (direction) {
            case 1: animIndex = 4; if (frameTick % 1L == 0L) { animFrame += 1; } break;
            case 2: animIndex = 5; if (frameTick % 1L == 0L) { animFrame += 1; } break;
            case 3: animIndex = 6; if (frameTick % 1L == 0L) { animFrame += 1; } break;
            case 4: animIndex = 7; if (frameTick % 1L == 0L) { animFrame += 1; } break;
            } break;
        // Attack advances on even ticks only, so a row of n frames lasts about 2n paints before
        // the reset below.
        case 3: // === Attack ===
            switch (direction) {
            case 1: animIndex = 12; if (frameTick % 2L == 0L) { animFrame += 1; } break;
            case 2: animIndex = 13; if (frameTick % 2L == 0L) { animFrame += 1; } break;
            case 3: animIndex = 15; if (frameTick % 2L == 0L) { animFrame += 1; } break;
            case 4: animIndex = 14; if (frameTick % 2L == 0L) { animFrame += 1; } break;
            } break;
        // The row depends on both facing and equipIds[1]. Layouts 0, 6 and 8 call
        // AppHost.game.updateSprites on every paint. Layout 7 instead creates a ParticleEffect as
        // AppHost.game.activeDialog once animFrame passes 7, and the null check prevents a second
        // one while the first exists.
        case 4: // === Defend ===
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 0: animIndex = 13; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 6: animIndex = 16; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 9; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 8: animIndex = 16; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 0: animIndex = 12; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 6: animIndex = 17; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 8; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 8: animIndex = 17; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 0: animIndex = 15; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 6: animIndex = 19; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 11; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 8: animIndex = 19; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 0: animIndex = 14; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 6: animIndex = 18; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 10; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 8: animIndex = 18; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            } break;
        // Only layouts 6 and 8 have cast rows, and both use the same row for each facing: 27, 25,
        // 28 and 26 for facings 1 to 4.
        case 5: // === Cast ===
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 6: animIndex = 27; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8: animIndex = 27; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 6: animIndex = 25; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8: animIndex = 25; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 6: animIndex = 28; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8: animIndex = 28; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 6: animIndex = 26; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8: animIndex = 26; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                } break;
            } break;
        // Layout 8 calls moveHero on each paint while animFrame is 11 to 13, which is three
        // paints. Its argument is 3, 4, 1 or 2 for facing 1, 2, 3 or 4, the same mapping used by
        // Special A, C and D.
        case 6: // === Guard ===
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 6: animIndex = 23; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 23; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame >= 11 && animFrame <= 13) { AppHost.game.moveHero(3); }
                    AppHost.game.updateSprites(); break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 6: animIndex = 21; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 21; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame >= 11 && animFrame <= 13) { AppHost.game.moveHero(4); }
                    AppHost.game.updateSprites(); break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 6: animIndex = 24; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 24; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame >= 11 && animFrame <= 13) { AppHost.game.moveHero(1); }
                    AppHost.game.updateSprites(); break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 6: animIndex = 22; if (frameTick % 1L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 22; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame >= 11 && animFrame <= 13) { AppHost.game.moveHero(2); }
                    AppHost.game.updateSprites(); break;
                } break;
            } break;
        // Input stays locked on every paint of this state until the reset below clears it. Layouts
        // 6 and 8 advance once per paint and push the hero from the second paint on (animFrame 2
        // and later). Layout 7 replays its defend rows with the delayed dialog effect.
        case 11: // === Special attack A ===
            GameCanvas.inputLocked = true;
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 7:
                    animIndex = 9; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 6: animIndex = 10; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(3); } AppHost.game.updateSprites(); break;
                case 8: animIndex = 10; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(3); } AppHost.game.updateSprites(); break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 7:
                    animIndex = 8; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 6: animIndex = 8; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(4); } AppHost.game.updateSprites(); break;
                case 8: animIndex = 8; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(4); } AppHost.game.updateSprites(); break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 7:
                    animIndex = 11; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 6: animIndex = 11; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(1); } AppHost.game.updateSprites(); break;
                case 8: animIndex = 11; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(1); } AppHost.game.updateSprites(); break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 7:
                    animIndex = 10; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                case 6: animIndex = 9; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(2); } AppHost.game.updateSprites(); break;
                case 8: animIndex = 9; ++animFrame; if (animFrame > 1) { AppHost.game.moveHero(2); } AppHost.game.updateSprites(); break;
                } break;
            } break;
        // Layouts 6 and 8 share rows 36, 34, 37 and 35, but layout 6 advances on every paint and
        // layout 8 on every second paint. This state draws the magic or feng overlays earlier in
        // paint, and unlike Special A, C and D it does not lock input.
        case 12: // === Special attack B ===
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 6: animIndex = 36; ++animFrame; AppHost.game.updateSprites(); break;
                case 8: animIndex = 36; if (frameTick % 2L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 9; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 6: animIndex = 34; ++animFrame; AppHost.game.updateSprites(); break;
                case 8: animIndex = 34; if (frameTick % 2L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 8; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 6: animIndex = 37; ++animFrame; AppHost.game.updateSprites(); break;
                case 8: animIndex = 37; if (frameTick % 2L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 11; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 6: animIndex = 35; ++animFrame; AppHost.game.updateSprites(); break;
                case 8: animIndex = 35; if (frameTick % 2L == 0L) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 10; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            } break;
        // Layout 6 stops advancing at animFrame 8. Its row ends here only if it has at most 8
        // frames; otherwise the state holds until setState is called again, which ends Special C.
        // Layout 8 pushes the hero while animFrame is 5 or 6, and since it advances every second
        // tick that is about four paints.
        case 13: // === Special attack C ===
            GameCanvas.inputLocked = true;
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 6: animIndex = 31; if (frameTick % 2L == 0L && animFrame < 8) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 31; if (frameTick % 2L == 0L) { animFrame += 1; }
                    if (animFrame > 4 && animFrame <= 6) { AppHost.game.moveHero(3); }
                    AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 9; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 6: animIndex = 29; if (frameTick % 2L == 0L && animFrame < 8) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 29; if (frameTick % 2L == 0L) { animFrame += 1; }
                    if (animFrame > 4 && animFrame <= 6) { AppHost.game.moveHero(4); }
                    AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 8; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 6: animIndex = 32; if (frameTick % 2L == 0L && animFrame < 8) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 32; if (frameTick % 2L == 0L) { animFrame += 1; }
                    if (animFrame > 4 && animFrame <= 6) { AppHost.game.moveHero(1); }
                    AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 11; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 6: animIndex = 30; if (frameTick % 2L == 0L && animFrame < 8) { animFrame += 1; } AppHost.game.updateSprites(); break;
                case 8:
                    animIndex = 30; if (frameTick % 2L == 0L) { animFrame += 1; }
                    if (animFrame > 4 && animFrame <= 6) { AppHost.game.moveHero(2); }
                    AppHost.game.updateSprites(); break;
                case 7:
                    animIndex = 10; if (frameTick % 1L == 0L) { animFrame += 1; }
                    if (animFrame > 7 && AppHost.game.activeDialog == null) {
                        AppHost.game.activeDialog = new ParticleEffect(this, AppHost.game, posX, posY, 0);
                    } break;
                } break;
            } break;
        // Each layout caps animFrame: layout 6 at 3, layout 7 at 1, layout 8 at 14. If the row is
        // longer the state holds until setState ends it. Effects are spawned by polling
        // AppHost.game counters for equality: layout 6 on ballY 1, 10 or 20, layout 7 on charTimer
        // 20, layout 8 on flashCounter 2. One effect is added on each paint while the counter
        // holds that value.
        case 14: // === Special attack D ===
            GameCanvas.inputLocked = true;
            switch (direction) {
            case 1:
                switch (equipIds[1]) {
                case 6:
                    animIndex = 33;
                    if (animFrame < 3) ++animFrame;
                    if (animFrame > 1) { }
                    if (AppHost.game.ballY == 1) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 10) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 20) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    }
                    break;
                case 7:
                    animIndex = 16; if (animFrame < 1) ++animFrame;
                    if (AppHost.game.charTimer == 20) {
                        effectC = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectC);
                    }
                    break;
                case 8:
                    // Layout 8 advances on even ticks up to 14, pushes the hero while animFrame is
                    // 11 or 12, and stops calling updateSprites once animFrame reaches 13.
                    animIndex = 38; if (frameTick % 2L == 0L && animFrame < 14) { animFrame += 1; }
                    if (animFrame > 10 && animFrame <= 12) { AppHost.game.moveHero(3); }
                    if (AppHost.game.flashCounter == 2) {
                        effectB = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectB);
                    }
                    if (animFrame < 13) { AppHost.game.updateSprites(); }
                    break;
                } break;
            case 2:
                switch (equipIds[1]) {
                case 6:
                    animIndex = 33;
                    if (animFrame < 3) ++animFrame;
                    if (animFrame > 1) { }
                    if (AppHost.game.ballY == 1) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 10) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 20) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    }
                    break;
                case 7:
                    animIndex = 16; if (animFrame < 1) ++animFrame;
                    if (AppHost.game.charTimer == 20) {
                        effectC = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectC);
                    }
                    break;
                case 8:
                    animIndex = 39; if (frameTick % 2L == 0L && animFrame < 14) { animFrame += 1; }
                    if (animFrame > 10 && animFrame <= 12) { AppHost.game.moveHero(4); }
                    if (AppHost.game.flashCounter == 2) {
                        effectB = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectB);
                    }
                    if (animFrame < 13) { AppHost.game.updateSprites(); }
                    break;
                } break;
            case 3:
                switch (equipIds[1]) {
                case 6:
                    animIndex = 33;
                    if (animFrame < 3) ++animFrame;
                    if (animFrame > 1) { }
                    if (AppHost.game.ballY == 1) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 10) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 20) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    }
                    break;
                case 7:
                    animIndex = 16; if (animFrame < 1) ++animFrame;
                    if (AppHost.game.charTimer == 20) {
                        effectC = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectC);
                    }
                    break;
                case 8:
                    animIndex = 37; if (frameTick % 2L == 0L && animFrame < 14) { animFrame += 1; }
                    if (animFrame > 10 && animFrame <= 12) { AppHost.game.moveHero(1); }
                    if (AppHost.game.flashCounter == 2) {
                        effectB = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectB);
                    }
                    if (animFrame < 13) { AppHost.game.updateSprites(); }
                    break;
                } break;
            case 4:
                switch (equipIds[1]) {
                case 6:
                    animIndex = 33;
                    if (animFrame < 3) ++animFrame;
                    if (animFrame > 1) { }
                    if (AppHost.game.ballY == 1) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 10) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    } else if (AppHost.game.ballY == 20) {
                        effectA = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectA);
                    }
                    break;
                case 7:
                    animIndex = 16; if (animFrame < 1) ++animFrame;
                    if (AppHost.game.charTimer == 20) {
                        effectC = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectC);
                    }
                    break;
                case 8:
                    animIndex = 40; if (frameTick % 2L == 0L && animFrame < 14) { animFrame += 1; }
                    if (animFrame > 10 && animFrame <= 12) { AppHost.game.moveHero(2); }
                    if (AppHost.game.flashCounter == 2) {
                        effectB = new ParticleEffect((byte) 0, this, AppHost.game, posX, posY);
                        GameCanvas.effects.addElement(effectB);
                    }
                    if (animFrame < 13) { AppHost.game.updateSprites(); }
                    break;
                } break;
            } break;
        // Rest does not depend on facing: each layout has one row, advanced on every second tick
        // with no cap, so the state ends through the reset below after about twice the row length
        // in paints.
        case 20: // === Rest ===
            switch (equipIds[1]) {
            case 0: animIndex = 16; if (frameTick % 2L == 0L) ++animFrame; break;
            case 6: animIndex = 33; if (frameTick % 2L == 0L) ++animFrame; break;
            case 7: animIndex = 16; if (frameTick % 2L == 0L) ++animFrame; break;
            case 8: animIndex = 20; if (frameTick % 2L == 0L) ++animFrame; break;
            } break;
        }

        // === End-of-animation reset (one-shot animations) ===
        if (animFrame >= frameRanges[animIndex].length) {
            // Any state whose animFrame reaches its row length returns to idle here, unlocks input
            // and drops both overlay image arrays. For example, an attack row of 6 resets when
            // animFrame becomes 6. The overlays index those arrays without a null check, so they
            // must be loaded again before the next Special B.
            animFrame = 0;
            state = 0;
            GameCanvas.inputLocked = false;
            if (GameCanvas.magicImages != null) GameCanvas.magicImages = null;
            if (GameCanvas.fengImages != null) GameCanvas.fengImages = null;
        }
        lastX = posX;
        lastY = posY;
    }

    /**
     * setState — starts the given animation state when idle (state == 0).
     * In state 13 or 14 it ends that state instead and releases its images.
     */
    public void setState(byte newState) {
        // Only idle accepts a new state, and values outside the listed cases, such as 0 or 2, are
        // ignored. While busy, every call is ignored except in states 13 and 14, where any
        // newState ends the running state instead of starting a new one.
        if (state == 0) {
            switch (newState) {
            // Each new state starts at the first frame of its row. Its row is chosen on the next
            // paint.
            case 1:  state = STATE_MOVE;      animFrame = 0; break;
            case 3:  state = STATE_ATTACK;    animFrame = 0; break;
            case 4:  state = STATE_DEFEND;    animFrame = 0; break;
            case 5:  state = STATE_CAST;      animFrame = 0; break;
            case 6:  state = STATE_GUARD;     animFrame = 0; break;
            case 11: state = STATE_SPECIAL1;  animFrame = 0; break;
            case 12: state = STATE_SPECIAL2;  animFrame = 0; break;
            case 13: state = STATE_SPECIAL3;  animFrame = 0; break;
            case 14: state = STATE_SPECIAL4;  animFrame = 0; break;
            case 20: state = STATE_REST;      animFrame = 0; break;
            }
        } else if (state == STATE_SPECIAL4) {
            // End special attack D and release its images
            GameCanvas.inputLocked = false;
            // Ending Special D unlocks input, zeroes flashCounter and charTimer (two of the
            // counters that state polls to spawn effects), and clears four image references on
            // GameCanvas and AppHost.game.
            state = 0; System.gc(); animFrame = 0;
            AppHost.game.flashCounter = 0;
            if (GameCanvas.backImage != null) { GameCanvas.backImage = null; }
            if (GameCanvas.bgImage != null) { GameCanvas.bgImage = null; }
            if (AppHost.game.charFrames != null) AppHost.game.charFrames = null;
            if (AppHost.game.buttonImage != null) AppHost.game.buttonImage = null;
            AppHost.game.charTimer = 0;
        } else if (state == STATE_SPECIAL3) {
            // End special attack C and release its images
            GameCanvas.inputLocked = false;
            // Ending Special C unlocks input and clears GameCanvas.skillImages and cursorImages.
            state = 0; System.gc(); animFrame = 0;
            if (GameCanvas.skillImages != null) { GameCanvas.skillImages = null; }
            if (GameCanvas.cursorImages != null) { GameCanvas.cursorImages = null; }
        }
    }

    /**
     * For each part {chunk, dx, dy} of subframe kind, drawFrame places frameImages[chunk] at (px +
     * dx, py + dy). Any groupId other than 1 << 13 draws nothing; paint always passes 8192.
     */
    public void paintFrame(Graphics g, int px, int py, int kind, int groupId) {
        if (groupId == (1 << 13)) {
            for (int n = 0; n < frameParts[kind].length; n++) {
                drawFrame(g, px + frameParts[kind][n][1],
                             py + frameParts[kind][n][2],
                             frameParts[kind][n][0], groupId);
            }
        }
    }

    public void drawFrame(Graphics g, int px, int py, int kind, int groupId) {
        // Anchor 0 is treated as TOP | LEFT, so frameParts offsets position the top-left corner of
        // each cropped piece.
        if (groupId == (1 << 13)) g.drawImage(frameImages[kind], px, py, 0);
    }

    /**
     * For example, screenX = -11, or screenY = 209, hides the effect, while -10..176 and -10..208
     * keep its current state.
     */
    public void checkBounds() {
        if (screenX < -10 || screenX > 176 || screenY < -10 || screenY > 208) {
            effectVisible = false;
        }
    }
}
