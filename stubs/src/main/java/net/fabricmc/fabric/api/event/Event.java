// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps listeners in order; the invoker calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class Event<T> {
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private T invoker;

    private Event(T[] empty, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.listeners = empty;
        this.invoker = invokerFactory.apply(empty);
    }

    // invokerFactory turns the current listener array into one callback that runs them all.
    @SuppressWarnings("unchecked")
    public static <T> Event<T> create(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>((T[]) Array.newInstance(type, 0), invokerFactory);
    }

    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners);
    }

    public T invoker() {
        return invoker;
    }
}
