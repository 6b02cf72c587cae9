/*
 * Checks for a newer release of the mod and announces it in chat. tick fires only once per
 * session: the first tick on which field_1724 is set runs a quiet check. check can also be called
 * directly with verbose set. It fetches the latest version over HTTP asynchronously, moves the
 * result onto the client's own thread, and compares it numerically with the installed version.
 * When the server's version is newer, chat gets a clickable download link.
 */
package dev.renvivex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.renvivex.license.LicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * "You're out of date" notice. Updating means swapping the jar in the mods folder by hand.
 */
public final class UpdateCheck {
    private UpdateCheck() {}

    private static boolean done;
    /** Latest released version the server reported. */
    static volatile String latest;

    /**
     * Runs once, after the player enters a world.
     */
    static void tick(class_310 client) {
        // done is set before the request is sent, so a failed or slow check is never retried by
        // tick.
        if (done || client.field_1724 == null) return;
        done = true;
        check(false);
    }

    /**
     * Ask the server. {@code verbose} replies even when you're current.
     */
    static void check(boolean verbose) {
        // A fresh client is built for each call; connecting may take up to 6 seconds and the whole
        // request up to 8.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(LicenseManager.api() + "/api/v1/latest"))
                .timeout(Duration.ofSeconds(8)).GET().build();
        http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                .whenComplete((res, err) -> class_310.method_1551().execute(() -> {
                    String mine = Report.version("renvivex");
                    if (err == null && res != null && res.statusCode() == 200) {
                        try {
                            JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
                            // A missing or false "ok" is treated as no release info: nothing is
                            // shown unless verbose.
                            if (!json.has("ok") || !json.get("ok").getAsBoolean()) {
                                if (verbose) Compat.say("§7[SMPT+] You're on v" + mine + ".");
                                return;
                            }
                            // latest is kept even when it is not newer than the installed version.
                            latest = json.get("version").getAsString();
                            if (newer(latest, mine)) {
                                String url = LicenseManager.api() + "/download/latest";
                                Compat.say(class_2561.method_43470("§b[SMPT+] Update available: §fv" + latest
                                        + "§7 (you have v" + mine + ") ").method_10852(class_2561.method_43470("§9[Download]")
                                        .method_27694(s -> s.method_10958(new class_2558.class_10608(URI.create(url))).method_30938(true))));
                                Compat.say("§7Replace the old SMPT+ jar in your mods folder with the new one, then restart. Your key keeps working.");
                            } else if (verbose) {
                                Compat.say("§a[SMPT+] You're on the latest version (v" + mine + ").");
                            }
                        } catch (Exception e) {
                            // Malformed JSON or a missing "version" field ends up here and is
                            // silent unless verbose.
                            if (verbose) Compat.say("§7[SMPT+] Couldn't check for updates right now.");
                        }
                    } else if (verbose) {
                        Compat.say("§7[SMPT+] Couldn't check for updates right now.");
                    }
                }));
    }

    /**
     * Numeric dot-segment compare: "1.10.0" is newer than "1.9.9" (string compare gets that wrong).
     */
    static boolean newer(String latest, String mine) {
        // Missing segments count as 0. "1.10" vs "1.9.9" gives 10 > 9, so true. "1.2" vs "1.2.0"
        // is equal, so false.
        int[] a = parts(latest), b = parts(mine);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;   // equal
    }

    private static int[] parts(String v) {
        if (v == null) return new int[0];
        // Everything from the first character that is neither a digit nor a dot is cut off, so
        // "1.4.2-beta" becomes 1, 4, 2; a segment that still fails to parse becomes 0.
        String[] split = v.replaceAll("[^0-9.].*$", "").split("\\.");
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try { out[i] = Integer.parseInt(split[i]); } catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }
}
