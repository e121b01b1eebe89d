package cattura.utils.natives;

/**
 * Loads "nativeutil", the C helpers (logging to a java.util.logging.Logger) that the other native
 * libraries link against, so it runs before them.
 */
public final class NativeUtil
{
    private static boolean _isLoaded = false;

    private NativeUtil() {}

    public static synchronized void load()
    {
        if (_isLoaded) return;
        NativeLoader.load("nativeutil", NativeUtil.class).getOrRethrow();
        _isLoaded = true;
    }
}
