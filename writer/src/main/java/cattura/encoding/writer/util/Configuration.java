/*
 * Pushes each key and value of a preset, read from a properties file or given directly, into a
 * stream coder through setProperty and sorts the keys by outcome. Accepted keys keep their values,
 * and rejected ones keep the value plus the error text for the coder's code. The result carries a
 * count message and read-only views of both maps.
 */
package cattura.encoding.writer.util;

import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Applies preset properties to a coder and reports which it accepted and which it rejected. */
public final class Configuration
{
    private Configuration() {}

    public interface PresetValidationResult
    {
        Map<String, String> getValidParameters();

        Map<String, InvalidValue> getInvalidParameters();

        String getMessage();

        final class InvalidValue
        {
            private final String _value;
            private final String _errorString;

            public InvalidValue(final String value, final String errorString)
            {
                _value = value;
                _errorString = errorString;
            }

            public String getValue() {return _value;}

            public String getErrorString() {return _errorString;}

            @Override
            public String toString() {return _value + " (" + _errorString + ")";}
        }
    }

    public static PresetValidationResult configure(final File preset, final IStreamCoder coder) throws IOException
    {
        final Properties properties = new Properties();
        // The file is read with the platform's default charset, and a read failure is thrown
        // before any property reaches the coder.
        try (Reader reader = new FileReader(preset)) {
            properties.load(reader);
        }
        return configure(properties, coder);
    }

    public static PresetValidationResult configure(final Properties properties, final IStreamCoder coder)
    {
        final Map<String, String> valid = new LinkedHashMap<>();
        final Map<String, PresetValidationResult.InvalidValue> invalid = new LinkedHashMap<>();
        // Properties are applied one at a time, so earlier keys stay set on the coder even when a
        // later one is rejected.
        for (final String key : properties.stringPropertyNames()) {
            final String value = properties.getProperty(key);
            final int result = coder.setProperty(key, value);
            // A negative result is taken as an error code and turned into its description; zero or
            // above counts as accepted.
            if (result < 0) invalid.put(key, new PresetValidationResult.InvalidValue(value, IError.make(result).getDescription()));
            else valid.put(key, value);
        }
        // Example: three accepted and one rejected key give "3 valid and 1 invalid properties".
        final String message = valid.size() + " valid and " + invalid.size() + " invalid properties";
        return new PresetValidationResult()
        {
            @Override public Map<String, String> getValidParameters() {return Collections.unmodifiableMap(valid);}

            @Override public Map<String, InvalidValue> getInvalidParameters() {return Collections.unmodifiableMap(invalid);}

            @Override public String getMessage() {return message;}
        };
    }
}
