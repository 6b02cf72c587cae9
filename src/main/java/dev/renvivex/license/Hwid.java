/*
 * Derives a machine id from an OS-specific identifier, or from system properties and the host name
 * when none is found, then prefixes it and hashes it with SHA-256 into hex. get computes it once
 * per JVM and caches it. Every failure along the way falls through to the next source instead of
 * throwing.
 */
package dev.renvivex.license;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A stable id of this machine (SHA-256 hex), computed once. */
public final class Hwid {
    private Hwid() {}

    private static volatile String cached;

    public static String get() {
        // Double-checked locking: the volatile field makes a value set under the lock visible to
        // threads that read it without locking.
        String h = cached;
        if (h == null) {
            synchronized (Hwid.class) {
                if (cached == null) cached = hash("renvivex|" + material());
                h = cached;
            }
        }
        return h;
    }

    private static String material() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Windows reads MachineGuid from the registry, macOS reads the platform UUID from
            // ioreg, and anything else reads the first non-empty machine-id file.
            if (os.contains("win")) {
                String id = run("(?i)MachineGuid\\s+REG_SZ\\s+(\\S+)",
                        "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
                if (id != null) return id;
            } else if (os.contains("mac")) {
                String id = run("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"", "ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
                if (id != null) return id;
            } else {
                for (String f : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    try {
                        String id = Files.readString(Path.of(f)).trim();
                        if (!id.isEmpty()) return id;
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback();
    }

    private static String run(String regex, String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // A command still running after 3 s is killed and treated as giving no id.
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // The output is read only after the process exits, with stderr merged in; group 1 of
            // the first match is the id.
            Matcher m = Pattern.compile(regex).matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fallback() {
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Throwable ignored) {
        }
        // This fallback changes whenever the user name, host name or processor count changes.
        return System.getProperty("os.name", "") + "|" + System.getProperty("os.arch", "") + "|"
                + System.getProperty("user.name", "") + "|" + host + "|" + Runtime.getRuntime().availableProcessors();
    }

    private static String hash(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // If SHA-256 is unavailable, the id becomes the string's 32-bit hash code in hex.
            return Integer.toHexString(s.hashCode());
        }
    }
}
