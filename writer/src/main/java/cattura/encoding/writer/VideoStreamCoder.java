/*
 * Buffers incoming video frames and encodes them into the shared container, dropping frames that
 * exceed a target frame rate. pushToFrameBuffer picks the usable content type (IVideoPicture is
 * preferred over BufferedImage, and each must match the coder's size), checks the rate, and offers
 * the packet to the bounded frame buffer. Packets it rejects go straight back through their
 * callback. The Runner.Listener hooks drive the buffer: onStart selects the media-writer encode
 * path, onCycle reads the buffer head, and onShutdown drains the rest and switches to a no-op.
 * Encoding goes through a switchable function pointer, and the first successful media-writer
 * encode switches it to the direct path, which writes IVideoPicture packets itself under the
 * shared muxer lock.
 */
package cattura.encoding.writer;

import cattura.packet.Packets;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.ModifyOnce;
import cattura.utils.data_structures.Pointer;
import cattura.utils.interfaces.IPausable;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.time.FPS;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a video channel (datastream): it buffers incoming frames
 * and encodes and writes them to the media writer's container.
 */
public class VideoStreamCoder extends AbstractStreamCoder implements IPausable, Runner.Listener {
  
  public static final int DEFAULT_FRAME_BUFFER_SIZE = 10;
  /**
   * Only used to work out the frame wait time when no positive target FPS is given; it never
   * limits the frame rate.
   */
  public static final int DEFAULT_FPS = 22;
  
  /*--- INSTANCE VALUES for VideoStreamCoder ---*/
  private final Pointer.Default<Fn.Encode.Video.TYPE, Fn.Encode.Video> _encodeVideoFn;
  private final double _targetFPS;  // frame dump if over the target fps
  /**
   * Null when the target FPS is zero or negative, which turns off rate-based dropping in
   * pushToFrameBuffer and makes onHalt and onResume do nothing.
   */
  private FPS.VO.AnalyzeTimestampsCounter _fpsTimestampAnalyzer;
  /**
   * Twice the value fpsInMillis() gives for the rate in use, either the target FPS or DEFAULT_FPS.
   * onCycle and onShutdown wait this long for frames.
   */
  private final long _waitDurationForFramesInMs;
  /**
   * Only read and written through the two accessors below; nothing in this class acts on it.
   */
  private boolean _attemptToCorrectInputVideoFrames;
  
  public VideoStreamCoder (
    IMediaWriter $writer,
    IStreamCoder $coder,
    int $streamIndex,
    Object $muxerLock,
    int $bufferSize,
    Logger $logger,
    double $targetFPS,
    XugglerMediaWriter.Listener $listener
  ) {
    super($writer, $coder, $streamIndex, $muxerLock, $bufferSize,
      ($logger) == null ? Logger.getLogger(VideoStreamCoder.class.getCanonicalName()) : $logger,
      $listener
    );
    // The pointer starts at OPTION, which maps to the no-op, so encodes return false until onStart
    // selects MEDIA_WRITER.
    _encodeVideoFn = new Pointer.Default<>(Fn.Encode.Video.TYPE.OPTION, Fn.Encode.Video.noop);
    _attemptToCorrectInputVideoFrames = false;
    _targetFPS = $targetFPS;
    if ($targetFPS > 0) {
      _fpsTimestampAnalyzer = new FPS.VO.AnalyzeTimestampsCounter(_targetFPS);
      _waitDurationForFramesInMs = _fpsTimestampAnalyzer.fpsInMillis() * 2;
    } else {
      _fpsTimestampAnalyzer = null;
      _waitDurationForFramesInMs = new FPS.VO.AnalyzeTimestampsCounter(DEFAULT_FPS).fpsInMillis() * 2;
    }
    // The anonymous encode functions are field initializers, so they already exist when the
    // constructor body registers them here.
    _encodeVideoFn.register(Fn.Encode.Video.TYPE.MEDIA_WRITER, MediaWriterEncodeVideoFn);
    _encodeVideoFn.register(Fn.Encode.Video.TYPE.DIRECT, DirectEncodeVideoFn);
  }
  
