package prilatia.net.optixapp.utilities;

import java.util.NoSuchElementException;

/**
 * Holder for a value that may be null, so that Rx streams, which cannot carry null, can carry it.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }

    public T getOrThrow() {
        if (value == null) throw new NoSuchElementException("No value present");
        return value;
    }
}
