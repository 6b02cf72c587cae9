/*
 * Client entry point. onInitializeClient loads every store once, registers four keys and attaches
 * the hooks before any tick can run. Each end-of-tick runs the subsystems in a fixed order, each
 * wrapped by safe so one failure doesn't stop the rest. It then reports a pending cancel-all
 * result and flushes dirty stores every FLUSH_TICKS. Commands starting with "smpt" are taken out
 * of the outgoing command stream and dispatched by command() on their second word. On shutdown
 * saveAll writes everything, waits briefly on the IO queue and then releases the licence.
 */
package dev.renvivex;

import dev.renvivex.license.LicenseManager;
import dev.renvivex.license.Module;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_465;
import org.lwjgl.glfw.GLFW;

/**
 * The start: loads the files, registers the keys and joins every hook of the mod to the host
 * (ticks, chat lines, sent commands, drawing, shutdown), and runs the /smpt command.
 */
public final class RenviVex implements ClientModInitializer {
    /**
     * orderFlipKey and richSellerKey start unbound (GLFW_KEY_UNKNOWN), boardKey on F7 and
     * stopAllKey on F9.
     */
    public static class_304 orderFlipKey, richSellerKey, boardKey, stopAllKey;

    /** Ticks between flushes of a dirty price book / portfolio / Rich Seller store (10 s). */
    static final int FLUSH_TICKS = 200;
    /**
     * Counts tick calls and is used only to time the flushes.
     */
    private static int ticks;
    /** When /smpt order cancelall started its job (0 = none waiting for a result). */
    private static long cancelAllAt;

    private static final String USAGE = "§eRenviVex:§r /smpt activate <key> | license | deactivate"
            + " | flip start <budget> [item name] | flip stop [cancel] | flip | order cancelall"
            + " | cost <paid> | resume";

