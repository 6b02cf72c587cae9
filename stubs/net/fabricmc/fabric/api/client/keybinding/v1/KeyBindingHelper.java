// Stand-in for Fabric API's KeyBindingHelper: registered bindings and their bound keys.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    /** Stand-in only: the bindings registered so far. */
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) { return keyBinding.boundKey; }
}