  /**
   * Returns true only when the packet, or its copy, was accepted into the buffer. In every other
   * case $callback receives $pkt at once, so $callback must not be null.
   */
  @Override
  public boolean pushToFrameBuffer (
    Packets $pkt,
    Consumer<Packets> $callback
  ) {
    boolean addedAnythingFromPacket = false;
    String justification = "";
    Class<?> validType = this.filterPrefferedType($pkt);
    // The timestamp comes from the IVideoPicture when that type is preferred, otherwise from the
    // BufferedImage. The analyzer then decides whether this frame still fits the target rate.
    if (validType != null) {
      // the timestamp of the packet
      long timestamp = (validType == IVideoPicture.class && $pkt.has(IVideoPicture.class)
        ? $pkt.getPacket(IVideoPicture.class).get().getTimestamp().toNanos()
        : $pkt.getPacket(BufferedImage.class).get().getTimestamp().toNanos());
      // Drop packet if this packet will go over the desired FPS
      if (_fpsTimestampAnalyzer == null || _fpsTimestampAnalyzer.shouldUseWithUpdateInternals(timestamp)) {
        // offer can still fail after this capacity check if the buffer fills meanwhile, so its
        // result is checked below as well.
        if (_frameBuffer.remainingCapacity() > 0) {
          AbstractStreamCoder.PacketWithCallback clone = null;
          // With copying on, a deep copy of only the chosen content type is buffered together with
          // $callback. Later processing therefore deletes and calls back the copy, not $pkt.
          if (copyPackets()) {
            // copy so we can release what's passed to us from the "source"
            clone = new AbstractStreamCoder.PacketWithCallback(Packets.of($pkt.getPacket(validType).get().copy(true)), $callback);
            addedAnythingFromPacket = _frameBuffer.offer(clone);
          } else {
            addedAnythingFromPacket = _frameBuffer.offer(new AbstractStreamCoder.PacketWithCallback($pkt, $callback));
          }
          if (!addedAnythingFromPacket) {
            // A rejected copy has no other owner, so it is deleted here, while $pkt itself goes
            // back through the callback.
            if (clone != null) {
              clone.getPacket().delete();
            }
            justification = "the frame buffer is full";
          }
        } else {
          justification = "the frame buffer is full";
        }
      } else {
        justification = "too much data and need to drop periodically to assure target framerate of " + _targetFPS;
      }
    } else {
      justification = "there are no types in the packet that this coder can support";
    }
    if (!addedAnythingFromPacket) {
      if (this.isDebug()) {
        _logger.log(Level.WARNING, "Cannot push anything to the video encoder frame buffer because {0}; will be dropped.", justification);
      }
      $callback.accept($pkt);
    }
    return addedAnythingFromPacket;
  }
  
  /**
   * Hands this coder, which implements the Runner.Listener hooks below, to the base startup.
   */
  public void startup () {
    super.startup(this);
  }
  
  public boolean attemptToCorrectInputVideoFrames () {
    return _attemptToCorrectInputVideoFrames;
  }
  
  public void attemptToCorrectInputVideoFrames (boolean $attemptToCorrectInputVideoFrames) {
    this._attemptToCorrectInputVideoFrames = $attemptToCorrectInputVideoFrames;
  }
  
  public double targetFPS () {
    return _targetFPS;
  }
  
  /**
   * Each run begins on the media-writer path; its first successful encode switches the pointer to
   * DIRECT.
   */
  @Override
  public void onStart () {
    // start with the media writer encoder
    _encodeVideoFn.update(Fn.Encode.Video.TYPE.MEDIA_WRITER);
  }
  
  @Override
  public void onCycle () {
    readHead(_waitDurationForFramesInMs, TimeUnit.MILLISECONDS);
  }
  
