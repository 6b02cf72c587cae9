// Stand-in for Fabric API's Event: registered listeners combined into one invoker. clearAll() is stand-in only.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private static final List<Event<?>> GLOBAL = new CopyOnWriteArrayList<>();

    private final Class<? super T> type;
    private final Function<T[], T> factory;
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> factory, boolean global) {
        this.type = type;
        this.factory = factory;
        update();
        if (global) GLOBAL.add(this);
    }

    public final T invoker() { return invoker; }

    public void register(T listener) {
        if (listener == null) throw new NullPointerException("Tried to register a null listener!");
        handlers.add(listener);
        update();
    }

    @SuppressWarnings("unchecked")
    private void update() {
        T[] arr = (T[]) Array.newInstance(type, handlers.size());
        invoker = factory.apply(handlers.toArray(arr));
    }

    /** Stand-in only: drops the listeners of every static event (for tests that need a clean slate). */
    public static void clearAll() {
        for (Event<?> e : GLOBAL) {
            e.handlers.clear();
            e.update();
        }
    }
}
