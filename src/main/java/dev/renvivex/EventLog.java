/*
 * Keeps an in-memory timeline of recent events, per-name counters and a capped list of error
 * lines, and appends each event as one JSON line to a per-day file. log records the event under
 * the EVENTS lock, which also guards the counters, then queues its line in PENDING. Only the first
 * line after a drain submits flush to PtFiles.IO, so a burst of events costs one write task. flush
 * swaps out the pending lines and writes them under the class lock, so two flushes never
 * interleave their appends. Readers get copies taken under the same locks.
 */
package dev.renvivex;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The session's event timeline (3 h in memory), counters, error lines and the daily events-*.jsonl files. */
public final class EventLog {
    private EventLog() {}

    public record Event(long t, String type, JsonObject data) {}

    /**
     * Events more than three hours older than the newest are dropped each time one is added. The
     * 50,000 cap bounds memory even within that window.
     */
    private static final long KEEP_MS = 3 * 3600_000L;
    private static final int MAX_EVENTS = 50_000;
    private static final int MAX_ERRORS = 500;
    /**
     * Its own monitor also guards COUNTERS, so counts and events change together.
     */
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
    private static final Map<String, Long> COUNTERS = new HashMap<>();
    private static final ArrayDeque<String> ERRORS = new ArrayDeque<>();
    /** Lines waiting for the file, by file name. */
    private static final Map<String, StringBuilder> PENDING = new LinkedHashMap<>();
    /**
     * Set while a flush task is queued; it is read and written only under the PENDING lock.
     */
    private static boolean drainQueued;
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Key/value pairs; values keep their JSON types (enums by name, others as text). */
    public static void log(String type, Object... kv) {
        JsonObject o = null;
        try {
            if (kv != null && kv.length > 0) {
                o = new JsonObject();
                // Pairs are read two at a time, so an odd trailing key gets a JSON null value.
                for (int i = 0; i < kv.length; i += 2) {
                    String k = String.valueOf(kv[i]);
                    Object v = i + 1 < kv.length ? kv[i + 1] : null;
                    if (v == null) o.add(k, JsonNull.INSTANCE);
                    else if (v instanceof Number n) o.addProperty(k, n);
                    else if (v instanceof Boolean b) o.addProperty(k, b);
                    else if (v instanceof Character c) o.addProperty(k, c);
                    else if (v instanceof JsonElement e) o.add(k, e);
                    else if (v instanceof Enum<?> e) o.addProperty(k, e.name());
                    else o.addProperty(k, String.valueOf(v));
                }
            }
        } catch (Exception ignored) {
        }
        // If building the data throws, the event is still logged, with the pairs added so far or
        // with null data.
        log(type, o);
    }

    public static void log(String type, JsonObject data) {
        try {
            Event e = new Event(System.currentTimeMillis(), type, data);
            // The line is serialized before any lock is taken, so the JSON work stays outside the
            // critical sections.
            String line = toJsonLine(e);
            synchronized (EVENTS) {
                EVENTS.addLast(e);
                // Trims from the oldest end until the deque is within both the size cap and the
                // three-hour window, measured from the new event's time.
                while (!EVENTS.isEmpty() && (EVENTS.size() > MAX_EVENTS || e.t() - EVENTS.peekFirst().t() > KEEP_MS))
                    EVENTS.pollFirst();
                COUNTERS.merge(type, 1L, Long::sum);
            }
            // The file is chosen by the event's local date, so events after local midnight go to
            // the next day's file.
            String file = "events-" + LocalDateTime.ofInstant(Instant.ofEpochMilli(e.t()), ZoneId.systemDefault())
                    .format(DateTimeFormatter.BASIC_ISO_DATE) + ".jsonl";
            synchronized (PENDING) {
                PENDING.computeIfAbsent(file, f -> new StringBuilder()).append(line).append('\n');
                // A flush is already queued and will pick this line up, because it copies PENDING
                // only when it runs.
                if (drainQueued) return;
                drainQueued = true;
            }
            PtFiles.IO.submit(EventLog::flush);
        } catch (Exception ignored) {
        }
    }

    /** Adds 1 to a counter; no event, no file line. */
    public static void count(String name) {
        // This shares the EVENTS lock with log, so counts from both paths never race.
        synchronized (EVENTS) {
            COUNTERS.merge(name, 1L, Long::sum);
        }
    }

    /** Session count of log(name, ...) and count(name) calls. */
    public static long counter(String name) {
        synchronized (EVENTS) {
            return COUNTERS.getOrDefault(name, 0L);
        }
    }

    public static Map<String, Long> counters() {
        synchronized (EVENTS) {
            // Returns a sorted copy, so callers see the names in order and cannot change the live
            // map.
            return new TreeMap<>(COUNTERS);
        }
    }

    /** An error line ("HH:mm:ss where: msg") and an "error" event. */
    public static void error(String where, String msg) {
        synchronized (ERRORS) {
            // The timestamp comes from the local clock at call time, separately from the event's
            // own t.
            ERRORS.addLast(LocalDateTime.now().format(HMS) + " " + where + ": " + msg);
            while (ERRORS.size() > MAX_ERRORS) ERRORS.pollFirst();
        }
        log("error", "where", where, "msg", msg);
    }

    /** Oldest first. */
    public static List<String> errors() {
        synchronized (ERRORS) {
            return new ArrayList<>(ERRORS);
        }
    }

    /** Events at or after t, in time order. */
    public static List<Event> since(long t) {
        List<Event> out = new ArrayList<>();
        synchronized (EVENTS) {
            // A linear scan of the whole deque. The copy is made under the lock, so the caller can
            // iterate it freely.
            for (Event e : EVENTS) if (e.t() >= t) out.add(e);
        }
        return out;
    }

    /** Up to max most recent events of the type, newest first. */
    public static List<Event> lastOfType(String type, int max) {
        List<Event> out = new ArrayList<>();
        synchronized (EVENTS) {
            var it = EVENTS.descendingIterator();
            // Walks from newest to oldest and stops at max matches; a max of 0 or less gives an
            // empty list.
            while (it.hasNext() && out.size() < max) {
                Event e = it.next();
                if (e.type().equals(type)) out.add(e);
            }
        }
        return out;
    }

    /** {"t":..,"type":"..","data":{..}} on one line, data last and left out when null. */
    public static String toJsonLine(Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("t", e.t());
        o.addProperty("type", e.type());
        if (e.data() != null) o.add("data", e.data());
        return PtFiles.GSON_LINE.toJson(o);
    }

    /** Writes the waiting lines before returning. */
    public static void flush() {
        // The class lock serializes whole flushes, so a direct flush call and the queued task
        // never append to a file at the same time.
        synchronized (EventLog.class) {
            Map<String, StringBuilder> todo;
            synchronized (PENDING) {
                todo = new LinkedHashMap<>(PENDING);
                PENDING.clear();
                // Cleared together with the swap, so the next log call queues a fresh flush for
                // any lines added after this point.
                drainQueued = false;
            }
            for (var e : todo.entrySet()) {
                try {
                    Files.writeString(PtFiles.logs().resolve(e.getKey()), e.getValue(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ex) {
                    // A write that fails loses that file's batch of lines and is only counted; the
                    // other files are still written.
                    count("eventlog.writeFailed");
                }
            }
        }
    }
}
