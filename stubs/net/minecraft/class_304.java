// Stand-in for Minecraft's KeyBinding (class_304): bound key and press counting.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    /** Stand-in only: the bound key (read by Fabric's KeyBindingHelper.getBoundKeyOf). */
    public class_3675.class_306 boundKey;
    private int timesPressed;

    /**
     * The translation key and category are dropped here, while the game's KeyBinding keeps both.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.boundKey = type.method_1447(code);
        ALL.add(this);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_1422(class_3675.class_306 key) { boundKey = key; }

    /** onKeyPressed: counts a press for every binding bound to the key. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 b : ALL) if (b.boundKey.equals(key)) b.timesPressed++;
    }

    /** updateKeysByCode: nothing to rebuild, the stand-in looks bindings up by their bound key at each press. */
    public static void method_1426() {}
}
