/*
 * Encodes incoming PCM audio with an FDK AAC encoder and incoming video frames with an x264
 * encoder, and publishes the results over one RTMP connection held in an atomic reference. Start,
 * pause, resume and stop events move the state of a Default delegate; start connects and schedules
 * a timer that checks host reachability and retries the connection. Each connect sends the AAC and
 * H.264 headers, clears the queues and resets InitPacketSync before the new wrapper is published.
 * InitPacketSync discards leading packets until audio and video line up, and it supplies the base
 * timestamp that every send time is measured from. A send that reports it needs to reconnect
 * closes the wrapper, and while disconnected or not running, incoming packets are dropped.
 */
package cattura.encoding.rtmp;

import cattura.encoding.fdk.FDKWrapper;
import cattura.encoding.x264.X264Config;
import cattura.encoding.x264.X264Params;
import cattura.encoding.x264.X264Wrapper;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.streaming.rtmpdump.RTMPDumpWrapper;
import cattura.utils.aac.AACUtil;
import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.h264.H264Util;
import cattura.utils.media.MediaData;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;
import cattura.utils.time.Time;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Takes Packets in and produces no output (Void); lifecycle state and status live in the Default
 * delegate, not in this class.
 */
public final class RTMPDumpProcessor implements Processor<Packets, Void>{
  
  public static final String NAME = RTMPDumpProcessor.class.getSimpleName();
  /**
   * Passed to FDKWrapper; with it, the AAC header is read from the encoder and sent once on each
   * connect instead of travelling with the data.
   */
  private static final boolean AAC_USE_GLOBAL_HEADER = true;
  /**
   * This flag and the next are handed to the RTMPDumpWrapper constructor on every connect.
   */
  private static final boolean USE_RTMP_WRITE = false;
  private static final boolean USE_RTMP_QUEUE = false;
  /**
   * Picks the branch of the switch in the IVideoPicture transmit: H264_NALUS sends NAL unit lists
   * with sendH264NALS, RAW sends a single payload with sendH264NALUPayload.
   */
  private static final X264Wrapper.OUTPUT_TYPE X264_OUT_TYPE = X264Wrapper.OUTPUT_TYPE.H264_NALUS;
  
  /**
   * Audio and video body limits, both passed to RTMPDumpWrapper on each connect.
   */
  private static final long A_BODY_MAX_LEN = 500_000;
  private static final long V_BODY_MAX_LEN = 5_000_000;
  /**
   * Frame rate handed to X264Wrapper; incoming frame timestamps are still used as given.
   */
  private static final int FPS = 30;
  
  /**
   * Used both as the reconnect timer interval and, through the next constant, as the reachability
   * timeout: 1 * 1_000 = 1000 ms.
   */
  private static final int RECONNECT_MS = 1 * 1_000;  
  /**
   * Because this equals the interval, one reachability check can take about as long as a full
   * timer period.
   */
  private static final int CONNECT_TIMEOUT_MS = RECONNECT_MS; 
  
  // Dependencies.
  @Inject.Logger private Logger _logger = Logger.getLogger(NAME);
  @Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  @Inject.ThreadFactory private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
  @Inject.WorkingDirectory private File _workingDir;
  @Inject.Clock private Clock.MonotonicFromZero _clock;
  @Inject.Dispatcher private Dispatcher _dispatcher;
  @Processor.Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
  @Inject.ParentProcessors private List<Processor> _parents; 
  
  /**
   * getState, getStatus, onRegister and onError all forward to this delegate.
   */
  private final Default<Packets, Void> _delegate = new Default<>();
  /**
   * Created in the constructor, scheduled in onStart and cleared in onStop before the wrapper is
   * closed.
   */
  private final Time.VO.Timeout _reconnectTimer;
  private final RTMPPublisherConfig _config;
  private final String _rtmpURL;
  
  /**
   * Shared by the timer thread and the packet path; null means disconnected, and getAndSet(null)
   * hands a given wrapper to exactly one closer.
   */
  private AtomicReference<RTMPDumpWrapper> _rtmpDump = new AtomicReference<>();
  /**
   * Null when no audio config was given; filterSupportedTypes then never admits audio, so the
   * audio transmit is not reached from handleData.
   */
  private final FDKWrapper _aacEncoder;  
  private final X264Wrapper _h264Encoder;
  
