package cattura.utils.natives;

/**
 * Loads lib&lt;name&gt;.so from java.library.path. A failed load is kept in the result and thrown by
 * getOrRethrow, so the caller's flag stays false and a later load() tries again.
 */
public final class NativeLoader
{
    public static final class Result
    {
        private final String    _libName;
        private final Throwable _failure;

        private Result(final String libName, final Throwable failure)
        {
            _libName = libName;
            _failure = failure;
        }

        public String getOrRethrow()
        {
            if (_failure instanceof RuntimeException) throw (RuntimeException) _failure;
            if (_failure instanceof Error) throw (Error) _failure;
            return _libName;
        }
    }

    private NativeLoader() {}

    public static Result load(final String libName, final Class<?> owner)
    {
        try {
            System.loadLibrary(libName);
            return new Result(libName, null);
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            final UnsatisfiedLinkError error = new UnsatisfiedLinkError(
                    owner.getSimpleName() + " failed to load " + libName + ": " + ex.getMessage());
            error.initCause(ex);
            return new Result(libName, error);
        }
    }
}
