/*
 * Writes audio, video or both into one Xuggler media container and closes it once every encoder
 * has flushed. A Configuration value object holds the path, codecs, dimensions, keywords and rate
 * settings; the writer's constructors and make either copy it or adopt it. configure then locks
 * the configuration, opens the media writer, adds a video stream and then an audio stream when
 * present, pushes keyword, preset and H264 rate settings onto the stream coders, and builds one
 * encoder per stream around a shared lock. startup, pauseProcessing, resumeProcessing and shutdown
 * pass straight to those encoders, pushPacket hands each packet to the encoders whose type it
 * carries, and a private listener closes the container on flush and forwards onFlush to registered
 * listeners. The nested Option writer and Option configuration describe a writer that opens
 * nothing and answers every lifecycle call with false.
 */
package cattura.encoding.writer;

import cattura.encoding.fdk.FDKWrapper;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.data_structures.Tuple;
import cattura.utils.interfaces.IPausable;
import cattura.utils.media.properties.MediaTypes;
import cattura.utils.media.properties.MediaTypes.Encoder;
import cattura.utils.media.xuggler.MediaDataUtils;
import cattura.utils.media.xuggler.utilities.XugglerFactory;
import cattura.utils.media.xuggler.vos.CodecConfig;
import cattura.utils.time.Time;
import cattura.utils.validators.StringValidator;
import cattura.utils.validators.Validate;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.ICodec.ID;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns one Xuggler media writer plus at most one audio and one video encoder. The Configuration's
 * setters stop changing anything once configure has locked it, so every setting must be made
 * before configure.
 */
public class XugglerMediaWriter implements IPausable
{
	/**
	 * Used as the logger name and as part of the ids that Configuration.make builds.
	 */
	public static final String NAME = XugglerMediaWriter.class.getName();
	
    /**
     * Created in configure and null until then, so dumpDebug and getMediaDuration need a
     * successful configure first.
     */
    private IMediaWriter _mediaWriter;
    /**
     * Found in the container by applyEncodingProfileSettings. configure passes them to the encoder
     * constructors, so they must be set before the encoders are built.
     */
    private IStreamCoder _aStreamCoder;
    private IStreamCoder _vStreamCoder;
    /**
     * Built by configure, one per stream the configuration has. A null encoder means that stream
     * is absent, and the lifecycle methods and the isAll checks skip it.
     */
    private AudioStreamCoder _aEncoder;
    private VideoStreamCoder _vEncoder;
    /**
     * Guards the three isAll checks, so each one reads both encoders' states under a single lock.
     */
    private final Object ENCODER_EVENT_LOCK = new Object();
    
    /**
     * Starts as the shared invalid configuration. Each constructor replaces it before returning;
     * the listener constructor throws on a null config before replacing it.
     */
    private Configuration _config = Configuration.Option.INVALID;
    /**
     * Outside listeners, to which onFlush is forwarded in registration order after the container
     * is closed. Duplicates are kept, so a listener added twice is called twice.
     */
    private final List<Listener> _listeners = new ArrayList<>();
    /**
     * configure reads this logger's level to choose debug output for the encoders and to decide
     * whether to call dumpDebug, so setLogger must come before configure to have that effect.
     */
    private Logger _logger = Logger.getLogger(NAME);

    private boolean _attemptToCorrectInputVideoFrames = false;
    private boolean _dropFramesIfBusy = false;
    private boolean _flushBufferBeforeReconfiguring = true;
    /**
     * Read only inside configure, where both values are passed to the new encoders. Changing them
     * afterwards leaves the existing encoders as they were.
     */
    private boolean _deletePacketsAfterUse = false;
    private boolean _copyPackets = false;

    /**
     * Audio-only writer. The video codec, width and height are passed as null and -1, the target
     * FPS as -1, and the private constructor stores that FPS.
     */
    public XugglerMediaWriter(final String id, final String ouputDirectory, final String filename, final String extension,
            final ID audioCodecID, final int numberOfChannels, final int sampleRate)
    {
        this(id, Encoder.AUDIO, ouputDirectory, filename, extension,
                audioCodecID, numberOfChannels, sampleRate,
                null, -1, -1,
                "", "", "", -1);
    }
    
    /**
     * Video-only writer. The audio fields are passed as null and -1, and the last argument is not
     * read.
     */
    public XugglerMediaWriter(final String id, final String ouputDirectory, final String filename, final String extension,
            final ID videoCodecID, final int width, final int height, final double targetFPS,
            final Object dontWorryBoutThisOneItBecauseJavaLanguageZuckzorSometimes)
    {
        this(id, Encoder.VIDEO, ouputDirectory, filename, extension,
                null, -1, -1,
                videoCodecID, width, height,
                "", "", "", targetFPS);
    }
    
    /**
     * Audio-and-video writer whose preset URL, preset keyword and tune keyword all start empty.
     */
    public XugglerMediaWriter(final String id, final String ouputDirectory, final String filename, final String extension,
            final ID audioCodecID, final int numberOfChannels, final int sampleRate,
            final ID videoCodecID, final int width, final int height,
            final double targetFPS)
    {
        this(id, Encoder.AUDIO_VIDEO, ouputDirectory, filename, extension,
                audioCodecID, numberOfChannels, sampleRate,
                videoCodecID, width, height,
                "", "", "", targetFPS);
    }
    
    /**
     * Copies the template's id, path, codecs, channel count, sample rate, dimensions and FPS into
     * a fresh configuration. It then takes over the template's listeners, shuts the template's
     * encoders down and configures this writer.
     */
    public XugglerMediaWriter(final XugglerMediaWriter template)
    {
        this(template.getID(), template.getOutputDirectory(), template.getFilename(), template.getExtension(),
                template.getAudioCodecID(), template.getNumberOfChannels(), template.getSampleRate(),
                template.getVideoCodecID(), template.getWidth(), template.getHeight(),
                template.targetFPS());
        // Must come before configure below, because register refuses once the configuration is
        // locked.
        register(template.getMediaListeners());
        // When the template is an Option writer, its overridden shutdown does nothing and returns
        // false.
        template.shutdown();
        // Dispatched virtually, so when this constructor runs for the Option subclass,
        // Option.configure returns false and nothing is opened.
        configure();
    }
    
    public XugglerMediaWriter(final Configuration configurationVO)
    {
        this(configurationVO, false);
    }
    
    /**
     * Builds a new configuration from the fields of the given one instead of sharing it, so
     * locking this writer leaves the argument unlocked.
     */
    public XugglerMediaWriter(final Configuration configurationVO, final boolean configureNow)
    {
        this(configurationVO.getID(), configurationVO.getMediaType(), configurationVO.getOutputDirectory(), configurationVO.getFilename(), configurationVO.getExtension(),
                configurationVO.getAudioCodecID(), configurationVO.getNumberOfChannels(), configurationVO.getSampleRate(),
                configurationVO.getVideoCodecID(), configurationVO.getWidth(), configurationVO.getHeight(),
                configurationVO.getPresetURL(),
                configurationVO.getPresetKeyword(), configurationVO.getTuneKeyword(),
                configurationVO.getTargetFPS());
        // The rate limits are copied after construction because the private constructor takes no
        // bitrate arguments.
        _config.setMaxBitrateInKb(configurationVO.bufSizeInKb(), configurationVO.maxBitrateInKb());
        _config.setTargetBitrateInKb(configurationVO.targetBitrateInKb());
        if (configureNow)
        {
            configure();
        }
    }
    
    /**
     * Unlike the other constructors, this one keeps the given Configuration object itself.
     * configure therefore locks the caller's instance, and any changes the caller makes before
     * configure reach this writer.
     */
    public XugglerMediaWriter(
            final Configuration config, final boolean configureNow,
            final Listener... listeners)
    {
        // Without this check the writer would keep the shared invalid configuration.
        if (config == null)
        {
            throw new RuntimeException("Must have valid config");
        }
        
        _config = config;
        // Happens before the optional configure, since registration is refused after locking.
        register(listeners);
        
        if (configureNow)
        {
            configure();
        }
    }

    /**
     * Delegates with empty preset and tune keywords and a target FPS of 30.0.
     */
    private XugglerMediaWriter(
            final String id, final MediaTypes.Encoder mediaType, final String ouputDirectory, final String filename, final String extension,
            final ID audioCodecID, final int numberOfChannels, final int sampleRate,
            final ID videoCodecID, final int width, final int height,
            final String presetURL)
    {
    	this(id, mediaType, ouputDirectory, filename, extension,
            audioCodecID, numberOfChannels, sampleRate,
            videoCodecID, width, height,
            presetURL,
            "", "", 30.0 );
    }
    
