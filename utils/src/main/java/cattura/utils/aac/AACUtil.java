/*
 * Loads a native library when the class is first initialized and exposes native functions that
 * read the len and data fields of AAC segment tags, print AAC headers and data, and free them.
 * Each native takes a raw pointer passed as a long. The load method is guarded by a flag, and the
 * static initializer calls it so the natives are bound before any of them is used.
 */
package cattura.utils.aac;

import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;

import java.util.logging.Logger;

/**
 * Функции для получения данных из AAC сегментов.
 */
public final class AACUtil {

    // // // // // // Non-native // // // // // //

    public static final String NAME =
            AACUtil.class.getSimpleName();
    public static final Logger LOGGER =
            Logger.getLogger(NAME);

    /**
     * Set only at the end of load, so if either load throws, it stays false and a later call tries
     * again.
     */
    private static boolean _isLoaded = false;

    static {
        load();
    }

    public static void load() {
        if (_isLoaded) return;
        NativeUtil.load();
        // If getOrRethrow throws, the step below is skipped and the class is not marked as loaded.
        NativeLoader.load("aacutil", AACUtil.class).getOrRethrow();
        _isLoaded = true;
    }

    // // // // // // Native // // // // // //

    /**
     * Получить значение поля len.
     */
    public static native long get_len(long ptag, Logger logger);

    /**
     * Получить значение поля data.
     */
    public static native int get_data(long ptag, byte[] data, Logger logger);

    /**
     * Распечатать заголовок.
     */
    public static native void pprint_aac_header(long aac_header, Logger logger);

    /**
     * Распечатать данные.
     */
    public static native void pprint_aac_data(long aac_data, Logger logger);

    /**
     * Освободить заголовок.
     */
    public static native void free_aac_header(long aac_header);

    /**
     * Освободить данные.
     */
    public static native void free_aac_data(long aac_data);

}
