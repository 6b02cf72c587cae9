// Stand-in for Minecraft's MutableText (class_5250): a literal with style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) { this.content = content; }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(content);
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    /** visit(StyledVisitor, Style): own content with this style on the parent's, then the siblings. */
    @Override public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) {
        class_2583 s = style.method_27702(parent);
        Optional<T> r = visitor.accept(s, content);
        if (r.isPresent()) return r;
        for (class_2561 t : siblings) {
            r = t.method_27658(visitor, s);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> op) { style = op.apply(style); return this; }

    /** Stand-in only: styled with this colour. */
    public class_5250 color(int rgb) { return method_27694(s -> s.method_36139(rgb)); }

    @Override public boolean equals(Object o) {
        return o instanceof class_5250 t && t.content.equals(content) && t.style.equals(style) && t.siblings.equals(siblings);
    }
    /**
     * Leaves the style out of the hash, unlike Minecraft, which hashes content, style and
     * siblings; equal texts still hash alike.
     */
    @Override public int hashCode() { return content.hashCode() * 31 + siblings.hashCode(); }
    @Override public String toString() { return "literal{" + content + "}" + (siblings.isEmpty() ? "" : siblings.toString()); }
}
