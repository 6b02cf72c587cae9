// Stand-in for Minecraft's Util (class_156) with OperatingSystem (class_158): opening a path does nothing.
package net.minecraft;

import java.nio.file.Path;

public final class class_156 {
    private class_156() {}

    public static class_158 method_668() { return class_158.field_1133; }

    public enum class_158 {
        field_1133;

        /**
         * Does nothing, unlike Minecraft, which asks the system to open the path.
         */
        public void method_60932(Path path) {}
    }
}
