// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): outgoing commands (with the Fabric send events) and chat.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    private final class_310 client;

    public class_634(class_310 client) { this.client = client; }

    /** sendChatCommand (no leading slash). */
    public void method_45730(String command) {
        // Only ALLOW_COMMAND and COMMAND fire here; Fabric's modify and cancel events, and all
        // chat send events, are skipped.
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) return;
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        client.sentCommands.add(command);
        if (client.server != null) client.server.onCommand(command);
    }

    /** sendPacket: the stand-in only understands the close-handled-screen packet. */
    public void method_52787(class_2596 packet) {
        if (packet instanceof class_2815 close) {
            if (client.server != null) client.server.onClose(close.syncId());
        }
    }

    /** sendChatMessage. */
    public void method_45729(String message) {
        if (client.server != null) client.server.onChat(message);
    }
}
