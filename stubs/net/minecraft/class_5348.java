// Stand-in for Minecraft's StringVisitable (class_5348): styled visiting of text segments.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }

    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);
}
