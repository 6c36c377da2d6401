package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 extends MenuItem {
    public Listener jumpTarget;

    public final void refresh() {
        update();
    }

    public abstract void reset();

    public abstract void onLeave();

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void tick();

    public static final boolean isHeld(int i) {
        return Display.isKeyHeld(i);
    }

    public static final boolean isPressed(int i) {
        return Display.isKeyPressed(i);
    }

    public static final boolean isReleased(int i) {
        return Display.isKeyReleased(i);
    }
}
