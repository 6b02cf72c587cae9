// Stand-in for Minecraft's ItemEnchantmentsComponent (class_9304): enchantment entry -> level (immutable).
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_9304 {
    public static final class_9304 field_49385 = new class_9304(Map.of());
    private final Map<class_6880<class_1887>, Integer> levels;

    private class_9304(Map<class_6880<class_1887>, Integer> levels) { this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels)); }

    public Set<class_6880<class_1887>> method_57534() { return levels.keySet(); }
    public int method_57536(class_6880<class_1887> e) { return levels.getOrDefault(e, 0); }

    /** Stand-in only: a copy with one more (or a changed) level. */
    public class_9304 with(class_6880<class_1887> e, int level) {
        Map<class_6880<class_1887>, Integer> m = new LinkedHashMap<>(levels);
        m.put(e, level);
        return new class_9304(m);
    }

    @Override public boolean equals(Object o) { return o instanceof class_9304 c && c.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
