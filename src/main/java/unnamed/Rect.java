package unnamed;

public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect(int i, int i2, int i3, int i4) {
        this.x = (short) i;
        this.y = (short) i2;
        this.width = (short) i3;
        this.height = (short) i4;
    }

    public final void translate(Rect rect) {
        this.x = (short) (this.x + rect.x);
        this.y = (short) (this.y + rect.y);
    }

    public final void untranslate(Rect rect) {
        this.x = (short) (this.x - rect.x);
        this.y = (short) (this.y - rect.y);
    }
}
