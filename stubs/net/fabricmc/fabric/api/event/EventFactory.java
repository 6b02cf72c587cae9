// Stand-in for Fabric API's EventFactory.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory, true);
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new Event<>(type, a -> a.length == 0 ? emptyInvoker : invokerFactory.apply(a), true);
    }

    /** Stand-in only: an event not cleared by clearAll (the per-screen events). */
    public static <T> Event<T> createLocal(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory, false);
    }
}