  private final RTMPStreamingPlugin.AACEncoderConfig _audioConfig;
  private final RTMPStreamingPlugin.H264EncoderConfig _videoConfig;
  /**
   * Sees every packet marked considerFstPkt and gives initTimestampNs, which turns absolute
   * timestamps into elapsed stream time.
   */
  private final InitPacketSync _initPacketSync;

  // Queue for Rtmp
  private final ArrayBlockingQueue
          <Packet<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>> _aQueue = new ArrayBlockingQueue<>(250, true);
  /**
   * Both queues are fair with capacity 250; add throws IllegalStateException when full. handleData
   * drains each queue right after adding, and connect clears both.
   */
  private final ArrayBlockingQueue
          <Packet<IVideoPicture>> _vQueue = new ArrayBlockingQueue<>(250, true);
  
  // Ctor.
  public RTMPDumpProcessor(
          final Processor.TYPE type,
          final RTMPPublisherConfig config,
          final RTMPStreamingPlugin.AACEncoderConfig aConfig,
          final RTMPStreamingPlugin.H264EncoderConfig vConfig){


    // Args.
    this._config = config;
    
    // A null encoder config turns that media stream off completely: no encoder, no header and no
    // accepted packets of that type.
    final boolean hasAudio = aConfig != null;
    final boolean hasVideo = vConfig != null;

    // Built once; the same URL is used for connecting, test connects, verifyCredentials and
    // logging.
    this._rtmpURL = _config.builtURL();
    
    // Build muxer sync.
    this._initPacketSync = new InitPacketSync(
            hasAudio,
            hasVideo,
            hasVideo ? vConfig.getSize().width : 0,
            hasVideo ? vConfig.getSize().height : 0,
            IPixelFormat.Type.YUV420P,
            _logger,
            new InitPacketSync.Handler(){
              // Routes audio released by the sync to the transmit that takes a byte offset, so
              // sending can start part-way into a buffer.
              @Override
              public void transmitAudio(byte [] data, AudioFormat fmt, long timestampNs, int inputOffsetB, boolean considerFstPkt) {
                transmit(data, fmt, timestampNs, inputOffsetB, considerFstPkt);
              }
              @Override
              public void transmitVideo(IVideoPicture frame, long timestampNs, boolean considerFstPkt) {
                // Routes video released by the sync to the IVideoPicture transmit.
                transmit(frame, timestampNs, considerFstPkt);
              }
            });
    
    // Create Aac Encoder.
    if(hasAudio){
      /// AAC config ///////////////////////////////////////////////////////////////////
      // FDKWrapper takes bits per second; the floor is in kbps.
      final long bitrate = aConfig.getBitRate() > 0 
              ? aConfig.getBitRate() : 1000 * FDKWrapper.floorAACLCBitrateKbps(aConfig.getSampleRate(), aConfig.getNumbChannels());    
      // When the configured bitrate is zero or negative, the floor for the sample rate and channel
      // count is used, converted from kbps: a 64 kbps floor becomes 64000.
      _aacEncoder = new FDKWrapper(
              bitrate,
              AAC_USE_GLOBAL_HEADER,
              aConfig.getSampleRate(),
              aConfig.getNumbChannels(),
              _logger);
    }
    else{
      _aacEncoder = null;
    }
    
    // Create Video Encoder.
    if(hasVideo){
      // Config and params are passed straight to X264Wrapper together with the size and the 30 fps
      // rate.
      final X264Config x264Config = vConfig != null ? vConfig.getConfig() : null;      
      final X264Params x264Params = vConfig != null ? vConfig.getParams() : null;
      _h264Encoder = new X264Wrapper(
              vConfig.getSize(),
              FPS,
              1,
              1_000,
              x264Config,
              x264Params,
              _logger);
    }
    else{
      _h264Encoder = null;
    }
  
    // Configs as provided.
    this._audioConfig = _aacEncoder != null ? aConfig : null;
    // Kept only when the matching encoder exists; onStart uses them only for logging.
    this._videoConfig = _h264Encoder != null ? vConfig : null;
    
    // Reconnect timer (monitors connectivity).
    this._reconnectTimer = new Time.VO.Timeout(RECONNECT_MS, () -> {
      
      // Checks.
      if(!getState().isAny(STATE.TYPE.RUNNING))
      {
        // When not RUNNING (for example paused), the tick does nothing, so no reconnect happens
        // until the state returns to RUNNING.
        _logger.log(Level.WARNING, "Not running so reconnect is noop");
        return;
      }      
      // Reads true both when no wrapper is installed and when asking the wrapper fails.
      final boolean isRTMPDumpDisconnected = isDisconnected();
      _logger.log(Level.FINEST, "Reconnect timer fired:: RTMPDump believes connected? {0}", new Object[]{!isRTMPDumpDisconnected});
      
      // Check connectivity.
      // RTMPDump can lose connectivity at any time (e.g. ethernet cable disconnected,
      // someone disable's internet connectvitvity all together, etc).
      // Check if reachable.
      if(!RTMPDumpWrapper.isReachable(
            _config.host(),
            _config.port(), 
            CONNECT_TIMEOUT_MS)){
        // Host not reachable: a wrapper that still thinks it is connected is detached and closed
        // without waiting, so this timer thread is not blocked.
        _logger.log(Level.WARNING, "Host ({0}) isnt reachable at port ({1}) w/n timeout {2} [ms].", new Object[]{_config.host(), _config.port(), CONNECT_TIMEOUT_MS});
        if (!isRTMPDumpDisconnected) {
          // Clearing the reference first makes handleData drop packets at once and gives any
          // concurrent closeRTMPWrapper a null.
          RTMPDumpWrapper rtmpDump = _rtmpDump.getAndSet(null);
          if (rtmpDump != null) {
            rtmpDump.asyncClose();
          }
        }
        // The RTMP test connect is skipped while the host is unreachable.
        return;
      }
      
      // Then check if it can Rtmp Connect.
      if(isRTMPDumpDisconnected)
      {
        // Only a disconnected processor with a reachable host tries a test connect; a connected
        // one with a reachable host does nothing on this tick.
        if(!RTMPDumpWrapper.testConnect(_rtmpURL))
        {
          _logger.log(Level.WARNING, "Test connect failed at RTMP URL: {0}", new Object[]{_rtmpURL});
          return;
        }
        else{
          // Connectivity is back so perform a Rtmp Connect.
          try {
            _logger.log(Level.WARNING, "Attempt to reconnect");
            // connect throws on failure; the catch keeps the failure inside this tick, and the
            // next tick tries again.
            connect();
          } catch (Exception ex) {
            _logger.log(Level.WARNING, "Attempt to reconnect failed:: uri: {0}, msg:{1}", new Object[]{_rtmpURL, ex.getMessage()});
          }            
        }
      }
    });
    
  }
  
