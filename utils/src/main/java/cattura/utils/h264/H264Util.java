package cattura.utils.h264;

import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;

import java.util.logging.Logger;

/**
 * Static bindings to the "h264util" native library: the NALUS structure (the NAL units of one
 * picture or of the SPS/PPS header) and the single Annex-B NALU payload that x264wrapper produces.
 */
public final class H264Util
{
    public static final String NAME   = H264Util.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    private static boolean _isLoaded = false;

    static
    {
        load();
    }

    public static void load()
    {
        if (_isLoaded) return;
        NativeUtil.load();
        NativeLoader.load("h264util", H264Util.class).getOrRethrow();
        _isLoaded = true;
    }

    public static native void free_NALUS(long nalus);

    public static native void pprint_NALUS(long nalus, Logger logger);

    public static native void free_NALU_payload(long payload);

    public static native void pprint_NALU_payload(long payload, Logger logger);
}
