// Stand-in for Minecraft's InGameHud (class_329): the chat HUD and the overlay (action bar) message.
package net.minecraft;

public class class_329 {
    private final class_338 chatHud = new class_338();
    /** Stand-in only: the last overlay message. */
    public class_2561 overlay;

    public class_338 method_1743() { return chatHud; }
    public void method_1758(class_2561 message, boolean tinted) { overlay = message; }
}
