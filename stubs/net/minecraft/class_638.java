// Stand-in for Minecraft's ClientWorld (class_638): the world the player is in, whose disconnect closes the connection.
package net.minecraft;

public class class_638 {
    private final class_310 client;

    public class_638(class_310 client) { this.client = client; }

    /** disconnect: the connection to the server is closed. */
    public void method_8525() { client.networkHandler = null; }
}
