// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): slot clicks applied locally, recorded and handed to the server hook.
package net.minecraft;

public class class_636 {
    private final class_310 client;

    public class_636(class_310 client) { this.client = client; }

    public void method_2906(int syncId, int slotId, int button, class_1713 type, class_1657 player) {
        class_1703 handler = player.field_7512;
        // A mismatched syncId returns silently; the real manager also logs a warning.
        if (syncId != handler.field_7763) return;
        handler.method_7593(slotId, button, type, player);
        client.clicks.add(syncId + ":" + slotId + ":" + button + ":" + type.yarn);
        if (client.server != null) client.server.onClick(syncId, slotId, button, type);
    }
}
