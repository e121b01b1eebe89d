/*
 * Encodes audio packets for one stream of a Xuggler media writer, on the runner thread that
 * AbstractStreamCoder drives. pushToFrameBuffer keeps only content whose format matches the stream
 * coder, preferring IAudioSamples over raw byte chunks, and queues it, optionally as a deep copy.
 * Each runner cycle takes one entry and encodes it through a swappable strategy held in
 * _encodeAudioFn. Each strategy is either a no-op, IMediaWriter.encodeAudio, or the stream coder
 * directly with packets written to the container. onStart selects the media-writer path, and its
 * first success switches to the direct path. onShutdown drains the buffer, appends a frame of
 * silence and returns to the no-op. All strategy switches and encodes synchronize on
 * _encodeAudioFn, and every write to the container synchronizes on _muxerLock.
 */
package cattura.encoding.writer;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.Pointer;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.media.xuggler.utilities.XugglerFactory;

import com.xuggle.ferry.IBuffer;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public class AudioStreamCoder extends AbstractStreamCoder implements Runner.Listener {

    public static final int DEFAULT_FRAME_BUFFER_SIZE = 200;
    /**
     * Used both as the per-read wait in onCycle and as the per-entry wait while onShutdown drains
     * the buffer.
     */
    public static final long WAIT_DURATION_FOR_FRAMES_IN_MILLIS = 100L;
    /**
     * Holds the current encode strategy. It starts as the no-op, which returns false for
     * everything, until onStart runs. The object is also the lock that keeps strategy switches
     * from interleaving with encodes.
     */
    private final Pointer.Default<Fn.Encode.Audio.TYPE, Fn.Encode.Audio> _encodeAudioFn = new Pointer.Default<>(Fn.Encode.Audio.TYPE.OPTION/* startsAs */, Fn.Encode.Audio.noop);

    public AudioStreamCoder(IMediaWriter $writer, IStreamCoder $coder, int $streamIndex, Object $muxerLock, int $frameBufferSize, int $audioFrameSize, Logger $logger, XugglerMediaWriter.Listener $callback) {

        super(
            $writer,
            $coder,
            $streamIndex,
            $muxerLock,
            $frameBufferSize,
            ($logger == null ? Logger.getLogger(AudioStreamCoder.class.getCanonicalName()) : $logger),
            $callback);

        // MediaWriterEncodeAudioFn is declared further down, but instance field initializers run
        // before the constructor body, so it is already set here.
        _encodeAudioFn.register(
            Fn.Encode.Audio.TYPE.MEDIA_WRITER,
            MediaWriterEncodeAudioFn);

        // $audioFrameSize becomes the chunk size that the direct path splits raw sample arrays
        // into.
        _encodeAudioFn.register(
            Fn.Encode.Audio.TYPE.DIRECT,
            new DirectEncodeAudioFn($audioFrameSize));
    }

    @Override
    public boolean pushToFrameBuffer(Packets $pkt, Consumer<Packets> $callback) {

        boolean addedAnythingFromPacket = false;
        String justification = "";

        final Class<?> validType = filterPrefferedType($pkt);

        if (validType != null) {

            if (isDebug()) {
                _logger.log(
                    Level.INFO,
                    "Incoming audio data: {0}",
                    $pkt.getPacket(validType).get());
            }

            PacketWithCallback clone = null;

            // Only the preferred type is deep-copied into a fresh Packets, so the caller keeps
            // ownership of the original and any other content in it.
            if (copyPackets()) {
                clone = new PacketWithCallback(
                    Packets.of($pkt.getPacket(validType).get().copy(true /* copyData */)),
                    $callback);
                // offer does not block; it returns false when all slots are taken.
                addedAnythingFromPacket = _frameBuffer.offer(clone);
            } else {
                addedAnythingFromPacket = _frameBuffer.offer(
                    new PacketWithCallback(
                        $pkt,
                        $callback));
            }
            if (!addedAnythingFromPacket) {
                if (clone != null) {
                    // The copy was never queued, so it is freed here, while the caller's original
                    // is left alone.
                    clone.getPacket().delete();
                }
                justification = "the frame buffer is full";
            }
        } else {
            justification = "there are no types in the packet that this coder can support";
        }
        if (!addedAnythingFromPacket) {

            if (isDebug()) {
                _logger.log(
                    Level.WARNING,
                    "Cannot push anything to the audio encoder frame buffer because {0}; will be dropped.",
                    justification);
            }

            // The callback receives the original packet when it is rejected. Accepted packets get
            // their callback later, after processing, with whatever was queued.
            if ($callback != null) {
                $callback.accept($pkt);
            }
        }
        return addedAnythingFromPacket;
    }

    /**
     * Encodes one packet synchronously on the caller's thread, bypassing the queue. A true result
     * means a matching type was found and processed, not that encoding succeeded. The deep copy
     * goes in with the NOOP callback.
     */
    public boolean forceEncode(Packets $packet) {

        final Class<?> validType = filterPrefferedType($packet);
        // Nothing of this coder's format to encode.
        if (validType == null) {
            return false;
        }

        // The runner's encodes take the same lock, so none of them goes through the strategy
        // switched here.
        synchronized (_encodeAudioFn) {
            final Fn.Encode.Audio.TYPE prevType = _encodeAudioFn.getType();
            try {
                _encodeAudioFn.update(Fn.Encode.Audio.TYPE.MEDIA_WRITER);
                return unpackAndProcessPacket(
                    Packets.of($packet.getPacket(validType).get().copy(true /* copyData */)));
            } finally {
                // A successful media-writer encode switches the pointer to DIRECT, but restoring
                // prevType here leaves the runner's strategy as it was before the forced encode.
                _encodeAudioFn.update(prevType);
            }
        }
    }

    public void startup() {

        super.startup(this);
    }

    /**
     * Prepares the writer for encoding.
     * << {@inheritDoc}
     */
    @Override
    public void onStart() {

        // The first frame goes through the media writer, and its first success moves the pointer
        // to DIRECT.
        _encodeAudioFn.update(Fn.Encode.Audio.TYPE.MEDIA_WRITER);
    }

    /**
     * Constantly reads for new frames to encode.
     * << {@inheritDoc}
     */
    @Override
    public void onCycle() {

        // Returns after at most 100 ms when nothing arrives, so each cycle is bounded even while
        // the buffer is empty.
        readHead(
            WAIT_DURATION_FOR_FRAMES_IN_MILLIS,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Dumps every last thing in the buffer for encoding and clean up.
     *
     * << {@inheritDoc}
     */
    @Override
    public void onShutdown() {

        // Queued frames are drained first so they precede the trailing silent frame.
        readRemaining(
            WAIT_DURATION_FOR_FRAMES_IN_MILLIS,
            TimeUnit.MILLISECONDS,
            true /* flushRemaining */);

        // Measured from the same origin as copied IAudioSamples, via the shared start time.
        final long timestampInMicros = elapsedTimestampInMicros(System.nanoTime());

        final int numbChannels = _coder.getChannels();
        final int sampleRate = _coder.getSampleRate();
        // The trailing samples are made as FMT_S16 below, so their size follows that format.
        final int bitsPerSample = MediaDataUtils.AudioSamples.toBitDepth(IAudioSamples.Format.FMT_S16);
        final int numbSamples = 1024;
        // For example, with 2 channels at 16 bits per sample this is 2 × (16 / 8) × 1024 = 4096
        // bytes.
        final int bufferSize = (numbChannels * (bitsPerSample / Byte.SIZE) * numbSamples);
        // A new Java array is zero-filled, which in signed 16-bit PCM is silence.
        final byte[] byteBuffer = new byte[bufferSize];
        final IBuffer buffer = IBuffer.make(
            null /* owner */,
            byteBuffer /* source array */,
            0 /* offset */,
            byteBuffer.length /* data length */);

        final IAudioSamples emptySamples = IAudioSamples.make(
            buffer,
            numbChannels,
            IAudioSamples.Format.FMT_S16);

        // Releases this method's reference to the buffer once emptySamples has been built on it.
        if (buffer != null) {
            buffer.delete();
        }

        if (emptySamples != null) {
            // Marks all 1024 samples as valid, at the coder's rate and channel count, with the
            // elapsed pts computed above.
            emptySamples.setComplete(
                true /* isComplete */,
                numbSamples /* numbOfSamples */,
                sampleRate /* sampleRate */,
                numbChannels /* channels */,
                emptySamples.getFormat() /* format */,
                timestampInMicros /* pts */);

            // Goes through whichever strategy is current, normally DIRECT after the first frame.
            // These samples were made here, so they are always deleted after encoding.
            encode(
                emptySamples,
                true /* delete */);
        } else {
            _logger.severe("Could not allocate empty samples. Not writing final audio frame and continuing...");
        }

        synchronized (_encodeAudioFn) {
            // Switching back to the no-op under the lock means encodes requested after shutdown
            // return false instead of writing.
            _encodeAudioFn.update(Fn.Encode.Audio.TYPE.OPTION);
        }
        // The flag is set before the listener is notified, so a listener that checks hasFlushed
        // sees true.
        _hasFlushed = true;
        _listener.onFlush();
    }

    /**
     * In HALT, don't try to flush stuff from buffer.
     * << {@inheritDoc}
     */
    @Override
    public void onHalt() {

    }

    /**
     * << {@inheritDoc}
     */
    @Override
    public void onResume() {

    }

    /**
     * Returns IAudioSamples when its format passed, otherwise the byte chunk when its format
     * passed, otherwise null, meaning nothing in the packet can be encoded.
     */
    @Override
    protected Class<?> filterPrefferedType(Packets $packet) {

        final List<Class<?>> validTypes = filterCorrectTypes($packet);
        return validTypes.contains(IAudioSamples.class)
            ? // prefered
            IAudioSamples.class
            : validTypes.contains(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class)
            ? PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class
            : null;
    }

    @Override
    protected List<Class<?>> filterCorrectTypes(Packets $packet) {

        final List<Class<?>> validTypes = new ArrayList<>();

        if ($packet.has(IAudioSamples.class)) {
            // The format is derived from the samples themselves; a null format fails canEncode,
            // and the mismatch is logged.
            if (canEncode(XugglerFactory.toAudioFormat($packet.getPacket(IAudioSamples.class).get().getContent()))) {
                validTypes.add(IAudioSamples.class);
            } else {
                logDroppedAudioSamples(
                    $packet.getPacket(IAudioSamples.class).get(),
                    _coder);
            }
        }
        if ($packet.has(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class)) {

            // Byte chunks carry their own AudioFormat in fmt, which is checked directly.
            final AudioFormat format = $packet.getPacket(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class).get().getContent().fmt;

            if (canEncode(format)) {
                validTypes.add(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class);
            } else {
                _logger.log(
                    Level.WARNING,
                    "Dropping AudioByteArray from packet since not of correct format of this encoder "
                    + "(expecting {0} ({1}-channel, sample rate {2}) but got {3}).",
                    new Object[]{
                        _coder.getSampleFormat(),
                        _coder.getChannels(),
                        _coder.getSampleRate(),
                        format
                    });
            }
        }
        return validTypes;
    }

    /**
     * Channels, sample rate and sample format must all match the coder. The rate is truncated to
     * int first, so 44100.0f compares equal to 44100.
     */
    private boolean canEncode(AudioFormat $format) {

        if ($format == null) {
            return false;
        }
        return $format.getChannels() == _coder.getChannels()
            && (int) $format.getSampleRate() == _coder.getSampleRate()
            && MediaDataUtils.AudioSamples.Validate.isMatch(
                $format /* check this*/,
                _coder.getSampleFormat() /* against this */);
    }

    /**
     * Logs only when bit depth, channels or rate differ. A mismatch found only by isMatch in
     * canEncode drops the samples without a log entry.
     */
    private void logDroppedAudioSamples(Packet<IAudioSamples> $as, IStreamCoder $coder) {

        final AudioFormat format = XugglerFactory.toAudioFormat($as.getContent());

        if (format == null) {

            _logger.log(
                Level.WARNING,
                "audioFormat() returned null. wtf!?");
            return;
        }

        final int expectedSampleSize = MediaDataUtils.AudioSamples.toBitDepth($coder.getSampleFormat());
        final boolean same = format.getSampleSizeInBits() == expectedSampleSize
            && format.getChannels() == _coder.getChannels()
            && (int) format.getSampleRate() == _coder.getSampleRate();

        if (!same) {
            _logger.log(
                Level.WARNING,
                "Dropping AudioSamples due to format mismatch, "
                + "encoder expected: {0} bits/sample {1} channel(s) {2} hz, "
                + "got: {3} bits/sample {4} channel(s) {5} hz.",
                new Object[]{
                    expectedSampleSize,
                    _coder.getChannels(),
                    _coder.getSampleRate(),
                    format.getSampleSizeInBits(),
                    format.getChannels(),
                    format.getSampleRate()
                });
        }
    }

    /**
     * Encoding happens here. If successful the packets are served to the caller
     * (whatever it may be).
     * << {@inheritDoc}
     */
    @Override
    protected boolean unpackAndProcessPacket(Packets $packet, Consumer<Packets> $callback) {

        // Empty packets have already been returned through the callback by the base class.
        if (!super.unpackAndProcessPacket(
            $packet,
            $callback)) {
            return false;
        }

        // Only the content that passed the format check is encoded.
        final Class<?> validType = filterPrefferedType($packet);
        if (validType == IAudioSamples.class) {

            $packet.getPacket(IAudioSamples.class).ifPresent($audioSamplesPacket -> {
                IAudioSamples samples = $audioSamplesPacket.getContent();
                // Only copied samples are restamped, with a pts in microseconds measured from the
                // first timestamp this coder saw; samples that were not copied keep their own pts.
                if (copyPackets()) {
                    samples.setComplete(
                        true,
                        samples.getNumSamples(),
                        samples.getSampleRate(),
                        samples.getChannels(),
                        samples.getFormat(),
                        elapsedTimestampInMicros($audioSamplesPacket.getTimestamp().toNanos()));
                }
                encode(
                    samples,
                    false /* delete */);
            });
        } else if (validType == PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class) {

            $packet.getPacket(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class).ifPresent($byteArrayPacket -> {

                PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = $byteArrayPacket.getContent();

                // Little-endian chunks are copied, together with their data array, before
                // swapping, so the packet's own chunk and bytes are left unchanged.
                if (!chunk.fmt.isBigEndian()) {// encoder expects big-endian
                    chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(chunk);
                    chunk.data = PrimitiveUtils.deepCopy(chunk.data);
                    chunk.swapEndianness();
                }

                encode(
                    PrimitiveUtils.toShortArr(
                        chunk.data /* byteArray */,
                        chunk.fmt.isBigEndian() /* readMSBFirst */),
                    $byteArrayPacket.getTimestamp().toNanos(), /* timestamp */
                    TimeUnit.NANOSECONDS /* timeUnit */);
            });
        }

        // When this runs, the callback below receives a packet that has already been deleted.
        if (deletePacketsAfterUse()) {
            $packet.delete();
        }

        if ($callback != null) {
            $callback.accept($packet);
        }
        // Returns true once there is content, whether or not the encode itself succeeded.
        return true;
    }

    /**
     * Encodes the incoming samples and if fails drops the packet.
     *
     * @param $samples Samples to encode.
     * @param $delete Whether or not the samples should be deleted after
     * operation.
     * @return true if sucessfully encoded; false otherwise.
     */
    private boolean encode(IAudioSamples $samples, boolean $delete) {

        // Holding the pointer's lock keeps the strategy lookup and the encode together, so a
        // switch by forceEncode or onShutdown cannot happen in between.
        synchronized (_encodeAudioFn) {
            return _encodeAudioFn.getPointer().encode(
                $samples /* samples */,
                $delete /* delete */);
        }
    }

    /**
     * Encodes the incoming array and if fails drops the packet.
     *
     * @param $samples Samples to encode.
     * @param $timestamp Timestamp of the given samples.
     * @param $timeUnit Unit of the timestamp.
     * @return true if sucessfully encoded; false otherwise.
     */
    private boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit) {

        synchronized (_encodeAudioFn) {
            return _encodeAudioFn.getPointer().encode(
                $samples, /* samples */
                $timestamp, /* timestamp */
                $timeUnit /* timeUnit */);
        }
    }

    private interface Fn {

        public interface Encode extends Fn {

            public interface Audio extends Encode {

                /**
                 * Used for OPTION: it encodes nothing and returns false, and it does not delete
                 * samples even when asked to.
                 */
                public static Encode.Audio noop = new Encode.Audio() {

                    @Override
                    public boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit) {

                        return false;
                    }

                    @Override
                    public boolean encode(IAudioSamples $samples, boolean $deleteOnCompletion) {

                        return false;
                    }
                };

                public enum TYPE {

                    /**
                     * OPTION is before start and after shutdown, MEDIA_WRITER handles the first
                     * frame and forced encodes, and DIRECT handles everything after that.
                     */
                    OPTION, MEDIA_WRITER, DIRECT
                };

                /**
                 * Encodes the incoming array and if fails drops the packet.
                 *
                 * @param samples Samples to encode.
                 * @param timestamp Timestamp of given samples.
                 * @param timeUnit Unit of the timestamp.
                 * @return true if sucessfully encoded; false otherwise.
                 */
                public boolean encode(short[] samples, long timestamp, TimeUnit timeUnit);

                /**
                 * Encodes the incoming samples and if fails drops the packet.
                 *
                 * @param samples Samples to encode.
                 * @param deleteOnCompletion if samples should be deleted from memory after
                 * encoding.
                 * @return true if sucessfully encoded; false otherwise.
                 */
                public boolean encode(IAudioSamples samples, boolean deleteOnCompletion);
            }
        }
    }
    /**
     * Encodes through IMediaWriter.encodeAudio. On success it moves the pointer to DIRECT; it runs
     * inside the caller's lock on _encodeAudioFn, which Java locks allow to be taken again.
     */
    private final Fn.Encode.Audio MediaWriterEncodeAudioFn = new Fn.Encode.Audio() {

        @Override
        public boolean encode(IAudioSamples $samples, boolean $deleteOnCompletion) {

            try {
                // Serialized on _muxerLock, the same lock the direct path holds when it writes
                // packets to the container.
                synchronized (_muxerLock) {
                    _mediaWriter.encodeAudio(
                        _streamIndex,
                        $samples);
                }
            } catch (Exception $dropFrame) {

                // On failure the pointer stays on MEDIA_WRITER, so the next frame tries the writer
                // again.
                if ($deleteOnCompletion) {
                    $samples.delete();
                }
                return false;
            }

            if (isDebug()) {

                _logger.fine("audio_stream_coder::bitrate:"
                    + _coder.getBitRate()
                    + ", bitrate tolerance:"
                    + _coder.getBitRateTolerance()
                    + ", frameSize: "
                    + _coder.getAudioFrameSize());
            }
            if ($deleteOnCompletion) {
                $samples.delete();
            }
            _encodeAudioFn.update(Encode.Audio.TYPE.DIRECT);
            return true;
        }

        // The array variant has nothing to delete; the writer is given the caller's timestamp and
        // unit unchanged.
        @Override
        public boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit) {

            try {
                synchronized (_muxerLock) {
                    _mediaWriter.encodeAudio(
                        _streamIndex /* streamID */,
                        $samples /* samples */,
                        $timestamp /* timestamp */,
                        $timeUnit /* timeUnit */);
                }
            } catch (Exception $dropFrame) {
                return false;
            }

            if (isDebug()) {

                _logger.fine("audio_stream_coder::bitrate:"
                    + _coder.getBitRate()
                    + ", bitrate tolerance:"
                    + _coder.getBitRateTolerance()
                    + ", frameSize: "
                    + _coder.getAudioFrameSize());
            }
            _encodeAudioFn.update(Encode.Audio.TYPE.DIRECT);
            return true;
        }
    };

    /**
     * Will encode all samples and will ensure that all samples get encoded,
     * regardless of the buffer size of encoder.
     */
    private final class DirectEncodeAudioFn implements Fn.Encode.Audio {

        /**
         * Keeps the samples left over when an array does not fill a whole frame, so they lead the
         * next call's first frame.
         */
        private final PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr _buffer;

        public DirectEncodeAudioFn(int $bufferSize) {

            _buffer = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr($bufferSize);
        }

        /**
         * Will split array into buffer sizes required by encoder, but then
         * encode until all samples are encoded, regardless of the encoder's
         * buffer requirements. <br> <br> << {@inheritDoc}
         */
        @Override
        public boolean encode(short[] $samples, long $timestamp, TimeUnit $timeUnit) {

            // A null array leaves the carried-over samples untouched.
            if ($samples == null) {
                return false;
            }

            // byteDepth is passed to the samples factory below so each frame matches the coder's
            // sample format.
            final int byteDepth = MediaDataUtils.AudioSamples.toByteDepth(_coder.getSampleFormat());

            boolean anySucceeded = false;

            // Each chunk returned by put becomes one frame. The first starts with the samples
            // carried over from the previous call, that long before $timestamp, and each later
            // frame starts where the one before it ends.
            final int channels = _coder.getChannels();
            // With 512 values carried over, 2 channels and 44100 Hz: 256 frames → 256,000,000 /
            // 44100 = 5804 µs before $timestamp.
            long frameTimestampInMicros = $timeUnit.toMicros($timestamp)
                - TimeUnit.SECONDS.toMicros(_buffer.size() / channels) / _coder.getSampleRate();
            // put returns the complete chunks it can form, possibly none, and keeps the remainder
            // for the next call.
            final List<short[]> boundedSamples = _buffer.put($samples);

            for (short[] samples : boundedSamples) {

                final IAudioSamples audioFrame = MediaDataUtils.AudioSamples.Factory.make(
                    samples,
                    _coder.getSampleRate(),
                    byteDepth,
                    channels,
                    frameTimestampInMicros,
                    TimeUnit.MICROSECONDS);
                // A 2048-value chunk in stereo is 1024 frames, so the next frame starts
                // 1,024,000,000 / 44100 = 23219 µs later; integer division truncates both steps.
                frameTimestampInMicros += TimeUnit.SECONDS.toMicros(samples.length / channels) / _coder.getSampleRate();

                // Calls this strategy's own IAudioSamples encode, not the pointer's, and deletes
                // each frame made here afterwards.
                final boolean wasEncoded = encode(
                    audioFrame,
                    true /* delete */);

                anySucceeded = (anySucceeded || wasEncoded);
            }
            // False when no chunk was complete or every chunk failed to encode.
            return anySucceeded;
        }

        /**
         * Will encode the entire thing no-matter what. <br> <br> << {@inheritDoc}
         */
        @Override
        public boolean encode(IAudioSamples $samples, boolean $deleteOnCompletion) {

            final long numberOfSamples = $samples.getNumSamples();
            int consumed = 0;

            while (consumed < numberOfSamples) {

                IPacket packet = IPacket.make();

                try {

                    // Starts at offset consumed and returns how many samples the coder took, or a
                    // negative value on error.
                    final int result = _coder.encodeAudio(
                        packet,
                        $samples,
                        consumed);

                    // A negative result abandons the rest of this frame. The samples are deleted
                    // on this path too when the caller asked for it.
                    if (result < 0) {

                        _logger.severe("Failed to encode audio packet. Dropping it...");
                        if ($deleteOnCompletion) {
                            $samples.delete();
                        }
                        return false;
                    }

                    consumed += result;

                    // The coder may take samples without yet producing output, so only complete
                    // packets are written to the container.
                    if (packet.isComplete()) {

                        if (isDebug()) {
                            _logger.fine("audio_stream_coder::bitrate:"
                                + _coder.getBitRate()
                                + ", bitrate tolerance:"
                                + _coder.getBitRateTolerance()
                                + ", frameSize: "
                                + _coder.getAudioFrameSize());

                            _logger.fine("a.w: samp_pts:"
                                + $samples.getPts()
                                + ", pkt_pts:"
                                + packet.getPts()
                                + ", full_pkt:"
                                + packet);
                        }
                        synchronized (_muxerLock) {
                            _mediaWriter.getContainer().writePacket(packet);
                        }
                    }
                } finally {
                    if (packet != null) {
                        // Each packet is released in every iteration, including when writing it
                        // throws.
                        packet.delete();
                    }
                }
            }

            // Reached only after every sample was consumed; true means the whole frame went
            // through the coder.
            if ($deleteOnCompletion) {
                $samples.delete();
            }
            return true;

        }
    }

}
