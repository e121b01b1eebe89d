package cattura.encoding.writer;

import cattura.encoding.fdk.FDKWrapper;
import cattura.packet.Packets;
import cattura.utils.aac.AACUtil;
import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.media.MediaData;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.media.xuggler.utilities.XugglerFactory;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public class FDKAudioStreamCoder extends AudioStreamCoder {
  /*--- INSTANCE VALUES for FDK-AAC-NATIVE AudioStreamCoder ---*/
  private final FDKWrapper _fdkEncoder;
  private final IRational _audioStreamTimebase;
  
  public FDKAudioStreamCoder (
    IMediaWriter $mediaWriter,
    IStreamCoder $audioStreamCoder,
    int $streamIndex,
    FDKWrapper $fdkEncoder,
    Object $muxerLock,
    int $bufferSize,
    int $audioFrameSize,
    Logger $logger,
    XugglerMediaWriter.Listener $listener
  ) {
    super($mediaWriter, $audioStreamCoder, $streamIndex, $muxerLock, $bufferSize, $audioFrameSize,
      $logger, $listener);
    _fdkEncoder = $fdkEncoder;
    // The time base is 1/44100 s, one tick per sample at the AAC default rate, the rate write()
    // also turns timestamps into ticks with.
    _audioStreamTimebase = IRational.make(1, XugglerMediaWriter.AACDefaults.SAMPLE_RATE);
  }
  
  @Override
  protected boolean unpackAndProcessPacket (
    Packets $packet,
    Consumer<Packets> $callback
  ) {
    // validate $packet
    if ($packet.getPackets().isEmpty()) {  // no contained items
      if ($callback != null) {
        $callback.accept($packet);
      }
      return false;
    }

    // process next packet, only the content that passed the format check
    final Class<?> validType = filterPrefferedType($packet);
    if (validType == IAudioSamples.class) {
      $packet.getPacket(IAudioSamples.class).ifPresent(aPkt -> {
        IAudioSamples samples = aPkt.getContent();
        if (copyPackets()) {
          samples.setComplete(true, samples.getNumSamples(), samples.getSampleRate(),
            samples.getChannels(), samples.getFormat(),
            this.elapsedTimestampInMicros(aPkt.getTimestamp().toNanos())
          );
        }
        this.encode(samples, false);
      });
    } else if (validType == PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class) {
      $packet.getPacket(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class).ifPresent(aPkt ->
        this.encode(aPkt.getContent().data,  // data
          aPkt.getContent().fmt,   // audio format
          aPkt.getTimestamp().toNanos(),  // timestamp
          TimeUnit.NANOSECONDS)  // time unit
      );
    }

    // The packet is deleted before the callback runs, so with deletePacketsAfterUse the callback
    // receives an already deleted packet.
    if (deletePacketsAfterUse()) {
      $packet.delete();
    }
    if ($callback != null) {
      $callback.accept($packet);
    }
    return true;
  }
  
  private boolean encode (
    IAudioSamples $samples,
    boolean $deleteOnCompletion
  ) {
    // The samples are 16-bit little-endian PCM, so they take the same FDK path as byte chunks.
    AudioFormat format = XugglerFactory.toAudioFormat($samples);
    boolean encoded = format != null && this.encode($samples.getData().getByteArray(0, $samples.getSize()),
      format, $samples.getPts(), TimeUnit.MICROSECONDS);
    if ($deleteOnCompletion) {
      $samples.delete();
    }
    return encoded;
  }
  
  private boolean encode (
    short[] $samples,
    long $timestamp,
    TimeUnit $timeUnit
  ) {
    return false;
  }
  
  /**
   * Splits the raw audio data into chunks of the length the FDK encoder expects,
   * encodes each chunk and writes the encoded data to the container.
   */
  private boolean encode (
    byte[] $samples,
    AudioFormat $format,
    long $timestamp,
    TimeUnit $timeUnit
  ) {
    int sampleSizeB = MediaData.Utils.Audio.sampleSizeB($format);
    long expectedInputLenB = _fdkEncoder.getExpectedInLenB(sampleSizeB);  // in bytes
    byte[] data = $samples;
    // The byte swap is done on a copy so the caller's array is left unchanged.
    if ($format.isBigEndian()) {  // native encoding expects little endian
      data = PrimitiveUtils.deepCopy($samples);
      PrimitiveUtils.toOppositeEndianness(data, data.length);
    }
    long timestampNanos = $timeUnit.toNanos($timestamp);  // normalize timestamp

    long inAmountB;
    // Each chunk is at most expectedInputLenB bytes, and the last one may be shorter. For example,
    // a 4096-byte limit and 10000 bytes give chunks of 4096, 4096 and 1808.
    for (long posB = 0; posB < data.length; posB += inAmountB) {
      long remainingB = data.length - posB;
      inAmountB = Math.min(remainingB, expectedInputLenB);
      long chunkNs = MediaData.Utils.Audio.bytesToNs(posB, $format);
      // Each chunk's timestamp is the base timestamp plus the duration of the bytes already
      // consumed.
      long chunkElapsedNs = timestampNanos + chunkNs;

      // the returned address points to native memory, so we should remember to free it
      // when we're done with it
      long encAddr = _fdkEncoder.encode(data, sampleSizeB, posB, inAmountB);
      // check error
      if (encAddr < 0L) {
        _logger.log(Level.WARNING, "Failed to encode audio data at {0}", chunkElapsedNs);
        return false;
      }
      // A zero address means the encoder produced no output for this chunk yet. The remaining
      // chunks are still encoded.
      if (encAddr == 0L) {
        _logger.log(Level.WARNING, "Buffered audio data at {0}", chunkElapsedNs);
        continue;
      }
      // process buffer
      try {
        if (!this.write(this.getEncodedDataAtAddress(encAddr),  // get it back on the JVM heap
          chunkElapsedNs, TimeUnit.NANOSECONDS)) {
          _logger.log(Level.WARNING, "Failed to write audio data at {0}", chunkElapsedNs);
          return false;
        }
      } finally {
        // Freed in finally so the native block is released whether the write succeeds, fails or
        // throws. The data has already been copied onto the heap by this point.
        AACUtil.free_aac_data(encAddr);
      }
    }
    return true;
  }
  
  private PrimitiveStruct.Chunk.ByteArr getEncodedDataAtAddress (
    long $encodedDataAddress
  ) {
    // The native length is cast to int, and the bytes are copied into a heap array that stays
    // valid after the native block is freed.
    int length = (int) AACUtil.get_len($encodedDataAddress, _logger);
    byte[] data = new byte[length];
    AACUtil.get_data($encodedDataAddress, data, _logger);
    return new PrimitiveStruct.Chunk.ByteArr(data, length, 0L);
  }
  
  private boolean write (
    PrimitiveStruct.Chunk.ByteArr $encodedData,
    long $timestamp,
    TimeUnit $timeUnit
  ) {
    double timestampRatio = $timeUnit.toMicros($timestamp) / 1e6;
    // Converts the timestamp to ticks. For example, 1.5 s is 1,500,000 µs, or 1.5, which gives
    // 66150 ticks. Anything below a microsecond is lost in toMicros, and the cast truncates.
    long streamTimestamp = (long)(timestampRatio * XugglerMediaWriter.AACDefaults.SAMPLE_RATE);
    IPacket packet = MediaDataUtils.Packet.Factory.make($encodedData.data, 0, $encodedData.length,
      _streamIndex, _audioStreamTimebase, 1, -1L, true, streamTimestamp, streamTimestamp,
      streamTimestamp);
    
    try {
      _logger.log(Level.FINER, "a.w: samp_pts:{0} {1}, pkt_pts:{2}, full_pkt:{3}",
        new Object[]{$timestamp, $timeUnit, packet.getPts(), packet});
      _logger.log(Level.FINER, "fdk_stream_coder::bitrate:{0}, {1}, frameSize: {2}",
        new Object[]{_coder.getBitRate(), _coder.getBitRateTolerance(),
          _coder.getAudioFrameSize()});
      // This lock is shared with the other stream coders writing to the same container.
      synchronized (_muxerLock) {
        int retval = _mediaWriter.getContainer()
          .writePacket(packet, _mediaWriter.willForceInterleave());
        if (retval < 0) {
          IError error = IError.make(retval);
          if (error != null) {
            _logger.log(Level.INFO, "Failed to write audio packet (samp_pts: {0} {1}, pkt_pts: {2}): {3} {4}",
              new Object[]{
                $timestamp, $timeUnit, packet.getPts(),
                error.getErrorNumber(), error.getDescription()
              }
            );
            return false;
          }
        }
      }
    } finally {
      if (packet != null) {
        packet.delete();
      }
    }
    
    return true;
  }
}
