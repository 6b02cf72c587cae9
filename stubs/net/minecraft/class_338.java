// Stand-in for Minecraft's ChatHud (class_338): keeps the lines shown in chat.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    /** Stand-in only: what was shown in chat. */
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /**
     * No limit is kept here, unlike the game's chat HUD, which drops the oldest lines past 100.
     */
    public void method_1812(class_2561 message) { messages.add(message); }
}
