// Stand-in for Minecraft's InputUtil (class_3675) with Key (class_306) and Type (class_307): interned keys by (type, code).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_3675 {
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {}

    public enum class_307 {
        field_1668;

        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        /** createFromCode. */
        public class_306 method_1447(int code) { return keys.computeIfAbsent(code, c -> new class_306(c)); }
    }

    public static final class class_306 {
        private final int code;

        private class_306(int code) { this.code = code; }

        /** getLocalizedText: a readable key name ("K", "Left Shift", "F5"). */
        public class_2561 method_27445() { return class_2561.method_43470(name()); }

        /**
         * These are fixed English names, whereas the game builds key names from translations and
         * the keyboard layout.
         */
        private String name() {
            if (code < 0) return "Not bound";
            if (code >= 65 && code <= 90 || code >= 48 && code <= 57) return String.valueOf((char) code);
            if (code >= 290 && code <= 314) return "F" + (code - 289);
            if (code >= 320 && code <= 329) return "Keypad " + (code - 320);
            return switch (code) {
                case 32 -> "Space"; case 39 -> "'"; case 44 -> ","; case 45 -> "-"; case 46 -> "."; case 47 -> "/";
                case 59 -> ";"; case 61 -> "="; case 91 -> "["; case 92 -> "\\"; case 93 -> "]"; case 96 -> "`";
                case 256 -> "Escape"; case 257 -> "Enter"; case 258 -> "Tab"; case 259 -> "Backspace"; case 260 -> "Insert";
                case 261 -> "Delete"; case 262 -> "Right Arrow"; case 263 -> "Left Arrow"; case 264 -> "Down Arrow"; case 265 -> "Up Arrow";
                case 266 -> "Page Up"; case 267 -> "Page Down"; case 268 -> "Home"; case 269 -> "End"; case 280 -> "Caps Lock";
                case 340 -> "Left Shift"; case 341 -> "Left Control"; case 342 -> "Left Alt"; case 344 -> "Right Shift";
                case 345 -> "Right Control"; case 346 -> "Right Alt"; case 348 -> "Menu";
                default -> "Key " + code;
            };
        }
    }
}
