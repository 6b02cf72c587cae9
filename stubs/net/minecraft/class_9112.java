// Stand-in for Minecraft's CookieStorage (class_9112): only the type of ConnectScreen's last parameter (the mod passes null).
package net.minecraft;

public final class class_9112 {
    private class_9112() {}
}
