package dev.renvivex;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_4185;

import org.lwjgl.glfw.GLFW;

/**
 * UI kit for the settings screen: a linear or logarithmic slider and a keybind button with capture.
 */
public final class SettingsUi {

    private SettingsUi() {}

    /** Slider spec. */
    public record S(String label, double min, double max, Kind kind, DoubleSupplier get,
                    DoubleConsumer set, DoubleFunction<String> fmt, String help) {}

    /** Checkbox-style toggle: grouped visually with the sliders, boolean underneath. */
    public record T(String label, BooleanSupplier get, Runnable flip, String help) {}

    /** One tab of settings: its label and the rows it holds in top-to-bottom order. */
    public record Page(String name, List<S> sliders, List<T> toggles) {}

    public enum Kind { LINEAR, LOG, INT }

    public static DoubleFunction<String> money() {
        return v -> "$" + Money.fmt(v);
    }

    public static DoubleFunction<String> pct() {
        // Input is a fraction: 0.1234 shows as "12.3%".
        return v -> (Math.round(v * 1000) / 10.0) + "%";
    }

    public static DoubleFunction<String> ms() {
        // 1500 shows as "1.5s", and 999 shows as "999ms".
        return v -> v >= 1000 ? (Math.round(v / 100) / 10.0) + "s" : Math.round(v) + "ms";
    }

    public static DoubleFunction<String> sec() {
        return v -> Math.round(v) + "s";
    }

    public static DoubleFunction<String> min() {
        return v -> v <= 0 ? "off" : Math.round(v) + " min";
    }

    public static DoubleFunction<String> num() {
        return v -> String.valueOf(Math.round(v));
    }

    public static DoubleFunction<String> times() {
        return v -> (Math.round(v * 10) / 10.0) + "x";
    }

    public static DoubleFunction<String> hours() {
        return v -> v + "h";
    }

    /**
     * The settings slider with its label built in: the value prints onto the sliding button
     * ("Orders tick: 16s"). Positions map linearly or logarithmically onto [min,max].
     */
    public static final class ValueSlider extends class_357 {
        public final S s;
        private final Runnable onTouch;

        public ValueSlider(int x, int y, int w, int h, S s, Runnable onTouch) {
            // The starting position comes from the stored value, clamped into [min,max].
            super(x, y, w, h, class_2561.method_43473(), toSlider(s.get().getAsDouble(), s));
            this.s = s;
            this.onTouch = onTouch;
            // Sets the label at once, so it shows the value before any drag.
            method_25346();
        }

        private static double toSlider(double v, S s) {
            v = Math.max(s.min(), Math.min(s.max(), v));
            // The log mapping needs min > 0. With min 1, max 1000 and v 10: log 10 / log 1000 =
            // 1/3.
            if (s.kind() == Kind.LOG)
                return Math.log(v / s.min()) / Math.log(s.max() / s.min());
            return (v - s.min()) / (s.max() - s.min());
        }

        private double current() {
            double v;
            if (s.kind() == Kind.LOG) {
                v = s.min() * Math.pow(s.max() / s.min(), field_22753);
                // Example: 1234 has a magnitude of 100, so it rounds to 1200.
                double mag = Math.pow(10, Math.floor(Math.log10(v)) - 1);   // ~2 significant digits
                v = Math.round(v / mag) * mag;
            } else {
                v = s.min() + (s.max() - s.min()) * field_22753;
                // INT sliders give whole numbers. Linear sliders keep 3 decimals.
                v = s.kind() == Kind.INT ? Math.round(v)
                        : Math.round(v * 1000) / 1000.0;
            }
            return v;
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(s.label() + ": "
                    + s.fmt().apply(current())));
        }

