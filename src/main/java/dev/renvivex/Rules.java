/*
 * The rules are compiled into one immutable State, built on first use by a double-checked state()
 * over a volatile field; reload() only clears it. For each file the built-in default is compiled
 * first. A missing user copy is written from it, then the user copy is compiled with those
 * defaults as per-rule fallbacks, and defaults fill any names left out. load splits screens.json
 * into ScreenType patterns plus the "page" pattern. Every lookup strips § codes before matching
 * and counts matches in HITS.
 */
package dev.renvivex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * User-editable regex rules for screen titles, lore lines and chat lines. The defaults ship in
 * /renvivex/rules/*.json and are copied into the data folder's rules/ when missing; the files there
 * are read on first use. A bad file or pattern is listed in compileErrors() and its default is used.
 */
public final class Rules {
    private Rules() {}

    public enum ScreenType {
        /**
         * UNKNOWN is what classify returns when nothing matches, and load never gives it a
         * pattern.
         */
        UNKNOWN, AUCTION, QUICK_BUY, ORDERS, YOUR_ORDERS, YOUR_ITEMS, CONFIRM, SHULKER_PREVIEW,
        /** The new-order setup menu (OrderBot). */
        ORDER_NEW
    }

    /** One chat rule match. */
    public static final class ChatHit {
        private final Matcher m;

        ChatHit(Matcher m) {
            this.m = m;
        }

