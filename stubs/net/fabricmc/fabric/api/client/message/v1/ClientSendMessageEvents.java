// Stand-in for Fabric API's ClientSendMessageEvents: ALLOW_COMMAND and COMMAND, fired by the network handler's sendChatCommand.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Only ALLOW_COMMAND and COMMAND exist here; Fabric API also has MODIFY_COMMAND, COMMAND_CANCELED
 * and the chat-message events.
 */
public final class ClientSendMessageEvents {
    public static final Event<AllowCommand> ALLOW_COMMAND = EventFactory.createArrayBacked(AllowCommand.class, callbacks -> command -> {
        for (AllowCommand c : callbacks) if (!c.allowSendCommandMessage(command)) return false;
        return true;
    });

    public static final Event<Command> COMMAND = EventFactory.createArrayBacked(Command.class, callbacks -> command -> {
        for (Command c : callbacks) c.onSendCommandMessage(command);
    });

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}
