/*
 * Draws a bordered track with a bar whose offset and length are progress and fillRange as
 * fractions of maxValue, across the width when orientation is 1 and down the height otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends MenuItem {
    private int orientation;

    /**
     * Total range; together with fillRange it sets what share of the track the bar covers.
     */
    public int maxValue = Display.screenHeight;

    public int progress = 0;

    public int fillRange = Display.screenHeight;
    public int borderColor = -5263441;
    public int backColor = -5263441;
    public int barColor = -1;
    public int borderWidth = 1;
    public boolean visible = true;

    public ProgressBar(int orientation) {
        this.orientation = orientation;
    }

    public final void setProgress(int value) {
        // Clamps so that progress + fillRange never exceeds maxValue, keeping the bar inside the
        // track.
        this.progress = Fixed.clamp(value, 0, this.maxValue - this.fillRange);
    }

    @Override
    public final void paint(Graphics graphics) {
        // When the bar would be longer than the range or the range is empty, nothing is drawn and
        // visible is cleared; this also keeps the divisions below from dividing by zero.
        if (this.maxValue < this.fillRange || this.maxValue <= 0) {
            this.visible = false;
            return;
        }
        graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        // Tells the next drawer that the clip was narrowed to this bar.
        ImageStrip.clipDirty = true;
        graphics.setColor(this.borderColor);
        for (int i = 0; i < this.borderWidth; i++) {
            graphics.drawRect(this.bounds.x + i, this.bounds.y + i, (this.bounds.width - 1) - (i * 2), (this.bounds.height - 1) - (i * 2));
        }
        graphics.setColor(this.backColor);
        graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - (this.borderWidth * 2), this.bounds.height - (this.borderWidth * 2));
        graphics.setColor(this.barColor);
        if (this.orientation == 1) {
            // A width of 100 with border 1 leaves a 98-pixel track; maxValue 300, fillRange 100
            // and progress 200 give offset 200*98/300 = 65 and length 100*98/300 = 32, both
            // truncated.
            graphics.fillRect(this.bounds.x + this.borderWidth + ((this.progress * (this.bounds.width - (this.borderWidth * 2))) / this.maxValue), this.bounds.y + this.borderWidth, (this.fillRange * (this.bounds.width - (this.borderWidth * 2))) / this.maxValue, this.bounds.height - (this.borderWidth * 2));
        } else {
            graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + ((this.progress * (this.bounds.height - (this.borderWidth * 2))) / this.maxValue), this.bounds.width - (this.borderWidth * 2), (this.fillRange * (this.bounds.height - (this.borderWidth * 2))) / this.maxValue);
        }
        this.visible = true;
    }
}
