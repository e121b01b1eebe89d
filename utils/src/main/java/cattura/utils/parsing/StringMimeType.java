/*
 * Pairs a text with its mime type, with a shortcut for JSON; toString gives only the text.
 */
package cattura.utils.parsing;

import cattura.utils.validators.Validate;

/** A text and the mime type it is written in. */
public final class StringMimeType
{
    public static final String JSON = "application/json";

    private final String _mimeType;
    private final String _value;

    public StringMimeType(final String mimeType, final String value)
    {
        _mimeType = mimeType;
        _value = value;
    }

    public static StringMimeType ofJSON(final String json)
    {
        return new StringMimeType(JSON, json);
    }

    public boolean isValid()
    {
        // Valid only when both the mime type and the text are non-null and non-empty.
        return Validate.isValid(_mimeType, _value);
    }

    public String getValue() {return _value;}

    @Override
    public String toString() {return _value;}
}
