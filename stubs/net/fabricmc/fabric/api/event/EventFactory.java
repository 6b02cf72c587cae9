// Stand-in for Fabric API's EventFactory.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory, true);
    }

    /** Stand-in only: an event not cleared by clearAll (the per-screen events). */
    public static <T> Event<T> createLocal(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory, false);
    }
}
