/*
 * Resolves every data path under one root and provides shared Gson instances and a single IO
 * thread. Reads never throw: they fall back to the .bak copy, then to the caller's default. A file
 * that can't be read is copied aside, and a message is added to recoveryNote and the event log.
 * Writes go to a .tmp file first; the current file is then turned into .bak before the new one
 * moves into place, so read() always has a previous copy to fall back on.
 */
package dev.renvivex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import net.fabricmc.loader.api.FabricLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The data folder (renvivex/ in the game directory), Gson, the IO thread and safe JSON files. */
public final class PtFiles {
    private PtFiles() {}

    /** The data folder, taken from Fabric Loader's game directory when this class is first used. */
    public static Path root = defaultRoot();

    /**
     * The pretty instance is for files meant to be read by hand and GSON_LINE writes one line.
     * Both write NaN and infinities instead of refusing them.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .serializeSpecialFloatingPointValues().create();
    public static final Gson GSON_LINE = new GsonBuilder().disableHtmlEscaping()
            .serializeSpecialFloatingPointValues().create();
    /**
     * One thread runs submitted jobs in order, and as a daemon it doesn't keep the JVM alive.
     */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "renvivex-io");
        t.setDaemon(true);
        return t;
    });

    /** A one-time note about a file that had to be restored or set aside; ReportCard shows and clears it. */
    public static volatile String recoveryNote;

    private static Path defaultRoot() {
        try {
            return FabricLoader.getInstance().getGameDir().resolve("renvivex");
        } catch (Throwable t) {
            return Path.of("renvivex");
        }
    }

    public static Path config() { return root.resolve("config.json"); }
    public static Path prices() { return root.resolve("prices.json"); }
    public static Path scalper() { return root.resolve("scalper.json"); }
    public static Path recipes() { return root.resolve("recipes.json"); }

    /** Not created here: a missing rules folder is reported by its readers. */
    public static Path rules() { return root.resolve("rules"); }

    /**
     * The folder is created on every call; a failure is ignored and the path is returned anyway.
     */
    public static Path logs() { return dir(root.resolve("logs")); }

    public static Path exports() { return dir(root.resolve("exports")); }

    private static Path dir(Path p) {
        try {
            Files.createDirectories(p);
        } catch (Exception ignored) {
        }
        return p;
    }

    /** The file's object, else its backup, else def (a broken file is kept aside). Never throws. */
    public static <T> T read(Path p, Class<T> type, T def) {
        String reason = null;
        boolean exists = Files.exists(p);
        if (exists) {
            try {
                // A null result, which Gson gives for empty content, is reported as "empty" and
                // falls through to the backup.
                T v = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), type);
                if (v != null) return v;
                reason = "empty";
            } catch (Exception e) {
                reason = shortReason(e);
            }
        }
        // The same .bak name that save() rotates to.
        Path bak = p.resolveSibling(p.getFileName() + ".bak");
        if (Files.exists(bak)) {
            try {
                T v = GSON.fromJson(Files.readString(bak, StandardCharsets.UTF_8), type);
                if (v != null) {
                    // A null reason here means the main file was missing.
                    note(p.getFileName() + " couldn't be read (" + (reason == null ? "missing" : reason)
                            + ") — restored the last good copy.");
                    return v;
                }
            } catch (Exception ignored) {
            }
        }
        // A missing file with no usable backup returns def silently; only an existing file gets a
        // broken copy and a note.
        if (exists) {
            String copy = p.getFileName() + ".broken-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            try {
                Files.copy(p, p.resolveSibling(copy), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
            note(p.getFileName() + " couldn't be read (" + reason + ") — kept it as " + copy
                    + " and started that part fresh.");
        }
        return def;
    }

    private static String shortReason(Exception e) {
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // Messages longer than 80 characters are cut and marked with an ellipsis.
        return m.length() > 80 ? m.substring(0, 80) + "…" : m;
    }

    private static void note(String s) {
        // Notes accumulate until ReportCard clears the field, so several recoveries in one session
        // all show.
        recoveryNote = recoveryNote == null ? s : recoveryNote + " " + s;
        EventLog.error("files", s);
    }

    /** Pretty JSON, written through a temp file; the old file becomes .bak. */
    public static synchronized void write(Path p, Object o) {
        save(p, o, GSON);
    }

    /**
     * Like write() but single-line. Both are synchronized on the class, so no two saves
     * interleave; read() takes no lock.
     */
    public static synchronized void writeCompact(Path p, Object o) {
        save(p, o, GSON_LINE);
    }

    private static void save(Path p, Object o, Gson g) {
        try {
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            // The new content is complete on disk before the current file is touched.
            Files.writeString(tmp, g.toJson(o), StandardCharsets.UTF_8);
            if (Files.exists(p))
                Files.move(p, p.resolveSibling(p.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // Used when the filesystem refuses an atomic move.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Failures are logged only; callers are never told the write didn't happen.
            EventLog.error("files.write", p.getFileName() + ": " + e);
        }
    }
}
