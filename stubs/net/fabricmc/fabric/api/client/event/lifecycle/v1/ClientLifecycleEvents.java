// Stand-in for Fabric API's ClientLifecycleEvents: CLIENT_STOPPING, fired by the client stand-in's stop().
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

/**
 * Only CLIENT_STOPPING exists here; Fabric API also has CLIENT_STARTED.
 */
public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class, callbacks -> client -> {
        for (ClientStopping c : callbacks) c.onClientStopping(client);
    });

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
