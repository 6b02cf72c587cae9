// Stand-in for Minecraft's Text (class_2561): literal content with a style and siblings.
package net.minecraft;

public interface class_2561 extends class_5348 {
    String getString();

    static class_5250 method_43470(String text) { return new class_5250(text == null ? "null" : text); }
    static class_5250 method_43473() { return new class_5250(""); }
}
