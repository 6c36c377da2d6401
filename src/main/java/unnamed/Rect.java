/*
 * Holds a rectangle in 16-bit coordinates, with translate and untranslate shifting its origin by
 * another rectangle's origin and back.
 */
package unnamed;

public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Each value is cast to short, so anything outside the 16-bit range wraps.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    public final void translate(Rect rect) {
        this.x = (short) (this.x + rect.x);
        this.y = (short) (this.y + rect.y);
    }

    /**
     * Subtracts what translate added, so a pair of calls with the same rect restores x and y.
     */
    public final void untranslate(Rect rect) {
        this.x = (short) (this.x - rect.x);
        this.y = (short) (this.y - rect.y);
    }
}
