package cattura.utils.flv;

import cattura.utils.natives.NativeLoader;

import java.util.logging.Logger;

/**
 * Static bindings to the "flvutil" native library; the class declares no instance fields.
 */
public final class FLVUtil
{
    //#region Init

    public static final String NAME = FLVUtil.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    private static boolean _isLoaded = false;

    /**
     * Runs on first use of the class, so the native methods are bound before any of them can be
     * called. An exception thrown here fails class initialization, and FLVUtil then stays unusable
     * for the rest of the run.
     */
    static
    {
        load();
    }

    /**
     * Calling this again is harmless: after a successful load it returns at once.
     */
    public static void load()
    {
        if (_isLoaded) return;

        NativeLoader.load("flvutil", FLVUtil.class).getOrRethrow();

        // Set only after the load call returns, so if that call throws, the flag stays false and a
        // later call tries again.
        _isLoaded = true;
    }

    //#endregion

    //#region FLV Helpers

    public static native long composition_time_ms(long pts, long dts, long videoTimeScale);

    public static native long dts_to_elapsed_ms(long dts, long dtsStart, long videoTimeScale);


    //#endregion

    //#region FLV Encoding

    /** Compute the FLV header length. */
    public static native int compute_flv_header_len(
            boolean isFragment,
            boolean includeExtensions,
            boolean hasAudio,
            boolean hasVideo,
            boolean hasCodecConfig);

    /** Compute the total tag-body byte count for an FLV tag. */
    public static native long flv_tag_body_len(
            boolean hasAudio,
            boolean hasVideo,
            int headerLen);

    /** Write an FLV file header into dataPtr. */
    public static native int write_flv_file_header(
            long dataPtr,
            boolean hasAudio,
            boolean hasVideo);

    /** Write an FLV tag header into dataPtr. Returns bytes written. */
    public static native int write_flv_tag_header(
            long dataPtr,
            boolean isAudio,
            long payloadLen,
            long timestampMs);

    /** Write an FLV previous-tag-size field (u32 BE). */
    public static native int write_flv_prev_tag_size(long dataPtr, long prevTagSize);

    /** Write an FLV audio tag header into dataPtr. */
    public static native int write_flv_audio_tag_header(long dataPtr, boolean config, int codecId, boolean trailer, boolean extensions);

    /** Write an FLV video tag header into dataPtr. Returns bytes written. */
    public static native int write_flv_video_tag_header(long dataPtr, boolean isKeyFrame, boolean isConfig, long compositionTimeMs);

    /** Write an AudioSpecificConfig into dataPtr. */
    public static native int write_audio_config(long dataPtr, int profile, int sampleRateIndex);

    /** Write ADTS audio data into dataPtr. */
    public static native int write_adts(long dataPtr, long ptr, long len);

    /**
     * Write an AVCDecoderConfigurationRecord into dataPtr.
     * @param sps SPS NAL pointer
     * @param spsLen length of SPS NAL
     * @param pps PPS NAL pointer
     * @param ppsLen length of PPS NAL
     * @return bytes written
     */
    public static native int write_sps_pps(long dataPtr, long sps, long spsLen, long pps, long ppsLen);

    /** Writes a length-prefixed H.264 NAL unit into dataPtr. */
    public static native int write_nalu(long dataPtr, long ptr, long len);


    //#endregion
}
