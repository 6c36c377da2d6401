/*
 * Lets one or two players spell a name of up to four characters by scrolling a character strip
 * under a fixed highlight cell and picking characters into the name. reset loads the name and
 * wraps the strip position, tick moves the strip with accelerating smooth scroll and keeps
 * charOffset inside the charset, and handleInput writes, deletes and confirms characters. paint
 * draws the two highlight boxes, the labels and the strip shifted by the sub-cell scroll.
 * Confirmed names go into the shared static playerNames; in game mode 2 the screen runs once per
 * player before a new game starts, and otherwise it moves on to rivalScreen.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen extends MenuList {

    /**
     * Shared across screens; handleInput stores trimmed names here and falls back to these
     * defaults when a name is left blank.
     */
    public static String[] playerNames = {"P 1", "P 2"};

    public static int playerIndex = 0;

    /**
     * Kept at four characters while editing, padded with spaces; handleInput copies it into the
     * four-slot nameChars.
     */
    public String currentName = "      ";

    /**
     * Scratch buffer for building the edited name, one slot per name position.
     */
    private static char[] nameChars = new char[4];

    /**
     * Index into the doubled charset of the first character shown; reset and tick wrap it into 0
     * to charsetLength - 1.
     */
    public int charOffset = 0;
    /**
     * Next name position to write, from 0 to 4; 4 means the name is full.
     */
    public int cursorPos = 0;
    public int[] rankings = new int[4];
    public int cellWidth;
    /**
     * Strip cell under the highlight box; its character is the one picked.
     */
    public int centerIndex;

    public int highlightColor = 8355839;

    private Font fontRenderer;

    public Label titleLabel;

    public Label playerLabel;

    public Label nameLabel;

    private String charset;
    private int charsetLength;
    /**
     * Window of the doubled charset starting at charOffset.
     */
    private String visibleChars;
    private Rect cursorRect;
    private int visibleCount;
    private MenuItem selector;
    private boolean nameLoaded;
    /**
     * Sub-cell scroll position in fixed point with 16 fractional bits; paint shifts the strip by
     * its whole part.
     */
    private static int scrollOffset = 0;
    private static int scrollDirection = 0;
    /**
     * Scroll speed, multiplied by frameDelta each tick; it rises with each cell scrolled while the
     * key stays held, and drops back to 3145728 when scrolling stops.
     */
    private static int scrollAccel = 3145728;

    public NameEntryScreen() {
        // Nine rows, laid out in setup.
        super(9);
        this.centerIndex = 0;
        this.charset = "";
        this.charsetLength = 0;
        this.cursorRect = new Rect(0, 0, 0, 0);
        this.selector = new MenuItem();
        this.nameLoaded = false;
        for (int i = 0; i < 4; i++) {
            this.rankings[i] = -1;
        }
    }

    @Override
    public final void setup() {
        this.fontRenderer = GameScreen.menuFont;
        // One cell per character, as wide as the font's line height.
        this.cellWidth = this.fontRenderer.lineHeight();
        this.titleLabel = new Label(this.fontRenderer, "ENTER NAME");
        this.playerLabel = new Label(this.fontRenderer, "PLAYER 1");
        this.nameLabel = new Label(this.fontRenderer, this.currentName, this.fontRenderer.lineHeight());
        this.selector.bounds.height = this.fontRenderer.ascent();
        setRow(0, 1, -1, 0);
        setRow(1, 1, 1, 0);
        setRow(2, 1, -1, 0);
        setRow(3, 1, 1, 0);
        setRow(4, 1, -1, 0);
        setRow(5, 1, 1, 0);
        setRow(6, 1, -1, 0);
        setRow(7, 1, 1, 0);
        setRow(8, 1, 1, 0);
        place(0, 0, this.titleLabel, -1, 0);
        place(2, 0, this.playerLabel, -1, 0);
        place(4, 0, this.nameLabel, -1, 0);
        place(6, 0, this.selector, 1, 0);
        // Lays out the rows so the selector bounds exist before update copies them into
        // cursorRect.
        update();
    }

    @Override
    public final void onLeave() {
    }

    @Override
    public final void update() {
        super.update();
        this.cursorRect.x = 0;
        this.cursorRect.y = this.selector.bounds.y;
        this.cursorRect.width = this.selector.bounds.width;
        this.cursorRect.height = this.selector.bounds.height;
        // A width of 176 with cellWidth 16 gives 11 visible cells and centre cell 5.
        this.visibleCount = this.bounds.width / this.cellWidth;
        this.centerIndex = (this.bounds.width / this.cellWidth) / 2;
    }

    @Override
    public final void reset() {
        playerIndex = 0;
        this.charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&()*+.:;<=>[]";
        this.charsetLength = this.charset.length();
        // The 53-character set is doubled so a substring from any offset below charsetLength can
        // run past the end and wrap round; a window of visibleCount + 6 fits from the last offset,
        // 52, only while visibleCount is at most 48.
        this.charset = new StringBuffer().append(this.charset).append(this.charset).toString();
        this.visibleChars = this.charset.substring(this.charOffset, this.charOffset + this.visibleCount + 6);
        // When nameLoaded is set, the current name is kept; otherwise the stored name is padded or
        // cut to exactly four characters.
        if (!this.nameLoaded) {
            this.currentName = playerNames[playerIndex];
            while (this.currentName.length() < 4) {
                this.currentName = new StringBuffer().append(this.currentName).append(" ").toString();
            }
            while (this.currentName.length() > 4) {
                this.currentName = this.currentName.substring(0, 4);
            }
        }
        this.nameLoaded = false;
        this.titleLabel.setText("ENTER NAME");
        this.playerLabel.setText("PLAYER 1");
        this.nameLabel.setText(this.currentName);
        update();
        this.cursorPos = 0;
        // Starts the strip with the first charset character under the highlight cell; centreIndex
        // 5 gives -5, which wraps to 48.
        this.charOffset = 0 - this.centerIndex;
        // wrap the offset into the charset range
        while (this.charOffset < 0) {
            // Adding charsetLength - 1 and then 1 adds one whole charset length per pass.
            this.charOffset += this.charsetLength - 1;
            this.charOffset++;
        }
        while (this.charOffset > this.charsetLength - 1) {
            this.charOffset -= this.charsetLength - 1;
            this.charOffset--;
        }
        this.visibleChars = this.charset.substring(this.charOffset, this.charOffset + this.visibleCount);
        this.cursorRect.width = this.fontRenderer.stringWidth(this.visibleChars);
    }

    @Override
    public final void paint(Graphics graphics) {
        // ProgressBar narrows the clip and sets this flag, so the clip is reopened to an area
        // covering the screen before drawing.
        if (ImageStrip.clipDirty) {
            graphics.setClip(0, 0, Display.screenWidth * 2, Display.screenHeight * 2);
            ImageStrip.clipDirty = false;
        }
        short nameHeight = this.nameLabel.bounds.height;
        // x of the centre strip cell: one cell width per index, plus font spacing between cells.
        int xc = this.bounds.x + (this.cellWidth * this.centerIndex) + ((this.centerIndex - 1) * this.fontRenderer.spacingX);
        graphics.setColor(0);
        // Each box is a black rectangle with a highlight rectangle inset by one pixel on top,
        // leaving a dark edge.
        graphics.fillRect(xc - 1, (this.bounds.y + this.cursorRect.y) - Display.scale(2), this.cellWidth, (nameHeight + Display.scale(4)) - 2);
        graphics.setColor(this.highlightColor);
        graphics.fillRect(xc, ((this.bounds.y + this.cursorRect.y) - Display.scale(2)) + 1, this.cellWidth - 2, (nameHeight + Display.scale(4)) - 4);
        // The second box marks the name position about to be written.
        int x = this.bounds.x + this.nameLabel.bounds.x + (this.cursorPos * this.cellWidth) + ((this.cursorPos - 1) * this.fontRenderer.spacingX);
        graphics.setColor(0);
        graphics.fillRect(x - 1, (this.bounds.y + this.nameLabel.bounds.y) - Display.scale(2), this.cellWidth, (nameHeight + Display.scale(4)) - 2);
        graphics.setColor(this.highlightColor);
        graphics.fillRect(x, ((this.bounds.y + this.nameLabel.bounds.y) - Display.scale(2)) + 1, this.cellWidth - 2, (nameHeight + Display.scale(4)) - 4);
        super.paint(graphics);
        short savedX = this.cursorRect.x;
        // Shifts the strip by the whole part of scrollOffset, rounding toward zero for negative
        // offsets rather than flooring.
        this.cursorRect.x = (short) (this.cursorRect.x + ((short) (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16)));
        // cursorRect moves to screen coordinates only for the draw and is then restored, so
        // between frames it stays relative to the screen's bounds.
        this.cursorRect.translate(this.bounds);
        this.fontRenderer.drawText(graphics, this.visibleChars, this.cursorRect.x, this.cursorRect.y, this.cursorRect, this.cellWidth);
        this.cursorRect.untranslate(this.bounds);
        this.cursorRect.x = savedX;
    }

    @Override
    public final void tick() {
        super.tick();
        boolean scrollKeyHeld = Scene.isHeld(6);
        if (Scene.isHeld(2)) {
            scrollDirection = 1;
        }
        if (Scene.isHeld(4)) {
            scrollDirection = -1;
        }
        // One cell plus spacing, in the same 16-bit fixed point as scrollOffset, keeping the sign
        // through the shift.
        int cellStep = this.cellWidth + this.fontRenderer.spacingX < 0 ? -(-(this.cellWidth + this.fontRenderer.spacingX) << 16) : (this.cellWidth + this.fontRenderer.spacingX) << 16;
        if (scrollDirection != 0) {
            if (scrollDirection == 1) {
                scrollOffset += Fixed.mul(Application.frameDelta, scrollAccel);
            } else {
                scrollOffset -= Fixed.mul(Application.frameDelta, scrollAccel);
            }
            // Each whole cell crossed decrements charOffset; if the scroll key is no longer held
            // the strip stops at this cell, otherwise the speed steps 3145728, 4718592, 6291456,
            // 7864320, 9437184 and stays there.
            while (scrollOffset > cellStep) {
                scrollOffset -= cellStep;
                this.charOffset--;
                if (!scrollKeyHeld) {
                    scrollDirection = 0;
                    scrollOffset = 0;
                } else if (scrollAccel < 8388608) {
                    scrollAccel += 1572864;
                }
            }
            while (scrollOffset < 0) {
                scrollOffset += cellStep;
                this.charOffset++;
                if (!scrollKeyHeld) {
                    scrollDirection = 0;
                    scrollOffset = 0;
                    // Releasing while scrolling this way undoes the increment just made, so
                    // charOffset ends where it was before the cell was crossed.
                    this.charOffset--;
                } else if (scrollAccel < 8388608) {
                    scrollAccel += 1572864;
                }
            }
        }
        // Any stop restores the starting speed for the next scroll.
        if (scrollDirection == 0) {
            scrollAccel = 3145728;
        }
        while (this.charOffset < 0) {
            this.charOffset += this.charsetLength - 1;
            this.charOffset++;
        }
        while (this.charOffset > this.charsetLength - 1) {
            this.charOffset -= this.charsetLength - 1;
            this.charOffset--;
        }
        // The window is six characters wider than visibleCount, so charOffset + visibleCount + 6
        // must stay within the doubled charset.
        this.visibleChars = this.charset.substring(this.charOffset, this.charOffset + this.visibleCount + 6);
        this.cursorRect.width = this.fontRenderer.stringWidth(this.visibleChars);
    }

    public final void handleInput() {
        if (Scene.isPressed(16)) {
            // The name is full, so further picks are ignored.
            if (this.cursorPos == 4) {
                return;
            }
            // Writing at position 0 starts a fresh name from four blanks instead of editing the
            // old one.
            if (this.cursorPos == 0) {
                "      ".getChars(0, 4, nameChars, 0);
            } else {
                this.currentName.getChars(0, this.currentName.length(), nameChars, 0);
            }
            // Picks the character under the highlight cell.
            nameChars[this.cursorPos] = this.visibleChars.charAt(this.centerIndex);
            this.currentName = new String(nameChars);
            this.cursorPos = Fixed.clamp(this.cursorPos + 1, 0, 4);
            this.nameLabel.setText(this.currentName);
        }
        if (Scene.isPressed(32768)) {
            // A blank name falls back to P 1 or P 2 for this player.
            if (this.currentName.trim().length() > 0) {
                playerNames[playerIndex] = this.currentName.trim();
            } else {
                playerNames[playerIndex] = playerIndex == 0 ? "P 1" : "P 2";
            }
            // Game mode 2 takes a name from both players: after player 1 the screen stays and
            // loads player 2's name, and after player 2 a new game starts.
            if (GameMidlet.selectedGame == 2) {
                if (playerIndex == 1) {
                    GameMidlet.instance.goBack(true);
                    GameMidlet.instance.startNewGame();
                    return;
                }
                playerIndex++;
                this.cursorPos = 0;
                this.playerLabel.setText("PLAYER 2");
                this.nameLabel.setText(playerNames[playerIndex]);
                this.currentName = playerNames[playerIndex];
                // Player 2's name is padded or cut to four characters, as in reset.
                while (this.currentName.length() < 4) {
                    this.currentName = new StringBuffer().append(this.currentName).append(" ").toString();
                }
                while (this.currentName.length() > 4) {
                    this.currentName = this.currentName.substring(0, 4);
                    return;
                }
                return;
            }
            // Other modes take one name and go on to rivalScreen.
            GameMidlet.instance.goBack(true);
            GameMidlet.instance.pushScene(GameMidlet.rivalScreen, true);
        } else if (Scene.isPressed(65536)) {
            // At position 0 the delete key clears the whole name; otherwise it steps back one
            // place and blanks that character.
            if (this.cursorPos == 0) {
                "      ".getChars(0, 4, nameChars, 0);
            } else {
                this.cursorPos = Fixed.clamp(this.cursorPos - 1, 0, 3);
                this.currentName.getChars(0, this.currentName.length(), nameChars, 0);
                nameChars[this.cursorPos] = ' ';
            }
            this.currentName = new String(nameChars);
            this.nameLabel.setText(this.currentName);
        }
    }
}
