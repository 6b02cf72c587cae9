// Stand-in for Minecraft's RegistryEntry (class_6880) and its Reference (class_6883): a registered value with its id.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();
    String method_55840();

    final class class_6883<T> implements class_6880<T> {
        private final String id;
        private final T value;

        public class_6883(String id, T value) {
            this.id = class_2960.method_60654(id).toString();
            this.value = value;
        }

        @Override public T comp_349() { return value; }
        @Override public String method_55840() { return id; }
        @Override public boolean equals(Object o) { return o instanceof class_6883<?> r && r.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return "Reference{" + id + "}"; }
    }
}