    /**
     * Picks the Configuration constructor by media type, so only the streams that type names are
     * added. The preset and tune keywords reach the configuration only for VIDEO and AUDIO_VIDEO.
     */
    private XugglerMediaWriter(
            final String id, final MediaTypes.Encoder mediaType, final String ouputDirectory, final String filename, final String extension,
            final ID audioCodecID, final int numberOfChannels, final int sampleRate,
            final ID videoCodecID, final int width, final int height,
            final String presetURL,
            final String presetKeyword, final String tuneKeyword,
            final double targetFPS)
    {
        if (mediaType == Encoder.AUDIO)
        {
            _config = new Configuration(id,
                    ouputDirectory, filename, extension,
                    audioCodecID, numberOfChannels, sampleRate);
        }
        else if (mediaType == Encoder.VIDEO)
        {
            _config = new Configuration(id,
                    ouputDirectory, filename, extension,
                    videoCodecID, width, height,
                    presetURL);
            
            // Configure explicit preset and tune keywords (if necessary)
            _config.setPresetKeyword(presetKeyword);
            _config.setTuneKeyword(tuneKeyword);
        }
        else if (mediaType == Encoder.AUDIO_VIDEO)
        {
            _config = new Configuration(id,
                    ouputDirectory, filename, extension,
                    audioCodecID, numberOfChannels, sampleRate,
                    videoCodecID, width, height,
                    presetURL,
                    presetKeyword, tuneKeyword);
        }
        else
        {
            // A media type that was never set still gets this writer's own configuration.
            _config = new Configuration(id, mediaType, ouputDirectory, filename, extension);
        }
        
        // Set after the branch because none of the Configuration constructors used here take a
        // frame rate; every path through this constructor overwrites the Configuration default of
        // 22.0.
        _config.setTargetFPS( targetFPS );
    }
    
    /**
     * Registers the listeners but does not configure.
     */
    public static XugglerMediaWriter make(final Configuration config, final Listener... listeners)
    {
        return make(config, false, listeners);
    }
    
    /**
     * A null config returns the shared Option.INVALID writer, with no listeners registered and
     * nothing configured. An Option configuration gives an Option writer whose lifecycle calls
     * return false. Any other configuration gives a real writer built from a copy of the
     * configuration's fields.
     */
    public static XugglerMediaWriter make(
            final Configuration config, final boolean configureNow,
            final Listener... listeners)
    {
        if (config == null)
        {
            return Option.INVALID;
        }
        
        final XugglerMediaWriter writer = config instanceof Configuration.Option
                ? new Option(config)
                : new XugglerMediaWriter(config);
        // Registration comes before configure, because configure locks the configuration and
        // register then refuses.
        writer.register(listeners);
        if (configureNow)
        {
            // For an Option writer this returns false and opens nothing.
            writer.configure();
        }
        
        return writer;
    }
    
    /**
     * Routes the packet to each configured encoder whose type it carries. Each encoder receives
     * the packet itself and the counting callback built below.
     */
    public void pushPacket(Packets pkt, Consumer<Packets> callback)
    {
        final boolean toAudio = _aEncoder != null && pkt.has(Packet.Type.AUDIO);
        final boolean toVideo = _vEncoder != null && pkt.has(Packet.Type.VIDEO);
        // The callback runs once, after every encoder that took the packet is done with it
        final AtomicInteger users = new AtomicInteger(toAudio && toVideo ? 2 : 1);
        final Consumer<Packets> done = (packet) -> { if (users.decrementAndGet() == 0) callback.accept(packet); };
        if (toAudio)
        {
        	_aEncoder.pushToFrameBuffer(pkt, done);
        }
        if (toVideo)
        {
        	_vEncoder.pushToFrameBuffer(pkt, done);
        }
    }

    // <editor-fold desc="Listening Methods">
    
    public final boolean register(final Listener... listeners)
    {
        // Arrays.asList wraps the varargs, so a call with no arguments reaches the list overload
        // as an empty list and returns false.
        return register(Arrays.asList(listeners));
    }
    