        @Override
        protected void method_25344() {
            s.set().accept(current());
            Config.save();                        // live-apply: no save button to forget
            onTouch.run();
        }

    }

    /** Key states at the last poll, indexed by GLFW key code up to 348. */
    private static final boolean[] WAS_DOWN = new boolean[GLFW.GLFW_KEY_LAST + 1];

    /**
     * Only one key button can wait for a press at a time.
     */
    private static KeyButton capturing;

    /** True while a key button is waiting for a key press. */
    public static boolean capturing() { return capturing != null; }

    /** Rebinding a key: click the button, press any key, done. */
    public static final class KeyButton {
        private final class_304 mapping;
        private final String label;
        public final class_4185 button;

        private KeyButton(int x, int y, int w, int h, String label, class_304 mapping) {
            this.mapping = mapping;
            this.label = label;
            this.button = class_4185.method_46430(class_2561.method_43473(), b -> begin())
                    .method_46434(x, y, w, h).method_46431();
            refresh();
        }

        private void begin() {
            capturing = this;
            // Snapshot keys already held so only a fresh press completes the capture.
            long win = GLFW.glfwGetCurrentContext();
            // Without a window every key reads as up, so any key already held completes the
            // capture.
            for (int k = GLFW.GLFW_KEY_SPACE; k <= GLFW.GLFW_KEY_LAST; k++)
                WAS_DOWN[k] = win != 0 && GLFW.glfwGetKey(win, k) == GLFW.GLFW_PRESS;
            refresh();
        }

        public void refresh() {
            if (capturing == this) {
                button.method_25355(class_2561.method_43470(label + ": §e> press a key <"));
                return;
            }
            // The unknown key stands for "not bound".
            boolean none = mapping == null || KeyBindingHelper.getBoundKeyOf(mapping).equals(class_3675.field_16237);
            String name = none ? "" : KeyBindingHelper.getBoundKeyOf(mapping).method_27445().getString();
            button.method_25355(class_2561.method_43470(label + ": " + (none ? "§7not set" : "§b" + name)));
        }

    }

    /** Builds a key button and returns its widget. */
    public static class_4185 keyButton(
            int x, int y, int w, int h, String label, class_304 mapping) {
        return new KeyButton(x, y, w, h, label, mapping).button;
    }

    /** Polled each screen frame: detects the first fresh key press after an armed capture. */
    public static void pollCapture() {
        KeyButton k = capturing;
        // A button with no mapping never completes a capture.
        if (k == null || k.mapping == null) return;
        long win = GLFW.glfwGetCurrentContext();
        if (win == 0) return;
        // Any key counts, modifiers included.
        for (int key = GLFW.GLFW_KEY_SPACE; key <= GLFW.GLFW_KEY_LAST; key++) {
            boolean down = GLFW.glfwGetKey(win, key) == GLFW.GLFW_PRESS;
            if (down && !WAS_DOWN[key]) {
                class_3675.class_306 bound = (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_ESCAPE)
                        ? class_3675.field_16237 : class_3675.class_307.field_1668.method_1447(key);
                k.mapping.method_1422(bound);
                // Rebuild the key lookup and save the options, as unbind does.
                class_304.method_1426();
                class_310.method_1551().field_1690.method_1640();
                // Cleared before refresh so the button shows the new bind instead of the prompt.
                capturing = null;
                k.refresh();
                return;                            // Backspace or Escape clears the bind
            }
            // A key held across frames counts as pressed only once.
            WAS_DOWN[key] = down;
        }
    }

    /** Clears the bind, disarming any capture on it, and saves the options. */
    public static void unbind(class_304 mapping) {
        if (mapping == null) return;
        // Disarming first stops a pending capture from binding a key straight after the bind is
        // cleared.
        if (capturing != null && capturing.mapping == mapping) capturing = null;
        mapping.method_1422(class_3675.field_16237);
        class_304.method_1426();   // rebuild the key lookup so the old bind stops firing
        class_310.method_1551().field_1690.method_1640();              // persist immediately
    }

    /** Screen closed or opened mid-capture: disarm the pending capture. */
    public static void cancelCapture() {
        KeyButton k = capturing;
        capturing = null;
        if (k != null) k.refresh();
    }
}
