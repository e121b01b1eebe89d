package cattura.utils.validators;

public final class Validate
{
    private Validate() {}

    /** Not null and not empty. */
    public static boolean isValid(final String value)
    {
        return value != null && !value.isEmpty();
    }

    /** True only when there is at least one value and every one is valid. */
    public static boolean isValid(final String... values)
    {
        if (values == null || values.length == 0) return false;
        for (final String value : values) {
            if (!isValid(value)) return false;
        }
        return true;
    }

    /** Not null, not empty and without null elements. */
    public static boolean isValid(final Object[] values)
    {
        if (values == null || values.length == 0) return false;
        for (final Object value : values) {
            if (value == null) return false;
        }
        return true;
    }

    /** The value when it is valid, else the fallback. */
    public static String assureValid(final String value, final String fallback)
    {
        return isValid(value) ? value : fallback;
    }
}
