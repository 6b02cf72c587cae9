// Stand-in for Minecraft's MinecraftClient (class_310): one client with a player, screens, chat, sounds and a scripted game server side.
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    /** Stand-in only: the game server's side of the connection (null: everything is only recorded). */
    public interface ServerHook {
        default void onCommand(String command) {}
        default void onChat(String message) {}
        default void onClick(int syncId, int slotId, int button, class_1713 type) {}
        default void onClose(int syncId) {}
    }

    private static volatile class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_636 field_1761;
    public final class_329 field_1705 = new class_329();
    class_634 networkHandler;
    class_642 serverEntry;
    private final class_320 session = new class_320("Player");
    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread = Thread.currentThread();

    // stand-in only
    public ServerHook server;
    public final List<String> sentCommands = new CopyOnWriteArrayList<>();
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    public String lastJoined;
    public int scaledWidth = 427, scaledHeight = 240;
    private int nextSyncId = 0;

    public static class_310 method_1551() {
        // The first call builds a fresh client here, whereas the game's getInstance only returns
        // the instance made at startup.
        if (instance == null) reset();
        return instance;
    }

    /** Stand-in only: a new client with a player in a world and no screen, installed as the singleton. */
    public static synchronized class_310 reset() {
        class_310 c = new class_310();
        c.enterWorld();
        instance = c;
        return c;
    }

    private void enterWorld() {
        thread = Thread.currentThread();
        field_1724 = new class_746(this);
        field_1687 = new class_638(this);
        networkHandler = new class_634(this);
        field_1761 = new class_636(this);
        field_1755 = null;
    }

    /** disconnect: leaves the world and the server. */
    public void method_18099() {
        if (field_1755 != null) method_1507(null);
        field_1724 = null;
        field_1687 = null;
        networkHandler = null;
        field_1761 = null;
        serverEntry = null;
    }

    /** Stand-in only (the host's side): puts the player on this server, a fresh player in a world with the address as its current server entry. */
    public void join(String address) {
        if (field_1755 != null) method_1507(null);
        enterWorld();
        serverEntry = new class_642(address, address, class_642.class_8678.field_45611);
        lastJoined = address;
    }

    /**
     * A null screen always leaves no screen open here, whereas the game shows the title screen
     * when there is no world and the death screen when the player is dead.
     */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, scaledWidth, scaledHeight);
    }

    public class_320 method_1548() { return session; }
    public class_634 method_1562() { return networkHandler; }
    public class_642 method_1558() { return serverEntry; }
    public class_1144 method_1483() { return soundManager; }

    /** Real ThreadExecutor.isOnThread. */
    public boolean method_18854() { return Thread.currentThread() == thread; }

    /** Queued; runs on the next {@link #method_1574()}. */
    public void execute(Runnable task) { tasks.add(task); }

    /** The client tick: runs the tasks queued before it, then END_CLIENT_TICK. */
    public void method_1574() {
        thread = Thread.currentThread();
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            if (r == null) break;
            try { r.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Stand-in only: draws one frame (the HUD callbacks, then the open screen) and returns what was drawn. */
    public class_332 render() {
        class_332 ctx = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(ctx, new class_9779());
        if (field_1755 != null) field_1755.render(ctx, 0, 0);
        return ctx;
    }

    /** Stand-in only: the server opens a chest menu with these stacks. */
    public class_476 openContainer(String title, List<class_1799> stacks) {
        int rows = Math.max(1, Math.min(6, (stacks.size() + 8) / 9));
        class_1799[] items = new class_1799[rows * 9];
        for (int i = 0; i < items.length; i++) {
            class_1799 s = i < stacks.size() ? stacks.get(i) : null;
            items[i] = s == null ? class_1799.field_8037 : s;
        }
        nextSyncId = nextSyncId % 100 + 1;
        class_1707 handler = new class_1707(nextSyncId, field_1724.method_31548(), new class_1277(items), rows);
        field_1724.field_7512 = handler;
        class_476 screen = new class_476(handler, field_1724.method_31548(), class_2561.method_43470(title));
        method_1507(screen);
        return screen;
    }

    /** Stand-in only: a game message from the server. */
    public void serverChat(class_2561 line, boolean overlay) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(line, overlay);
        if (!overlay) field_1705.method_1743().method_1812(line);
    }
}