    @Override
    public void onInitializeClient() {
        // All loading runs here, before any hook is registered, so the first tick finds every
        // store loaded.
        Config.load();
        LicenseManager.init(PtFiles.root.resolve("license.json"));
        PriceBook.load();
        Portfolio.load();
        RichSeller.load();
        Scalper.loadRecipes();
        Alerts.install();
        // Alerts is installed first, then given its chat and sound outputs.
        Alerts.CHAT_SINK = Compat::say;
        Alerts.SOUND_SINK = () -> Compat.ping(1.5f);

        orderFlipKey = key("key.renvivex.order_flip", GLFW.GLFW_KEY_UNKNOWN);
        richSellerKey = key("key.renvivex.rich_seller", GLFW.GLFW_KEY_UNKNOWN);
        boardKey = key("key.renvivex.board", GLFW.GLFW_KEY_F7);
        stopAllKey = key("key.renvivex.stop_all", GLFW.GLFW_KEY_F9);

        ClientTickEvents.END_CLIENT_TICK.register(RenviVex::tick);
        ClientReceiveMessageEvents.GAME.register(Capture::onChatComponent);
        ClientSendMessageEvents.ALLOW_COMMAND.register(cmd -> {
            String c = cmd.trim();
            // Case-insensitive, it matches "smpt" alone or "smpt " followed by more text, while
            // "smptx" passes through. Returning true lets any other command go on unchanged.
            if (!c.equalsIgnoreCase("smpt") && !c.regionMatches(true, 0, "smpt ", 0, 5)) return true;
            // The whole trimmed line goes to command, so a[0] there is "smpt". Returning false
            // keeps it from being sent on.
            command(c);
            return false;
        });
        ClientSendMessageEvents.COMMAND.register(Capture::onCommand);
        HudRenderCallback.EVENT.register((ctx, tickCounter) -> Overlay.renderHud(ctx));
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only class_465 screens get the container overlay, and it is attached to each such
            // screen as it is initialised.
            if (screen instanceof class_465<?>)
                ScreenEvents.afterRender(screen).register((s, ctx, mx, my, delta) -> Overlay.renderContainer(s, ctx, mx, my));
        });
        // Everything is saved first, and only then is the licence released.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            saveAll();
            LicenseManager.release();
        });
    }

    private static class_304 key(String name, int code) {
        // All four keys are registered under the "RenviVex" category.
        return KeyBindingHelper.registerKeyBinding(new class_304(name, class_3675.class_307.field_1668, code, "RenviVex"));
    }

    static void tick(class_310 mc) {
        // One failing part is logged and never stops the others.
        safe("capture", () -> Capture.tick(mc));
        safe("orderbot", () -> OrderBot.tick(mc));
        safe("sell", () -> SellEngine.tick(mc));
        safe("flip", () -> OrderFlip.tick(mc));
        safe("autoflip", () -> AutoFlip.tick(mc));
        safe("rich", () -> RichSeller.tick(mc));
        safe("reconnect", () -> Reconnect.tick(mc));
        safe("reportcard", () -> ReportCard.tick(mc));
        safe("update", () -> UpdateCheck.tick(mc));
        safe("license", LicenseManager::tick);
        safe("keys", () -> keys(mc));
        // cancelAllAt > 0 means a cancel-all is waiting. Requiring lastFinishedAt at or after the
        // request time means an older finished job is never reported as this one. Resetting it to
        // 0 shows the result once.
        if (cancelAllAt > 0 && !OrderBot.busy() && OrderBot.lastFinishedAt >= cancelAllAt) {
            cancelAllAt = 0;
            Compat.say((OrderBot.lastOk ? "§aOrders:§r " : "§cOrders:§r ") + OrderBot.lastMsg);
        }
        // Pre-increment gives the first flush on tick 200 and then one every 200 ticks.
        if (++ticks % FLUSH_TICKS == 0) safe("flush", RenviVex::flush);
    }

    private static void safe(String what, Runnable r) {
        // Only RuntimeException is caught and logged under "tick.<what>"; an Error still escapes
        // the tick.
        try { r.run(); } catch (RuntimeException e) { EventLog.error("tick." + what, e.toString()); }
    }

    private static void keys(class_310 mc) {
        // Each loop runs while method_1436() returns true. This key toggles Order Flip, starting
        // with the saved Config budget and no item name.
        while (orderFlipKey.method_1436()) {
            if (OrderFlip.running()) OrderFlip.stop("Order Flip key", false);
            else OrderFlip.start(Config.INSTANCE.flipBudget, null);
        }
        while (richSellerKey.method_1436()) RichSeller.toggle();
        while (boardKey.method_1436()) mc.method_1507(new ScalperScreen());
        while (stopAllKey.method_1436()) stopAll();
    }

    /** F9: every running mode off at once; Rich Seller leaves its listing up, Order Flip its order. */
    static void stopAll() {
        // any is read before stopping, so "nothing is running" reflects the state at the press.
        boolean any = RichSeller.running() || OrderFlip.running() || AutoFlip.running();
        if (RichSeller.running()) RichSeller.stop("F9");
        // When AutoFlip is running only AutoFlip is stopped, and OrderFlip.stop is called only
        // without it.
        if (AutoFlip.running()) AutoFlip.stop("F9", false);
        else if (OrderFlip.running()) OrderFlip.stop("F9", false);
        if (!any) Compat.say("§eRenviVex:§r nothing is running.");
    }

    static void flush() {
        // flush writes only dirty stores, while saveAll below writes the price book and portfolio
        // regardless.
        if (PriceBook.INSTANCE.dirty) PriceBook.INSTANCE.save();
        if (Portfolio.INSTANCE.dirty) Portfolio.INSTANCE.save();
        RichSeller.saveIfDirty();
    }

    static void saveAll() {
        Config.save();
        PriceBook.INSTANCE.save();
        Portfolio.INSTANCE.save();
        RichSeller.saveIfDirty();
        EventLog.flush();
        // The price book is written on the IO thread: wait for it before the game exits.
        try { PtFiles.IO.submit(() -> {}).get(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }

    // ----- /smpt -----

    static void command(String line) {
        // sub and arg are lowercased copies, while a[2] onward stay as typed for keys, amounts and
        // item names.
        String[] a = line.trim().split("\\s+");
        String sub = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
        String arg = a.length > 2 ? a[2].toLowerCase(Locale.ROOT) : "";
        class_310 mc = class_310.method_1551();
        switch (sub) {
            case "activate" -> {
                if (a.length != 3) { Compat.say("§cUsage:§r /smpt activate <key>"); return; }
                Compat.say("§eRenviVex:§r checking your key…");
                // The reply goes through mc.execute. The callback's s is not used, because
                // licenseLine reads the state afresh.
                LicenseManager.activate(a[2], s -> mc.execute(() -> Compat.say(licenseLine("licence"))));
            }
            case "license", "licence" -> {
                Compat.say(licenseLine("licence"));
                // A re-check runs only when a key is stored; otherwise only the current line is
                // shown.
                if (LicenseManager.maskedKey() != null)
                    LicenseManager.recheck(s -> mc.execute(() -> Compat.say(licenseLine("licence re-checked"))));
            }
            case "deactivate" -> {
                LicenseManager.deactivate();
                Compat.say("§eRenviVex:§r key removed from this PC; paid features are locked.");
            }
            case "flip" -> flip(a, arg);
            case "order" -> {
                // Accepts exactly three words: smpt, order, cancelall.
                if (!arg.equals("cancelall") || a.length != 3) { Compat.say("§cUsage:§r /smpt order cancelall"); return; }
                // Refused while OrderBot is busy or a previous cancel-all result is still pending
                // in tick.
                if (OrderBot.busy() || cancelAllAt > 0) { Compat.say("§eOrders:§r busy (" + OrderBot.status() + ") — try again in a moment."); return; }
                OrderBot.cancelWhere(v -> !v.completed(), "cancelling every buy order");
                cancelAllAt = System.currentTimeMillis();
                Compat.say("§eOrders:§r cancelling every open buy order…");
            }
            case "cost" -> {
                // amount gives -1 for unreadable text, so a missing, zero, negative or bad amount
                // all lead to the usage line.
                double paid = a.length == 3 ? amount(a[2]) : -1;
                if (paid <= 0) { Compat.say("§cUsage:§r /smpt cost <paid> — what the stack you hold cost you (e.g. 5k)"); return; }
                if (!Licensing.allow(Module.COST_TRACKING, "Cost tracking")) return;
                // With a null field_1724 it uses class_1799.field_8037, so the check below gives
                // the hold-the-stack message.
                class_1799 hand = mc.field_1724 == null ? class_1799.field_8037 : mc.field_1724.method_6047();
                if (hand.method_7960()) { Compat.say("§eRenviVex:§r hold the stack you paid for, then /smpt cost <paid>."); return; }
                String key = ItemInfo.key(hand);
                // Cost is per item of the whole stack: 5k paid for 64 books 5000 and shows 5000 /
                // 64 = 78.125 each through Money.fmt.
                int n = hand.method_7947();
                Portfolio.INSTANCE.onBought(key, n, paid);
                EventLog.log("cost.set", "item", key, "qty", n, "paid", paid);
                // § colour codes are stripped from the item name for the message.
                Compat.say("§aCost basis booked:§r " + n + " " + ItemInfo.name(hand).replaceAll("§.", "")
                        + " for $" + Money.fmt(paid) + " ($" + Money.fmt(paid / n) + " each).");
            }
            case "resume" -> {
                Safety.resume();
                Compat.say("§aBuying resumed§r — the loss-limit pause is lifted.");
            }
            default -> Compat.say(USAGE);
        }
    }

    private static void flip(String[] a, String arg) {
        switch (arg) {
            case "start" -> {
                // "/smpt flip start 100k Diamond Block" gives budget from "100k" and name "Diamond
                // Block", with words from a[4] on joined by single spaces in their typed case.
                double budget = a.length > 3 ? amount(a[3]) : -1;
                if (budget <= 0) { Compat.say("§cUsage:§r /smpt flip start <budget> [item name…] (e.g. 100k)"); return; }
                String name = a.length > 4 ? String.join(" ", java.util.Arrays.copyOfRange(a, 4, a.length)) : null;
                // Saved so the Order Flip key later starts with the same budget.
                Config.INSTANCE.flipBudget = budget;
                Config.save();
                OrderFlip.start(budget, name);
            }
            case "stop" -> {
                // Only an exact fourth word "cancel", in any case, counts.
                boolean cancel = a.length > 3 && a[3].equalsIgnoreCase("cancel");
                if (AutoFlip.running()) AutoFlip.stop("/smpt flip stop", true);
                // Off with an order still open: "/smpt flip stop cancels it" (OrderFlip's OFF line).
                else if (OrderFlip.running() || cancel || OrderFlip.openOrderKey() != null)
                    OrderFlip.stop("/smpt flip stop", cancel || !OrderFlip.running());
                else Compat.say("§eOrder Flip:§r not running.");
            }
            // A bare "/smpt flip" sends each report line to chat.
            case "" -> OrderFlip.report().forEach(Compat::say);
            default -> Compat.say("§cUsage:§r /smpt flip start <budget> [item name…] | flip stop [cancel] | flip");
        }
    }

    /** "100k", "2m", "$5,000" → the amount; -1 when it isn't one. */
    static double amount(String t) {
        // "$" is added when missing so "5k" and "$5k" parse alike, and any exception from
        // Money.parse becomes -1.
        try { return Money.parse(t.startsWith("$") ? t : "$" + t); } catch (Exception e) { return -1; }
    }

    private static String licenseLine(String label) {
        String key = LicenseManager.maskedKey();
        if (key == null) return "§eRenviVex " + label + ":§r no key — /smpt activate <key>";
        long exp = LicenseManager.licenseExpiresAt();
        String state = switch (LicenseManager.state()) {
            case ERROR -> "couldn't reach the licence server";
            case OFFLINE_CACHED -> "active (offline)";
            case WRONG_PC -> "locked to another PC";
            case IN_USE -> "in use somewhere else";
            // States without their own wording show as their enum name in lower case.
            default -> LicenseManager.state().name().toLowerCase(Locale.ROOT);
        };
        // The tier and expiry are added only when known; exp > 0 is shown as a local date in the
        // system zone.
        return "§eRenviVex " + label + ":§r " + state
                + (LicenseManager.tier() != null ? ", tier " + LicenseManager.tier() : "") + ", key " + key
                + (exp > 0 ? ", expires " + Instant.ofEpochMilli(exp).atZone(ZoneId.systemDefault()).toLocalDate() : "");
    }
}