  /**
   * Verifies credentials via an RTMP connect.
   * @return "PASS" if the test connect succeeded, otherwise "FAIL"
   */
  @Processor.Factory.Service(name = "verifyCredentials")
  public String verifyCredentials(){
    // Makes its own test connect and does not depend on, or change, the current connection.
    return RTMPDumpWrapper.testConnect(_rtmpURL) ? "PASS" : "FAIL";
  }
  
  @Override
  public String getPluginID() {
    return RTMPStreamingPlugin.NAME;
  }
  
  @Override
  public Processor.TYPE getType() {
    // Always INTEGRATION.
    return TYPE.INTEGRATION;
  }
  
  @Override
  public long getFinishTimeout() {
    // Duration.of(1, MINUTES) converts to 60_000 ms.
    return Duration.of(1, ChronoUnit.MINUTES).toMillis();
  }

  @Override
  public StringMimeType getOutput(Element.TYPE type) {
    // Produces only an empty JSON object, whatever the element type.
    return StringMimeType.ofJSON("{}");
  }
  
  @Override
  public STATE getState() {
    return _delegate.getState();
  }

  @Override
  public STATUS getStatus() {
    return _delegate.getStatus();
  }
  
  /**
   * Each event holds at most one packet per type. Every supported packet is queued and the queue
   * is drained at once by encoding and sending on the calling thread, so this method returns only
   * after the network sends.
   */
  @Processor.Subscribe(event = "OUTPUT", type = Packets.class)
  public void handleData(final Event<Packets> event){

    // Check for early out.
    if(!getState().isAny(STATE.TYPE.RUNNING)){
      // Events that arrive while paused, stopping or terminated are discarded, not buffered.
      return;
    }
    
    // All packets grouped by type.
    final Packets packets = event.getBody();
    
    // Logging ... //////////////////////////////////////////////////////////////////////////
    if(_logger.isLoggable(Level.FINEST)) {
      // Only built when FINEST is enabled, so normal runs do not pay for formatting every packet.
      logPacket(packets);
    }    
    ////////////////////////////////////////////////////////////////////////////////////////
        
    // Are we connected?
    if(isDisconnected()){
      // Nothing is kept for later; connect clears the queues and resets the sync anyway, so the
      // stream restarts from fresh data.
      _logger.log(Level.FINEST, "Dropping packet b/c currently reconnecting...");
      return;
    }

    // Find an intersection between the types supported by this processor and the
    // types provided in this time interval. Encode each of them 
    // and transmit the processed packets as soon as posible.
    for(final Class type : filterSupportedTypes(packets.getPackets().keySet())){

      // Encode and transmit.
      if(type == PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class){
        packets
                .getPacket(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class)
                .ifPresent(packet->{
                  
                  // Throws if the queue is full, which happens only if earlier drains left packets
                  // behind.
                  _aQueue.add(packet);
                  
                  // Process all.
                  while (!_aQueue.isEmpty()) {

                    try {
                      
                      // Take next packet.
                      final Packet<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> pkt = _aQueue.take();
                      // considerFstPkt is true, so InitPacketSync may still discard this audio
                      // during startup.
                      transmit(
                              pkt.getContent().data,
                              pkt.getContent().fmt, 
                              pkt.getTimestamp().toNanos(), true);
                      
                    } catch (InterruptedException ex) {
                      // On interruption the remaining packets stay queued and are sent on a later
                      // event.
                      _logger.log(Level.SEVERE, null, ex);
                      break;
                    }                  
                  }
        });        
      }
      else if(type == IVideoPicture.class){
        packets
                .getPacket(IVideoPicture.class)
                .ifPresent(packet->{
                  
                  // Same queue-then-drain pattern as audio, with raw frames passed on unchanged.
                  _vQueue.add(packet);
                  
                  // Process.
                  while (!_vQueue.isEmpty()) {

                    try {
                      
                      // Take next packet.
                      final Packet<IVideoPicture> pkt = _vQueue.take();
                      transmit(
                              pkt.getContent(),                               
                              pkt.getTimestamp().toNanos(),
                              true);
                      
                    } catch (InterruptedException ex) {
                      _logger.log(Level.SEVERE, null, ex);
                      break;
                    }                  
                  }                
        });        
                        
      }
      else if(type == BufferedImage.class){
        // Only reached when no IVideoPicture came in the same event, because filterSupportedTypes
        // prefers raw frames.
        packets
                .getPacket(BufferedImage.class)                
                .ifPresent(packet->{
          
          // Process frame.          
          final long timestampNs = packet.getTimestamp().toNanos();
          final BufferedImage buffImg = packet.getContent();
          // Converted to YUV420P at the image's own size, the same pixel format InitPacketSync was
          // built with.
          final IVideoPicture frame = XugglerImageUtilities.getIVideoPictureFromBufferedImage(
                    buffImg, IPixelFormat.Type.YUV420P,
                    buffImg.getWidth(), buffImg.getHeight()).or(null);
          // A failed conversion throws out of handleData instead of skipping the frame.
          if(frame == null){
            throw new RuntimeException("Invalid video frame at " + timestampNs + " [Ns]");
          }
          
          // Wraps the converted frame with the source packet's timestamp and source ids so it
          // follows the same path as a raw frame.
          _vQueue.add(new Packet(frame, Packet.Type.VIDEO, packet.getTimestamp(), packet.getSourceIds()));

          // Process.
          while (!_vQueue.isEmpty()) {
            
            try {

              // Take next packet.
              final Packet<IVideoPicture> pkt = _vQueue.take();
              transmit(
                      pkt.getContent(), 
                      pkt.getTimestamp().toNanos(), 
                      true);
            } catch (InterruptedException ex) {
              _logger.log(Level.SEVERE, null, ex);
              break;
            }                  
          }   
          
          // The picture converted here is this processor's own, so it is released once sent.
          frame.delete();
        });
      }
    }
  
  }  
  /**
   * Sets RUNNING before connecting so the timer and handleData accept work. A failed first connect
   * is ignored because the timer retries every RECONNECT_MS.
   */
  @Processor.Subscribe(event = "start")
  public void onStart(){
    
    /// Log ///////////////////////////////////////////////////////////////////
    if(_audioConfig != null){
      _logger.log(Level.INFO, "Audio Encoder Config: {0}", _audioConfig);
    }
    if(_videoConfig != null){
      _logger.log(Level.INFO, "Video Encoder Config: {0}", _videoConfig);
    }
    ///////////////////////////////////////////////////////////////////////////

    // Run.
    _delegate.setState(STATE.TYPE.RUNNING);
    
    // Connect.
    try{
      // Failure here leaves the reference null, so packets are dropped until the timer connects.
      connect();
    }catch(Exception e){
      // Ignore.
    }    
    
    // Start reconnect monitor.
    _reconnectTimer.schedule(RECONNECT_MS, 0, false);
    
  }
  /**
   * Only a PAUSED processor can resume; in any other state this is a no-op.
   */
  @Processor.Subscribe(event = "resume")
  public void onResume(){
    
    // Check for early out.
    if(!_delegate.getState().isAny(STATE.TYPE.PAUSED)){
      return;
    }
    
    // Resume.
    _delegate.setState(STATE.TYPE.RUNNING);
  }
  /**
   * Only a RUNNING processor can pause; the connection and the timer stay as they are.
   */
  @Processor.Subscribe(event = "pause")
  public void onPause(){
    
    // Check for early out.
    if(!_delegate.getState().isAny(STATE.TYPE.RUNNING)){
      return;
    }
    
    // Pause.
    _delegate.setState(STATE.TYPE.PAUSED);
    
  }  
  /**
   * Order matters: STOPPING first makes handleData and the timer tick bail out, and the timer is
   * cleared before the wrapper closes so it cannot reconnect. Encoders and the sync are released
   * next, then the processor is marked TERMINATED and SUCCEEDED.
   */
  @Processor.Subscribe(event = "stop")
  public void onStop(){

    // Stop.
    _delegate.setState(STATE.TYPE.STOPPING);
    
    // Clear reconnect timer.
    _reconnectTimer.clear();
    
    // Close RTMPDump wrapper.
    closeRTMPWrapper();
    
    // Close encoders.
    if (_h264Encoder != null) {
      // Each awaitClose blocks until its encoder has closed, so onStop returns only after both are
      // closed.
      _h264Encoder.awaitClose();
    }

    if (_aacEncoder != null) {
      _aacEncoder.awaitClose();
    }

    // Clean up init packet sync
    _initPacketSync.cleanup();

    // Finished.
    _delegate.setState(STATE.TYPE.TERMINATED);
    // Always SUCCEEDED; nothing in the stop path sets a failed status.
    _delegate.setStatus(STATUS.TYPE.SUCCEEDED);
  }

