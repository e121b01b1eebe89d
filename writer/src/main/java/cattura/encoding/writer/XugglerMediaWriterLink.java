/*
 * Relays Packets from upstream processors to a XugglerMediaWriter that writes a single media file
 * into the working directory, then reports that file as a MediaAsset. onRegister builds and
 * configures the writer, and the start, pause, resume and stop events move the processor through
 * its states. handleData forwards packets only while RUNNING or PAUSED, and onFlush builds the
 * asset, registers it with the processor output and dispatches it as OUTPUT. Source ids taken from
 * the first video and audio packets are carried into the asset. onRegister must run before any
 * event, because until then _writer is the INVALID option.
 */
package cattura.encoding.writer;

import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Timestamp;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.event.Dispatcher;
import com.cattura.share.processor.event.Event;
import com.cattura.share.processor.output.ProcessorOutput;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@code Processor} that relays incoming {@link Packets} to its 
 * {@link XugglerMediaWriter} instance for writing to file.
 */
public class XugglerMediaWriterLink extends Processor.Default<Packets, Void> implements XugglerMediaWriter.Listener
{
	public static final String NAME = XugglerMediaWriterLink.class.getSimpleName();
	
	@Processor.Inject.Logger
	private Logger _logger = Logger.getLogger(NAME);

	@Processor.Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Processor.Inject.ThreadFactory
	private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

	@Processor.Inject.WorkingDirectory
	private File _workingDir;

	@Processor.Inject.Clock
	private Clock.Pausable _clock;

	@Processor.Inject.Dispatcher
	private Dispatcher _dispatcher;

	@Processor.Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _handler;

	@Processor.Inject.ParentProcessors
	private List<Processor> _parents;

	@Processor.Inject.Output
	private ProcessorOutput _processorOutput;

	private XugglerMediaWriter _writer;
	private final XugglerMediaWriter.Configuration _config;

	/**
	 * Defaults to true. When true, onRegister tells the writer to copy packets and delete them
	 * after use, and handleData does not retain RefCounted packets.
	 */
	private boolean _copyPackets;

	/**
	 * Each set is filled once, from the first Packets that carry that type, and is then left
	 * unchanged.
	 */
	private final Set<String> _videoSourceIDs;
	private final Set<String> _audioSourceIDs;
	private String _id;
	private String _name;
	private List<String> _outputTags;
	
	public XugglerMediaWriterLink(final XugglerMediaWriter.Configuration configuration)
	{
		super(XuggleWriterPlugin.NAME, Processor.TYPE.WRITE);

		_copyPackets = true;
		_videoSourceIDs = Sets.newHashSet();
		_audioSourceIDs = Sets.newHashSet();
		_outputTags = Lists.newArrayList();

		// Placeholder until onRegister creates the real writer; configure failure puts it back.
		_writer = XugglerMediaWriter.Option.INVALID;
		// A null configuration falls back to a default Configuration.
		_config = null == configuration? new XugglerMediaWriter.Configuration() : configuration;
	}

	@Processor.Subscribe(event="OUTPUT", type=Packets.class)
	public final void handleData(final Event<Packets> event)
	{
		// Packets arriving in any other state, such as before start or after stop, are dropped.
		if (!getState().isAny(new Processor.STATE.TYPE[]{Processor.STATE.TYPE.RUNNING, Processor.STATE.TYPE.PAUSED})) return;
		
		final Packets data = event.getBody();
		
		// The set is filled only while it is empty, so a source that first appears in later video
		// packets is never recorded.
		if (data.has(Packet.Type.VIDEO) && _videoSourceIDs.isEmpty())
			data.getPackets(Packet.Type.VIDEO).values().stream()
				.map(Packet::getSourceIds)
				.forEach(_videoSourceIDs::addAll);
		
		if (data.has(Packet.Type.AUDIO) && _audioSourceIDs.isEmpty())
			data.getPackets(Packet.Type.AUDIO).values().stream()
				.map(Packet::getSourceIds)
				.forEach(_audioSourceIDs::addAll);
		
		this.logPacket(data);

		// Without copying, the writer works on the caller's packet, so the count is raised before
		// the push. It is lowered again by the callback given to pushPacket, which keeps the data
		// alive until the writer is done with it.
		if (data instanceof RefCounted && !_copyPackets)
		{
			final RefCounted rc = (RefCounted) data;
			rc.increment();
			_writer.pushPacket(data, (packet)-> rc.decrement());
		}
		else 
			_writer.pushPacket(data, (packet)-> {});
	}
	
	@Override
	public final StringMimeType getOutput(final Element.TYPE type)
	{
		try
		{
			// Only ASSET gets the real output path. Any other type, or an exception while building
			// the path, yields an empty Asset.
			if (type == Element.TYPE.ASSET)
			{
				final Asset a = new Asset("media", new File(_writer.getWellFormedFullPath()), "Writer Media Output");
				return a.to("");
			}
		}
		catch (final Exception e) {}
		return new Asset().to("");
	}
	
	public void outputTags(final List<String> tags)
	{
		// Copied into an immutable list, so later changes to the caller's list have no effect
		// here. Callers of outputTags() cannot modify the stored list.
		_outputTags = ImmutableList.copyOf(tags);
	}
	
	public List<String> outputTags()
	{
		return _outputTags;
	}
	