    /**
     * Returns false when the configuration is locked or the list is null or empty. Otherwise it
     * appends every element, including nulls and listeners already present, and returns true.
     */
    public final boolean register(final List<Listener> listeners)
    {
        if (_config.isLocked())
        {
            return false;
        }
        
        if (listeners != null && !listeners.isEmpty())
        {
            for (final Listener listener : listeners)
            {
                _listeners.add(listener);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Removes the first matching entry for each argument, so a listener registered twice needs two
     * removals. Returns true whenever unlocked, even if nothing matched.
     */
    public final boolean unregister(final Listener... listeners)
    {
        if (_config.isLocked())
        {
            return false;
        }
        
        for (final Listener listener : listeners)
        {
            _listeners.remove(listener);
        }
        
        return true;
    }
        
    /**
     * Clears the outside listeners without checking the lock, then removes every listener from the
     * underlying media writer if one exists.
     */
    public final void unregisterAll()
    {
        _listeners.clear();
        if (_mediaWriter == null)
        {
            return;
        }

        for (final IMediaListener listener : _mediaWriter.getListeners())
        {
            _mediaWriter.removeListener(listener);
        }
    }
    
    // </editor-fold>
    
    // <editor-fold desc="Pausable Interface">
    
    public boolean configure()
    {
        // Runs before the lock check, so the first call turns force interleave on. Once the
        // configuration is locked this call is ignored. applyEncodingProfileSettings later copies
        // the value onto the media writer.
        _config.willForceInterleave(true);
        
        // Only the first caller moves the lock from false to true. Any later call, or a call on an
        // already locked shared configuration, returns false here.
        if (!_config.compareAndSetLock(false, true))
        {
            return false;
        }
        
    	// A filename such as "clips/out" writes into a folder of the output directory
    	new File(_config.getWellFormedFullPath()).getAbsoluteFile().getParentFile().mkdirs();
    	// The media writer is opened with no listeners of its own; outside listeners are reached
    	// only through encoderListener below.
    	final Optional<IMediaWriter> writer = XugglerFactory.Writer.makeMediaWriter(_config.getWellFormedFullPath(), _config.willForceInterleave(), new IMediaListener[]{});
    	// On failure the encoders are still null, so shutdown does nothing. The configuration
    	// stays locked, so configure returns false if called again on this writer.
    	if (!writer.isPresent())
	{
		shutdown();
		return false;
	}
	
    	_mediaWriter = writer.get();        
        // Video takes index 0 when present, and audio takes the next index: 1 beside video, 0 when
        // alone. addVideoStream returns the index actually used, and that value replaces
        // streamIndex before the increment.
        int streamIndex = 0;
        if (hasVideoStream())
        {
            streamIndex = _mediaWriter.addVideoStream(streamIndex, 0, _config.getVideoCodecID(), getWidth(), getHeight());
            if (streamIndex < 0)
            {
                throw new RuntimeException("Was not able to add video stream at index " + streamIndex);
            }
            streamIndex++;
        }
        
        if (hasAudioStream() )
        {
            // The audio stream is opened with the AAC default channel count and sample rate, 1
            // channel at 44100 samples per second.
            final int audioStreamIndex = _mediaWriter.addAudioStream(streamIndex, 0, getAudioCodecID(), AACDefaults.NUMB_CHANNELS, AACDefaults.SAMPLE_RATE);
            if (audioStreamIndex < 0)
            {
                throw new RuntimeException("Was not able to add audio stream at index " + audioStreamIndex);
            }
        }
        
        // Must run after the streams are added, because it looks the stream coders up in the
        // container, and before the encoders are built, because they read those coders.
        applyEncodingProfileSettings();
        
        // One instance is passed to each encoder. When onFlush is invoked, it closes the container
        // at most once and then forwards onFlush to the outside listeners.
        final Listener encoderListener = new Listener()
        {
        	private final AtomicBoolean _hasClosed = new AtomicBoolean(false);

			@Override
			public void onFlush()
			{
				// Returns early until every existing encoder reports hasFlushed, so with two
				// encoders only a call made after both have flushed gets past here.
				if (!isAllFlushed()) return;
				// If two calls both pass the flush check, only the one that flips this flag closes
				// the writer and notifies listeners.
				if (!_hasClosed.compareAndSet(false, true)) return;
				
				Time.safeSleep(1000L);
				
				// A failed close is only logged, and the outside listeners are still notified
				// afterwards.
				try {_mediaWriter.close();} catch (final Exception ex)
				{
					_logger.log(Level.WARNING, "Finalize media failed: {0}", ex);
				}
				
                for (final Listener listener : _listeners)
                {
                    listener.onFlush();
                }
			}
        };

        // A single lock object created on each configure and handed to both encoders, so they
        // share it.
        final Object muxerLock = new Object();
        if (hasAudioStream())
        {
            if (hasVideoStream())
            {// Audio alongside video is encoded through the FDK encoder
            	// The FDK wrapper is built from the AAC defaults: bit rate 128000, global header
            	// on, 44100 samples per second and 1 channel. The frame size in samples comes from
            	// MediaDataUtils for the stream coder's codec ID.
            	_aEncoder = new FDKAudioStreamCoder(_mediaWriter, _aStreamCoder, _aStreamCoder.getStream().getIndex(), new FDKWrapper(AACDefaults.BITRATE, AACDefaults.USE_GLOBAL_HEADER,
            			AACDefaults.SAMPLE_RATE, AACDefaults.NUMB_CHANNELS, _logger), muxerLock, AudioStreamCoder.DEFAULT_FRAME_BUFFER_SIZE, MediaDataUtils.AudioSamples.Defaults.encoderFrameSizeInSamples( _aStreamCoder.getCodecID()), _logger, encoderListener);
            }
            else
            {
            	// Audio-only output uses the plain audio encoder, with the same frame size lookup
            	// by codec ID.
            	_aEncoder = new AudioStreamCoder(_mediaWriter, _aStreamCoder, _aStreamCoder.getStream().getIndex(), muxerLock, AudioStreamCoder.DEFAULT_FRAME_BUFFER_SIZE, MediaDataUtils.AudioSamples.Defaults.encoderFrameSizeInSamples( _aStreamCoder.getCodecID()), _logger, encoderListener);
            }
            
	        // The packet flags are fixed here from the writer's current settings, and debug is
	        // turned on when the logger accepts FINER.
	        _aEncoder.deletePacketsAfterUse(getDeletePacketsAfterUse());
	        _aEncoder.copyPackets(copyPackets());
	        _aEncoder.isDebug( _logger.isLoggable( Level.FINER ) );
        }
        
        if (hasVideoStream())
        {
	        // If the debug logging is set, then do also the debug log on the console during encoding.
	        _vEncoder = new VideoStreamCoder(_mediaWriter, _vStreamCoder, _vStreamCoder.getStream().getIndex(), muxerLock, VideoStreamCoder.DEFAULT_FRAME_BUFFER_SIZE, _logger, targetFPS(), encoderListener);
	        
	        // As with audio, the video encoder takes its flags now. The target FPS was read from
	        // the configuration when the encoder was built.
	        _vEncoder.deletePacketsAfterUse(getDeletePacketsAfterUse());
	        _vEncoder.copyPackets(copyPackets());
	        _vEncoder.isDebug( _logger.isLoggable( Level.FINER ) );
        }
        
        // <editor-fold defaultState="collapsed" desc="Debugger">
        
        if (_logger.isLoggable(Level.FINE))
        {
            // Called only at FINE or finer, after the encoders and stream coders exist.
            dumpDebug();
        }
        
        // </editor-fold>
        
        return true;
    }

    /**
     * Video starts before audio. Encoders that are absent, because configure was not called or
     * failed, are skipped, and the result is true either way.
     */
    public boolean startup()
    {
        if (_vEncoder != null) _vEncoder.startup();
        if (_aEncoder != null) _aEncoder.startup();
        return true;
    }
    
    /**
     * Audio is paused before video, and resumeProcessing keeps the same order. Both methods always
     * return true.
     */
    public boolean pauseProcessing()
    {
        if (_aEncoder != null) _aEncoder.pauseProcessing();
        if (_vEncoder != null) _vEncoder.pauseProcessing();
        return true;
    }
    
    public boolean resumeProcessing()
    {
        if (_aEncoder != null) _aEncoder.resumeProcessing();
        if (_vEncoder != null) _vEncoder.resumeProcessing();
        return true;
    }
    
    /**
     * Stops audio, then video, and always returns true. The container is closed only by
     * encoderListener, not here.
     */
    public boolean shutdown()
    {
        if (_aEncoder != null) _aEncoder.shutdown();
        if (_vEncoder != null) _vEncoder.shutdown();
        return true;
    }
    
    // </editor-fold>
    
    // <editor-fold desc="Public Methods">
    
    public final void dumpDebug()
    {
        // Needs a configured writer, because the container and writer sections call _mediaWriter
        // without a null check. The audio section logs at FINE and the other sections log at INFO.
        if (_aStreamCoder != null)
        {
            _logger.fine(new StringBuilder("Audio Coder:\n")
                    .append("Audio frame size: ").append(_aStreamCoder.getChannels())
                    .append("\n")
                    .append("Bitrate: ").append(_aStreamCoder.getBitRate())
                    .append("\n")
                    .append("Bitrate Tolerance: ").append(_aStreamCoder.getBitRateTolerance())
                    .append("\n")
                    .append("Channels: ").append(_aStreamCoder.getChannels())
                    .append("\n")
                    .append("Codec: ").append(_aStreamCoder.getCodec())
                    .append("\n")
                    .append("Codec ID: ").append(_aStreamCoder.getCodecID())
                    .append("\n")
                    .append("Codec Tag: ").append(_aStreamCoder.getCodecTag())
                    .append("\n")
                    .append("Codec Tag[]: ").append(_aStreamCoder.getCodecTagArray())
                    .append("\n")
                    .append("Codec Type: ").append(_aStreamCoder.getCodecType())
                    .append("\n")
                    .append("Flags: ").append(_aStreamCoder.getFlags())
                    .append("\n")
                    .append("Default audio frame size: ").append(_aStreamCoder.getDefaultAudioFrameSize())
                    .append("\n")
                    .append("Sample format: ").append(_aStreamCoder.getSampleFormat())
                    .append("\n")
                    .append("Sample rate: ").append(_aStreamCoder.getSampleRate())
                    .append("\n")
                    .append("Next Predicted PTS: ").append(_aStreamCoder.getNextPredictedPts())
                    .append("\n")
                    .append("Num Dropped Frames: ").append(_aStreamCoder.getNumDroppedFrames())
                    .append("\n")
                    .append("Properties: ").append(Collections2.transform(_aStreamCoder.getPropertyNames(), (key) -> key + "=" + _aStreamCoder.getPropertyAsString(key)))
                    .append("\n")
                    .toString()
            );
        }
        if (_vStreamCoder != null)
        {
            // Video, container and writer details are logged at INFO even though configure calls
            // dumpDebug only at FINE. Each property list is a Collections2.transform view of
            // key=value strings, turned into text when appended.
            _logger.info(new StringBuilder("Video Coder:\n")
                    .append("Size: ").append(_vStreamCoder.getWidth()).append("x").append(_vStreamCoder.getHeight())
                    .append("\n")
                    .append("Automatically Stamp Packets For Stream: ").append(_vStreamCoder.getAutomaticallyStampPacketsForStream())
                    .append("\n")
                    .append("Bitrate: ").append(_vStreamCoder.getBitRate())
                    .append("\n")
                    .append("Bitrate Tolerance: ").append(_vStreamCoder.getBitRateTolerance())
                    .append("\n")
                    .append("Codec: ").append(_vStreamCoder.getCodec())
                    .append("\n")
                    .append("Codec ID: ").append(_vStreamCoder.getCodecID())
                    .append("\n")
                    .append("Codec Tag: ").append(_vStreamCoder.getCodecTag())
                    .append("\n")
                    .append("Codec Type: ").append(_vStreamCoder.getCodecType())
                    .append("\n")
                    .append("Direction: ").append(_vStreamCoder.getDirection())
                    .append("\n")
                    .append("Flags: ").append(_vStreamCoder.getFlags())
                    .append("\n")
                    .append("Framerate: ").append(_vStreamCoder.getFrameRate())
                    .append("\n")
                    .append("Quality: ").append(_vStreamCoder.getGlobalQuality())
                    .append("\n")
                    .append("Next Predicted PTS: ").append(_vStreamCoder.getNextPredictedPts())
                    .append("\n")
                    .append("Num Dropped Frames: ").append(_vStreamCoder.getNumDroppedFrames())
                    .append("\n")
                    .append("Num Pictures In GOP: ").append(_vStreamCoder.getNumPicturesInGroupOfPictures())
                    .append("\n")
                    .append("Pixel Type: ").append(_vStreamCoder.getPixelType())
                    .append("\n")
                    .append("Properties: ").append(Collections2.transform(_vStreamCoder.getPropertyNames(), new Function<String, String>()
                            {
                                @Override
                                public String apply(final String key)
                                {
                                    return key + "=" + _vStreamCoder.getPropertyAsString(key);
                                }
                            }))
                    .append("\n")
                    .toString()
            );
        }
        
        // Every container value is read fresh from getContainer, so the dump shows the state at
        // the moment it runs, for example whether the header has been written yet.
        _logger.info(new StringBuilder("Container:")
                .append("\n")
                .append("Container Format: ").append(_mediaWriter.getContainer().getContainerFormat())
                .append("\n")
                .append("Header Written: ").append(_mediaWriter.getContainer().isHeaderWritten())
                .append("\n")
                .append("Open: ").append(_mediaWriter.getContainer().isOpened())
                .append("\n")
                .append("Flags: ").append(_mediaWriter.getContainer().getFlags())
                .append("\n")
                .append("Format: ").append(_mediaWriter.getContainer().getFormat())
                .append("\n")
                .append("Input Buffer Length: ").append(_mediaWriter.getContainer().getInputBufferLength())
                .append("\n")
                .append("Max Delay: ").append(_mediaWriter.getContainer().getMaxDelay())
                .append("\n")
                .append("Meta Data: ").append(_mediaWriter.getContainer().getMetaData())
                .append("\n")
                .append("ReadRetryCount: ").append(_mediaWriter.getContainer().getReadRetryCount())
                .append("\n")
                .append("Type: ").append(_mediaWriter.getContainer().getType())
                .append("\n")
                .append("URL: ").append(_mediaWriter.getContainer().getURL())
                .append("\n")
                .append("Properties: ").append(Collections2.transform(_mediaWriter.getContainer().getPropertyNames(), new Function<String, String>()
                        {
                            @Override
                            public String apply(final String key)
                            {
                                return key + "=" + _mediaWriter.getContainer().getPropertyAsString(key);
                            }
                        }))
                .append("\n")
                .toString()
        );
        
        _logger.info(new StringBuilder("Media Writer:")
                .append("\n")
                .append("Default Pixel Type: ").append(_mediaWriter.getDefaultPixelType())
                .append("\n")
                .append("Default Sample Format: ").append(_mediaWriter.getDefaultSampleFormat())
                .append("\n")
                .append("Default Timebase: ").append(_mediaWriter.getDefaultTimebase())
                .append("\n")
                .append("Will Force Interleave: ").append(_mediaWriter.willForceInterleave())
                .append("\n")
                .append("Will Mask Late Stream Exceptions: ").append(_mediaWriter.willMaskLateStreamExceptions())
                .append("\n")
                .toString());
    }
        
    // </editor-fold>
    
    // <editor-fold desc="Getters/Setters">

    public final boolean getAttemptToCorrectInputVideoFrames() {
		return _attemptToCorrectInputVideoFrames;
	}
    
	public final void setAttemptToCorrectInputVideoFrames(boolean attemptToCorrectInputVideoFrames) {
		this._attemptToCorrectInputVideoFrames = attemptToCorrectInputVideoFrames;
	}
	
	public final boolean getDropFramesIfBusy() {
		return _dropFramesIfBusy;
	}
	
	public final void setDropFramesIfBusy(boolean dropFramesIfBusy) {

		this._dropFramesIfBusy = dropFramesIfBusy;
	}

	public final boolean getFlushBufferBeforeReconfiguring() {
		return _flushBufferBeforeReconfiguring;
	}
	
	public final void setFlushBufferBeforeReconfiguring(boolean flushBufferBeforeReconfiguring) {
		this._flushBufferBeforeReconfiguring = flushBufferBeforeReconfiguring;
	}

	public final boolean getDeletePacketsAfterUse() {
		return _deletePacketsAfterUse;
	}
	
	public final void setDeletePacketsAfterUse(final boolean delete) {
		_deletePacketsAfterUse = delete;
	}
	
	public final boolean copyPackets() {
		return _copyPackets;
	}

	public final void copyPackets(boolean copy) {
		_copyPackets = copy;
	}
	
    public final MediaTypes.Encoder getMediaType()
    {
        return _config.getMediaType();
    }
    
    /**
     * Delegates to Configuration, so it returns false when the configuration is locked, when given
     * null, or when the type is unchanged.
     */
    public final boolean setMediaType(final MediaTypes.Encoder mediaType)
    {
        return _config.setMediaType(mediaType);
    }
    
    public final boolean hasPreset()
    {
        return _config.hasPreset();
    }
    
    public final String getPresetURL()
    {
        return _config.getPresetURL();
    }

    /**
     * Returns true whenever unlocked, even when the file is missing; hasPreset tells whether the
     * file existed at that moment.
     */
    public final boolean setPresetURL(final String presetURL)
    {
        return _config.setPresetURL(presetURL);
    }

    public final String getWellFormedFullPath()
    {
        return _config.getWellFormedFullPath();
    }

    public final String getOutputDirectory()
    {
        return _config.getOutputDirectory();
    }

    public final String getFilename()
    {
        return _config.getFilename();
    }    

    public final String getExtension()
    {
        return _config.getExtension();
    }
    
    /**
     * Returns false when locked, when any part fails validation, or when the values would not
     * change.
     */
    public final boolean updateOutputPath(final String directory, final String filename, final String extension)
    {
        return _config.updateOutputPath(directory, filename, extension);
    }

    public final int getWidth()
    {
        return _config.getWidth();
    }
    public final int getHeight()
    {
        return _config.getHeight();
    }
    /**
     * Refused once locked; otherwise the result comes from the video codec configuration.
     */
    public final boolean updateDimensions(final int width, final int height)
    {
        return _config.updateDimensions(width, height);
    }
    
    /**
     * Returns the target FPS for the video
     * @return 
     */
    public final double targetFPS()
    {
        return _config.getTargetFPS();
    }
    
    public final String getID()
    {
        return _config.getID();
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it apply to the next
     * forwarded flush.
     */
    public final List<Listener> getMediaListeners()
    {
        return _listeners;
    }
    
    public final boolean hasAudioStream()
    {
        return _config.hasAudioStream();
    }
    
    public final boolean hasVideoStream()
    {
        return _config.hasVideoStream();
    }
    
    /**
     * Configured here means locked. That also holds after a configure whose media writer failed to
     * open, and for a shared configuration that was locked elsewhere.
     */
    public final boolean isConfigured()
    {
        return _config.isLocked();
    }
    
    public final ID getAudioCodecID()
    {
        return _config.getAudioCodecID();
    }
    
    public final int getNumberOfChannels()
    {
        return _config.getNumberOfChannels();
    }
    
    public final int getSampleRate()
    {
        return _config.getSampleRate();
    }
    
    public final ID getVideoCodecID()
    {
        return _config.getVideoCodecID();
    }
    
	/**
	 * Reads the duration from the container, so configure must have succeeded first.
	 */
	public final long getMediaDuration() {
		return _mediaWriter.getContainer().getDuration();
	}
    
    public final void setLogger(final Logger logger)
    {
        _logger = logger;
    }
    
    /**
     * A missing encoder counts as flushed, so with neither encoder present this returns true.
     */
    public final boolean isAllFlushed()
    {
    	synchronized( ENCODER_EVENT_LOCK )
    	{
	    	if( _vEncoder != null && !_vEncoder.hasFlushed() )
	    	{
	    		return false;
	    	}
	    	if( _aEncoder != null && !_aEncoder.hasFlushed() )
	    	{
	    		return false;
	    	}
	    	return true;
    	}
    }
    
    /**
     * Follows the same rule as isAllFlushed: every existing encoder must report that it is
     * shutting down.
     */
    public final boolean isAllShuttingDown()
    {
    	synchronized( ENCODER_EVENT_LOCK )
    	{
	    	if( _vEncoder != null && !_vEncoder.isShuttingDown() )
	    	{
	    		return false;
	    	}
	    	if( _aEncoder != null && !_aEncoder.isShuttingDown() )
	    	{
	    		return false;
	    	}
	    	return true;
    	}
    }
    
    /**
     * Every existing encoder must report shutdown; with no encoders this returns true.
     */
    public final boolean isAllShutdown()
    {
    	synchronized( ENCODER_EVENT_LOCK )
    	{
	    	if( _vEncoder != null && !_vEncoder.isShutdown() )
	    	{
	    		return false;
	    	}
	    	if( _aEncoder != null && !_aEncoder.isShutdown() )
	    	{
	    		return false;
	    	}
	    	return true;
    	}
    }
    
    // </editor-fold>

    private Tuple.Partial applyEncodingProfileSettings()
    {
        // On this path, invalid properties in a preset file do not force the default preset.
        return applyEncodingProfileSettings(false);
    }
    
    private Tuple.Partial applyEncodingProfileSettings(boolean failOnInvalidPresetProperty)
    {
        // Starts as FALSE, and only the video keyword or preset steps change it, so an audio-only
        // writer always gets FALSE back.
        Tuple.Partial retVal = Tuple.Partial.TYPE.FALSE.asPartial();
        
        if (_mediaWriter == null)
        {
            _logger.warning("Cannot apply encoding profile settings because the MediaWriter is null.");
            return retVal;
        }
        
        if (hasVideoStream())
        {
        	// Throws if the container has no video stream coder
            _vStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_VIDEO, _mediaWriter.getContainer()).get();
        }
        
        if (hasAudioStream())
        {
        	// Throws if the container has no audio stream coder
            _aStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_AUDIO, _mediaWriter.getContainer()).get();
        }
        
        if (_aStreamCoder != null)
        {
            applyPropertiesTo(_aStreamCoder, AACDefaults.SAMPLE_RATE);
        }
        
        if (_vStreamCoder != null)
        {
            // The configured dimensions are set on the coder before the keywords or the preset are
            // applied.
            _vStreamCoder.setWidth(getWidth());
            _vStreamCoder.setHeight(getHeight());
            
            // Configure via keywords

            retVal = applyKeywordsTo(_vStreamCoder);                       
            
            // If the keywords aren't fully valid, then attempt to configure using the preset
            if (!retVal.getType().isAtLeastPartiallyValid())
            {
                // The preset file is consulted only when the keyword result is not at least
                // partially valid, for example after a FALSE result from a missing or rejected
                // preset keyword.
                retVal = applyPresetTo(_vStreamCoder, failOnInvalidPresetProperty);
            }
            
            // The rate settings below apply only to H264; other codecs keep whatever the keywords
            // or preset set.
            if (_vStreamCoder.getCodecID() == ICodec.ID.CODEC_ID_H264)
            {
            	// The buffer-and-max-rate path needs maxBitrateInKb above zero and bufSizeInKb of
            	// zero or more. Otherwise an average target is used if one above zero was set.
            	// With the defaults of -1 for all three, neither is set.
            	if( !(_config.maxBitrateInKb() > 0 && _config.bufSizeInKb() >= 0) )
            	{
            		if( _config.targetBitrateInKb() > 0 )
            		{
            			// Kilobits become bits: a target of 800 gives 800000, written both as the
            			// coder's bit rate and as property b.
            			int targetBitrateBits = _config.targetBitrateInKb() * 1000;
            			
            			// Quality-scale mode is switched off so the coder is driven by the bit
            			// rate just set.
            			_vStreamCoder.setFlag( IStreamCoder.Flags.FLAG_QSCALE, false);
                		_vStreamCoder.setBitRate(targetBitrateBits );
                		_vStreamCoder.setProperty("b", targetBitrateBits);
            			
            			_logger.log( Level.INFO, "Set target bitrate: {0} [b].", targetBitrateBits);
            		}
            	}
            	else
            	{
	            	// Without audio these values pass through unchanged, so bufsize 2000 and
	            	// maxrate 1000 become properties of 2000000 and 1000000.
	            	int bufSizeKb 		= _config.bufSizeInKb();
	            	int maxBitrateKb	= _config.maxBitrateInKb();
	            	// Audio bitrate in Kb taken off the video limits when audio is present
	            	int aBitrateKb = 44;
	            	
	            	if( _aStreamCoder != null )
	            	{
		            	// Example with audio present: bufSizeKb 2000 and maxBitrateKb 1000 give a
		            	// factor of 2.0, so maxBitrateKb becomes 956 and bufSizeKb becomes 2000 -
		            	// (int)(44 * 2.0) = 1912. The division is safe because this branch is only
		            	// reached when maxBitrateInKb is above zero.
		            	float bitrateDelayFactor = ((float)bufSizeKb/(float)maxBitrateKb);
		            	
		            	bufSizeKb 		-= (int)(aBitrateKb * bitrateDelayFactor);
		            	maxBitrateKb 	-= aBitrateKb;
	            	}
	            	_vStreamCoder.setProperty( "bufsize", bufSizeKb * 1000 );
	            	_vStreamCoder.setProperty( "maxrate", maxBitrateKb * 1000 );
	            	
	            	_logger.log( Level.INFO, "Set bufsize {0} [Kb] & maxrate {1} [Kb].", new Object[] {bufSizeKb, maxBitrateKb});
           		}
                
                // Logs the property and applies it unless the value is negative
                BiConsumer<String, Integer> applyLogProperty = (key, value) ->
                {
                	_logger.log( Level.INFO, "before x264 set property:: {0} {1}", new Object[] {key, value});
                	// Every integer setting defaults to -1 in Configuration, so this return leaves
                	// unset crf, maxrate, bufsize and g alone. For example, keyInt -1 sets no g,
                	// while 60 sets g=60.
                	if( value < 0 ) return;
                	_vStreamCoder.setProperty(key, value);
                	_logger.log( Level.INFO, "x264 set property:: {0} {1}", new Object[] {key, value});
                };
                
                // Set required rate control (rc) mode
                boolean isCRF = !"".equals(_config.rc()) && _config.rc().equals("CRF");
                // CRF mode applies crf and ignores bitrate. Outside CRF mode a bitrate above zero
                // is set in bits, so 1500 becomes 1500000.
                if (isCRF)
                {
                    applyLogProperty.accept("crf", _config.crf());
                } 
                else if (_config.bitrate() > 0)
                {
                    _vStreamCoder.setBitRate(_config.bitrate() * 1000);
                }
                
                // These calls come after the Kb-based block, so when both maxBitrate and
                // maxBitrateInKb are set, the maxrate and bufsize values written here are the last
                // ones set.
                if (_config.maxBitrate() > 0)
                {
                    applyLogProperty.accept( "maxrate", _config.maxBitrate() * 1000);
                	// The buffer is twice the max rate in bits, for example a maxBitrate of 3000 gives a
                	// bufsize of 6,000,000.
                	applyLogProperty.accept("bufsize", _config.maxBitrate() * 2000);
                }
                
                // Sets the key frame interval g when keyInt is zero or more.
                applyLogProperty.accept("g", _config.keyInt());
            }           
        }
        
        // Copies the interleave flag, which configure set to true before locking.
        _mediaWriter.setForceInterleave(_config.willForceInterleave());
        
        return retVal;
    }

    /**
     * Applies the configured preset and tune keywords to the {@link IStreamCoder}.
     * @param videoStreamCoder
     * @return 
     */
    private Tuple.Partial applyKeywordsTo(final IStreamCoder videoStreamCoder)
    {
        // Apply the preset keyword (required)
        final String presetKeyword = _config.getPresetKeyword();
        // The keyword is not checked against PRESET_KEYWORDS here; the coder's setProperty result
        // decides, and a negative value means it was rejected.
        if (!Validate.isValid(presetKeyword))
        {
            // The preset keyword is invalid
            return Tuple.Partial.TYPE.FALSE.asPartial("Failed to parse the preset keyword (" + presetKeyword + ")");
        }
        
        if (videoStreamCoder.setProperty("preset", presetKeyword) < 0)
        {
            // The preset failed to parse properly
            return Tuple.Partial.TYPE.FALSE.asPartial("Failed to apply the preset keyword (" + presetKeyword + ")");
        }
        
        // Attempt to apply the tune keyword (optional)
        boolean tuneKeywordSucceeded = false;
        final String tuneKeyword = _config.getTuneKeyword();
        // A tune keyword that fails Validate.isValid is skipped, which leaves tuneKeywordSucceeded
        // false.
        if (Validate.isValid(tuneKeyword))
        {
            tuneKeywordSucceeded = videoStreamCoder.setProperty("tune", tuneKeyword) >= 0;
        }
        
        _logger.log(Level.INFO, "VideoStreamCoder configured with presetKeyword {0}{1}", new Object[]{presetKeyword, tuneKeywordSucceeded ? " tuneKeyword " + tuneKeyword : ""});
        
        // Returns TRUE only when both keywords were applied. A working preset with no usable tune
        // gives PARTIALLY, and its message shows the tune value as it was.
        return tuneKeywordSucceeded ? Tuple.Partial.TYPE.TRUE.asPartial() 
                : Tuple.Partial.TYPE.PARTIALLY.asPartial("The tune keyword (" + tuneKeyword + ") failed to parse properly.");
    }
    
    /**
     * Will apply the preset to the {@link IStreamCoder}.
     * @return 
     */
    private Tuple.Partial applyPresetTo(final IStreamCoder vStreamCoder, final boolean failOnInvalidPresetProperty)
    {
        // The fallback used on each failure path: the single property preset=ultrafast.
        final Properties defaultPreset = new Properties();
        defaultPreset.setProperty("preset", "ultrafast");

        // hasPreset is false when the URL was null or empty, or named a missing file, at the time
        // it was set. In that case the default is applied and PARTIALLY is returned.
        if (!hasPreset())
        {
            _logger.info("No preset specified, so defaulting");
            cattura.encoding.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
            return Tuple.Partial.TYPE.PARTIALLY.asPartial("No preset specified so defaulting to (" + defaultPreset + ")");
        }
        
        cattura.encoding.writer.util.Configuration.PresetValidationResult result = null;
        try
        {
            _logger.log(Level.INFO, "Attempting to configure using preset {0}", getPresetURL());

            // Applies the file's properties to the coder and reports which were accepted and which
            // were rejected.
            result = cattura.encoding.writer.util.Configuration.configure(new File(getPresetURL()), vStreamCoder);

            // The preset property was invalid and we have failOnPreset turned on
            if (failOnInvalidPresetProperty && !result.getInvalidParameters().isEmpty())
            {
                _logger.log(Level.WARNING, "Preset ({0}) was invalid, so defaulting", getPresetURL());
                result = cattura.encoding.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
            }
            // The entire perset was invalid
            if (result.getValidParameters().isEmpty())
            {
                _logger.log(Level.WARNING, "Entire preset ({0}) was invalid, so defaulting", getPresetURL());
                result = cattura.encoding.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
            }
            // Logs the rejected entries of whichever result is current, so after a fallback the
            // default preset's entries are the ones listed.
            for (final Map.Entry<String, cattura.encoding.writer.util.Configuration.PresetValidationResult.InvalidValue> entry : result.getInvalidParameters().entrySet())
            {
                final String key = entry.getKey();
                final cattura.encoding.writer.util.Configuration.PresetValidationResult.InvalidValue value = entry.getValue();
                _logger.log(Level.WARNING, "Invalid value {0} for key {1} in preset ({2}): {3}", new Object[]
                        {
                            value.getValue(), key, getPresetURL(), value.getErrorString()
                        });
            }
        }
        catch (Exception ex)
        {
            // Any exception while loading or applying the file falls back to the default preset,
            // and the exception is logged with it.
            _logger.log(Level.WARNING, "Failed to load preset (" + getPresetURL() + "): " + ex.getLocalizedMessage() + ". Defaulting...", ex);
            result = cattura.encoding.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
        }
        
        _logger.log(Level.INFO, "VideoStreamCoder configured with properties: {0}", ImmutableList.copyOf(Iterables.transform(result.getValidParameters().entrySet(), new Function<Map.Entry<String, String>, String>()
                {
                    @Override
                    public final String apply(final Map.Entry<String, String> entry)
                    {
                        return entry.getKey() + "=" + entry.getValue();
                    }
                })));
        
        // Every path past the hasPreset check, fallbacks included, ends here with TRUE.
        return Tuple.Partial.TYPE.TRUE.asPartial();
    }
    
    private Tuple.Partial applyPropertiesTo(final IStreamCoder audioStreamCoder, final int bitRate)
    {
        return Tuple.Partial.TYPE.FALSE.asPartial();
    }
    
    /**
     * Prints one line listing the codec's supported channel layouts, sample formats, sample rates,
     * frame rates and pixel formats. Each is a bracketed, comma-separated list, such as Channel
     * layouts:[3, 4], followed by the next list.
     */
    public static void logCodec(final PrintStream out, final ICodec codec)
    {
        final StringBuffer summary = new StringBuffer("Codec:: ");
        
        // notFirst is reset before each list, so separators go only between items.
        boolean notFirst = false;
        summary.append("Channel layouts:[");
        for (Long channelLayout : codec.getSupportedAudioChannelLayouts())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(channelLayout);
        }
        summary.append("], ");
        
        notFirst = false;
        summary.append("Sample Formats:[");
        for (IAudioSamples.Format format : codec.getSupportedAudioSampleFormats())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(format);
        }
        summary.append("], ");
        
        notFirst = false;
        summary.append("SampleRates:[");
        for (Integer sampleRates : codec.getSupportedAudioSampleRates())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(sampleRates);
        }
        summary.append("], ");
        
