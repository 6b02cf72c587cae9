// Stand-in for Fabric API's ScreenEvents: AFTER_INIT (fired by Screen init) and the per-screen afterRender event (fired by Screen.render).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, callbacks -> (client, screen, w, h) -> {
        for (AfterInit c : callbacks) c.afterInit(client, screen, w, h);
    });

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() {}

    public static Event<AfterRender> afterRender(class_437 screen) {
        synchronized (AFTER_RENDER) {
            // A null screen gets one shared event here, because WeakHashMap takes a null key;
            // Fabric rejects a null screen.
            return AFTER_RENDER.computeIfAbsent(screen, s -> EventFactory.createLocal(AfterRender.class, callbacks -> (sc, ctx, mx, my, d) -> {
                for (AfterRender c : callbacks) c.afterRender(sc, ctx, mx, my, d);
            }));
        }
    }

    /** Stand-in only: like real Fabric, a screen's own events start empty each time it is initialised. */
    public static void resetFor(class_437 screen) {
        synchronized (AFTER_RENDER) { AFTER_RENDER.remove(screen); }
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