  @Override
  public void onShutdown () {
    // Remaining frames must be drained before the switch to OPTION, otherwise they would reach the
    // no-op and not be written. _hasFlushed and the listener are updated only after the switch.
    readRemaining(_waitDurationForFramesInMs, TimeUnit.MILLISECONDS, true);
    // stop encoding anything further
    _encodeVideoFn.update(Fn.Encode.Video.TYPE.OPTION);
    _hasFlushed = true;
    _listener.onFlush();
  }
  
  @Override
  public void onHalt () {
    if (_fpsTimestampAnalyzer != null) {
      _fpsTimestampAnalyzer.pause();
    }
  }
  
  @Override
  public void onResume () {
    if (_fpsTimestampAnalyzer != null) {
      _fpsTimestampAnalyzer.resume();
    }
  }
  
  /**
   * @return  Was the packet processed?
   */
  @Override
  protected boolean unpackAndProcessPacket (
    Packets $packet,
    Consumer<Packets> $callback
  ) {
    if (!super.unpackAndProcessPacket($packet, $callback)) {
      return false;
    }

    // Only the content that passed the size and format check is encoded.
    final Class<?> validType = filterPrefferedType($packet);
    // Copied pictures are restamped with their elapsed time in microseconds before encoding;
    // shared pictures keep their own timestamps.
    if (validType == IVideoPicture.class) {
      $packet.getPacket(IVideoPicture.class).ifPresent(vPkt -> {
        IVideoPicture picture = vPkt.getContent();
        if (copyPackets()) {
          picture.setComplete(true, picture.getPixelType(), picture.getWidth(), picture.getHeight(),
            this.elapsedTimestampInMicros(vPkt.getTimestamp().toNanos()));
        }
        // The encode result is not checked, so the method still returns true and calls back after
        // a failed encode.
        this.encode(picture, false);
      });
    } else if (validType == BufferedImage.class) {
      $packet.getPacket(BufferedImage.class).ifPresent(iPkt ->
        this.encode(iPkt.getContent(), this.elapsedTimestampInMicros(iPkt.getTimestamp().toNanos()),
          TimeUnit.MICROSECONDS, false));
    }

    // Deletion happens before the callback, so with deletePacketsAfterUse on, the callback
    // receives an already deleted packet.
    if (deletePacketsAfterUse()) {
      $packet.delete();
    }
    if ($callback != null) {
      $callback.accept($packet);
    }
    return true;
  }

  @Override
  protected Class<?> filterPrefferedType (Packets $packet) {
    List<Class<?>> validTypes = filterCorrectTypes($packet);
    // Returns null when neither type passed the checks in filterCorrectTypes.
    return (validTypes.contains(IVideoPicture.class) ? IVideoPicture.class :
      (validTypes.contains(BufferedImage.class) ? BufferedImage.class : null));
  }

  @Override
  protected List<Class<?>> filterCorrectTypes (Packets $packet) {
    // Both types are checked independently and each mismatch is logged, so a packet may yield
    // none, one or both types.
    List<Class<?>> validTypes = new ArrayList<>();
    if ($packet.has(BufferedImage.class)) {  //BufferedImage content just has to match width/height as defined in coder
      if (canEncode($packet.getPacket(BufferedImage.class).get().getContent())) {
        validTypes.add(BufferedImage.class);
      } else {
        _logger.warning("Dropping awt.BufferedImage from packet since not of correct format of this encoder.");
      }
    }
    if ($packet.has(IVideoPicture.class)) {  //IVideoPicture must also match the pixel format as specified in coder
      if (canEncode($packet.getPacket(IVideoPicture.class).get().getContent())) {
        validTypes.add(IVideoPicture.class);
      } else {
        logDrop($packet.getPacket(IVideoPicture.class).get().getContent(), _coder);
      }
    }
    return validTypes;
  }
  
  private void logDrop (IVideoPicture $image, IStreamCoder $coder) {
    _logger.log(Level.WARNING,
      "Dropping IVideoPicture due to width/height/pix_fmt mismatch, got: {0}x{1} {2} expected: {3}x{4} {5}",
      new Object[]{
        $image.getWidth(), $image.getHeight(), $image.getPixelType(),
        $coder.getWidth(), $coder.getHeight(), $coder.getPixelType()
      }
    );
  }