  @Override
  public void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
    // Registration data goes only to the delegate.
    _delegate.onRegister(workingDir, systemClock, parents);
  }  
  @Override
  public ERROR_ACTION onError(final Throwable error) {
    // The delegate decides the error action.
    return _delegate.onError(error);
  }
  
  private void closeRTMPWrapper(){
    
    // getAndSet(null) makes sure only one caller closes a given wrapper even if the timer and the
    // packet path race; a second caller gets null and returns.
    RTMPDumpWrapper rtmpDump = _rtmpDump.getAndSet(null);
    if (rtmpDump == null) {
      return;
    }
    // Blocks until closed, unlike the asyncClose used on the timer thread.
    rtmpDump.awaitClose();
  }
  private boolean isDisconnected(){
    try{
      // A null reference throws NullPointerException here, which the catch turns into true.
      return _rtmpDump.get().isDisconnected();
    }
    catch(Exception ex){
      return true;
    }    
  }
  /**
   * Opens a new wrapper, checks it, sends the headers, and only then publishes it. Packets
   * therefore never go out on a connection whose headers were not sent, and any failure throws
   * after closing the new wrapper.
   */
  private void connect(){

    // Connect.
    RTMPDumpWrapper rtmpDump = new RTMPDumpWrapper(
            _rtmpURL,
            _config.userName(),
            _config.pw(), 
            USE_RTMP_WRITE,
            USE_RTMP_QUEUE,
            isLoggingAudio(), isLoggingVideo(), 
            A_BODY_MAX_LEN,
            V_BODY_MAX_LEN,
            _logger);
    
    // Check connected.
    if(!rtmpDump.isConnected()){
      // The unconnected wrapper is closed before throwing, so it is not left open.
      rtmpDump.close();
      throw new RuntimeException("Failed to connect to: " + _rtmpURL);
    }

    /// Send headers. ////////////////////////////////////////////////////////
    // A failed header closes the connected wrapper before the exception leaves, as above.
    try {
      if (_aacEncoder != null) {
        final long header = _aacEncoder.getHeaderAddress();
        // An address of zero or below means no header could be produced.
        if (header <= 0) {
          throw new RuntimeException("Failed to get AAC Header");
        }
        try {
          final RTMPDumpWrapper.STATUS status = rtmpDump.sendAACHeader(header);
          if (status.isErr()) {
            throw new RuntimeException("Failed to send AAC Header b/c err: " + status.code);
          }
        } finally {
          // The native header memory is freed whether or not the send succeeded.
          AACUtil.free_aac_header(header);
        }
      }

      if (_h264Encoder != null) {
        final long header = _h264Encoder.getHeaderAddress();
        if (header <= 0) {
          throw new RuntimeException("Failed to get H264 Header");
        }
        try {
          final RTMPDumpWrapper.STATUS status = rtmpDump.sendH264Header(header);
          if (status.isErr()) {
            throw new RuntimeException("Failed to send H264 Header b/c err: " + status.code);
          }
        } finally {
          H264Util.free_NALUS(header);
        }
      }
    } catch (RuntimeException ex) {
      // Any header failure closes the connected wrapper and rethrows; onStart ignores it and the
      // timer logs it.
      rtmpDump.close();
      throw ex;
    }
    ////////////////////////////////////////////////////////////////////////////

    // Clear queues.
    _aQueue.clear();
    // Queues are cleared and the sync reset before the wrapper is published. Data on the new
    // connection therefore starts from a new sync point, with elapsed times measured from a new
    // init timestamp.
    _vQueue.clear();    
    
    // Reset media sync.
    _initPacketSync.reset();    
    
    // Validated ...
    _rtmpDump.set(rtmpDump);
    
    // Log.
    _logger.log(Level.INFO, "Connected to RTMP URL {0}", _rtmpURL);
  }
  private void transmit(
          final byte[] input, final AudioFormat fmt,
          final long timestampNs, 
          final boolean considerFstPkt){
    // Starts encoding at the beginning of the buffer.
    transmit(input, fmt, timestampNs, 0, considerFstPkt);
  }
  /**
   * Sends the sync check the full encoder input length, copies big-endian input, and then cuts the
   * buffer into encoder-sized chunks from inputOffsetB. Each chunk's time is the buffer's elapsed
   * time plus the duration of the bytes already processed.
   */
  private void transmit(
          final byte[] input, final AudioFormat fmt,
          final long timestampNs, 
          int inputOffsetB,
          final boolean considerFstPkt){
    
    // Calc expected encoder input length in bytes.
    final int sampleSizeB = MediaData.Utils.Audio.sampleSizeB(fmt);
    // Bytes the encoder wants per call, which depends on the sample size.
    final long expectedInputLenB = _aacEncoder.getExpectedInLenB(sampleSizeB);

    // Ignore this input until first in-sync audio + video pair which have consequetive
    // timestamps (dubious) is observed.
    if(considerFstPkt){      
      boolean keepData = _initPacketSync
              .assure1stPktInSync(
                      timestampNs,
                      input,
                      (int)expectedInputLenB, 
                      fmt);
      // False means startup sync discarded this buffer.
      if(!keepData){
        return;
      }
    } 

    // Big-endian sample data is copied and swapped to the opposite (little-endian) order.
    byte[] data = input;
    // Byte order is swapped in a deep copy, so the caller's array keeps its original byte order.
    if (fmt.isBigEndian()) {
      data = PrimitiveUtils.deepCopy(input);
      PrimitiveUtils.toOppositeEndianness(data, data.length);
    }

    long posB, remainingB, amountB;
    // Measured from the sync's init timestamp, so the first kept packet is sent at or near zero.
    final long elapsedNs  = (timestampNs - _initPacketSync.initTimestampNs());
    // Example with an expected length of 4096, 10000 bytes and offset 0: chunks are 0–4096,
    // 4096–8192 and 8192–10000, the last being 1808 bytes.
    for (posB = inputOffsetB; posB < data.length; posB += amountB) {

      // Encode input.
      remainingB = data.length - posB;
      amountB = Math.min(remainingB, expectedInputLenB);
      long processedSoFarB = posB - inputOffsetB;
      // Counts from inputOffsetB, so with an offset the first chunk gets the buffer's own elapsed
      // time.
      long chunkNs = MediaData.Utils.Audio.bytesToNs(processedSoFarB, fmt);
      long chunkElapsedNs = elapsedNs + chunkNs;
      // Returns a native address: negative for an error, zero while the encoder buffers input,
      // positive for an encoded frame that must be freed.
      final long encAddr = _aacEncoder.encode(data, sampleSizeB, posB, amountB);

      // Error.
      if (encAddr < 0) {
        _logger.log(Level.WARNING, "Failed to encode audio data at {0}", chunkElapsedNs);
        // An encoding error gives up the rest of this buffer, not just this chunk.
        return;
      }

      // May be empty if in sync and more data required to form a frame; the next chunk follows.
      if (encAddr == 0) {
        _logger.log(Level.WARNING, "Buffered audio data at {0}", chunkElapsedNs);
        // Nothing to send or free yet, so the loop moves on to the next chunk.
        continue;
      }
      
      // Transmit to server.
      try {
        final RTMPDumpWrapper.STATUS sentStatus
                = _rtmpDump.get().sendAACData(encAddr, Duration.of(chunkElapsedNs, ChronoUnit.NANOS));
        // Only a NEEDS_TO_RECONNECT status closes the connection; other errors are just logged.
        reconnectIfFailedToSend(true, sentStatus, chunkElapsedNs);
      } catch (Exception ex) {
        _logger.log(Level.INFO, "Exception when sending audio: {0}", ex.getMessage());
        // A null reference also lands here as NullPointerException; closing then finds null and
        // returns, and the encoded data is still freed below.
        closeRTMPWrapper();
      }
      
      // Free.
      AACUtil.free_aac_data(encAddr);
    }
    
  }
  /**
   * The sync check runs on the image timestamp before conversion, and the frame is then passed on
   * with considerFstPkt false so it is not checked twice.
   */
  private void transmit(
          final BufferedImage buffImg,
          final long timestampNs,
          final boolean considerFstPkt){
    
    // Synchronise with audio based on following constraints.
    // 1) if and only if audio throughput is locked to streaming mediums capacity
    // 2) do not drop paired audio data during normal operation (e.g. only intial startup)
    if(considerFstPkt){      
      boolean keepData = _initPacketSync.assure1stPktInSync(timestampNs);
      if(!keepData){
        return;
      }
    }
    
    // Convert to video picture.
    final IVideoPicture frame = XugglerImageUtilities.getIVideoPictureFromBufferedImage(
                    buffImg, IPixelFormat.Type.YUV420P,
                    buffImg.getWidth(), buffImg.getHeight()).or(null);
    if(frame == null){
      throw new RuntimeException("Invalid video frame at " + timestampNs + " [Ns]");
    }
    
    // Encode.
    transmit(frame, timestampNs, false);
    // The picture was made here, so it is released once encoding has finished.
    frame.delete();
  }
  /**
   * Runs the sync check when asked, then encodes with the elapsed time in milliseconds and sends
   * by X264_OUT_TYPE. Native NAL memory is freed after sending, whether the send succeeds or
   * fails.
   */
  private void transmit(
          final IVideoPicture frameIn,          
          final long timestampNs,
          final boolean considerFstPkt){

    // Synchronise with audio based on following constraints.
    // 1) if and only if audio throughput is locked to streaming mediums capacity
    // 2) do not drop paired audio data during normal operation (e.g. only intial startup)
    if(considerFstPkt){      
      boolean keepData = _initPacketSync.assure1stPktInSync(timestampNs);
      if(!keepData){
        return;
      }
    }

    // Encode input.
    final long elapsedNs = (timestampNs - _initPacketSync.initTimestampNs());
    // toMillis truncates: an elapsed 33_366_666 ns is passed as 33 ms.
    final long nalusAddr
            = _h264Encoder.encode(
                    frameIn.getMyCPtr(),
                    TimeUnit.NANOSECONDS.toMillis(elapsedNs),
                    X264_OUT_TYPE);
    
    // In the process of being buffered.
    if(nalusAddr == 0){
      // Zero means the encoder has taken the frame but has no output yet, so there is nothing to
      // send or free.
      _logger.log(Level.WARNING, "Buffered video data at {0}", timestampNs);
      return;
    }
    
    // Error.
    if(nalusAddr < 0){
      // A negative address is an error and is never freed.
      _logger.log(Level.WARNING, "Failed to encode video data at {0}", timestampNs);
      return;
    }
    
    // Ok ... 
    switch(X264_OUT_TYPE){
      
      // The current default output type.
      case H264_NALUS:
        
        if(isLoggingVideo()){
          // Prints the NAL units at FINEST before they are sent.
          H264Util.pprint_NALUS(nalusAddr, _logger);
        }
        
        try {
          final RTMPDumpWrapper.STATUS sentStatus = _rtmpDump.get().sendH264NALS(nalusAddr);
          // A send status that is not an error passes through silently.
          reconnectIfFailedToSend(false, sentStatus, timestampNs);
        } catch (Exception ex) {
          _logger.log(Level.INFO, "Exception when sending video: {0}", ex.getMessage());
          // A send exception, including a reference that just became null, closes any remaining
          // wrapper; the timer reconnects later.
          closeRTMPWrapper();
        }          

        // Free.
        H264Util.free_NALUS(nalusAddr);
        
        break;
        
      // Not reached while X264_OUT_TYPE is H264_NALUS.
      case RAW:
        
        if(isLoggingVideo()){
          H264Util.pprint_NALU_payload(nalusAddr, _logger);
        }
          
        try {
          final RTMPDumpWrapper.STATUS sentStatus = _rtmpDump.get().sendH264NALUPayload(nalusAddr);
          reconnectIfFailedToSend(false, sentStatus, timestampNs);
        } catch (Exception ex) {
          _logger.log(Level.INFO, "Exception when sending video: {0}", ex.getMessage());
          closeRTMPWrapper();
        }

        // Free.
        H264Util.free_NALU_payload(nalusAddr);
        break;
    }
    
  }
  /**
   * Logs every error status, but only NEEDS_TO_RECONNECT closes the connection; reconnecting is
   * left to the timer.
   */
  private void reconnectIfFailedToSend(boolean isAudio, RTMPDumpWrapper.STATUS sentStatus, long timestampNs) {
    if (!sentStatus.isErr()) {
      return;
    }

    _logger.log(Level.WARNING, "Failed to transmit {0} data at {1} b/c {2}",
            new Object[]{
              isAudio ? "audio" : "video",
              timestampNs, sentStatus});

    // Any other error code keeps the current connection open.
    if (sentStatus.code != RTMPDumpWrapper.STATUS.NEEDS_TO_RECONNECT.code) {
      return;
    }

    // Close now; the reconnect timer attempts reconnection on its next interval.
    closeRTMPWrapper();
  }  
  /**
   * Intersects the incoming types with what the configured encoders accept. If an event carries
   * both IVideoPicture and BufferedImage, only the IVideoPicture is kept, so one frame is not
   * encoded twice.
   */
  private Set<Class<?>> filterSupportedTypes(final Set<Class> candidates){

    // Build product.
    final Set<Class<?>> types = new HashSet<>();
    // Audio counts only when an AAC encoder exists.
    if (_aacEncoder != null
            && candidates.contains(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class)) {
      types.add(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata.class);
    }
    if (_h264Encoder != null) {

      // Video over raw frame.
      if (candidates.contains(IVideoPicture.class)) {
        types.add(IVideoPicture.class);
      } // Video over image.
      else if (candidates.contains(BufferedImage.class)) {
        types.add(BufferedImage.class);
      }

    }

    // Finished.
    return types;
  }  
  private void logPacket(final Packets packets) {
    packets.getPackets()
            .forEach((type, packet) -> {
              // One FINEST line per packet, with its timestamp in ns, its type and its content.
              _logger.log(Level.FINEST, "[{0}] Recieved {1} ({2})", new Object[]{packet.getTimestamp().toNanos(), type, packet.getContent()});
            });
  }
  /**
   * Both logging switches follow FINEST; they are passed to RTMPDumpWrapper when connecting.
   */
  private boolean isLoggingAudio(){
    return _logger.isLoggable(Level.FINEST);
  }
  /**
   * Also turns on printing of NAL units before each video send.
   */
  private boolean isLoggingVideo(){
    return _logger.isLoggable(Level.FINEST);
  }
}
