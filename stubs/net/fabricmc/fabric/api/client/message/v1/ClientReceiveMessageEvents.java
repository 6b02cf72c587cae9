// Stand-in for Fabric API's ClientReceiveMessageEvents: GAME, fired by the client stand-in's serverChat.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2561;

/**
 * Only GAME exists here; Fabric API also has ALLOW_GAME, MODIFY_GAME and the chat events.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class, callbacks -> (message, overlay) -> {
        for (Game c : callbacks) c.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
