// Stand-in for Minecraft's DrawContext (class_332): nothing is drawn; strings and fills are recorded.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** Stand-in only: every string drawn, in order. */
    public final List<String> drawn = new ArrayList<>();
    /** Stand-in only: every fill as {x1, y1, x2, y2, color}. */
    public final List<int[]> fills = new ArrayList<>();

    public void method_25300(class_327 tr, String text, int centerX, int y, int color) { drawn.add(text); }
    public int method_25303(class_327 tr, String text, int x, int y, int color) { drawn.add(text); return x + width(text); }
    public void method_25294(int x1, int y1, int x2, int y2, int color) { fills.add(new int[]{x1, y1, x2, y2, color}); }

    private static int width(String s) { return new class_327().method_1727(s); }
}
