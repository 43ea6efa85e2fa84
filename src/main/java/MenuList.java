/*
 * Draws and drives a scrolling grid menu whose cells hold text labels, icons or both, with an
 * optional word-wrapped title above them. The constructors work out the layout: cell height comes
 * from the current GameCanvas state and the row count is rounded up. refresh() then makes the grid
 * the one focused instance and shows it. Each frame, paint() draws the frame, title, cells,
 * highlight and hints, reading shared GameCanvas and MainCanvas state for offsets and colours,
 * while update() slides a clipped grid upward one row at a time. keyPressed() moves the selection
 * and scroll row, and reports confirmations and row-edge exits to the game canvas through
 * dispatch().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList
{
    public String[] labels;
    public Image[] icons;
    public String[] hints;
    public int left;
    public int top;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Index of the highlighted cell in row-major order; it stays -1 until reset() sets it to 0,
     * and it can point past itemCount on a partial last row.
     */
    int selected;
    /**
     * First grid row drawn at the top of the visible area; paint() draws rows scrollRow to
     * scrollRow + visibleRows - 1.
     */
    int scrollRow;
    /**
     * Total rows needed for itemCount items, rounded up in setLayout.
     */
    int rowCount;
    public int itemCount;
    public byte align;
    public boolean enabled;
    public boolean showFrame;
    public String[] wrappedLines;
    public boolean clipped;
    /**
     * Shared by all grids: refresh() on one grid takes the highlight away from the previous one.
     */
    static MenuList focused;
    int textColor;
    /**
     * Pixel lift applied to every cell while update() slides the grid toward the next row; it runs
     * from 0 up to just below cellHeight.
     */
    int scrollOffset;
    int scrollPhase;
    /**
     * Pixels taken off each cell's width and height for the filled icon background, so
     * neighbouring backgrounds leave a gap.
     */
    int gap;
    /**
     * Advances by 70 on each paint and drives the pulsing highlight colour.
     */
    int animTick;
    boolean visible;
    /**
     * When true, moving sideways past a row edge dispatches an event instead of moving, and no
     * direction loops around from one end to the other.
     */
    boolean wrap;
    /**
     * Optional per-row rectangles; when cellXs is set, icons use these bounds instead of the
     * computed cell positions.
     */
    int[] cellXs;
    int[] cellYs;
    int[] cellWidths;
    int[] cellHeights;
    /**
     * Makes the selection frame pulse between shades instead of drawing a fixed colour.
     */
    boolean pulsing;
    /**
     * Set true by both constructors, so each setVisible call re-centres the grid horizontally.
     */
    boolean centerOnShow;
    /**
     * Parallel to icons: each entry picks a mark colour through colorFor for the icon at the same
     * index.
     */
    public byte[] colorIndexes;
    public static final byte ALIGN_CENTER =  1;
    public static final byte ALIGN_LEFT =  0;
    /**
     * Extra horizontal shift for labels in the message state; paint sets it to -3 on platform 1.
     */
    public int textOffsetX;
    /** Set before paint: true centres the labels (align), false keeps them left. */
    public boolean centered;
    /** False skips the selection highlight, as on the text pages. */
    public boolean showCursor = true;
    
    /**
     * The order of steps matters: setLayout overwrites cellWidth with 35, so the passed width is
     * only applied afterwards. The title is then wrapped to getGridWidth using that width, and
     * reset() and refresh() leave item 0 selected with this grid focused and shown.
     */
    public MenuList(final String title, final String[] gridItems, final int left, final int top, final int visibleRows, final int columns, final int cellWidth) {
        this.selected = -1;
        this.textColor = 7500402;
        this.enabled = true;
        this.showFrame = true;
        this.wrappedLines = null;
        this.gap = 2;
        this.centerOnShow = true;
        this.scrollPhase = 0;
        this.labels = gridItems;
        this.setLayout((this.labels == null) ? 0 : this.labels.length, left, top, visibleRows, columns);
        this.cellWidth = cellWidth;
        if (title != null) {
            this.wrappedLines = GameCanvas.wrapText(title, this.getGridWidth());
        }
        this.reset();
        this.refresh();
    }
    
    /**
     * The icon array must be non-null. This constructor neither resets nor focuses, so the
     * selection stays -1 and the grid stays hidden until refresh() or setVisible(true).
     */
    public MenuList(final Image[] gridIcons, final int left, final int top, final int visibleRows, final int columns) {
        this.selected = -1;
        this.textColor = 7500402;
        this.enabled = true;
        this.showFrame = true;
        this.wrappedLines = null;
        this.gap = 2;
        this.centerOnShow = true;
        this.scrollPhase = 0;
        this.icons = gridIcons;
        // Computes the layout from the icon count, so a null array throws here.
        this.setLayout(this.icons.length, left, top, visibleRows, columns);
    }
    
    public void centerHorizontally() {
        // For example, a screen width of 176 and a grid width of 113 gives left = 31.
        this.left = (MainCanvas.screenWidth - this.getGridWidth()) / 2;
    }
    
    public void centerVertically() {
        // For example, a screen height of 208 and a grid height of 140 gives top = 34.
        this.top = (MainCanvas.screenHeight - this.getGridHeight()) / 2;
    }
    
    /**
     * All four arrays are indexed by grid row in paint, so each needs at least as many entries as
     * there are rows that are drawn.
     */
    public void setCellBounds(final int[] xs, final int[] ys, final int[] widths, final int[] heights) {
        this.cellXs = xs;
        this.cellYs = ys;
        this.cellWidths = widths;
        this.cellHeights = heights;
    }
    
    public int getGridWidth() {
        // The 8 pixels are padding for the frame around the cells.
        return this.cellWidth * this.columns + 8;
    }
    
    /**
     * Title lines count 26 pixels each in the title-refresh state and 16 otherwise. For example, 4
     * visible rows of 23 pixels plus two title lines give 92 + 32 + 16 = 140.
     */
    public int getGridHeight() {
        int titleHeight = 0;
        if (this.wrappedLines != null) {
            if (GameCanvas.state == GameCanvas.STATE_TITLE_REFRESH) {
                titleHeight = 26 * this.wrappedLines.length;
            }
            else {
                titleHeight = 16 * this.wrappedLines.length;
            }
        }
        return this.cellHeight * this.visibleRows + titleHeight + 16;
    }
    
    private void setLayout(final int count, final int left, final int top, final int visibleRows, final int columns) {
        this.left = left;
        this.top = top;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        // The cell height is fixed from the state at construction time, so a grid built on the
        // title refresh keeps 30-pixel rows later on.
        if (GameCanvas.state == GameCanvas.STATE_TITLE_REFRESH) {
            this.cellHeight = 30;
        }
        else {
            this.cellHeight = 23;
        }
        this.itemCount = count;
        // Round the row count up so a partial last row is included
        this.rowCount = this.itemCount / this.columns;
        // For example, 7 items in 3 columns give 7 / 3 = 2 rows; since 6 < 7, the count rises to
        // 3.
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
    }
    
    /** In play: messages scroll through update. */
    public void useGameStyle() {
        this.clipped = true;
    }
    
    /** On the title: no scrolling. */
    public void useTitleStyle() {
        this.clipped = false;
    }
    
    /**
     * Used by the first constructor; it selects the first item and scrolls back to the top.
     */
    public void reset() {
        this.scrollRow = 0;
        this.selected = 0;
    }
    
    /**
     * Events seen in this class: 0 carries the confirmed index, while -1 and -2 (value 0) report
     * leaving a row on its left or right edge in wrap mode.
     */
    protected final void dispatch(final int event, final int value) {
        GameMIDlet.gameCanvas.onMenuCommand(this, event, value);
    }
    
    /**
     * Setting the shared focused field makes this grid the only one whose icon highlight is drawn.
     */
    public void refresh() {
        MenuList.focused = this;
        this.setVisible(true);
    }
    
    /**
     * Visibility only gates paint(); hiding a grid does not clear its focus.
     */
    public void setVisible(final boolean shown) {
        if (this.centerOnShow) {
            this.centerHorizontally();
        }
        this.visible = shown;
    }
    
    public boolean isFocused() {
        return MenuList.focused == this;
    }
    
    /**
     * Only indexes 1 to 4 give colours that paint marks; every other index falls to the default,
     * which paint treats as no mark.
     */
    public int colorFor(final int index) {
        switch (index) {
            case 1: {
                return 3440418;
            }
            case 2: {
                return 255;
            }
            case 3: {
                return 16776960;
            }
            case 4: {
                return 12453639;
            }
            default: {
                return 16777215;
            }
        }
    }
    
    /**
     * paint draws, in order: the panel, the title, then for each visible cell its icon background,
     * icon, mark, highlight, label, selected label and hint. It ends by resetting the clip to the
     * full screen.
     */
    public void paint(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.align = this.centered ? ALIGN_CENTER : ALIGN_LEFT;
        // At 70 per frame, the tick passes 10000 after 143 frames and restarts at 0.
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick = 0;
        }
        final int titleMargin = 2;
        int titleHeight;
        if (this.wrappedLines == null) {
            titleHeight = 0;
        }
        else {
            // The 2-pixel margin separates the title from the first row of cells.
            titleHeight = this.wrappedLines.length * 16 + titleMargin;
        }
        if (this.showFrame) {
            int framePadding = 8;
            // An icon grid, or a grid with no rows or columns, uses a shorter frame padding of 6
            // instead of 8.
            if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
                framePadding = 6;
            }
            // The panel is 14 pixels wider than the cells. For example, 3 columns of 35 give a
            // 119-pixel-wide frame starting one pixel above and to the left of the grid.
            GameCanvas.drawPanel(graphics, this.left - 1, this.top - 1, this.cellWidth * this.columns + 14, this.cellHeight * this.visibleRows + framePadding + titleHeight + 8, false);
        }
        if (this.wrappedLines != null) {
            for (int i = 0; i < this.wrappedLines.length; ++i) {
                // Shadow first, then the text one pixel higher
                graphics.setColor(0);
                // 0x10 | 0x4 is the top-left anchor of MIDP Graphics; the value 20 used for labels
                // below is the same anchor.
                graphics.drawString(this.wrappedLines[i], this.left + 8, this.top + i * 16 + 5, 0x10 | 0x4);
                graphics.setColor(this.textColor);
                graphics.drawString(this.wrappedLines[i], this.left + 8, this.top + i * 16 + 4, 0x10 | 0x4);
            }
        }
        if (this.clipped) {
            // The clip is inset 3 pixels inside the grid box, so rows sliding up through
            // scrollOffset are cut off at the frame edge.
            graphics.setClip(this.left + 3, this.top + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
        }
        int offsetX = 0;
        int offsetY = 0;
        // Platform 1 shifts the cells right 3 and down 2, and moves message-state labels 3 pixels
        // left.
        switch (MainCanvas.platform) {
            case 1: {
                offsetX = 3;
                offsetY = 2;
                this.textOffsetX = -3;
                break;
            }
        }
        // Only the visible window of rows is walked, so cellY is measured from scrollRow rather
        // than from row 0.
        for (int j = this.scrollRow; j < this.scrollRow + this.visibleRows; ++j) {
            for (int k = 0; k < this.columns; ++k) {
                final int cellX = this.left + this.cellWidth * k + offsetX;
                final int cellY = this.top + this.cellHeight * (j - this.scrollRow) + offsetY;
                // Row-major index shared by icons, labels, colorIndexes and hints.
                final int index = j * this.columns + k;
                int markColor = -1;
                // Indexes past the icon array draw nothing, which covers empty slots on a partial
                // last row.
                if (this.icons != null && index < this.icons.length) {
                    if (this.colorIndexes != null) {
                        markColor = this.colorFor(this.colorIndexes[index]);
                    }
                    if (this.cellXs == null) {
                        graphics.setColor(3473408);
                        // scrollOffset is subtracted so cells slide up smoothly between whole-row
                        // steps from update.
                        graphics.fillRect(cellX + offsetX + 5 + 2, cellY + titleHeight - this.scrollOffset + 5 + 3, this.cellWidth - this.gap, this.cellHeight - this.gap);
                        if (this.icons[index] != null) {
                            // Icons are centred in the cell. For example, a 35-pixel cell and a
                            // 16-pixel icon give (35 - 16 - 1) / 2 = 9 pixels of left inset.
                            GameCanvas.drawImage2(graphics, this.icons[index], cellX + offsetX + 5 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2 + 2, cellY + titleHeight - this.scrollOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2 + 3);
                            graphics.setColor(markColor);
                            // A 3 by 3 mark is drawn at the icon's corner only when colorIndexes
                            // picked one of colours 1 to 4; without colorIndexes, markColor stays
                            // -1 and no mark appears.
                            if (markColor > 0 && markColor != 16777215) {
                                graphics.fillRect(cellX + offsetX + 5 + 3 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + titleHeight - this.scrollOffset + 5 + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, 3, 3);
                            }
                        }
                        if (this.selected == index && MenuList.focused == this) {
                            if (this.pulsing) {
                                // Red and green follow animTick % 255. For example, a tick of 350
                                // gives 95 for both, so the frame cycles through shades as the
                                // tick grows.
                                graphics.setColor(this.animTick % 255, this.animTick % 255, 0);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(cellX + offsetX + 4 + 2, cellY + titleHeight - this.scrollOffset + 4 + 3, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    }
                    else {
                        // Explicit cell bounds are indexed by row
                        if (this.icons[index] != null) {
                            GameCanvas.drawImage2(graphics, this.icons[index], this.cellXs[j] + (this.cellWidths[j] - this.icons[index].getWidth() - 1) / 2 + 1, this.cellYs[j] + (this.cellHeights[j] - this.icons[index].getHeight()) / 2 + 1);
                            graphics.setColor(markColor);
                            if (markColor > 0 && markColor != 16777215) {
                                graphics.fillRect(this.cellXs[j] + (this.cellWidths[j] - this.icons[index].getWidth() - 1) / 2 + 1 + 3, this.cellYs[j] + (this.cellHeights[j] - this.icons[index].getHeight()) / 2 + 1 + 5, 3, 3);
                            }
                        }
                        if (this.selected == index && MenuList.focused == this) {
                            if (this.pulsing) {
                                graphics.setColor(this.animTick % 255, this.animTick % 255, 0);
                                // In pulsing mode an outer frame 2 pixels larger is drawn as well,
                                // and the inner frame below then uses the same pulsing colour.
                                graphics.drawRoundRect(this.cellXs[j] - 1, this.cellYs[j], this.cellWidths[j] + 2, this.cellHeights[j] + 2, 3, 3);
                            }
                            else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(this.cellXs[j], this.cellYs[j] + 1, this.cellWidths[j], this.cellHeights[j], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    int labelOffset = 0;
                    graphics.setColor(16777215);
                    // Centring works across the whole grid width. For example, 3 columns of 35 and
                    // a 40-pixel label give (105 - 40) / 2 - 5 = 27.
                    if (this.align == 1 && index < this.labels.length) {
                        labelOffset = (this.cellWidth * this.columns - GameCanvas.measureText(this.labels[index], MainCanvas.smallFont)) / 2 - 5;
                    }
                    if (index < this.labels.length) {
                        if (GameCanvas.state == GameCanvas.STATE_TITLE) {
                            GameCanvas.drawOutlinedString(graphics, this.labels[index], cellX + offsetX + labelOffset + 3 + MainCanvas.titleLabelOffsetX, cellY + titleHeight - this.scrollOffset - MainCanvas.titleLabelLiftY - 9 + offsetY, 0, 16777215);
                        }
                        else {
                            // These menu and message states draw labels in colour 0 instead of the
                            // colour set above.
                            if (GameCanvas.state == GameCanvas.STATE_ABOUT || GameCanvas.state == GameCanvas.STATE_NEW_GAME || GameCanvas.state == GameCanvas.STATE_OPTION || GameCanvas.state == GameCanvas.STATE_GAME_OPTION || GameCanvas.state == GameCanvas.STATE_PAUSE || GameCanvas.state == GameCanvas.STATE_MESSAGE) {
                                graphics.setColor(0);
                            }
                            if (GameCanvas.state == GameCanvas.STATE_MESSAGE) {
                                // Only the message state adds textOffsetX, so the platform shift
                                // set earlier affects these labels alone.
                                graphics.drawString(this.labels[index], cellX + offsetX + 9 + labelOffset + 1 - 2 + this.textOffsetX, cellY + titleHeight - this.scrollOffset + 12 - MainCanvas.labelLiftY, 20);
                            }
                            else {
                                graphics.drawString(this.labels[index], cellX + offsetX + 9 + labelOffset + 1 - 2, cellY + titleHeight - this.scrollOffset + 12 - MainCanvas.labelLiftY, 20);
                            }
                            if (GameCanvas.state == GameCanvas.STATE_MESSAGE) {
                                // Tile the header strip across the frame, then draw its end caps
                                graphics.setClip(this.left - 1 - 3, this.top - 1, this.cellWidth * this.columns + 14 - 4, this.cellHeight * this.visibleRows + 8 + titleHeight + 8);
                                // Tiles are laid from left - 1 + 4 with one extra tile so the
                                // strip reaches the end. For example, a 119-pixel frame and
                                // 16-pixel tiles give 119 / 16 + 1 = 8 tiles, with the clip
                                // cutting off the overhang.
                                for (int l = 0; l < (this.cellWidth * this.columns + 14) / GameCanvas.panelImages[1].getWidth() + 1; ++l) {
                                    GameCanvas.drawIm(graphics, GameCanvas.panelImages[1], this.left - 1 + GameCanvas.panelImages[1].getWidth() * l + 4, this.top - 1, 0);
                                }
                                // The clip is widened to the full screen so the end caps, which
                                // sit at the frame edges, are not cut. It is restored afterwards
                                // only when the grid is clipped.
                                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                GameCanvas.drawIm(graphics, GameCanvas.panelImages[0], this.left - 1, this.top - 1, 0);
                                GameCanvas.drawIm(graphics, GameCanvas.panelImages[2], this.left - 1 + this.cellWidth * this.columns + 14 - GameCanvas.panelImages[2].getWidth(), this.top - 1, 0);
                                if (this.clipped) {
                                    graphics.setClip(this.left + 3, this.top + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
                                }
                            }
                        }
                    }
                    // Unlike the icon highlight, the label highlight depends on showCursor and not
                    // on focus, so an unfocused grid still shows its selected label.
                    if (this.selected == index && this.showCursor) {
                        if (this.align == 1 && index < this.labels.length) {
                            labelOffset = (this.cellWidth * this.columns - GameCanvas.measureText(this.labels[index], MainCanvas.smallFont)) / 2 - 5;
                        }
                        if (index < this.labels.length) {
                            if (GameCanvas.state == GameCanvas.STATE_TITLE) {
                                GameCanvas.drawOutlinedString(graphics, this.labels[index], cellX + offsetX + labelOffset + 3 + MainCanvas.titleLabelOffsetX, cellY + titleHeight - this.scrollOffset - MainCanvas.titleLabelLiftY - 9 + offsetY, 0, 16776960);
                            }
                            else if (GameCanvas.state != GameCanvas.STATE_MESSAGE) {
                                GameCanvas.drawOutlinedString(graphics, this.labels[index], cellX + offsetX + 9 + labelOffset + 1 - 2, cellY + titleHeight - this.scrollOffset + 11 - MainCanvas.labelLiftY, 0, 16776960);
                            }
                        }
                    }
                }
                // The hint for the selected cell is drawn 16 pixels above it. The hints array is
                // indexed like the labels and must cover the selected index.
                if (this.selected == j * this.columns + k && this.hints != null) {
                    GameCanvas.drawOutlinedString(graphics, this.hints[j * this.columns + k], cellX, cellY + titleHeight - 16 - MainCanvas.hintLiftY, 0, 16777215);
                }
            }
        }
        // Resetting the clip keeps later drawing by other code from being cut to this grid.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * Returns -1 for an empty grid or for a selection at or past itemCount, such as an empty slot
     * on a partial last row.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    /**
     * Does nothing while enabled is false. A fire key reports the selected index first, and the
     * same code then still goes through the movement switch.
     */
    public void keyPressed(final int keyCode) {
        if (this.enabled) {
            if (GameCanvas.isFireKey(keyCode) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
                this.dispatch(0, this.getSelectedIndex());
            }
            switch (keyCode) {
                case -4:
                case 54: {
                    // Moving forward needs more than one column; a single-column list ignores
                    // sideways keys.
                    if (this.columns <= 1) {
                        break;
                    }
                    // The limit is the last slot of the last row, which can lie past itemCount
                    // when that row is partial.
                    if (this.selected < this.rowCount * this.columns - 1) {
                        ++this.selected;
                        // In wrap mode, a step that lands on the first column of the next row is
                        // undone and reported as event -2.
                        if (this.wrap && this.selected % this.columns == 0) {
                            --this.selected;
                            this.dispatch(-2, 0);
                            break;
                        }
                        break;
                    }
                    else {
                        // Without wrap, moving forward from the last slot returns to item 0 at the
                        // top.
                        if (this.wrap) {
                            break;
                        }
                        this.selected = 0;
                        this.scrollRow = 0;
                        break;
                    }
                }
                case -3:
                case 52: {
                    if (this.columns <= 1) {
                        break;
                    }
                    // In wrap mode, pressing back on item 0 reports event -1, and the selection
                    // stays put.
                    if (this.selected == 0 && this.wrap) {
                        this.dispatch(-1, 0);
                    }
                    if (this.selected >= 1) {
                        --this.selected;
                        // In wrap mode, a step back onto the last column of the previous row is
                        // undone and reported as event -1.
                        if (this.wrap && this.selected % this.columns == this.columns - 1) {
                            ++this.selected;
                            this.dispatch(-1, 0);
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.wrap) {
                            break;
                        }
                        this.selected = this.itemCount - 1;
                        // Scrolls so the last rows fill the view. For example, 10 rows with 4
                        // visible gives scrollRow = 6, while 3 rows with 4 visible gives 0.
                        this.scrollRow = Math.max(0, this.rowCount - this.visibleRows);
                        break;
                    }
                }
                case -1:
                case 50: {
                    if (this.rowCount <= 1) {
                        break;
                    }
                    // The view scrolls up one row when the selection is in the upper half of the
                    // window. For example, with 4 visible rows, selected row 5 and scrollRow 4,
                    // the relative row is 1, which is at most 2, so scrollRow becomes 3.
                    if (this.scrollRow > 0 && this.selected / this.columns - this.scrollRow <= this.visibleRows / 2) {
                        --this.scrollRow;
                    }
                    if (this.selected >= this.columns) {
                        this.selected -= this.columns;
                        break;
                    }
                    if (this.wrap) {
                        break;
                    }
                    // Without wrap, moving up from the top row jumps to the last item and scrolls
                    // to the bottom, or to 0 when every row already fits.
                    this.selected = this.itemCount - 1;
                    if (this.visibleRows > this.rowCount) {
                        this.scrollRow = 0;
                        break;
                    }
                    this.scrollRow = this.rowCount - this.visibleRows;
                    break;
                }
                case -2:
                case 56: {
                    if (this.rowCount <= 1) {
                        break;
                    }
                    // The view scrolls down one row only while rows remain below the window and
                    // the selection is in its lower half.
                    if (this.rowCount - this.scrollRow > this.visibleRows && this.selected / this.columns - this.scrollRow >= this.visibleRows / 2) {
                        ++this.scrollRow;
                    }
                    // Moves down one row unless the selection is already on the last row.
                    if (this.selected < (this.rowCount - 1) * this.columns) {
                        this.selected += this.columns;
                        break;
                    }
                    if (this.wrap) {
                        break;
                    }
                    // Without wrap, moving down from the last row returns to item 0 at the top.
                    this.selected = 0;
                    this.scrollRow = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * A clipped grid drifts upward 2 pixels per call until its last rows are in view. With
     * 23-pixel cells, the offset reaches 24 after 12 calls, resets to 0 and the view advances one
     * row, so the drift ends with the offset back at 0.
     */
    public void update() {
        if (this.clipped && this.scrollRow < this.rowCount - this.visibleRows) {
            this.scrollOffset += 2;
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.scrollRow;
                this.scrollPhase = 0;
            }
        }
    }
}
