// Stand-in for Minecraft's ServerAddress (class_639): a host and port parsed from "host[:port]".
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** parse: the port defaults to 25565. */
    public static class_639 method_2950(String address) {
        String a = address.trim();
        int colon = a.lastIndexOf(':');
        if (colon > 0) {
            try { return new class_639(a.substring(0, colon), Integer.parseInt(a.substring(colon + 1))); }
            catch (NumberFormatException ignored) { }
        }
        // A bad port keeps the whole text as host, where the real parse gives its invalid address.
        return new class_639(a, 25565);
    }

    @Override
    public String toString() { return port == 25565 ? host : host + ":" + port; }
}
