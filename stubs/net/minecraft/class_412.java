// Stand-in for Minecraft's ConnectScreen (class_412): connects at once, through the client stand-in's host-side join.
package net.minecraft;

public class class_412 {
    private class_412() {}

    /** connect: joins the address, with the entry as the client's current server entry. */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, class_9112 cookies) {
        // The parent screen, the quick-play flag and the cookies are all ignored here.
        client.join(address.toString());
        if (info != null) client.serverEntry = info;
    }
}
