package cattura.utils;

import java.util.Optional;
import java.util.function.Supplier;

public final class OptionalUtils
{
    private OptionalUtils() {}

    /** The first when it holds a value, else the fallback, which is asked only then. */
    public static <T> Optional<T> or(final Optional<T> first, final Supplier<Optional<T>> fallback)
    {
        return first.isPresent() ? first : fallback.get();
    }
}
