package cattura.encoding.rtmp;

import cattura.utils.media.MediaData;
import cattura.utils.media.vos.image.ImageUtilities;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Ensure that the first A/V packets handed to the handler are relatively in-sync.
 *
 * Note: there still might be de-sync. Some degree of desynchronization (e.g. < abuf.len)
 * is accepted.
 */
public final class InitPacketSync {
    public static final String NAME = InitPacketSync.class.getSimpleName();

    /**
     * Abstraction of a handler to enqueue items onto the initialization pipeline.
     *
     * Note: timestamps must be provided in nanoseconds
     */
    public interface Handler {
        void transmitAudio(byte[] audioBuf,
                           AudioFormat audioFormat,
                           long tsNanos,
                           int initPipelineOffsetBytes,
                           boolean isFlushing);

        void transmitVideo(IVideoPicture vpic,
                           long tsNanos,
                           boolean isFlushing);
    }

    private final Logger _logger;
    /* Whether both audio and video are present and therefore need synchronization */
    private final boolean _isNeedsSync;
    private final Handler _handler;
    /**
     * Starts false, so packets pass straight through until reset() turns synchronization on.
     */
    private volatile boolean _isWaitingFstPackets;

    private final Object LOCK = new Object();
    ///////////////////////////////////////////////////////////////
    //                      SHARED DATA                          //
    ///////////////////////////////////////////////////////////////
    private long _1stAudioTimestampNs = -1;
    private long _1stVideoTimestampNs = -1;
    //////////////////////////////////////////////////////////////////////
    //                      END OF SHARED DATA                          //
    //////////////////////////////////////////////////////////////////////

    /*
     * Essentially, we store the initial timestamp of all initial A/V packets used for the
     * initial sync here. This is because a timestamp must exist by itself to synchronize
     * to: picking a random timestamp to be the 'begin' timestamp may result in data loss
     * if one or more threads perceive that their timestamps are before this timestamp.
     * Therefore, we use this inter-thread timestamp (and a CAS) to ensure a commonly-agreed
     * upon base timestamp.
     */
    private final AtomicLong _initialTimestampNs = new AtomicLong(-1);

    private final IVideoPicture _fabricatedVideo;
    private final AtomicBoolean _isCleanedUp;

    public InitPacketSync(boolean isAudioEnabled,
                          boolean isVideoEnabled,
                          int vW,
                          int vH,
                          IPixelFormat.Type vFmt,
                          Logger logger,
                          Handler handler) {
        _isCleanedUp = new AtomicBoolean(false);
        _isNeedsSync = isAudioEnabled && isVideoEnabled;

        if(_isNeedsSync) {
            // The size and format are checked only when both streams are enabled, because only
            // then is a picture fabricated.
            if(vW <= 0 || vH <= 0 || vFmt == null) {
                throw new RuntimeException("Invalid w, h, or format to fabricate video");
            }

            // Quick and dirty way to produce a fabricated video image
            BufferedImage tmpBuffImg = new BufferedImage(vW, vH, BufferedImage.TYPE_3BYTE_BGR);
            ImageUtilities.drawTextToCenterOfImage(tmpBuffImg, Font.decode(Font.MONOSPACED), Color.WHITE, "Loading...");
            // Falls back to a blank picture of the same size and format when the conversion yields
            // nothing.
            _fabricatedVideo =
                    XugglerImageUtilities.getIVideoPictureFromBufferedImage(tmpBuffImg, vFmt).
                            or(IVideoPicture.make(vFmt, vW, vH));
        } else { _fabricatedVideo = null; }

        _logger = logger;
        _handler = handler;
    }

    /**
     * Call from encoding thread.
     * Should ONLY be called immediately after task is polled.
     *
     * @param tsNanos timestamp of the video packet. ONLY valid if this packet is video.
     */
    public boolean assure1stPktInSync(long tsNanos) {
        return assure1stPktInSync(false, tsNanos, null, -1, null);
    }