  /**
   * The width, height and pixel type must all equal the coder's. For example, a 1280x720 picture
   * is rejected by a 1280x720 coder when its pixel type differs.
   */
  private boolean canEncode (IVideoPicture $image) {
    if ($image == null) return false;
    return $image.getWidth() == _coder.getWidth()
      && $image.getHeight() == _coder.getHeight()
      && $image.getPixelType() == _coder.getPixelType();
  }

  /**
   * Only the dimensions are compared, because both encode paths convert other image types to
   * TYPE_3BYTE_BGR.
   */
  private boolean canEncode (BufferedImage $image) {
    if ($image == null) return false;
    return $image.getWidth() == _coder.getWidth() && $image.getHeight() == _coder.getHeight();
  }
  
  private boolean encode (
    IVideoPicture $packet,
    boolean $deleteOnCompletion
  ) {
    // Dispatches to whichever implementation the pointer currently holds: the no-op before onStart
    // and after onShutdown.
    return _encodeVideoFn.getPointer().encode($packet, $deleteOnCompletion);
  }
  
  private boolean encode (
    BufferedImage $packet,
    long $timestamp,
    TimeUnit $timeUnit,
    boolean $deleteOnCompletion
  ) {
    return _encodeVideoFn.getPointer().encode($packet, $timestamp, $timeUnit, $deleteOnCompletion);
  }
  
  private interface Fn {
    interface Encode extends Fn {
      interface Video extends Fn.Encode {
        /**
         * Returns false without touching its input, so nothing is deleted or flushed even when
         * $deleteOnCompletion is true.
         */
        public static final Encode.Video noop = new Video() {
          @Override
          public boolean encode (
            IVideoPicture $picture,
            boolean $deleteOnCompletion
          ) {
            return false;}
  
          @Override
          public boolean encode (
            BufferedImage $bufferedImage,
            long $timestamp,
            TimeUnit $timeUnit,
            boolean $deleteOnCompletion
          ) {
            return false; }
        };
        boolean encode (
          IVideoPicture $picture,
          boolean $deleteOnCompletion
        );
        boolean encode (
          BufferedImage $bufferedImage,
          long $timestamp,
          TimeUnit $timeUnit,
          boolean $deleteOnCompletion
        );
        /**
         * The constructor registers MEDIA_WRITER and DIRECT against the two implementations below.
         * OPTION is the pointer's initial entry, the no-op.
         */
        enum TYPE {
          OPTION, MEDIA_WRITER, DIRECT
        }
      }
    }
  }
  
  private final Fn.Encode.Video MediaWriterEncodeVideoFn = new Fn.Encode.Video() {
    @Override
    public boolean encode (
      IVideoPicture $picture,
      boolean $deleteOnCompletion
    ) {
      try {
        // The same lock guards the packet writes of the audio coder, so writes to the shared
        // container never overlap.
        synchronized(_muxerLock) {
          _mediaWriter.encodeVideo(_streamIndex, $picture);
        }
      } catch (Exception $dropFrame) {
        // After a failure the pointer stays on MEDIA_WRITER, so the next frame tries the media
        // writer again.
        if ($deleteOnCompletion) $picture.delete();
        _logger.log(Level.SEVERE, "Dropped frame : {0}", $picture);
        _logger.log(Level.SEVERE, "Dropped frame", $dropFrame);
        return false;
      }
      if ($deleteOnCompletion) $picture.delete();
      _encodeVideoFn.update(Fn.Encode.Video.TYPE.DIRECT);
      return true;
    }
  
    @Override
    public boolean encode (
      BufferedImage $bufferedImage,
      long $timestamp,
      TimeUnit $timeUnit,
      boolean $deleteOnCompletion
    ) {
      // An image of any other type, such as TYPE_INT_RGB, is replaced by a converted copy before
      // encoding.
      if ($bufferedImage.getType() != BufferedImage.TYPE_3BYTE_BGR) {
        $bufferedImage = ConverterFactory.convertToType($bufferedImage, BufferedImage.TYPE_3BYTE_BGR);
      }
      try {
        synchronized (_muxerLock) {
          _mediaWriter.encodeVideo(_streamIndex, $bufferedImage, $timestamp, $timeUnit);
        }
      } catch (Exception $dropFrame) {
        if ($deleteOnCompletion) $bufferedImage.flush();
        _logger.log(Level.SEVERE, "Dropped frame", $dropFrame);
        return false;
      }
      if ($deleteOnCompletion) $bufferedImage.flush();
      _encodeVideoFn.update(Fn.Encode.Video.TYPE.DIRECT);
      return true;
    }
  };
  
