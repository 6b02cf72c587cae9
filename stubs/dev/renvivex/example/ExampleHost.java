// Stand-in for the Minecraft host (the game client with Fabric Loader) and the game server: runs the mod under the stubs.
package dev.renvivex.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Boots the client stand-in with a player on a server (localhost), loads the mod the way Fabric does (the client
 * entrypoint of fabric.mod.json) and ticks it 20 times a second. Each line on standard input is what
 * the player types: "/..." is sent as a command, anything else arrives as a server chat line.
 * Prints what the mod shows in chat and every command that reaches the server. EOF stops the client.
 */
public final class ExampleHost {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) throws Exception {
        class_310 mc = class_310.reset();
        mc.join("localhost");
        mc.server = new class_310.ServerHook() {
            @Override public void onCommand(String command) { System.out.println("[to server] /" + command); }
            @Override public void onChat(String message) { System.out.println("[to server] " + message); }
        };

        JsonObject mod;
        try (var in = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ClientModInitializer init = (ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance();
        init.onInitializeClient();
        System.out.println("[host] " + mod.get("id").getAsString() + " started; type /smpt, other /commands or server chat lines");

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) {}
            typed.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        int shown = 0;
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = typed.poll()) != null; ) {
                if (line == EOF) {
                    ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
                    print(mc, shown);
                    System.exit(0);
                }
                if (line.isBlank()) continue;
                if (line.startsWith("/")) {
                    if (mc.method_1562() != null) mc.method_1562().method_45730(line.substring(1).trim());
                    else System.out.println("[host] not connected");
                } else {
                    mc.serverChat(class_2561.method_43470(line), false);
                }
                shown = print(mc, shown);
            }
            mc.method_1574();
            shown = print(mc, shown);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    /** Prints the chat messages added since {@code from}; returns the new count. */
    private static int print(class_310 mc, int from) {
        var msgs = mc.field_1705.method_1743().messages;
        for (int i = from; i < msgs.size(); i++) System.out.println("[chat] " + msgs.get(i).getString().replaceAll("§.", ""));
        return msgs.size();
    }
}