    /**
     *
     * @param tsNanos timestamp of the audio packet
     * @param abuf Audio buffer to be written
     * @param expectedInputUnitLenB the number of bytes of input that the *specific audio encoder* being used requires.
     * @param fmt Format of the audio
     */
    public boolean assure1stPktInSync(long tsNanos, byte[] abuf, int expectedInputUnitLenB, AudioFormat fmt) {
        return assure1stPktInSync(true, tsNanos, abuf, expectedInputUnitLenB, fmt);
    }

    /**
     * Stays -1 until some packet has set the base.
     */
    public long initTimestampNs() {
        return _initialTimestampNs.get();
    }

    public void reset() {
        if(_isNeedsSync) {
            synchronized (LOCK) {
                _1stAudioTimestampNs = _1stVideoTimestampNs = -1;
                // Always true here, since this block runs only when sync is needed.
                _isWaitingFstPackets = _isNeedsSync;
            }
        }
        // Cleared in every mode so that the next first packet sets a new base.
        _initialTimestampNs.set(-1);
    }

    public void cleanup() {
        // The compare-and-set releases the picture at most once, even when cleanup is called
        // repeatedly.
        if(_fabricatedVideo != null && _isCleanedUp.compareAndSet(false, true)) {
            _fabricatedVideo.release();
        }
    }

    ///////////////////////////////////////PRIVATE///////////////////////////////////////

