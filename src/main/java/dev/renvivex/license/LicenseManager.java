/*
 * Keeps a license key, checks it against a license server, and turns the signed token the server
 * returns into the set of Module values that features may use. init loads a saved key and cached
 * token from a JSON file. refresh then posts the key, machine id, a fresh nonce, the player name
 * and a per-run session id, and maps the reply to a State. A token counts only after its Ed25519
 * signature and its machine, key and expiry fields check out; it then fills the shared static
 * fields that has and gate read. tick re-runs refresh on a timer, and release and deactivate give
 * the seat back.
 */
package dev.renvivex.license;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Set;

import net.minecraft.class_310;

public final class LicenseManager {
    /** License server base URL. */
    private static final String API = "https://store.example";
    /** Ed25519 public key (base64); server holds the matching private key. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA3Mj0FxRxBCwwGW1tRpHn1wHWEevMBsHIKFva6Hb7yiU=";

    /**
     * The field state holds one of these. ACTIVE and OFFLINE_CACHED mean a verified token is in
     * effect. CHECKING means a request is in flight, and the modules from before stay usable while
     * it is. The rest are failure reasons that gate turns into a message.
     */
    public enum State { NONE, CHECKING, ACTIVE, OFFLINE_CACHED, INVALID, EXPIRED, REVOKED, REPLACED, WRONG_PC, IN_USE, ERROR }

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static final long REFRESH_EVERY_MS = 10 * 60_000L;       // 10 min between normal re-checks
    private static final long IN_USE_RETRY_MS = 2 * 60_000L;         // while locked out elsewhere, probe every 2 min
    /**
     * 16 random bytes give 32 hex characters. The value is fixed for as long as the class stays
     * loaded, and both the activate and release requests carry it.
     */
    private static final String SID = HexFormat.of().formatHex(newRandomBytes(16)); // this run's identity

    private static byte[] newRandomBytes(int n) {
        byte[] b = new byte[n]; new SecureRandom().nextBytes(b); return b;
    }

    /**
     * These volatile fields are written from the async HTTP callback and read from game-thread
     * callers. clearRuntime resets all of them except lastRefresh, lastNonce, freeAt and key.
     */
    private static volatile Set<Module> modules = Collections.emptySet();
    private static volatile long tokenExp, licenseExp, freeAt;
    private static volatile State state = State.NONE;
    private static volatile long lastRefresh;
    private static volatile String lastNonce;
    private static volatile String key, tier;
    private static Path file;

    /** Per-module check; expires the runtime license once the token is past its expiry. */
    public static boolean has(Module m) {
        // Expiry is checked lazily here rather than by a timer. The first call after the token's
        // exp wipes every module and sets EXPIRED, even when the server has not been asked.
        if (tokenExp != 0 && System.currentTimeMillis() > tokenExp) clearRuntime(State.EXPIRED);
        return modules.contains(m);
    }

    public static State state() { return state; }

    /** Server base URL. */
    public static String api() { return API; }

    /** The tier name shown in the locked message for {@code m}. */
    public static String tierFor(Module m) {
        switch (m) {
            // Every constant is listed, so for current constants the return after the switch is
            // not reached. "any" tells gate to leave out the "(needs …)" suffix.
            case AUTO_RECONNECT, COST_TRACKING, DEBUG_EXPORT, SLOT_YIELD: return "any";
            case RICH_SELLER, CRAFT_TRADER: return "Copper";
            case AUTOSELL, PRICE_KEEP, ORDER_FLIP: return "Iron";
            case AUTO_FLIP, AH_SCALP: return "Diamond";
        }
        return "any";
    }

    /**
     * Gate a paid feature with one clear message: returns {@code true} when the feature may
     * run. Otherwise prints a concrete reason via {@code say} (license never entered,
     * revoked, a tier too low, and so on).
     */
    public static boolean gate(Module m, String what, java.util.function.Consumer<String> say) {
        // This goes through has, so the expiry check above also runs when a feature is gated.
        if (has(m)) return true;
        String need = tierFor(m);
        String why = switch (state) {
            case NONE -> "not activated — /smpt activate <key>";
            case CHECKING -> "still checking your key — try again in a moment";
            case INVALID -> "that key isn't valid — /smpt activate <key>";
            case EXPIRED -> "your key has expired — renew it on the store";
            case REVOKED -> "this key was revoked — contact support on Discord (discord.example/invite)";
            case REPLACED -> "this key was replaced by a newer one — /smpt activate <new key>";
            case WRONG_PC -> "this key is locked to another PC — open a ticket on Discord (discord.example/invite) to move it";
            case IN_USE -> "this key is running somewhere else right now (one place at a time)";
            case ERROR -> "couldn't reach the license server — /smpt license to retry";
            // The default branch covers ACTIVE and OFFLINE_CACHED, where the license is valid but
            // the token's module list lacks m. For example, a Copper key asking for AUTOSELL gives
            // "your Copper key doesn't include it (needs Iron)".
            default -> "your " + (tier == null ? "?" : tier) + " key doesn't include it"
                    + ("any".equals(need) ? "" : " (needs " + need + ")");
        };
        if (say != null) say.accept("§c" + what + " is locked:§r " + why + ".");
        return false;
    }