	public void id(final String id)
	{
		_id = id;
	}
	
	public String id()
	{
		return _id;
	}
	
	public void outputName(final String outputName)
	{
		_name = outputName;
	}
	
	public String outputName()
	{
		return _name;
	}
	
	public boolean copyPackets()
	{
		return _copyPackets;
	}
	
	public void copyPackets(final boolean copyPackets)
	{
		this._copyPackets = copyPackets;
	}
	
	@Override
	public final void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents)
	{
		super.onRegister(workingDir, systemClock, parents);
		// On re-registration, the previous writer is shut down before it is replaced.
		if (_writer != null) _writer.shutdown();

		// set output location
		_config.updateOutputPath(workingDir.getAbsolutePath(), _config.getFilename(), _config.getExtension());
		// The writer is created without listeners, and this link registers itself once the copy
		// options are set.
		_writer = new XugglerMediaWriter(_config, false, new XugglerMediaWriter.Listener[0]);
		_writer.setLogger(_logger);
		
		if (_copyPackets)
		{
			_writer.setDeletePacketsAfterUse(true);
			_writer.copyPackets(true);
		}

		_writer.register(new XugglerMediaWriter.Listener[]{this});
		// On success the state becomes STARTING and waits for the start event. On failure the
		// writer reverts to INVALID and the processor ends FAILED and TERMINATED.
		if (_writer.configure())
			this.setState(Processor.STATE.TYPE.STARTING);
		else
		{
			_writer = XugglerMediaWriter.Option.INVALID;
			this.setStatus(Processor.STATUS.TYPE.FAILED);
			this.setState(Processor.STATE.TYPE.TERMINATED);
		}
	}
	
	@Processor.Subscribe(event = "start")
	public void onStart(final Event unused)
	{
		// If startup fails, the state stays STARTING, so handleData keeps dropping packets.
		if (_writer.startup()) this.setState(Processor.STATE.TYPE.RUNNING);
	}

	@Processor.Subscribe(event = "pause")
	public void onPause(final Event unused)
	{
		// Pausing only changes state; handleData still forwards packets while PAUSED.
		this.setState(Processor.STATE.TYPE.PAUSED);
	}

	@Processor.Subscribe(event = "resume")
	public void onResume(final Event unused)
	{
		this.setState(Processor.STATE.TYPE.RUNNING);
	}

	@Processor.Subscribe(event = "stop")
	public void onStop(final Event unused)
	{
		_logger.log(Level.INFO, "XugglerMediaWriterLink.onStop()");
		// STOPPING is set only if the writer reports a successful shutdown.
		if (_writer.shutdown()) this.setState(Processor.STATE.TYPE.STOPPING);
	}

	@Override
	public void onFlush()
	{
		final File mediaFile = new File(_config.getWellFormedFullPath());
		// The MIME type depends only on whether the configuration has a video stream.
		final MediaAsset asset = new MediaAsset(_config.hasVideoStream()? "video/mp4": "audio/mp3", mediaFile);
		asset.setID(_id);
		asset.setName(_name);
		asset.setMediaType(_config.getMediaType().name());
		asset.setCreationDate(new Date());

		// store duration of media
		try
		{
			_logger.log(Level.INFO, "Opening media file {0} to determine duration.", mediaFile.getAbsoluteFile());
			final IMediaReader reader = ToolFactory.makeReader(mediaFile.getAbsolutePath());
			reader.open();
			// The container duration in microseconds is converted to milliseconds with truncation,
			// e.g. 12,345,678 µs becomes 12,345 ms.
			asset.setDuration(new Timestamp(TimeUnit.MILLISECONDS.convert(reader.getContainer().getDuration(), TimeUnit.MICROSECONDS), TimeUnit.MILLISECONDS));
			reader.close();
		}
		catch (final Exception exception)
		{
			// A failure is only logged, and the asset is still emitted without a duration.
			_logger.log(Level.INFO, "Could not determine duration of media file: " + exception.getLocalizedMessage(), exception);
		}

		// store video attributes
		if (_config.hasVideoStream())
		{
			final VideoFrame video = new VideoFrame();
			video
				.setWidth(_config.getWidth())
				.setHeight(_config.getHeight())
				.setSourceID(Joiner.on(",").join(_videoSourceIDs));
			asset.setVideo(video);
		}

		// store audio attributes
		if (_config.hasAudioStream())
		{
			final AudioFormat audio = new AudioFormat();
			audio.setSampleRate(_config.getSampleRate());
			asset.setAudio(audio);
		}

		_processorOutput.register(mediaFile.getAbsolutePath(), asset);
		_dispatcher.send("OUTPUT", asset);
		// Success is judged only by whether the file exists, even if reading its duration failed.
		this.setStatus(mediaFile.exists()? Processor.STATUS.TYPE.SUCCEEDED: Processor.STATUS.TYPE.FAILED);
		this.setState(Processor.STATE.TYPE.TERMINATED);
	}

	private void logPacket(final Packets packets)
	{
		// Returns early so the packets are not walked when FINEST is off.
		if (!_logger.isLoggable(Level.FINEST))
			return;

		packets.getPackets().forEach((type, packet)-> {
			_logger.log(Level.FINEST, "[{0}] Recieved {1} ({2})", new Object[]{packet.getTimestamp().toNanos(), type, packet.getContent()});
		});
	}
	
}
