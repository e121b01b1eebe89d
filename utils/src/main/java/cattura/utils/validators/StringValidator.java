package cattura.utils.validators;

import java.util.Objects;

public final class StringValidator
{
    private StringValidator() {}

    /** True when the first half of the values equals the second half, element by element. */
    public static boolean isEqual(final String[] values)
    {
        if (values.length % 2 != 0) return false;
        final int half = values.length / 2;
        for (int i = 0; i < half; i++) {
            if (!Objects.equals(values[i], values[half + i])) return false;
        }
        return true;
    }
}