    /** Re-run online validation on demand. */
    public static void recheck(java.util.function.Consumer<State> done) { refresh(done); }

    public static String tier() { return tier; }

    /** Key display that hides the secret tail. */
    public static String maskedKey() {
        // This keeps at most the first 13 characters. "ABCD-EFGH-IJKL-MNOP" becomes
        // "ABCD-EFGH-IJK-*****", and a shorter key is kept whole before the suffix.
        return key == null ? null : key.substring(0, Math.min(key.length(), 13)) + "-*****";
    }

    public static long licenseExpiresAt() { return licenseExp; }

    /** Loads the saved key and revalidates in the background. */
    public static void init(Path licenseFile) {
        file = licenseFile;
        try {
            if (Files.exists(file)) {
                JsonObject d = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                key = d.has("key") ? d.get("key").getAsString() : null;
                // The state only becomes OFFLINE_CACHED if the cached token still verifies for
                // this machine and key and has not passed exp. Otherwise the state stays NONE
                // until refresh answers.
                if (d.has("token") && applyToken(d.get("token").getAsString())) state = State.OFFLINE_CACHED;
            }
        } catch (Exception ignored) { state = State.ERROR; }
        // refresh also runs when reading failed after the key was already read. In that case the
        // state moves from ERROR to CHECKING.
        if (key != null) refresh(null);
    }

    /** Activates/verifies a new key. */
    public static void activate(String newKey, java.util.function.Consumer<State> done) {
        // The key is normalized before it is saved. applyToken compares the token's key field to
        // this exact string.
        key = newKey.trim().toUpperCase();
        // Passing null writes the new key and drops any cached token that belonged to the old key.
        save(null);
        refresh(done);
    }

    /**
     * Periodic re-check of the key (refresh doubles as the heartbeat). Slower while the key
     * is in use elsewhere.
     */
    public static void tick() {
        // Between normal checks the interval is 600,000 ms. While IN_USE it is 120,000 ms.
        long every = state == State.IN_USE ? IN_USE_RETRY_MS : REFRESH_EVERY_MS;
        // Skipping while CHECKING keeps requests from overlapping. lastRefresh is stamped when a
        // request starts, not when it finishes.
        if (key != null && state != State.CHECKING && System.currentTimeMillis() - lastRefresh > every) refresh(null);
    }

    /** Epoch ms when the lockout by another session is expected to clear (0 = unknown). */
    public static long freeAt() { return freeAt; }

