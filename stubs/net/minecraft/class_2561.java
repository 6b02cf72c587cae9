// Stand-in for Minecraft's Text (class_2561): literal content with a style and siblings.
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    String getString();
    class_2583 method_10866();
    List<class_2561> method_10855();

    default class_5250 method_27661() { return class_5250.copyOf(this); }

    static class_5250 method_43470(String text) { return new class_5250(text == null ? "null" : text); }
    static class_5250 method_43473() { return new class_5250(""); }
    static class_2561 method_30163(String text) { return method_43470(text); }
    /** translatable: the stand-in has no language, so the key itself is the text. */
    static class_5250 method_43471(String key) { return new class_5250(key); }
}
