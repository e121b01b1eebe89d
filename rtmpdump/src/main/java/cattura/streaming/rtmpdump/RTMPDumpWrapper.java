/*
 * Wraps a native RTMP publishing session that is held behind a numeric handle, and turns metadata,
 * AAC and H.264 sends and connection queries into Java calls. A static initializer loads the
 * supporting native libraries once, before any instance or native method is used. Each instance
 * method brackets its native call with a reserve and a release on one of three counters guarded by
 * LOCK. close proceeds only when all three counters are zero. Native result codes are mapped into
 * STATUS or CONN_STATUS, where any positive code counts as success.
 */
package cattura.streaming.rtmpdump;

import cattura.utils.aac.AACUtil;
import cattura.utils.flv.FLVUtil;
import cattura.utils.h264.H264Util;
import cattura.utils.natives.NativeLoader;
import cattura.utils.natives.NativeUtil;
import cattura.utils.time.Time;
import cattura.utils.validators.Validate;

import com.xuggle.xuggler.Xuggler;

import java.awt.Dimension;
import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RTMPDumpWrapper implements Closeable {

    public static final String NAME = RTMPDumpWrapper.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * A timebase of 1/1000 means one tick per millisecond, the same unit sendAACData passes as
     * elapsed.toMillis().
     */
    public static final long TIMEBASE_NUM = 1;
    public static final long TIMEBASE_DEN = 1000;

    public enum STATUS {

        OK(0),
        DISCONNECTED(-1),
        TIMEDOUT(-2),
        INVALID_BUFF(-3),
        INVALID_NAL(-4),
        INVALID_NUM_NAL(-5),
        BUFF_TOO_LARGE(-6),
        NON_MONOTONIC(-7),
        NEGATIVE_TIMESTAMP(-8),
        FAILED_TO_WRITE(-9),
        FAILED_TO_SEND(-10),
        RECONNECTING(-11),
        NEEDS_TO_RECONNECT(-12),
        UNKNOWN(-13);

        public final int code;

        private STATUS(int code) {
            this.code = code;
        }

        /**
         * Any negative code counts as an error, including codes that match no constant.
         */
        public static boolean isErr(int code) {
            return code < 0;
        }

        public boolean isErr() {
            return isErr(this.code);
        }

        /**
         * A positive code maps to OK and 0 matches OK in the loop. A negative code with no
         * constant, such as -20, falls through to UNKNOWN.
         */
        public static STATUS getStatusFromCode(int code) {
            if (code > 0) {
                return STATUS.OK;
            }

            for (STATUS status : STATUS.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return STATUS.UNKNOWN;
        }
    }

    /**
     * The numbering differs from STATUS, since -3 is CLOSED here but INVALID_BUFF there. A code
     * must be mapped with the enum that matches the call that produced it.
     */
    public enum CONN_STATUS {

        CONNECTED(0),
        DISCONNECTED(-1),
        TIMEDOUT(-2),
        CLOSED(-3),
        RECONNECTING(-4),
        UNKNOWN(-5);

        public final int code;

        private CONN_STATUS(int code) {
            this.code = code;
        }

        public static boolean isErr(int code) {
            return code < 0;
        }

        public boolean isErr() {
            return isErr(this.code);
        }

        /**
         * Same mapping as STATUS: a positive code counts as CONNECTED and an unmatched negative
         * code becomes UNKNOWN.
         */
        public static CONN_STATUS getStatusFromCode(int code) {
            if (code > 0) {
                return CONN_STATUS.CONNECTED;
            }

            for (CONN_STATUS status : CONN_STATUS.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return CONN_STATUS.UNKNOWN;
        }
    }

    private enum STATE {
        IDLE, BUSY, INVALID
    }

    /**
     * Set only after every library has loaded. If a load throws, the flag stays false and a later
     * load() starts again from the first library.
     */
    private static boolean _isLoaded = false;

    static {
        // Runs at class initialization, so native methods are bound before any instance or static
        // native call runs.
        load();
    }

    public static void
            load() {
        if (_isLoaded) return;

        NativeUtil.load();
        Xuggler.load();
        FLVUtil.load();
        AACUtil.load();
        H264Util.load();
        // getOrRethrow turns a failed load into an exception, which leaves _isLoaded false.
        NativeLoader.load("rtmpdumpwrapper", RTMPDumpWrapper.class).getOrRethrow();
        _isLoaded = true;

        // Runs after the flag is set, so a repeated load() returns early and does not register the
        // logger again.
        set_global_logger(LOGGER);
    }

    /**
     * The constructor rejects zero and negative values, so this is always positive. close() passes
     * it to the native close.
     */
    private final long _handle;
    /**
     * Guards the three counters and _isClosed together, so the closed check and a counter change
     * happen as one step.
     */
    private final Object LOCK = new Object();

    /**
     * Counts calls in progress per channel. A nonzero count makes close throw.
     */
    private int _numSendingAudio = 0;
    private int _numSendingVideo = 0;
    private int _numSendingOther = 0;
    private boolean _isClosed = false;

    private final Logger _logger;

    public RTMPDumpWrapper(
        String uri,
        String username,
        String password,
        boolean useRtmpWrite,
        boolean isRtmpQueue,
        boolean isLogAudio,
        boolean isLogVideo,
        long aBodyMaxLen,
        long vBodyMaxLen,
        Logger logger
    ) {
        // The native connect runs before any check. A returned handle of zero or less makes the
        // delegated constructor throw.
        this(
            connect(
                uri,
                username,
                password,
                useRtmpWrite,
                isRtmpQueue,
                isLogAudio,
                isLogVideo,
                aBodyMaxLen,
                vBodyMaxLen,
                logger
            ),
            logger
        );
    }

    /**
     * Accepts a handle that was obtained elsewhere. The only check is that the handle is positive.
     */
    public RTMPDumpWrapper(long handle, Logger logger) {
        if (handle <= 0) {
            throw new RuntimeException("Failed to create RTMPDump wrapper");
        }
        this._handle = handle;
        this._logger = logger;
    }

    public boolean isConnected() {
        return getConnectionStatus() == CONN_STATUS.CONNECTED;
    }

    public boolean isDisconnected() {
        return getConnectionStatus() == CONN_STATUS.DISCONNECTED;
    }

    /**
     * Once closed, this returns DISCONNECTED without touching the handle. The query runs under
     * LOCK, so close cannot set the flag partway through it.
     */
    public CONN_STATUS getConnectionStatus() {
        synchronized (LOCK) {
            if (_isClosed) return CONN_STATUS.DISCONNECTED;
            int statusCode = get_connection_state(_handle);
            return CONN_STATUS.getStatusFromCode(statusCode);
        }
    }

    /**
     * Returns the raw native int rather than a STATUS, so the caller must interpret it. It counts
     * on the "other" channel.
     */
    public int sendMetadata(
        Dimension size,
        int videoBitrate,
        int videoFramerate,
        int audioBitrate,
        int audioSampleRate,
        int audioSampleSizeB,
        int audioNumChannels
    ) {
        reserveOther();
        int retval = send_metadata(
            _handle,
            size.width,
            size.height,
            videoBitrate,
            videoFramerate,
            audioBitrate,
            audioSampleRate,
            audioSampleSizeB,
            audioNumChannels
        );
        releaseOther();
        return retval;
    }

    /**
     * The address points to native memory that was prepared elsewhere, and it is passed on
     * unchanged.
     */
    public STATUS sendAACHeader(long aacHeaderAddress) {
        reserveAudio();
        int statusCode = send_aac_header(_handle, aacHeaderAddress);
        releaseAudio();
        return STATUS.getStatusFromCode(statusCode);
    }

    public STATUS sendAACData(long dataAddress, Duration elapsed) {
        reserveAudio();
        // toMillis truncates, so an elapsed time of 1.9 ms is sent as 1.
        int statusCode = send_aac_data(_handle, dataAddress, elapsed.toMillis());
        releaseAudio();

        return STATUS.getStatusFromCode(statusCode);
    }

    public STATUS sendH264Header(long h264HeaderAddress) {
        reserveVideo();
        int statusCode = send_video_header(_handle, h264HeaderAddress);
        releaseVideo();

        return STATUS.getStatusFromCode(statusCode);
    }

    /**
     * Uses the video counter, like the header and payload sends, so any of them in progress blocks
     * close.
     */
    public STATUS sendH264NALS(long nalsAddress) {
        reserveVideo();
        int statusCode = send_h264_nals(_handle, nalsAddress);
        releaseVideo();

        return STATUS.getStatusFromCode(statusCode);
    }

    public STATUS sendH264NALUPayload(long naluPayloadAddress) {
        reserveVideo();
        int statusCode = send_h264_nalu_payload(_handle, naluPayloadAddress);
        releaseVideo();

        return STATUS.getStatusFromCode(statusCode);
    }

    /**
     * The address comes from native code. The size limit given at connect can be read back with
     * getABodyMaxLen.
     */
    public long getAudioPacketBodyAddress() {
        reserveOther();
        long addr = a_pkt_body_addr(_handle);
        releaseOther();
        return addr;
    }

    public long getVideoPacketBodyAddress() {
        reserveOther();
        long addr = v_pkt_body_addr(_handle);
        releaseOther();
        return addr;
    }

    /**
     * Reconnects on the same handle and maps the result with CONN_STATUS, not STATUS.
     */
    public CONN_STATUS reconnectStream() {
        reserveOther();
        int statusCode = reconnect_stream(_handle);
        releaseOther();
        return CONN_STATUS.getStatusFromCode(statusCode);
    }

    /**
     * Like every getter below, this reserves the "other" channel. Once closed, it throws
     * IllegalStateException, unlike getConnectionStatus, which returns DISCONNECTED.
     */
    public String getUri() {
        reserveOther();
        String uri = get_uri(_handle);
        releaseOther();
        return uri;
    }

    public boolean getUseRtmpWrite() {
        reserveOther();
        boolean use_rtmp_write = get_use_rtmp_write(_handle);
        releaseOther();
        return use_rtmp_write;
    }

    public boolean getUseRtmpQueue() {
        reserveOther();
        boolean use_rtmp_queue = get_use_rtmp_queue(_handle);
        releaseOther();
        return use_rtmp_queue;
    }

    public boolean getIsLogAudio() {
        reserveOther();
        boolean is_log_audio = get_is_log_audio(_handle);
        releaseOther();
        return is_log_audio;
    }

    public boolean getIsLogVideo() {
        reserveOther();
        boolean is_log_video = get_is_log_video(_handle);
        releaseOther();
        return is_log_video;
    }

    public long getABodyMaxLen() {
        reserveOther();
        long a_body_max_len = get_a_body_max_len(_handle);
        releaseOther();
        return a_body_max_len;
    }

    public long getVBodyMaxLen() {
        reserveOther();
        long v_body_max_len = get_v_body_max_len(_handle);
        releaseOther();
        return v_body_max_len;
    }

    /**
     * Closing refuses while any call is in progress. _isClosed is set under LOCK before the native
     * close, so every later reserve call throws instead of reaching a freed handle.
     */
    @Override
    public void close() {
        synchronized (LOCK) {
            if (_isClosed) return;
            // The check runs under the same lock as the reserve methods, so no call can start
            // between this check and setting the flag.
            if (_numSendingAudio > 0 || _numSendingVideo > 0 || _numSendingOther > 0) {
                throw new IllegalStateException(
                    "Currently sending data, can't close:: is sending audio: " +
                        _numSendingAudio +
                        ", is sending video: " +
                        _numSendingVideo +
                        ", is sending other: " +
                        _numSendingOther
                );
            }

            _isClosed = true;
        }

        // Runs outside the lock. The flag already blocks new reserves and the counters were zero,
        // so no other call can be using the handle here.
        close(_handle);
        _logger.log(Level.WARNING, "--- RTMPDumpWrapper is closed ---");
    }

    /**
     * Retries every 100 ms until no call is in progress. It returns at once if the wrapper is
     * already closed.
     */
    public void awaitClose() {
        while (true) {
            _logger.log(Level.WARNING, "Waiting for closing");
            try {
                close();
                return;
            } catch (IllegalStateException ex) {
                _logger.warning(ex.getLocalizedMessage());
                Time.safeSleep(100);
            }
        }
    }

    /**
     * Starts a new thread that runs awaitClose and returns at once. The caller gets no handle to
     * wait for completion.
     */
    public void asyncClose() {
        new Thread() {
            @Override
            public void run() {
                awaitClose();
            }
        }
        .start();
    }

    public boolean isClosed() {
        synchronized (LOCK) {
            return _isClosed;
        }
    }

    /**
     * Each channel counts its calls in progress. Every send must pair reserve with release, or
     * close keeps refusing.
     */
    private void reserveAudio() {
        synchronized (LOCK) {
            if (_isClosed) {
                throw new IllegalStateException("Can't reserve audio b/c already closed");
            }
            _numSendingAudio++;
        }
    }

    private void reserveVideo() {
        synchronized (LOCK) {
            if (_isClosed) {
                throw new IllegalStateException("Can't reserve video b/c already closed");
            }
            _numSendingVideo++;
        }
    }

    private void reserveOther() {
        synchronized (LOCK) {
            if (_isClosed) {
                throw new IllegalStateException("Can't reserve handle b/c already closed");
            }
            _numSendingOther++;
        }
    }

    /**
     * Release skips the closed check, so a call that reserved before close was requested can still
     * decrement its counter.
     */
    private void releaseAudio() {
        synchronized (LOCK) {
            _numSendingAudio--;
        }
    }

    private void releaseVideo() {
        synchronized (LOCK) {
            _numSendingVideo--;
        }
    }

    private void releaseOther() {
        synchronized (LOCK) {
            _numSendingOther--;
        }
    }

    /**
     * Audio is floored at 160 and video at 10000, the sum is multiplied by 128, and the result is
     * at least 131072. For example, (128, 2500) gives 160 + 10000 = 10160, times 128 = 1300480.
     */
    public static int idealBufferSize(int aBitrate, int vBitrate) {
        final int aBitrateMin = Math.max(160, aBitrate);
        final int vBitrateMin = Math.max(10000, vBitrate);

        final int totalBitrate = aBitrateMin + vBitrateMin;
        final int minIdealBuffSize = 1024 * 128;
        return Math.max(totalBitrate * 128, minIdealBuffSize);
    }

    /**
     * Null or empty input returns false without any native call. Only a native result of exactly 0
     * counts as success.
     */
    public static boolean testConnect(String uri) {
        if (uri == null || uri.isEmpty()) return false;
        return test_connect(uri) == 0;
    }

    /**
     * Any exception, including an unresolved host or a timeout, yields false. try-with-resources
     * closes the socket on both paths.
     */
    public static boolean isReachable(String addr, int port, int timeoutMs) {
        try {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(addr, port), timeoutMs);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static String buildURL(String protocol, String host, int port,
        String appName, String streamName) {
        return
            (Validate.isValid(protocol) ? protocol + "://" : "") +
                (Validate.isValid(host) ? host + ":" : "") +
                port +
                "/" +
                (Validate.isValid(appName) ? appName + "/" : "") +
                (Validate.isValid(streamName) ? streamName : "");
    }

    /*=================*
     *     natives     *
     *=================*/
    public static native void set_global_logger(Logger logger);

    /**
     * Returns the session handle that the constructor checks. Zero or a negative value means
     * failure.
     */
    public static native long connect(
        String uri,
        String username,
        String password,
        boolean useRtmpWrite,
        boolean isRtmpQueue,
        boolean isLogAudio,
        boolean isLogVideo,
        long aBodyMaxLen,
        long vBodyMaxLen,
        Logger logger
    );

    public static native long reconnect_clone(long handle);

    /**
     * Returns an int code, which reconnectStream maps with CONN_STATUS.
     */
    public static native int reconnect_stream(long handle);

    public static native long reconnect_full(long handle);

    public static native int test_connect(String uri);

    /**
     * Returns a code that getConnectionStatus maps with CONN_STATUS.
     */
    public static native int get_connection_state(long handle);

    public static native boolean can_send(long handle);

    public static native int send_metadata(
        long handle,
        int width,
        int height,
        int videoBitrate,
        int videoFramerate,
        int audioBitrate,
        int audioSampleRate,
        int audioSampleSizeB,
        int audioNumChannels
    );

    public static native int send_aac_header(long handle, long aacHeaderAddress);

    /**
     * elapsedMs is in the millisecond timebase given by TIMEBASE_NUM/TIMEBASE_DEN.
     */
    public static native int send_aac_data(long handle, long dataAddress, long elapsedMs);

    public static native int send_video_header(long handle, long h264HeaderAddress);

    public static native int send_h264_nals(long handle, long nalsAddress);

    public static native int send_h264_nalu_payload(long handle, long naluPayloadAddress);

    public static native long a_pkt_body_addr(long handle);

    public static native long v_pkt_body_addr(long handle);

    public static native void close(long handle);

    public static native String get_uri(long handle);

    public static native boolean get_use_rtmp_write(long handle);

    public static native boolean get_use_rtmp_queue(long handle);

    public static native boolean get_is_log_audio(long handle);

    public static native boolean get_is_log_video(long handle);

    public static native long get_a_body_max_len(long handle);

    public static native long get_v_body_max_len(long handle);
}
