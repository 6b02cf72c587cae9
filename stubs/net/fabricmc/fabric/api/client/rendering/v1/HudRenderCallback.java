// Stand-in for Fabric API's HudRenderCallback: fired by the client stand-in's render().
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, callbacks -> (ctx, tick) -> {
        for (HudRenderCallback c : callbacks) c.onHudRender(ctx, tick);
    });

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
