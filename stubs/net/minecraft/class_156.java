// Stand-in for Minecraft's Util (class_156) with OperatingSystem (class_158): "opening" a path only records it.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    private class_156() {}

    public static class_158 method_668() { return class_158.field_1133; }

    public enum class_158 {
        field_1133;

        /** Stand-in only: what was opened. */
        public static final List<String> opened = new CopyOnWriteArrayList<>();

        public void method_60932(Path path) { opened.add(String.valueOf(path)); }
        public void method_670(String uri) { opened.add(uri); }
    }
}
