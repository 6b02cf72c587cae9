// Stand-in for Minecraft's Style (class_2583): immutable colour and click event (underline is not kept: nothing reads it).
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final class_5251 color;
    private final class_2558 clickEvent;

    private class_2583(class_5251 color, class_2558 clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public class_5251 method_10973() { return color; }
    public class_2558 method_10970() { return clickEvent; }

    public class_2583 method_36139(int rgb) { return new class_2583(class_5251.method_27717(rgb), clickEvent); }
    /**
     * The argument is ignored and this style is returned as is, unlike the game's Style, which
     * returns a copy with the underline flag set.
     */
    public class_2583 method_30938(Boolean u) { return this; }
    public class_2583 method_10958(class_2558 e) { return new class_2583(color, e); }

    /** withParent: unset values are taken from the parent. */
    public class_2583 method_27702(class_2583 p) {
        return new class_2583(color != null ? color : p.color, clickEvent != null ? clickEvent : p.clickEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(s.color, color) && Objects.equals(s.clickEvent, clickEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, clickEvent); }
}