    /** Best-effort, bounded-time release so the seat frees immediately. */
    public static void release() {
        if (key == null) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("key", key);
            body.addProperty("sid", SID);
            HttpRequest req = HttpRequest.newBuilder(URI.create(API + "/api/v1/release"))
                    .timeout(Duration.ofSeconds(2)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
            // This call blocks for up to the 2-second request timeout. Any failure is ignored, so
            // a shutdown path can call it without handling errors.
            HTTP.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {}
    }

    /** Forgets the saved key and drops everything (logout). */
    public static void deactivate() {
        // release must run before key is cleared, because the request body needs the key.
        release();
        key = null;
        save(null);
        clearRuntime(State.NONE);
    }

    private static void refresh(java.util.function.Consumer<State> done) {
        if (key == null) { if (done != null) done.accept(State.NONE); return; }
        lastRefresh = System.currentTimeMillis();
        // prev is taken before the state is switched to CHECKING. Without it, the failure branch
        // could not tell whether a valid token had been in effect.
        State prev = state;
        state = State.CHECKING;
        // 12 bytes give 24 hex characters. The signed token must echo this exact nonce, so a token
        // issued for an earlier request is rejected as INVALID.
        String nonce = HexFormat.of().formatHex(randomBytes(12));
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("hwid", Hwid.get());
        body.addProperty("nonce", nonce);
        body.addProperty("mcName", playerName());
        body.addProperty("sid", SID);
        HttpRequest req = HttpRequest.newBuilder(URI.create(API + "/api/v1/activate"))
                .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
        // The callback may run on an HttpClient thread, so done is called there and not on the
        // caller's thread.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((res, err) -> {
            State next;
            if (err != null) {
                // Unreachable server: keep features only if a still-valid token is cached, else ERROR.
                next = prev == State.ACTIVE || prev == State.OFFLINE_CACHED ? (tokenExp > System.currentTimeMillis() ? State.OFFLINE_CACHED : State.ERROR) : State.ERROR;
            } else {
                JsonObject j;
                // A body that is not a JSON object becomes an empty object. It then falls through
                // to the error mapping with an empty error string.
                try { j = JsonParser.parseString(res.body()).getAsJsonObject(); } catch (Exception e) { j = new JsonObject(); }
                if (j.has("ok") && j.get("ok").getAsBoolean() && j.has("token")) {
                    String token = j.get("token").getAsString();
                    // applyToken has already overwritten modules, tier and lastNonce before the
                    // nonce is compared. On a mismatch, clearRuntime undoes the module and tier
                    // changes.
                    if (applyToken(token) && nonce.equals(lastNonce)) {
                        save(token);
                        next = State.ACTIVE;
                    } else {
                        clearRuntime(State.INVALID);
                        next = State.INVALID;
                    }
                } else {
                    String e = j.has("error") ? j.get("error").getAsString() : "";
                    next = switch (e) {
                        case "expired" -> State.EXPIRED;
                        case "revoked" -> State.REVOKED;
                        case "replaced" -> State.REPLACED;
                        case "hwid_mismatch" -> State.WRONG_PC;
                        case "invalid_key" -> State.INVALID;
                        case "in_use" -> State.IN_USE;
                        // An unknown error or a missing error keeps the features only when the
                        // server answered 5xx and the current token is still unexpired. A 4xx
                        // answer or an expired token gives ERROR.
                        default -> res.statusCode() >= 500 && tokenExp > System.currentTimeMillis() ? State.OFFLINE_CACHED : State.ERROR;
                    };
                    if (next == State.IN_USE) freeAt = j.has("freeAt") ? j.get("freeAt").getAsLong() : 0L;
                    // A definite rejection wipes the cached token from disk but keeps the key, and
                    // it drops all modules. OFFLINE_CACHED and ERROR leave both the file and the
                    // modules alone.
                    if (next != State.OFFLINE_CACHED && next != State.ERROR) { save(null); clearRuntime(next); }
                }
            }
            state = next;
            if (done != null) done.accept(next);
        });
    }

    private static final SecureRandom RNG = new SecureRandom();
    private static byte[] randomBytes(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }

    /** Verifies the Ed25519 signature + binding (HWID, key, expiry); fills state on success. */
    private static boolean applyToken(String token) {
        try {
            int dot = token.indexOf('.');
            if (dot < 0) return false;
            // The token is base64url(body) "." base64url(signature). The signature covers the
            // encoded body text, not the decoded JSON.
            String body = token.substring(0, dot);
            byte[] sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(publicKey());
            v.update(body.getBytes(StandardCharsets.US_ASCII));
            if (!v.verify(sig)) return false;

            JsonObject j = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
            long now = System.currentTimeMillis();
            // If hwid, key, exp, tier or licenseExp is missing, getAsString or getAsLong throws.
            // The catch below turns that into false.
            if (!Hwid.get().equals(j.get("hwid").getAsString())) return false;   // bound to this machine
            if (key == null || !key.equals(j.get("key").getAsString())) return false; // bound to this key
            if (j.get("exp").getAsLong() < now) return false;                    // token expired
            EnumSet<Module> set = EnumSet.noneOf(Module.class);
            // Module names this build does not know are skipped rather than failing the whole
            // token.
            j.getAsJsonArray("modules").forEach(e -> { try { set.add(Module.valueOf(e.getAsString())); } catch (IllegalArgumentException ignored) {} });
            // Shared fields are only written after every check has passed. A rejected token leaves
            // the earlier modules, tier and expiries as they were.
            modules = Collections.unmodifiableSet(set);
            tier = j.get("tier").getAsString();
            tokenExp = j.get("exp").getAsLong();
            licenseExp = j.get("licenseExp").getAsLong();
            lastNonce = j.has("nonce") ? j.get("nonce").getAsString() : null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey publicKey() throws Exception {
        // The key is base64-decoded as an X.509 SubjectPublicKeyInfo and built again on each call.
        return KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    }

    private static void clearRuntime(State s) {
        modules = Collections.emptySet();
        tier = null;
        tokenExp = 0;
        licenseExp = 0;
        state = s;
    }

    /**
     * Each call rewrites the whole file with the current key and the given token. A null token
     * drops any token cached before, and writes fail silently.
     */
    private static void save(String token) {
        // Before init has set file, this method does nothing.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            JsonObject o = new JsonObject();
            if (key != null) o.addProperty("key", key);
            if (token != null) o.addProperty("token", token);
            Files.writeString(file, GSON.toJson(o));
        } catch (Exception ignored) {}
    }

    private static String playerName() {
        try {
            return class_310.method_1551().method_1548().method_1676();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private LicenseManager() {}
}