  private final Fn.Encode.Video DirectEncodeVideoFn = new Fn.Encode.Video() {
    // Counts failed container writes. Frames that fail to encode or that produce incomplete
    // packets are not counted. The total is reported once, in the first-success log.
    private int _dropped = 0;
    private ModifyOnce<Boolean> _successfullyWroteFrame = new ModifyOnce<>(false);
  
    @Override
    public boolean encode (
      IVideoPicture $picture,
      boolean $deleteOnCompletion
    ) {
      $picture.setQuality(0);
      IPacket packet = IPacket.make();
      try {
        int encodedBytes = _coder.encodeVideo(packet, $picture, 0);
        if (encodedBytes < 0) {
          VideoStreamCoder.this._logger.fine("Failed to encode IVideoPicture into packet. Dropping it...");
          return false;  // encode failure!
        }
        // A frame that the coder buffers without giving a complete packet returns false here
        // without being written or counted.
        if (!MediaDataUtils.Packet.Validate.assurePacketIsComplete(packet)) {  // packet must be complete
          VideoStreamCoder.this._logger.fine("Packet is not complete; could not write it.");
          return false;
        }

        int returnCode;
        synchronized(_muxerLock) {  // serialize writes to the shared container
          if (isDebug()) {
            System.err.println("v.w: frame_pts:" + $picture.getPts() + ", pkt_pts:" + packet.getPts() + ", pkt_dts:" + packet.getDts() + ", full_pkt:" + packet);
          }
          returnCode = _mediaWriter.getContainer().writePacket(packet);
        }
        // Any return of zero or less counts as a failed write and increases _dropped.
        if (returnCode <= 0) { // Error
          IError error = IError.make(returnCode);
          // The warning is only logged when the FINE level is enabled.
          if (error != null && _logger.isLoggable(Level.FINE)) {
            _logger.warning("Error writing packet: ["+error.getErrorNumber()+"] "+error.getDescription());
          }
          _dropped++;
          return false;
        }
        // Only the first successful write logs the start message with the drop count so far.
        if (_successfullyWroteFrame.get()) {
          return true;
        } else {
          _successfullyWroteFrame.set(true);
          _logger.info("Successfully started writing video packets [dropped " + _dropped + "]");
          return true;
        }
      } finally {  // cleanup native memory
        // Runs on every path, including the early returns, so the native packet is always freed
        // and the picture is deleted when requested.
        if (packet != null) {
          packet.delete();
        }
        if ($deleteOnCompletion) $picture.delete();
      }
    }
  
    @Override
    public boolean encode (
      BufferedImage $bufferedImage,
      long $timestamp,
      TimeUnit $timeUnit,
      boolean $deleteOnCompletion
    ) {
      // After conversion, the media-writer path skips its own conversion, so BufferedImages are
      // always encoded through the media writer, even in DIRECT mode.
      if ($bufferedImage.getType() != BufferedImage.TYPE_3BYTE_BGR) {
        $bufferedImage = ConverterFactory.convertToType($bufferedImage, BufferedImage.TYPE_3BYTE_BGR);
      }
      return MediaWriterEncodeVideoFn.encode($bufferedImage, $timestamp, $timeUnit, $deleteOnCompletion);
    }
  };
}