        /** The named group, or null when the pattern has no such group or it took no part. */
        public String g(String group) {
            try {
                // m.group throws IllegalArgumentException for a name the pattern lacks, and that
                // is folded into null like a group that took no part.
                String s = m.group(group);
                return s == null ? null : s.trim();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** The qty group as a whole number; 1 when absent or unreadable. */
        public int qty() {
            String s = g("qty");
            if (s == null) return 1;
            double v = Money.parseToken(s);
            // Rounded, so "2.6" gives 3. Values under 1 give 1, and huge values are capped at
            // Integer.MAX_VALUE.
            return v >= 1 ? (int) Math.min(Integer.MAX_VALUE, Math.round(v)) : 1;
        }

        public Money.Range priceRange() {
            return Money.parseRangeToken(g("price"));
        }
    }

    /**
     * Files load in this order, so their errors are listed in it too.
     */
    private static final String[] FILES = {"screens.json", "lore.json", "chat.json"};
    /** Rules whose callers read numbered groups. */
    private static final Map<String, Integer> MIN_GROUPS = Map.of("orderProgress", 2, "page", 1);

    private record State(Map<ScreenType, Pattern> screens, Pattern page, Map<String, Pattern> lore,
                         Map<String, Pattern> chat, List<String> errors) {}

    /**
     * Volatile so state() can read it without locking; a State is only ever replaced whole.
     */
    private static volatile State state;
    /**
     * A TreeMap so hits() returns counts sorted by name. Every access locks HITS itself.
     */
    private static final Map<String, Long> HITS = new TreeMap<>();

    public static ScreenType classify(String title) {
        String t = clean(title);
        // screens keeps file order, so when a title matches several patterns the first type listed
        // wins.
        for (var e : state().screens.entrySet()) {
            if (e.getValue().matcher(t).find()) {
                hit(e.getKey().name());
                return e.getKey();
            }
        }
        return ScreenType.UNKNOWN;
    }

    /** The page number in a title; 1 when absent or unreadable. */
    public static int page(String title) {
        Pattern p = state().page;
        if (p == null) return 1;
        Matcher m = p.matcher(clean(title));
        try {
            // A captured "3" gives 3 and "0" gives 1. A number too large for int throws
            // NumberFormatException, which also gives 1.
            return m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** The matcher of the first lore line the rule finds on; null when unknown or no line matches. */
    public static Matcher lore(String rule, List<String> lore) {
        Pattern p = state().lore.get(rule);
        // An unknown rule or a null list gives null with no hit counted.
        if (p == null || lore == null) return null;
        for (String line : lore) {
            Matcher m = p.matcher(clean(line));
            if (m.find()) {
                hit(rule);
                // The first matching line wins; later lines are not checked.
                return m;
            }
        }
        return null;
    }

    /** One lore line or one item name. */
    public static boolean loreAny(String rule, String text) {
        Pattern p = state().lore.get(rule);
        if (p == null || !p.matcher(clean(text)).find()) return false;
        hit(rule);
        return true;
    }

    /** The chat rule's match on the line, or null. */
    public static ChatHit chat(String rule, String text) {
        Pattern p = state().chat.get(rule);
        if (p == null) return null;
        Matcher m = p.matcher(clean(text));
        if (!m.find()) return null;
        hit(rule);
        return new ChatHit(m);
    }

    public static List<String> compileErrors() {
        return List.copyOf(state().errors);
    }

    /** Match counts per rule name (screen types by their name). */
    public static Map<String, Long> hits() {
        synchronized (HITS) {
            return new TreeMap<>(HITS);
        }
    }

    /** Forget the loaded rules; the files are read again on next use. */
    static void reload() {
        // state() rebuilds on its next call, while a caller already holding the old State keeps
        // using it.
        state = null;
    }

    private static void hit(String name) {
        synchronized (HITS) {
            HITS.merge(name, 1L, Long::sum);
        }
    }

    private static String clean(String s) {
        // "§." removes the section sign and the character after it, so "§aAuction" becomes
        // "Auction".
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }

    private static State state() {
        // The field is read once into a local for the fast path. The locked block checks again so
        // two threads don't both load.
        State s = state;
        if (s != null) return s;
        synchronized (Rules.class) {
            if (state == null) state = load();
            return state;
        }
    }

    private static State load() {
        List<String> errors = new ArrayList<>();
        Map<String, Map<String, Pattern>> byFile = new LinkedHashMap<>();
        // Files load independently, and all their errors collect in one list.
        for (String file : FILES) byFile.put(file, loadFile(file, errors));
        Map<String, Pattern> sc = byFile.get("screens.json");
        Map<ScreenType, Pattern> screens = new LinkedHashMap<>();
        for (var e : sc.entrySet()) {
            // "page" is kept in screens.json but is not a ScreenType, so it is taken out
            // separately below.
            if (e.getKey().equals("page")) continue;
            try {
                ScreenType t = ScreenType.valueOf(e.getKey());
                // valueOf is case-sensitive, so names must match the enum exactly, and an entry
                // named UNKNOWN is dropped without an error.
                if (t != ScreenType.UNKNOWN) screens.put(t, e.getValue());
            } catch (IllegalArgumentException ex) {
                errors.add("screens.json " + e.getKey() + ": unknown screen type");
            }
        }
        // Without a page pattern, page() always returns 1.
        return new State(screens, sc.get("page"), byFile.get("lore.json"), byFile.get("chat.json"),
                List.copyOf(errors));
    }

    /** The user's rules in their order, then any default they left out; a bad entry keeps its default. */
    private static Map<String, Pattern> loadFile(String file, List<String> errors) {
        String defText = null;
        // The leading slash makes the path start at the classpath root, and a missing resource
        // leaves defText null.
        try (InputStream in = Rules.class.getResourceAsStream("/renvivex/rules/" + file)) {
            if (in != null) defText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        Map<String, Pattern> defs = new LinkedHashMap<>();
        // Defaults compile with no fallback, so a bad default pattern is simply absent.
        if (defText == null) errors.add(file + ": no built-in default");
        else compile(file, parse(file, defText, errors), null, defs, errors);
        Map<String, Pattern> out = new LinkedHashMap<>();
        try {
            Path p = PtFiles.rules().resolve(file);
            // A missing user file is seeded from the default text. With no default nothing is
            // written, and out is filled from defs alone.
            if (!Files.exists(p) && defText != null) {
                Files.createDirectories(p.getParent());
                Files.writeString(p, defText, StandardCharsets.UTF_8);
            }
            // The user file compiles into out in its own key order, with defs as the fallback for
            // each bad entry.
            if (Files.exists(p))
                compile(file, parse(file, Files.readString(p, StandardCharsets.UTF_8), errors), defs, out, errors);
        } catch (Exception e) {
            // An IO failure is recorded, and the defaults below still fill out.
            errors.add(file + ": " + e);
        }
        // putIfAbsent lets user entries win. A user file holding only "page" still gets every
        // other default appended after it.
        for (var e : defs.entrySet()) out.putIfAbsent(e.getKey(), e.getValue());
        return out;
    }

    private static JsonObject parse(String file, String text, List<String> errors) {
        try {
            JsonElement el = JsonParser.parseString(text);
            if (el.isJsonObject()) return el.getAsJsonObject();
            errors.add(file + ": bad JSON (not an object)");
        } catch (Exception e) {
            errors.add(file + ": bad JSON " + e.getMessage());
        }
        // An empty object means compile adds nothing, so only the defaults apply.
        return new JsonObject();
    }

    private static void compile(String file, JsonObject o, Map<String, Pattern> defs, Map<String, Pattern> out,
                                List<String> errors) {
        for (var e : o.entrySet()) {
            String name = e.getKey();
            // Names starting with "_" are skipped, so they can hold notes.
            if (name.startsWith("_")) continue;
            Pattern fallback = defs == null ? null : defs.get(name);
            try {
                // A non-string value is handled like a bad pattern and falls back to the default.
                if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString())
                    throw new IllegalArgumentException("not a string");
                Pattern p = Pattern.compile(e.getValue().getAsString());
                int need = MIN_GROUPS.getOrDefault(name, 0);
                // groupCount on a matcher over "" gives the pattern's group count without needing
                // a match.
                if (p.matcher("").groupCount() < need)
                    throw new IllegalArgumentException("needs " + need + " groups");
                out.put(name, p);
            } catch (PatternSyntaxException ex) {
                errors.add(file + " " + name + ": " + ex.getDescription() + " near index " + ex.getIndex());
                // With no default of that name the rule stays absent, so lookups give null, false
                // or UNKNOWN.
                if (fallback != null) out.put(name, fallback);
            } catch (RuntimeException ex) {
                errors.add(file + " " + name + ": " + ex.getMessage());
                if (fallback != null) out.put(name, fallback);
            }
        }
    }
}
