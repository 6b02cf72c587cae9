// Stand-in for Minecraft's Style (class_2583): immutable colour, bold/italic/underline and click event.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold, italic, underlined;
    private final class_2558 clickEvent;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, class_2558 clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public class_5251 method_10973() { return color; }
    public class_2558 method_10970() { return clickEvent; }
    public boolean method_10984() { return bold == Boolean.TRUE; }
    public boolean method_10966() { return italic == Boolean.TRUE; }
    public boolean method_10965() { return underlined == Boolean.TRUE; }
    public boolean method_10967() { return this.equals(field_24360); }

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, clickEvent); }
    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); }
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, clickEvent); }
    public class_2583 method_10978(Boolean i) { return new class_2583(color, bold, i, underlined, clickEvent); }
    public class_2583 method_30938(Boolean u) { return new class_2583(color, bold, italic, u, clickEvent); }
    public class_2583 method_10958(class_2558 e) { return new class_2583(color, bold, italic, underlined, e); }

    /** withParent: unset values are taken from the parent. */
    public class_2583 method_27702(class_2583 p) {
        return new class_2583(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
                underlined != null ? underlined : p.underlined, clickEvent != null ? clickEvent : p.clickEvent);
    }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
                && Objects.equals(s.underlined, underlined) && Objects.equals(s.clickEvent, clickEvent);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, clickEvent); }
}