        notFirst = false;
        summary.append("Frame Rate:[");
        for (IRational frameRates : codec.getSupportedVideoFrameRates())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(frameRates);
        }
        summary.append("], ");
        
        notFirst = false;
        summary.append("PixelFormat:[");
        for (IPixelFormat.Type pixelFormat : codec.getSupportedVideoPixelFormats())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(pixelFormat);
        }
        summary.append("]");
        
        out.println(summary.toString());
    }
    

    /**
     * A writer that never opens anything. configure and every lifecycle call return false, and
     * pushPacket hands each packet straight back to its callback.
     */
    public static final class Option extends XugglerMediaWriter
    {
        /**
         * The shared writer that make returns for a null configuration, built as an audio-only
         * writer with a null codec and empty path strings.
         */
        public static final Option INVALID = new Option("INVALID", "", "", "", null, -1, -1);

        /**
         * The inherited template constructor calls configure, which resolves to this class's
         * override and returns false.
         */
        public Option(final XugglerMediaWriter template)
        {
            super(template);
        }
        
        public Option(final XugglerMediaWriter.Configuration configurationVO)
        {
            super(configurationVO);
        }
        
        public Option(final XugglerMediaWriter.Configuration configurationVO, final boolean configureNow)
        {
            super(configurationVO, configureNow);
        }
        
	public Option(
	        final String id, final String ouputDirectory, final String filename, final String extension,
	        final ID audioCodecID, final int numberOfChannels, final int sampleRate)
	{
	    super(id, ouputDirectory, filename, extension,
	            audioCodecID, numberOfChannels, sampleRate);
	}
	
	public Option(
	        final String id, final String ouputDirectory, final String filename, final String extension,
	        final ID videoCodecID, final int width, final int height, float targetFPS,
	        Object dontWorryAboutThisOneItsJustBecauseJavaLanguageSuckzor)
	{
	    super(id, ouputDirectory, filename, extension,
	            videoCodecID, width, height, targetFPS, dontWorryAboutThisOneItsJustBecauseJavaLanguageSuckzor);
	}
	
	public Option(
	        final String id, final String ouputDirectory, final String filename, final String extension,
	        final ID audioCodecID, final int numberOfChannels, final int sampleRate,
	        final ID videoCodecID, final int width, final int height,
	        final float targetFPS )
	{
	    super(id, ouputDirectory, filename, extension,
	            audioCodecID, numberOfChannels, sampleRate,
	            videoCodecID, width, height, targetFPS);
	}
	
	private Option(
        final String id, final MediaTypes.Encoder mediaType, final String ouputDirectory, final String filename, final String extension,
        final ID audioCodecID, final int numberOfChannels, final int sampleRate,
        final ID videoCodecID, final int width, final int height,
        final String presetURL)
	{
	    super(id, mediaType, ouputDirectory, filename, extension,
	            audioCodecID, numberOfChannels, sampleRate,
	            videoCodecID, width, height,
	            presetURL);
	}
	
	@Override
	public void pushPacket(Packets packet, Consumer<Packets> callback)
	{
		// Calls the callback at once with the same packet, because this writer has no encoder to
		// take it.
		callback.accept( packet );
	}

	@Override
        public boolean configure()
        {
            return false;
        }

	@Override
        public boolean startup()
        {
            return false;
        }
        
	@Override
        public boolean pauseProcessing()
        {
            return false;
        }
        
	@Override
        public boolean resumeProcessing()
        {
            return false;
        }
        
	@Override
        public boolean shutdown()
        {
            return false;
        }
    }
    
    /**
     * Called after the writer has tried to close its container, once per registration; the call
     * still happens when closing throws.
     */
    public interface Listener
    {
        /**
         * A listener that ignores the flush.
         */
        final Listener NOOP = new Listener()
        {

            @Override
            public final void onFlush()
            {
            }
        };
        
        /**
         * This callback is activated when the media writer has been flushed.
         */
        public void onFlush();
    }
    
    /**
     * Holds everything configure needs. Once the lock is set, every setter leaves the values
     * unchanged, and those that return a result return false.
     */
    public static class Configuration 
    {
        public static final String[] AUDIO_EXTENSIONS = new String[] {"mp3", "m4a"};
        public static final String[] VIDEO_EXTENSIONS = new String[] {"mp4"};
        /**
         * The keyword lists checked by isValidPresetKeyword and isValidTuneKeyword.
         */
        public static final String[] PRESET_KEYWORDS = new String[] {"ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow", "placebo"};
        public static final String[] TUNE_KEYWORDS = new String[] {"film", "animation", "grain", "stillimage", "psnr", "ssim", "fastdecode", "zerolatency"};
        
        public static interface Extension
        {
            public static final String MP3 = "mp3";
            public static final String M4A = "m4a";
            public static final String MP4 = "mp4";
            /**
             * The extension of every configuration until a path is accepted, and the one make
             * gives a configuration with neither stream.
             */
            public static final String OPTION = "option";
        }
        
        private String _id;
        private MediaTypes.Encoder _mediaType;
        /**
         * Set only by addAudioStream and addVideoStream from the validity of the codec
         * configuration, so a stream counts as present only if its codec settings were valid.
         */
        private boolean _hasAudioCodecConfiguration = false;
        private boolean _hasVideoCodecConfiguration = false;

        /**
         * Set by configure through compareAndSetLock or by lockConfiguration, and cleared only
         * through compareAndSetLock.
         */
        private final AtomicBoolean _isLocked = new AtomicBoolean(false);
        /**
         * Built by updateOutputPath from directory, separator, filename, a dot and extension. It
         * stays empty until a path passes validation.
         */
        private String _wellFormedFullPath = "";
        private String _outputDirectory = "";
        private String _filename = "";
        private String _extension = Extension.OPTION;
        
        private String _presetURL = "";
        /**
         * Decided when setPresetURL runs, not when the preset is used.
         */
        private boolean _hasPresetURL = false;
        private boolean _willForceInterleave = false;
        // <editor-fold defaultstate="collapsed" desc="Preset Keywords">
        
        private String _presetKeyword = "";
        private String _tuneKeyword = "";
        /**
         * Unset means -1. The writer requires maxBitrateInKb and targetBitrateInKb to be above
         * zero, but a buffer size of zero still enables the buffer path.
         */
        private int _bufSizeInKb		= -1;
        private int _maxBitrateInKb 	= -1;
        private int _targetBitrateInKb = -1;
        
        // </editor-fold>
        
        private final CodecConfig.Audio _audioCodecConfigurationVO = new CodecConfig.Audio();
        private final CodecConfig.Video _videoCodecConfigurationVO = new CodecConfig.Video();
        /**
         * Kept when a Configuration is handed to a writer as is; the writer's field-based
         * constructors overwrite it.
         */
        private double _targetFPS = 22.0;
        /**
         * Only the exact value CRF changes behaviour in applyEncodingProfileSettings.
         */
        private String _rc = "";
        /**
         * bitrate and maxBitrate take effect only above zero, while keyint and crf are applied
         * whenever they are zero or more.
         */
        private int _bitrate = -1;
        private int _keyint = -1;
        private int _crf = -1;
        private int _maxBitrate = -1;
        
        /**
         * Uses AAC for audio and H264 for video.
         */
        public static Configuration make(final boolean hasAudio, final boolean hasVideo,
                final String mediaDirectory, final String lectureTitle, final int width, final int height, final String presetURL)
        {
            return make(hasAudio, hasVideo, 
                    mediaDirectory, lectureTitle, width, height, presetURL,
                    ID.CODEC_ID_AAC, ID.CODEC_ID_H264);
        }
        
        public static Configuration make(
                final boolean hasAudio, final boolean hasVideo,
                final String mediaDirectory, final String lectureTitle, final int width, final int height, final String presetURL,
                final ID audioCodecID, final ID videoCodecID)
        {
            // Example: audio only with AAC gives extension m4a and an id of Audio_, then NAME,
            // then _for_ and the title; another audio codec gives mp3. Video, alone or with audio,
            // gives mp4.
            if (hasAudio && !hasVideo)
            {
                return new Configuration("Audio_" + XugglerMediaWriter.NAME + "_for_" + lectureTitle,
                        mediaDirectory, lectureTitle, 
                        (audioCodecID == ID.CODEC_ID_AAC) ? Extension.M4A : Extension.MP3,
                        audioCodecID, AACDefaults.NUMB_CHANNELS, AACDefaults.SAMPLE_RATE);
            }
            else if (!hasAudio && hasVideo)
            {
                return new Configuration("Video_" + XugglerMediaWriter.NAME + "_for_" + lectureTitle,
                        mediaDirectory, lectureTitle, Extension.MP4, 
                        videoCodecID, width, height, presetURL);
            }
            else if (hasAudio && hasVideo)
            {
                return new Configuration("Audio_Video_" + XugglerMediaWriter.NAME + "_for_" + lectureTitle,
                        mediaDirectory, lectureTitle, Extension.MP4, 
                        audioCodecID, AACDefaults.NUMB_CHANNELS, AACDefaults.SAMPLE_RATE, 
                        videoCodecID, width, height, presetURL);
            }
            // With neither stream, this returns a Configuration.Option built through the video
            // constructor with a null codec, so the writer-side make then returns an Option
            // writer.
            return new Option("Option", mediaDirectory, lectureTitle, Extension.OPTION, null, width, height, presetURL);
        }
        
        /**
         * Leaves every field at its default: no id, no media type, no streams and an empty path.
         */
        public Configuration()
        {
        }
        
        /**
         * Copies the id, path, both codec settings and the preset URL through the audio-and-video
         * constructor, so the copy's media type is AUDIO_VIDEO. Keywords, rates and FPS keep their
         * defaults.
         */
        public Configuration(final Configuration configuration)
        {
            this(configuration.getID(),
                    configuration.getOutputDirectory(), configuration.getFilename(), configuration.getExtension(), 
                    configuration.getAudioCodecID(), configuration.getNumberOfChannels(), configuration.getSampleRate(), 
                    configuration.getVideoCodecID(), configuration.getWidth(), configuration.getHeight(),
                    configuration.getPresetURL());
        }
        
        /**
         * The preset and tune keywords are stored as given, without checking them against
         * PRESET_KEYWORDS or TUNE_KEYWORDS.
         */
        public Configuration(
                final String id, final String ouputDirectory, final String filename, final String extension, 
                final ID audioCodecID, final int numberOfChannels, final int sampleRate, 
                final ID videoCodecID, final int width, final int height,
                final String presetURL,
                final String presetKeyword, final String tuneKeyword)
        {
        	// The path is stored first because addAudioStream and addVideoStream pass it to the
        	// codec configurations.
        	this(id, Encoder.AUDIO_VIDEO, ouputDirectory, filename, extension);

	        addAudioStream(audioCodecID, null, numberOfChannels, sampleRate);
	        addVideoStream(videoCodecID, null, width, height);
	        setPresetURL(presetURL);
	        
	        // Configure explicit preset and tune keywords (if necessary)
	        setPresetKeyword(presetKeyword);
	        setTuneKeyword(tuneKeyword);
        }
        
        public Configuration(
        	final String id, final String ouputDirectory, final String filename, final String extension,
        	final ID audioCodecID, final int numberOfChannels, final int sampleRate,
        	final ID videoCodecID, final int width, final int height,
        	final String presetURL )
        {
        	this( id, Encoder.AUDIO_VIDEO, ouputDirectory, filename, extension);

	        addAudioStream(audioCodecID, null, numberOfChannels, sampleRate);
	        addVideoStream(videoCodecID, null, width, height);
	        setPresetURL(presetURL);
        }
        
        /**
         * Audio only: no video codec configuration is added, so hasVideoStream stays false.
         */
        public Configuration(
        	final String id, final String ouputDirectory, final String filename, final String extension,
        	final ID audioCodecID, final int numberOfChannels, final int sampleRate)
        {
            this(id, Encoder.AUDIO, ouputDirectory, filename, extension);
            
            addAudioStream(audioCodecID, null, numberOfChannels, sampleRate);
        }
        
        /**
         * Video only: hasAudioStream stays false.
         */
        public Configuration(
        	final String id, final String ouputDirectory, final String filename, final String extension,
        	final ID videoCodecID, final int width, final int height, final String presetURL )
        {
            this(id, Encoder.VIDEO, ouputDirectory, filename, extension);
            
            addVideoStream(videoCodecID, null, width, height);
            setPresetURL(presetURL);
        }
        
        /**
         * The media type is set after the path, and a null type leaves it unset.
         */
        public Configuration(
                final String id, final MediaTypes.Encoder mediaType, 
                final String ouputDirectory, final String filename, final String extension)
        {
            this(id, ouputDirectory, filename, extension);
            
            setMediaType(mediaType);
        }
        
    	/**
    	 * The base step of every constructor: it stores the id and tries the path, which
    	 * validation may refuse, leaving the path empty.
    	 */
    	private Configuration(
    			final String id, final String ouputDirectory, final String filename, final String extension)
    	{
    		_id = id;
    		updateOutputPath(ouputDirectory, filename, extension);
    	}
        
        /**
         * Returns false when locked. Otherwise the stream counts as present only if the audio
         * codec configuration reports itself valid after both updates. The media writer argument
         * is passed on together with the current full path.
         */
        public final boolean addAudioStream(final ICodec.ID codecID, final IMediaWriter mediaWriter,
                final int numberOfChannels, final int sampleRate)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _audioCodecConfigurationVO.updateAudioFormatProperties(numberOfChannels, sampleRate);
            _audioCodecConfigurationVO.updateCodecID(codecID, mediaWriter, _wellFormedFullPath);
            
            _hasAudioCodecConfiguration = _audioCodecConfigurationVO.isValid();
            return _hasAudioCodecConfiguration;
        }
        
        /**
         * Same rule as addAudioStream, applied to the dimensions and the video codec.
         */
        public final boolean addVideoStream(final ICodec.ID codecID, final IMediaWriter mediaWriter,
                final int width, final int height)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _videoCodecConfigurationVO.updateDimensions(width, height);
            _videoCodecConfigurationVO.updateCodecID(codecID, mediaWriter, _wellFormedFullPath);
            
            _hasVideoCodecConfiguration = _videoCodecConfigurationVO.isValid();
            return _hasVideoCodecConfiguration;
        }
        
        /**
         * Has no effect if the configuration is already locked.
         */
        public final void lockConfiguration()
        {
            _isLocked.compareAndSet(false, true);
        }
        
        public final boolean setMediaType(final MediaTypes.Encoder mediaType)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            // Returns false for null or for the type already set, so a repeated call reports no
            // change.
            if (mediaType == null || mediaType == _mediaType)
            {
                return false;
            }
            
            _mediaType = mediaType;
            return true;
        }
        
        /**
         * Example: directory media, filename talk and extension mp4 give media/talk.mp4 where the
         * separator is a slash. A refused call keeps the previous path.
         */
        public final boolean updateOutputPath(final String directory, final String filename, final String extension)
        {
            if (_isLocked.get())
            {
                return false;
            }

            if (!Validate.isValid(directory, filename, extension)
                    || StringValidator.isEqual(new String[]
                            {
                                directory, filename, extension,
                                _outputDirectory, _filename, _extension
                            }))
            {
                return false;
            }
            
            _outputDirectory = directory;
            _filename = filename;
            _extension = extension;
            _wellFormedFullPath = directory + File.separator + filename + "." + extension;
            
            return true;
        }

    	public final boolean setPresetURL(final String presetURL)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _presetURL = presetURL;
            // The existence check happens only now, so a file created or deleted later does not
            // change hasPreset.
            _hasPresetURL = presetURL != null && !presetURL.isEmpty() && new File(_presetURL).exists();
            return true;
        }
        
        // <editor-fold desc="Preset Keywords">
        
        public final boolean setPresetKeyword(final String presetKeyword)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _presetKeyword = presetKeyword;
            return true;
        }
        
    	public final boolean setTuneKeyword(final String tuneKeyword)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _tuneKeyword = tuneKeyword;
            return true;
        }
        
        /**
         * 
         * @param bufSizeInKb	Size of the vbv buffer in Kb or {@code -1} to disable
         * @param maxBitrateInKb	Maximum local bitrate in Kb or {@code -1} to disable
         * @return	{@code true} if parameters were changed, else {@code false}
         */
    	public final boolean setMaxBitrateInKb( int bufSizeInKb, int maxBitrateInKb )
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _bufSizeInKb = bufSizeInKb;
            _maxBitrateInKb = maxBitrateInKb;
            
            return true;
        }
    	
    	/**
    	 * Configures an average variable bitrate target to be applied.
    	 * @param targetBitrateInKb
    	 * @return
    	 */
    	public final boolean setTargetBitrateInKb( int targetBitrateInKb )
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _targetBitrateInKb = targetBitrateInKb;
            
            return true;
        }
        
        // </editor-fold>
        
    	public final boolean setTargetFPS(final double targetFPS)
        {
            if (_isLocked.get())
            {
                return false;
            }
            
            _targetFPS = targetFPS;
            return true;
        }
    	
    	/**
    	 * Silently ignored once locked, which is why configure calls it before taking the lock.
    	 */
    	public final void willForceInterleave( final boolean force )
    	{
    		if (_isLocked.get())
            {
                return;
            }
    		
    		_willForceInterleave = force;
    	}
        // <editor-fold defaultstate="collapsed" desc="Setters">
        
        public final boolean updateDimensions(final int width, final int height)
        {
            if (_isLocked.get())
            {
                return false;
            }

            return _videoCodecConfigurationVO.updateDimensions(width, height);
        }
        
        // </editor-fold>
        
        public final boolean setRC(final String rc)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _rc = rc;
            return true;
        }
        
        public final boolean setBitrate(final int bitrate)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _bitrate = bitrate;
            return true;
        }
        
        public final boolean setKeyint(final int keyint)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _keyint = keyint;
            return true;
        }
        
        public final boolean setCRF(final int crf)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _crf = crf;
            return true;
        }
        
        public final boolean setMaxBitrate(final int maxBitrate)
        {
            if (_isLocked.get())
            {
                return false;
            }
            _maxBitrate = maxBitrate;
            return true;
        }
        
        /**
         * Exposes the lock's atomic compare-and-set. configure calls it with false and true, so
         * only one call can succeed.
         */
        public final boolean compareAndSetLock(final boolean expected, final boolean updated)
        {
            return _isLocked.compareAndSet(expected, updated);
        }
        
        public final String getID()
        {
            return _id;
        }
        
        public final boolean isLocked()
        {
            return _isLocked.get();
        }
        
        public final boolean willForceInterleave()
        {
        	return _willForceInterleave;
        }
        
        public final MediaTypes.Encoder getMediaType()
        {
            return _mediaType;
        }
        
        public final boolean hasAudioStream()
        {
            return _hasAudioCodecConfiguration;
        }
        
        public final boolean hasVideoStream()
        {
            return _hasVideoCodecConfiguration;
        }
        
        public final boolean hasPreset()
        {
            return _hasPresetURL;
        }

    	public final String getPresetURL()
        {
            return _presetURL;
        }
        
        // <editor-fold desc="Preset Keywords">
        
        public final String getPresetKeyword()
        {
            return _presetKeyword;
        }
        
        public final String getTuneKeyword()
        {
            return _tuneKeyword;
        }
        
        public final int bufSizeInKb()
        {
        	return _bufSizeInKb;
        }
        
        public final int maxBitrateInKb()
        {
            return _maxBitrateInKb;
        }
        
        public final int targetBitrateInKb()
        {
            return _targetBitrateInKb;
        }
        
        // </editor-fold>
                
        public final ID getAudioCodecID()
        {
            return _audioCodecConfigurationVO.getCodecID();
        }

        public final int getNumberOfChannels()
        {
            return _audioCodecConfigurationVO.getNumberOfChannels();
        }

        public final int getSampleRate()
        {
            return _audioCodecConfigurationVO.getSampleRate();
        }
        
        public final ID getVideoCodecID()
        {
            return _videoCodecConfigurationVO.getCodecID();
        }
        
        public final int getWidth()
        {
            return _videoCodecConfigurationVO.getWidth();
        }
        
        public final int getHeight()
        {
            return _videoCodecConfigurationVO.getHeight();
        }
        
        public final String getWellFormedFullPath()
        {
            return _wellFormedFullPath;
        }
        
        public final String getOutputDirectory()
        {
            return _outputDirectory;
        }
        
        public final String getFilename()
        {
            return _filename;
        }
        
        public final String getExtension()
        {
            return _extension;
        }
        
        public final double getTargetFPS()
        {
            return _targetFPS;
        }
        public final String rc()
        {
            return _rc;
        }

        public final int bitrate()
        {
            return _bitrate;
        }

        public final int keyInt()
        {
            return _keyint;
        }

        public final int crf()
        {
            return _crf;
        }

        public final int maxBitrate()
        {
            return _maxBitrate;
        }
    
        /**
         * False when Validate.isValid rejects the value or it is not in PRESET_KEYWORDS; the match
         * is case-sensitive.
         */
        public static boolean isValidPresetKeyword(final String presetKeyword)
        {
            return Validate.isValid(presetKeyword) ? Arrays.asList(PRESET_KEYWORDS).contains(presetKeyword) : false;
        }
    
        /**
         * Same check against TUNE_KEYWORDS.
         */
        public static boolean isValidTuneKeyword(final String tuneKeyword)
        {
            return Validate.isValid(tuneKeyword) ? Arrays.asList(TUNE_KEYWORDS).contains(tuneKeyword) : false;
        }
        
        /**
         * A configuration that make turns into an Option writer whose lifecycle calls return
         * false.
         */
        public static final class Option extends Configuration
    	{
            /**
             * The shared empty configuration and the starting _config of every writer. It is built
             * through the private constructor, so no media type is set.
             */
            public static final Option INVALID = new Option("", "", "", "");

            public Option( final Configuration configuration )
            {
                super(configuration);
            }
            
    	    public Option(
                    final String id, final String ouputDirectory, final String filename, final String extension,
                    final ID audioCodecID, final int numberOfChannels, final int sampleRate, 
                    final ID videoCodecID, final int width, final int height,
                    final String presetURL)
            {
            	super( id, ouputDirectory, filename, extension,
            		audioCodecID, numberOfChannels, sampleRate,
            		videoCodecID, width, height,
            		presetURL );
            }
    	    
    	    public Option(
                    final String id, final String ouputDirectory, final String filename, final String extension,
                    final ID audioCodecID, final int numberOfChannels, final int sampleRate)
            {
    	    	super( id, ouputDirectory, filename, extension,
    	    		audioCodecID, numberOfChannels, sampleRate );
            	}
    	    
    	    public Option(
            	final String id, final String ouputDirectory, final String filename, final String extension,
            	final ID videoCodecID, final int width, final int height, final String presetURL)
            {
    	    	super( id, ouputDirectory, filename, extension,
    	    		videoCodecID, width, height, presetURL );
            }
    	    
    	    public Option(
                    final String id, final MediaTypes.Encoder mediaType, 
                    final String ouputDirectory, final String filename, final String extension)
            {
                super(id, mediaType, ouputDirectory, filename, extension);
            }
    	    
    	    /**
    	     * Skips setMediaType, which leaves the media type null.
    	     */
    	    private Option(
                    final String id, final String ouputDirectory, final String filename, final String extension)
            {
                super(id, ouputDirectory, filename, extension);
            }
            
    	}
    }
    
    /**
     * AAC settings used for every audio stream the writer opens and for the FDK encoder.
     */
    public interface AACDefaults
    {
		/**
		 * In bits per second; passed to the FDK wrapper.
		 */
		public static final int		BITRATE								= 128000;
        public static final int		NUMB_CHANNELS						= 1;
        public static final int		SAMPLE_RATE							= 44100;
        public static final int		BYTES_PER_SAMPLE					= 2;
        public static final int		NUMB_SAMPLES						= 1024;
        /**
         * Equals BYTES_PER_SAMPLE times NUMB_SAMPLES: 2 * 1024 = 2048.
         */
        public static final int		EXPECTED_SIZE_OF_BUFFER			 	= 2048;
        public static final boolean	USE_GLOBAL_HEADER					= true;
    }
}
