// Stand-in for Minecraft's Packet (class_2596): marker for packets sent to the server.
package net.minecraft;

public interface class_2596 {
}
