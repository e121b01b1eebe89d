/*
 * Wraps a native AAC encoder handle opened through JNI, pairing static native calls with instance
 * methods that guard that handle. A three-value state held in an AtomicReference becomes IDLE once
 * open returns a positive handle. Each instance call then flips IDLE to BUSY and back around
 * exactly one native call, so an overlapping call throws rather than waits. close moves IDLE to
 * INVALID and frees the handle, while awaitClose keeps retrying every 100 ms while a call is in
 * progress. The static initializer loads the supporting native libraries before the wrapper
 * library itself.
 */
package cattura.encoding.fdk;

import cattura.utils.aac.AACUtil;
import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;
import cattura.utils.time.Time;

import com.xuggle.xuggler.Xuggler;

import java.io.Closeable;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public final class FDKWrapper implements Closeable
{
    public static final String NAME   = FDKWrapper.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    public enum BITSTREAM_FMT
    {
        RAW_ACCESS_UNITS,
        ADIF,
        ADTS
    }

    private enum STATE
    {
        IDLE,
        BUSY,
        INVALID
    }

    private final long                _handle;
    /**
     * Shared by every instance method and changed only through compareAndSet, so at most one
     * thread can move it to BUSY at a time.
     */
    private final AtomicReference<STATE> _state = new AtomicReference<>(STATE.INVALID);

    private static boolean _isLoaded = false;

    static {
        // Runs load during class initialization so the native methods below are bound before any
        // constructor or static call uses them.
        load();
    }

    public
    FDKWrapper(final long bitrate,
               final boolean useGlobalHeader,
               final long sampleRate,
               final int numChannels,
               final Logger logger)
    {
        final long handle = open(bitrate, useGlobalHeader, sampleRate, numChannels, logger);
        // open signals failure with zero or a negative value; throwing here means the state is set
        // to IDLE only after a usable handle is stored.
        if (handle <= 0) {
            throw new RuntimeException("Failed to open FDK wrapper");
        }
        _handle = handle;
        _state.set(STATE.IDLE);
    }

    public static void
    load()
    {
        if (_isLoaded) {return;}

        // The supporting libraries are loaded first, and getOrRethrow turns a failed wrapper load
        // into an exception, leaving _isLoaded false so a later call tries again.
        NativeUtil.load();
        Xuggler.load();
        AACUtil.load();
        NativeLoader.load("fdkwrapper", FDKWrapper.class).getOrRethrow();

        _isLoaded = true;
    }

    public static native long
    open(long bitrate,
         boolean useGlobalHeader,
         long sampleRate,
         int numChannels,
         Logger logger);

    public static native byte[]
    get_jinfo(long handle);

    public static native long
    get_info(long handle);

    public static native long
    get_expected_in_len_B(long handle, int byteDepth);

    public static native long
    get_expected_in_samples(long handle);

    public static native long
    get_max_out_buf_B(long handle);

    public static native long
    get_in_buf_fill_level(long handle);

    public static native long
    get_in_channels(long handle);

    public static native long
    get_in_frame_len(long handle);

    public static native long
    get_aac_header(long handle);

    public static native long
    encode(long handle, byte[] inputData, int sampleSizeB, long inOffsetB, long inAmountB);

    public static native void
    close(long handle);


    /******************************************************************************
     **
     ** Use of this method indicates that the natively allocated encoder handle is busy.
     ** Nobody can reserve it in the meantime.
     **
     ******************************************************************************/

    public long
    encode(final byte[] inputData,
           final int sampleSizeB)
    {
        // Passes -1 as the offset, which the next overload forwards together with -1 as the
        // amount.
        return encode(inputData, sampleSizeB, -1);
    }

    public long
    encode(final byte[] inputData,
           final int sampleSizeB,
           final long inOffsetB)
    {
        return encode(inputData, sampleSizeB, inOffsetB, -1);
    }

    public long
    encode(final byte[] inputData,
           final int sampleSizeB,
           final long inOffsetB,
           final long inAmountB)
    {
        // Throws IllegalStateException without touching native code if another call holds the
        // handle or the wrapper is closed.
        reserveHandle();
        final long outAddr = encode(_handle, inputData, sampleSizeB, inOffsetB, inAmountB);
        releaseHandle();

        return outAddr;
    }

    public byte[]
    getInfo()
    {
        reserveHandle();
        final byte[] info = get_jinfo(_handle);
        releaseHandle();

        return info;
    }

    public long
    getExpectedInLenB(final int byteDepth)
    {
        reserveHandle();
        final long outAddr = get_expected_in_len_B(_handle, byteDepth);

        releaseHandle();

        return outAddr;
    }

    public long
    getInfoAddress()
    {
        reserveHandle();
        final long outAddr = get_info(_handle);
        releaseHandle();

        return outAddr;
    }

    public long
    getHeaderAddress()
    {
        reserveHandle();
        final long outAddr = get_aac_header(_handle);
        releaseHandle();

        return outAddr;
    }


    @Override
    public void
    close()
    {
        // Only an IDLE wrapper may close, so the native close runs at most once. A second close
        // returns quietly, while closing during a call throws.
        if (!_state.compareAndSet(STATE.IDLE, STATE.INVALID)) {
            if (_state.get() == STATE.INVALID) {
                return;
            }

            throw new IllegalStateException("Must wait for FDKWrapper to not be busy before closing");
        }

        close(_handle);
    }

    public void
    awaitClose()
    {
        // Ends only when close succeeds or finds the wrapper already INVALID; each busy attempt
        // sleeps 100 ms before trying again.
        while (true) {
            try {
                close();
                return;
            } catch (IllegalStateException ex) {
                Time.safeSleep(Duration.ofMillis(100));
            }
        }
    }

    private void
    reserveHandle()
    {
        // Fails for both BUSY and INVALID, so an overlapping call and a call after close are
        // rejected the same way.
        if (!_state.compareAndSet(STATE.IDLE, STATE.BUSY)) {
            throw new IllegalStateException("FDKWrapper isn't available");
        }
    }

    private void
    releaseHandle()
    {
        // Moving from BUSY back to IDLE makes the handle available to the next caller and to
        // close.
        if (!_state.compareAndSet(STATE.BUSY, STATE.IDLE)) {
            throw new IllegalStateException("FDKWrapper wasn't operating");
        }
    }

    @SuppressWarnings("All")
    public static long
    floorAACLCBitrateKbps(final int sampleRate, final int numCh)
    {
        // Lowest AAC-LC bitrate in kbps for the sample rate and channel count; -1 if the rate is unknown
        final boolean is1Ch = (numCh == 1);
        // The assert is checked only when assertions are enabled; otherwise any count other than 1
        // gets the two-channel value, for example 44100 with 6 channels returns 112.
        assert (is1Ch || numCh == 2);

        switch (sampleRate) {
            case 12000: return is1Ch ? 8  : 16;
            case 16000: return is1Ch ? 16 : 24;
            case 22050: return is1Ch ? 24 : 32;
            case 32000: return is1Ch ? 32 : 40;
            case 44100: return is1Ch ? 56 : 112;
            case 48000: return is1Ch ? 168 : 328;
        }

        // Any rate not listed, such as 8000, falls through to -1.
        return -1;
    }

    public static void
    pprintADTSHeader(byte[] header)
    {
        System.out.println("\n-------------- ADTS Header: " + header.length + " [B] --------------");

        for (byte aByte : header) {
            // Each byte prints as two uppercase hex digits, so a byte of -1 appears as 0xFF.
            System.out.printf("0x%02X ", aByte);
        }
        System.out.println("\n");
    }


}
