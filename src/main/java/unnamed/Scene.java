/*
 * Abstract menu item for a full screen: subclasses supply reset, leave, update, paint and tick
 * hooks, and the key queries pass a bit mask straight to Display's held, pressed and released
 * checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene extends MenuItem {
    public Listener listener;

    public final void refresh() {
        update();
    }

    public abstract void reset();

    public abstract void onLeave();

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void tick();

    public static final boolean isHeld(int mask) {
        return Display.isKeyHeld(mask);
    }

    public static final boolean isPressed(int mask) {
        return Display.isKeyPressed(mask);
    }

    public static final boolean isReleased(int mask) {
        return Display.isKeyReleased(mask);
    }
}
