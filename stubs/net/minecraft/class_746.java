// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player; closing a menu tells the server hook.
package net.minecraft;

public class class_746 extends class_1657 {
    private final class_310 client;

    public class_746(class_310 client) { this.client = client; }

    @Override
    public void method_7346() {
        int syncId = field_7512.field_7763;
        class_1799 cursor = field_7512.method_34255();
        if (!cursor.method_7960()) {
            method_31548().method_7394(cursor);
            field_7512.method_34254(class_1799.field_8037);
        }
        // The hook is told directly; the real player sends a close-screen packet.
        if (client.server != null) client.server.onClose(syncId);
        super.method_7346();
        client.method_1507(null);
    }
}
