/*
 * Wraps a native libx264 encoder reached through an opaque handle. The class loads its native
 * libraries on first use, the constructor opens the encoder, and encode and getHeaderAddress pass
 * raw addresses to and from native code. An atomic state guards the handle, so one call at a time
 * uses it and close runs only when no call is in progress. A conflicting call throws rather than
 * waits, but awaitClose retries.
 */
package cattura.encoding.x264;

import cattura.utils.h264.H264Util;
import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;
import cattura.utils.time.Time;

import com.xuggle.xuggler.Xuggler;

import java.awt.Dimension;
import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public final class X264Wrapper implements Closeable
{
    public static final String NAME   = X264Wrapper.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /** H264_NALUS gives a NALUS of the picture's NAL units, RAW one Annex-B payload. */
    public enum OUTPUT_TYPE
    {
        /**
         * The ordinal is what reaches native code, so the order of the constants matters.
         */
        H264_NALUS,
        RAW
    }

    public enum PRESET
    {
        ULTRAFAST, SUPERFAST, VERYFAST, FASTER, FAST, MEDIUM, SLOW, SLOWER, VERYSLOW, PLACEBO
    }

    public enum TUNE
    {
        FILM, ANIMATION, GRAIN, STILLIMAGE, PSNR, SSIM, FASTDECODE, ZEROLATENCY
    }

    /** In libx264's order: constant QP, constant rate factor, average bitrate. */
    public enum RATE_CONTROL
    {
        /**
         * The ordinal is passed to open, with -1 when none is set, so reordering changes what open
         * receives.
         */
        CQP, CRF, ABR
    }

    private enum STATE
    {
        IDLE,
        BUSY,
        INVALID
    }

    private final long _handle;
    /**
     * IDLE means free, BUSY means a native call holds the handle, and INVALID means closed.
     */
    private final AtomicReference<STATE> _state = new AtomicReference<>(STATE.INVALID);

    private static boolean _isLoaded = false;

    static {
        load();
    }

    /** Opens an encoder of YUV420P pictures of that size; pts are in timebaseNum/timebaseDen. */
    public
    X264Wrapper(final Dimension size,
                final int fps,
                final int timebaseNum,
                final int timebaseDen,
                final X264Config config,
                final X264Params params,
                final Logger logger)
    {
        // Without params every field is -1 or null, so the preset's rate control is left as it is.
        final X264Params p = params != null ? params : new X264Params();
        final long handle = open(size.width, size.height, fps, timebaseNum, timebaseDen,
                config != null ? config.getProfileLabel() : null,
                config != null ? config.getPresetLabel() : null,
                config != null ? config.getTuneLabel() : null,
                p.getRateControl() != null ? p.getRateControl().ordinal() : -1,
                p.getBitrate(), p.getKeyintMax(), p.getRfConstant(), p.getVbvMaxBitrate(), p.getVbvBufferSize(),
                logger);
        // A handle of zero or less is read as a failed open.
        if (handle <= 0) {
            throw new RuntimeException("Failed to open x264 wrapper");
        }
        _handle = handle;
        _state.set(STATE.IDLE);
    }

    public static void
    load()
    {
        if (_isLoaded) {return;}

        // The helper libraries load before the wrapper's own library. A failing load throws and
        // leaves _isLoaded false, so a later call tries again.
        NativeUtil.load();
        Xuggler.load();
        H264Util.load();
        NativeLoader.load("x264wrapper", X264Wrapper.class).getOrRethrow();

        _isLoaded = true;
    }

    public static native int
    build_version();

    public static native long
    open(int width, int height, int fps, int timebaseNum, int timebaseDen,
         String profile, String preset, String tune,
         int rateControl, int bitrate, int keyintMax, float rfConstant, int vbvMaxBitrate, int vbvBufferSize,
         Logger logger);

    public static native long
    encode(long handle, long pictureAddress, long pts, int outputType);

    public static native long
    get_header(long handle);

    public static native void
    close(long handle);

    /** 0 while the encoder buffers, < 0 on error, else the address of a NALUS or a RAW payload. */
    public long
    encode(final long pictureAddress, final long pts, final OUTPUT_TYPE outputType)
    {
        // A second thread entering while a call is running, or a call after close, gets an
        // IllegalStateException here.
        reserveHandle();
        final long outAddr = encode(_handle, pictureAddress, pts, outputType.ordinal());
        releaseHandle();

        return outAddr;
    }

    /** A NALUS of the SPS and PPS. */
    public long
    getHeaderAddress()
    {
        reserveHandle();
        final long outAddr = get_header(_handle);
        releaseHandle();

        return outAddr;
    }

    @Override
    public void
    close()
    {
        // Only the caller that moves IDLE to INVALID reaches the native close, so the handle is
        // closed once. A repeated close returns quietly, and a close during a call throws.
        if (!_state.compareAndSet(STATE.IDLE, STATE.INVALID)) {
            if (_state.get() == STATE.INVALID) {
                return;
            }

            throw new IllegalStateException("Must wait for X264Wrapper to not be busy before closing");
        }

        close(_handle);
    }

    public void
    awaitClose()
    {
        while (true) {
            try {
                close();
                return;
            } catch (IllegalStateException ex) {
                // Polls every 100 ms until the running call ends and close succeeds.
                Time.safeSleep(Duration.ofMillis(100));
            }
        }
    }

    private void
    reserveHandle()
    {
        if (!_state.compareAndSet(STATE.IDLE, STATE.BUSY)) {
            throw new IllegalStateException("X264Wrapper isn't available");
        }
    }

    private void
    releaseHandle()
    {
        if (!_state.compareAndSet(STATE.BUSY, STATE.IDLE)) {
            throw new IllegalStateException("X264Wrapper wasn't operating");
        }
    }
}
