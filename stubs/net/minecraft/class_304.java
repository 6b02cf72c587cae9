// Stand-in for Minecraft's KeyBinding (class_304): bound key, press counting and the code lookup.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private static final Map<class_3675.class_306, class_304> BY_KEY = new HashMap<>();

    private final String translationKey, category;
    private final class_3675.class_306 defaultKey;
    /** Stand-in only: the bound key (read by Fabric's KeyBindingHelper.getBoundKeyOf). */
    public class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        ALL.add(this);
        synchronized (BY_KEY) { BY_KEY.put(boundKey, this); }
    }

    public class_304(String translationKey, int code, String category) { this(translationKey, class_3675.class_307.field_1668, code, category); }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() { return pressed; }
    public String method_1431() { return translationKey; }
    public String method_1423() { return category; }
    public class_3675.class_306 method_1429() { return defaultKey; }
    public void method_1422(class_3675.class_306 key) { boundKey = key; }
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** onKeyPressed: counts a press for every binding bound to the key. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 b : ALL) if (b.boundKey.equals(key)) b.timesPressed++;
    }

    /** setKeyPressed. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 b : ALL) if (b.boundKey.equals(key)) b.pressed = pressed;
    }

    /** updateKeysByCode: rebuilds the key -> binding lookup. */
    public static void method_1426() {
        synchronized (BY_KEY) {
            BY_KEY.clear();
            for (class_304 b : ALL) BY_KEY.put(b.boundKey, b);
        }
    }
}
