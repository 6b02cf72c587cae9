// Stand-in for Minecraft's ClickableWidget (class_339): position, size, message, focus, active.
package net.minecraft;

public abstract class class_339 {
    private int x, y;
    protected int field_22758, field_22759;
    private class_2561 message;
    private boolean focused;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) { this.message = message; }
    public class_2561 method_25369() { return message; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    /**
     * This is always false, since nothing here sets focus, unlike the game's widget, which has a
     * focus setter.
     */
    public boolean method_25370() { return focused; }

    /** Draws its message (stand-in: recorded by the DrawContext). */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (field_22764 && message != null) ctx.method_25300(null, message.getString(), x + field_22758 / 2, y + (field_22759 - 8) / 2, -1);
    }
}
