// Stand-in for Minecraft's ItemStack (class_1799): item, count and data components, plus stand-in-only builders for tests and the server side.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.byId("minecraft:air"), 0, new HashMap<>());

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components;

    private class_1799(class_1792 item, int count, Map<class_9331<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    /** Stand-in only: a stack of an item id ("diamond" or "minecraft:diamond"). */
    public class_1799(String itemId, int count) { this(class_1792.byId(itemId), count, new HashMap<>()); }

    public boolean method_7960() { return this == field_8037 || count <= 0 || item.id.method_12832().equals("air"); }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { if (this != field_8037) this.count = count; }
    public void method_7933(int n) { method_7939(count + n); }
    public void method_7934(int n) { method_7939(count - n); }

    /** split: takes up to n items off this stack into a new one. */
    public class_1799 method_7971(int n) {
        int k = Math.min(n, method_7947());
        class_1799 out = method_7972();
        out.method_7939(k);
        method_7934(k);
        return out;
    }

    public class_1799 method_7972() { return method_7960() ? field_8037 : new class_1799(item, count, new HashMap<>(components)); }

    public class_1792 method_7909() { return method_7960() ? field_8037.item : item; }
    public int method_7914() { Integer m = method_57824(class_9334.field_50071); return m != null ? m : item.maxCount; }

    /**
     * Only the custom name component is read here, and otherwise the id is title-cased, whereas
     * the game falls back to the item's translated name.
     */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : class_2561.method_43470(item.defaultName());
    }

    public int method_7919() { Integer d = method_57824(class_9334.field_49629); return d == null ? 0 : d; }
    public int method_7936() { Integer d = method_57824(class_9334.field_50072); return d == null ? 0 : d; }
    /**
     * Only a positive max damage is needed here, whereas the game's ItemStack also needs a damage
     * component and no unbreakable component.
     */
    public boolean method_7963() { return method_7936() > 0; }

    // ComponentHolder: get / getOrDefault; ItemStack: set
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }
    public <T> T method_57825(class_9331<? extends T> type, T fallback) { T v = method_57824(type); return v != null ? v : fallback; }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        if (this == field_8037) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** areItemsAndComponentsEqual. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && (a.method_7960() && b.method_7960() || a.components.equals(b.components));
    }

    // ---- stand-in only conveniences (each returns this) ----

    public class_1799 name(String customName) {
        method_57379(class_9334.field_49631, class_2561.method_43470(customName));
        return this;
    }

    public class_1799 lore(String... lines) {
        List<class_2561> l = new ArrayList<>();
        for (String s : lines) l.add(class_2561.method_43470(s));
        method_57379(class_9334.field_49632, new class_9290(l));
        return this;
    }

    /** Adds to ENCHANTMENTS, or STORED_ENCHANTMENTS on an enchanted book. */
    public class_1799 enchant(String id, int level) {
        class_9331<class_9304> type = item.id.method_12832().equals("enchanted_book") ? class_9334.field_49643 : class_9334.field_49633;
        method_57379(type, method_57825(type, class_9304.field_49385).with(class_1887.byId(id), level));
        return this;
    }

    public class_1799 damage(int damage, int maxDamage) {
        method_57379(class_9334.field_49629, damage);
        method_57379(class_9334.field_50072, maxDamage);
        return this;
    }

    public class_1799 mapId(int id) {
        method_57379(class_9334.field_49646, new class_9209(id));
        return this;
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }

}
