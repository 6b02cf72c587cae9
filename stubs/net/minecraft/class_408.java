// Stand-in for Minecraft's ChatScreen (class_408).
package net.minecraft;

public class class_408 extends class_437 {
    /**
     * The starting chat text is ignored here, while the game's chat screen puts it into its input
     * field.
     */
    public class_408(String originalChatText) {
        super(class_2561.method_43470("Chat screen"));
    }
}