    /**
     * Used by audio encoding thread and video encoding thread to handle initialization
     * packets (packets that *must* be synced)
     *
     * Returning true will instruct the encoding thread to give the packet to Xuggler
     * for encoding normally.
     *
     * @param isAudio whether the packet is audio
     * @param tsNanos timestamp of the packet, measured in nanoseconds
     *
     * @return true if encoding should proceed, false otherwise.
     */
    private boolean assure1stPktInSync(boolean isAudio,
                                       long tsNanos,
                                       byte[] abuf,
                                       int expectedInputUnitLenB,
                                       AudioFormat abufFormat) {

        if(!_isNeedsSync) {
            // Without sync, the first packet of either stream sets the base and every packet is
            // encoded.
            _initialTimestampNs.compareAndSet(-1, tsNanos);
            return true;
        } else if(!_isWaitingFstPackets) { return true; }

        else {
            /* The first audio and the first video timestamps are recorded under the lock.
             * A packet that ends before the other stream's first timestamp is rejected.
             * Whichever thread completes the pair computes the difference between both
             * first timestamps and sends the packets that fill in that difference.
             */

            long diffNs;
            boolean isAudio1stTimestamp;
            boolean isAudioBaseline;
            synchronized (LOCK) {
                // Checked again under the lock because another thread may have completed the pair
                // after the unlocked volatile read.
                if(!_isWaitingFstPackets) {
                    return true;
                }

                // -1 marks a stream whose first timestamp has not been seen yet.
                boolean isAwaitingAudio = _1stAudioTimestampNs == -1;
                boolean isAwaitingVideo = _1stVideoTimestampNs == -1;

                if(isAudio && isAwaitingAudio) {
                    if(!isAwaitingVideo) {
                        // The audio packet counts from its start to the end of its buffer, so
                        // audio that overlaps the first video frame is kept. For example, audio at
                        // 0 with a 100 ms buffer against video at 150 ms ends at 100 ms and is
                        // dropped.
                        long abufTsNanos = MediaData.Utils.Audio.bytesToNs(abuf.length, abufFormat);
                        final long abufTsNanosEnd = (tsNanos + abufTsNanos);
                        if(abufTsNanosEnd < _1stVideoTimestampNs) {
                            return false;
                        }
                        // Note: we do not care about the desynchronization if the video
                        // timestamp is larger than the audio.
                    }
                    _1stAudioTimestampNs = tsNanos;
                    // Whichever stream is recorded first sets the shared base, and later
                    // compare-and-sets leave it unchanged.
                    _initialTimestampNs.compareAndSet(-1, tsNanos);
                } else if(!isAudio && isAwaitingVideo) {
                    //noinspection ConstantConditions
                    if(!isAwaitingAudio && (tsNanos < _1stAudioTimestampNs)) {
                        return false;
                    }
                    _1stVideoTimestampNs = tsNanos;
                    _initialTimestampNs.compareAndSet(-1, tsNanos);
                }

                // Only the thread that records the second first-timestamp gets past this point, so
                // the gap is filled exactly once.
                _isWaitingFstPackets =
                        _1stAudioTimestampNs == -1 || _1stVideoTimestampNs == -1;

                if(_isWaitingFstPackets) {
                    // Further packets of an already recorded stream pass through until the other
                    // stream arrives.
                    return true;
                }

                isAudio1stTimestamp = _1stAudioTimestampNs < _1stVideoTimestampNs;
                diffNs = Math.max(_1stAudioTimestampNs, _1stVideoTimestampNs) -
                        Math.min(_1stAudioTimestampNs, _1stVideoTimestampNs);
                // True when the completing packet is video, meaning the first audio was recorded
                // earlier and, since earlier video is rejected, started no later than this video.
                isAudioBaseline = !isAudio;
            }

            if(isAudioBaseline) {
                // The audio already arrived, so a fabricated video picture is sent
                // at the first audio timestamp.
                _handler.transmitVideo(_fabricatedVideo, _1stAudioTimestampNs, false);
                // True so the real video is encoded after the fabricated picture.
                return true;
            }

            /* Otherwise, the difference between the first A/V timestamps is measured in units
              * of the *expected* number of bytes of un-encoded audio that the encoder requires
              * per encoding step.
              *
              * If the video is delayed, we fill in the initial diff with silence.
              * */
            long abufUnitNs = MediaData.Utils.Audio.bytesToNs(expectedInputUnitLenB, abufFormat);
            if(diffNs < abufUnitNs) {
                /* The difference is smaller than one encoder input unit: the whole audio
                 * buffer is sent at the first video timestamp.
                 */
                _handler.transmitAudio(
                        abuf, abufFormat, _1stVideoTimestampNs, 0, false);
                // False because the handler now holds this buffer, so the caller must not encode
                // it again.
                return false;
            }

            // Only whole encoder units are counted and the remainder is dropped: a 250 ms gap with
            // 100 ms units gives 2 units, so 50 ms stays unfilled.
            int numInputsInSilenceBeforeReencode = (int)Math.floorDiv(diffNs, abufUnitNs);
            final int churnLenB = (numInputsInSilenceBeforeReencode * expectedInputUnitLenB);
            // Ties count as video first, but a tie gives a zero gap, which already returned above.
            if(isAudio1stTimestamp) {
                // the audio started before the video: the bytes covering the difference
                // (rounded to whole encoder input units) are skipped.

                _handler.transmitAudio(
                        abuf, abufFormat, _1stVideoTimestampNs, churnLenB, false);

            } else {
                // If we are here, we are absolutely certain that:
                // * the first packet is video and the audio waits for the video packet
                // * the buffer is completely filled with 0s
                byte[] silence = new byte[churnLenB];
                // Need to convert the format to little endian in case we need to re-code the silent audio
                // (even though we will only be adding 0s)
                AudioFormat fmt = abufFormat.isBigEndian()
                        ? MediaData.Utils.Audio.swapEndianness(abufFormat) : abufFormat;
                // Silence fills the gap from the first video timestamp, and returning true lets
                // the real audio packet be encoded after it.
                _handler.transmitAudio(silence, fmt, _1stVideoTimestampNs, 0, false);
                return true;
            }

            return false;
        }
    } /* end of assure1stPacketInSync (AUDIO & VIDEO) */
}
