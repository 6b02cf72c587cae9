// Stand-in for Minecraft's SliderWidget (class_357): a value in [0,1]; setValue applies and updates the label.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();
    protected abstract void method_25344();

    /** setValue (private in the real class): clamps, applies if changed, updates the message. */
    public void method_25347(double value) {
        double old = field_22753;
        field_22753 = Math.max(0, Math.min(1, value));
        if (old != field_22753) method_25344();
        method_25346();
    }
}
