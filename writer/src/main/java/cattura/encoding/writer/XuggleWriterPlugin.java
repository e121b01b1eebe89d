/*
 * Builds Xuggler-backed writer processors that turn incoming packets into media files, and
 * describes the options those writers accept. getOptions reads the audio-format and video-frame
 * elements of parent outputs. It returns a serialized, ordered map of choices: filename, codec
 * outputs, preset files, preset and tune keywords, bitrate limiting, rate control and numeric x264
 * fields. make parses a serialized configuration keyed by the same RESERVED_KEYS, fills a
 * XugglerMediaWriter.Configuration and wraps it in a XugglerMediaWriterLink. validatePreset checks
 * a preset's properties against the H.264 coder of a throwaway writer.
 */
package cattura.encoding.writer;

import cattura.encoding.writer.util.Configuration;
import cattura.packet.Packets;
import cattura.utils.media.xuggler.utilities.XugglerFactory;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.validators.Validate;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.Asset;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.elements.Range;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/**
 * Writer plugin that makes Xuggler based media writer links.
 */
@PluginImplementation
@Processor.Factory.AlsoKnownAs(
    {
     "com.cattura.xuggle_writer_plugin.XuggleWriterPlugin",
     "com.cattura.encode.media.xuggler.writer.XuggleWriterPlugin"
    }
)
public class XuggleWriterPlugin extends Processor.Factory.Default
{
	// Fully qualified class name, used both as the factory name given to the superclass and as the
	// logger name.
	public static final String NAME = XuggleWriterPlugin.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);
	
	//used when defining an possitional elements for bitrate options
	private static final int MIN_BITRATE_IN_KB = 250, MAX_BITRATE_IN_KB = 15000;

	/**
	 * Keys used in this plugin's configuration and options
	 */
	public static final class RESERVED_KEYS
	{
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String AUDIO = "audio";
		public static final String VIDEO = "video";
		public static final String PRESET = "preset";
		public static final String PRESET_KEYWORD = "preset_keyword";
		public static final String TUNE_KEYWORD = "tune_keyword";
		public static final String PATH = "path";
		public static final String FILENAME = "filename";
		public static final String OUTPUT = "output";

		public static final String AUDIO_CODEC = "audio_codec";
		public static final String VIDEO_CODEC = "video_codec";
		public static final String EXTENSION = "extension";

		/**
		 * Under this key make expects either a Group holding the MAX_BITRATE_IN_KB and
		 * BITRATE_BUFFER_IN_KB ranges, or a single Range taken as the target bitrate.
		 */
		public static final String BITRATE_LIMITING = "bitrate_limiting";
		public static final String MAX_BITRATE_IN_KB = "max_bitrate_in_kb";
		public static final String BITRATE_BUFFER_IN_KB = "bitrate_buffer_in_kb";
		public static final String TARGET_BITRATE_IN_KB = "target_bitrate_in_kb";
		/**
		 * These five keys are read one by one in make, each applied only when present;
		 * RATE_CONTROL is read as a string, the rest as integers.
		 */
		public static final String RATE_CONTROL = "rate_control";
		public static final String BITRATE = "bitrate";
		public static final String KEYINT = "keyframe_interval";
		public static final String CRF = "crf";
		public static final String MAX_BITRATE = "max_bitrate";
	}
	
	 /**
	  * Names of settings applicable to this plugin
	  */
	public static final class SettingNames
	{
	    /**
	     * Holds only name constants, so it is not meant to be instantiated.
	     */
	    private SettingNames() {}
	    
	    public static final String AAC_ENCODER_IMPL = "aac-encoder-impl";
	    /**
	     * Read in make from the injected plugin settings, not from the per-writer configuration;
	     * it defaults to false when unset.
	     */
	    public static final String COPY_PACKETS = "copy-packets";
	}

	// Converts between StringMimeType text and settings maps or single elements; make parses with
	// it and getOptions serializes with it.
	private final ConfigSerializer _serializer = new ConfigSerializer.Default();

	@Processor.Factory.Inject.Settings
	private final Settings _settings = new Settings.Default();

	public XuggleWriterPlugin()
	{
		// Registers this factory under NAME as a WRITE-type processor factory.
		super(NAME,Processor.TYPE.WRITE);
	}

	@Init
	public boolean init()
	{
		return true;
	}

	@Override
	public boolean
	verify(StringMimeType mimeConfig)
	{
		// Rejects a null config or one the mime type itself reports as invalid; make relies on
		// this check before parsing.
		if(mimeConfig == null || !mimeConfig.isValid())
		     {return false;}
		else return true;
	}

	@Override
	public Processor<Packets,Void>
	make(StringMimeType mimeConfig, String... props)
	{
		// An invalid config yields the INVALID option's processor rather than null or an
		// exception.
		if(!verify(mimeConfig))
		   return Processor.Factory.Option.INVALID.make(mimeConfig);
		// If the config cannot be parsed, every lookup below sees an empty settings object and
		// takes its default: no streams, no preset and filename "media_output".
		Settings config = _serializer.mapFromString(mimeConfig).orElse(Settings.EMPTY);
		LOGGER.log(Level.INFO, "\n\n------------- XugglerWriterPlugin -----------");
		LOGGER.log(Level.INFO, "config.toMap: {0}", config.toMap());
		LOGGER.log(Level.INFO, "---------------------------------------------\n\n");
		Optional<Asset> maybePreset = Optional.empty();
		if(config.keys().contains(RESERVED_KEYS.PRESET))
		{
			// Only an Asset counts as a preset; instanceof is false for null, so a missing or
			// differently typed element leaves maybePreset empty.
			Element presetElement = config.getAs(RESERVED_KEYS.PRESET, Element.class).orElse(null);
			
			if(presetElement instanceof Asset)
			   maybePreset = Optional.ofNullable((Asset)presetElement);
		}

		// Whether the video and audio keys are present decides which streams the writer
		// configuration gets.
		Optional<VideoFrame> video = Optional.empty();
		if(config.keys().contains(RESERVED_KEYS.VIDEO))
		    video = config.getAs(RESERVED_KEYS.VIDEO, VideoFrame.class);
		Optional<AudioFormat> audio = Optional.empty();
		if(config.keys().contains(RESERVED_KEYS.AUDIO))
		    audio = config.getAs(RESERVED_KEYS.AUDIO, AudioFormat.class);
		
		String filename = config.getString(RESERVED_KEYS.FILENAME).orElse("media_output"); //default to this
		// The output directory is fixed under the desktop path in "testing_dir" and is not taken
		// from the config.
		String mediaOutputDir = OSSystemState.getDesktopPath()+File.separator+"testing_dir"+File.separator;

		// A filename such as "../out.mp4" normalizes to a path outside the output directory, so
		// the whole config is refused as invalid.
		if(!isWithinDirectory(mediaOutputDir, filename))
		{
		    LOGGER.log(Level.WARNING, "Filename {0} does not resolve inside the output directory", filename);
		    return Processor.Factory.Option.INVALID.make(mimeConfig);
		}

		//video size only relevant for xug writer config
		XugglerMediaWriter.Configuration configuration = XugglerMediaWriter.Configuration.make(audio.isPresent(),
		                                                 video.isPresent(),
		                                                 mediaOutputDir,
		                                                 filename,
		                                                 video.isPresent() ? video.get().getWidth() : -1,
		                                                 video.isPresent() ? video.get().getHeight() : -1,
		                                                 maybePreset.isPresent() ? maybePreset.get().getFile().getAbsolutePath() : ""
		                                                );

		// Frame rate is only known, and only set, when a video element was supplied.
		if(video.isPresent())
		    configuration.setTargetFPS(video.get().getFPS());

		String presetKeyword = config.getString(XuggleWriterPlugin.RESERVED_KEYS.PRESET_KEYWORD).orElse("");
		           
		// Only keywords found in PRESET_KEYWORDS are applied; an unknown or empty value is ignored
		// without a warning.
		if(Arrays.asList(XugglerMediaWriter.Configuration.PRESET_KEYWORDS).contains(presetKeyword))
		   configuration.setPresetKeyword(presetKeyword);

		String tuneKeyword = config.getString(XuggleWriterPlugin.RESERVED_KEYS.TUNE_KEYWORD).orElse("");
		// Same rule as the preset keyword, checked against TUNE_KEYWORDS.
		if(Arrays.asList(XugglerMediaWriter.Configuration.TUNE_KEYWORDS).contains(tuneKeyword))
		   configuration.setTuneKeyword(tuneKeyword);

		if(config.keys().contains(RESERVED_KEYS.BITRATE_LIMITING))
		{
             // When the "None" choice was selected, the stored value is neither a Group nor a
             // Range, so neither branch runs and no limit is applied.
             Element bitrateOption = config.getAs(RESERVED_KEYS.BITRATE_LIMITING, Element.class).orElse(null);

             /**
              * If element -group- found there are two choices a user could make,
              * either limiting the max bitrate, or selecting a target bitrate.
              * If range element is directly beneath the root, it is assumed
              * it is the target bitrate option selected.
              */
             if(bitrateOption instanceof Group)
             {
                 Group group = (Group)bitrateOption;

                 // Elements are found by the IDs getOptions assigns to the two ranges in its
                 // Maximum Bitrate group.
                 Optional<Element> maxBitrateElem = group.findElementByID(RESERVED_KEYS.MAX_BITRATE_IN_KB);

                 if(!maxBitrateElem.isPresent())
                    LOGGER.log(Level.WARNING,"max bitrate was found but isn't parsable.\nNo bitrate limitations will be applied.");
                 else
                 {
                     Optional<Element> bitrateBufElem = group.findElementByID(RESERVED_KEYS.BITRATE_BUFFER_IN_KB);

                     if(!bitrateBufElem.isPresent())
                        LOGGER.log(Level.WARNING,"Bitrate buffer was found but isn't parsable.");
                     else
                     {
                        // Both found elements are used as Range values, matching the Range
                        // elements getOptions places in that group.
                        Range maxBitrate = (Range)maxBitrateElem.get();
                        Range bitrateBuf = (Range)bitrateBufElem.get();
                        // Argument order is buffer first, then maximum.
                        configuration.setMaxBitrateInKb(bitrateBuf.getValue(), maxBitrate.getValue());
                        LOGGER.log(Level.INFO,"Applying max bitrate {0} and bitrate buffer {1}",new Object[]{maxBitrate.getValue(),bitrateBuf.getValue()});
                     }
                 }
             }
             else if(bitrateOption instanceof Range)
             {
                 // A Range directly under the limiting key is treated as the target bitrate,
                 // whatever its ID.
                 Range targetBitrate = (Range)bitrateOption;
                 configuration.setTargetBitrateInKb(targetBitrate.getValue());
                 LOGGER.log(Level.INFO,"Applying target bitrate {0}",targetBitrate.getValue());
             }
		}

        Optional<String> rateControl = config.getString(XuggleWriterPlugin.RESERVED_KEYS.RATE_CONTROL);
        Optional<Integer> bitrate   =  config.getInteger(XuggleWriterPlugin.RESERVED_KEYS.BITRATE);
        Optional<Integer> keyint    =  config.getInteger(XuggleWriterPlugin.RESERVED_KEYS.KEYINT);
        Optional<Integer> crf       =  config.getInteger(XuggleWriterPlugin.RESERVED_KEYS.CRF);
        Optional<Integer> maxBitrate = config.getInteger(XuggleWriterPlugin.RESERVED_KEYS.MAX_BITRATE);
        
        // Each x264 field is copied only when present, so absent keys keep whatever the
        // configuration already holds.
        if(rateControl.isPresent()) configuration.setRC(rateControl.get()); 
        if(bitrate  .isPresent()) configuration.setBitrate(bitrate.get());
        if(keyint   .isPresent()) configuration.setKeyint(keyint.get());
        if(crf      .isPresent()) configuration.setCRF(crf.get());
        if(maxBitrate.isPresent()) configuration.setMaxBitrate(maxBitrate.get());
        
        LOGGER.log(Level.INFO,"x264 received properties:: rc:{0} bitrate:{1} keyint:{2} crf:{3}, max bitrate: {4}",
                                new Object[]{rateControl.orElse(null),
                                             bitrate.orElse(null),
                                             keyint.orElse(null),
                                             crf.orElse(null),
                                             maxBitrate.orElse(null),
                                            }
                  );
        
        // Logs the values as the configuration reports them after setting, together with its
        // locked flag, for comparison with the received values above.
        LOGGER.log(Level.INFO,"x264 config properties:: rc:{0} bitrate:{1} keyint:{2} crf:{3}, max bitrate:{4}, is locked:{5}",
                                new Object[]
                                { 
                                  configuration.rc(),
                                  configuration.bitrate(),
                                  configuration.keyInt(),
                                  configuration.crf(),
                                  configuration.maxBitrate(),
                                  configuration.isLocked()
                                }
                  );

		// Tags are split on commas without trimming, so "a, b" gives "a" and " b"; a missing key
		// gives an empty list.
		List<String> tags = config.getString("tags").map(value -> Lists.newArrayList(value.split(","))).orElse(Lists.newArrayList());
		String id = config.getString(RESERVED_KEYS.ID).orElse(null);
		String name = config.getString(RESERVED_KEYS.NAME).orElse(null);

		// The link owns the finished configuration; id and name are only set when the config
		// supplies them.
		XugglerMediaWriterLink link = new XugglerMediaWriterLink(configuration);
		      link.outputTags(tags); //optional
		if(id != null)
		   link.id(id); //optional
		if(name != null)
		   link.outputName(name);
		// Packet copying comes from plugin-wide settings, so every link made by this factory
		// shares that choice.
		link.copyPackets(_settings.getBoolean(SettingNames.COPY_PACKETS).orElse(false));

        return link;
	}

	/**
	 * Return result of checking x264 config file loaded via a string that
	 * can contain a path or the config itself
	 */
	@Processor.Factory.Service
	public final Configuration.PresetValidationResult
    validatePreset(@Processor.Factory.Service.Parameter(name = "preset") String preset)
    {
        /**
         * Use a temporary file in order to get a valid IStreamCoder
         */
        Configuration.PresetValidationResult result;

        try
        {
            Properties properties = new Properties();

            // The argument is taken as a file path when such a file exists; otherwise the text
            // itself is parsed as properties.
            File file = new File(preset);

            // try-with-resources closes the reader even if loading fails.
            try (Reader reader = file.exists()?new FileReader(file) : new StringReader(preset))
            {
                properties.load(reader);
            }

            // A writer into the temp directory exists only to obtain a real H.264 stream coder; if
            // either .get() throws, the catch below turns that into a result.
            IMediaWriter mediaWriter = XugglerFactory.Writer.makeMediaWriter(
                                                                             getLoadedFromTempDir().get()
                                                                             .getAbsolutePath()+File.separator+"tmp.mp4",
                                                                             new MediaListenerAdapter()
                                                                            ).get();

            // The throwaway writer is closed however the check ends.
            try
            {
                // Index 0, stream id 0 and 640x480 are just enough to create an H.264 video stream
                // for the check.
                mediaWriter.addVideoStream(0,0,ICodec.ID.CODEC_ID_H264,640,480);

                // Takes the first video coder from the writer's container, which is the stream
                // just added.
                IStreamCoder videoStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_VIDEO,
                                                                                                    mediaWriter.getContainer()).get();

                // Checking is done by util.Configuration.configure, which sorts the properties
                // against this coder into valid and invalid parameters.
                result = Configuration.configure(properties, videoStreamCoder);
            }
            finally
            {
                mediaWriter.close();
            }
        }
        catch(Exception ex)
        {
            // Any failure, from reading the preset to building the writer, is logged and reported
            // through the result instead of thrown.
            LOGGER.log(Level.WARNING,ex.getLocalizedMessage(),ex);

            // The fallback result has no valid or invalid parameters and carries only the
            // exception's message.
            result = new Configuration.PresetValidationResult()
            {
                @Override public Map<String,String> getValidParameters() { return Collections.EMPTY_MAP; }
                @Override public Map<String,Configuration.PresetValidationResult.InvalidValue> getInvalidParameters() { return Collections.EMPTY_MAP; }
                @Override public String getMessage() { return ex.getLocalizedMessage(); }
            };
        }

        return result;
    }

    // Consumes audio-format and video-frame elements, the same two kinds getOptions looks for in
    // parent outputs.
    @Override
	public final List<Element.TYPE> getInputInterests()
	{return ImmutableList.of(Element.TYPE.AUDIO_FORMAT,Element.TYPE.VIDEO_FRAME);}

	@Override
	public final List<Element.TYPE> getOutputInterests()
    {return ImmutableList.of(Element.TYPE.ASSET);}

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs)
    {
		// A LinkedHashMap keeps insertion order, so options serialize in the order they are added
		// below.
		Map<String,Object> options = Maps.newLinkedHashMap();

		/**
		 * Just parsing parent outputs which should contain at least one audio and/or
		 * video format element which relates to the underlying encoding/writing of the
		 * media being consumed
		 */
        Optional<AudioFormat> audioFormat = Optional.empty();
        Optional<VideoFrame>  videoFrame  = Optional.empty();

        // Without valid parent outputs the loop is skipped and no audio or video options are
        // added.
        if(Validate.isValid(parentOutputs))
        for(StringMimeType parentOutput : parentOutputs)
        {
        	// Outputs that do not parse, or parse to other element types, are skipped; a later
        	// parent of the same type replaces the earlier one in both the variable and the map.
        	Optional<Object> element = _serializer.elementFromString(parentOutput);

        	if(element.isPresent())
        	if(element.get() instanceof AudioFormat)
        	{
        	    audioFormat =  Optional.ofNullable((AudioFormat)element.get());
        	    if(audioFormat.isPresent())
                   options.put(XuggleWriterPlugin.RESERVED_KEYS.AUDIO,new ElementContainer("Audio Information",audioFormat.get()));
        	}
        	else
        	if(element.get() instanceof VideoFrame)
        	{
        		videoFrame = Optional.ofNullable((VideoFrame)element.get());
        		if(videoFrame.isPresent())
        		   options.put(XuggleWriterPlugin.RESERVED_KEYS.VIDEO,new ElementContainer("Video Information",videoFrame.get()));
        	}
        }

		// The default filename shown matches the default make falls back to.
		TextElement filename = new TextElement("Filename","media_output",TextElement.FORMAT.TEXT);
		options.put(XuggleWriterPlugin.RESERVED_KEYS.FILENAME,filename);

		/**
		 * Define the audio/video encoders
		 */
		ElementList output = new ElementList("Outputs",ElementList.MODE.SINGLE);

		// Audio plus video offers one output, aac with x264 in mp4; audio alone offers aac in m4v
		// or libmp3lame in mp3; video alone offers x264 in mp4; with neither, the list stays
		// empty.
		if(audioFormat.isPresent() && videoFrame.isPresent())
         output.add(new Metadata().put(RESERVED_KEYS.AUDIO_CODEC, "aac")
                       .put(RESERVED_KEYS.VIDEO_CODEC, "x264")
                       .put(RESERVED_KEYS.EXTENSION, "mp4"));
		else
		if(audioFormat.isPresent())
		{
           output.add(new Metadata(RESERVED_KEYS.AUDIO_CODEC,"aac").put(RESERVED_KEYS.EXTENSION, "m4v"));

		   output.add(new Metadata(RESERVED_KEYS.AUDIO_CODEC,"libmp3lame").put(RESERVED_KEYS.EXTENSION, "mp3"));
		}
		else
		if(videoFrame.isPresent())
		   output.add(new Metadata(RESERVED_KEYS.VIDEO_CODEC,"x264").put(RESERVED_KEYS.EXTENSION, "mp4"));

		options.put(RESERVED_KEYS.OUTPUT, output);

		/**
		 * x264 presets
		 */
		ElementList presets = new ElementList("Preset",ElementList.MODE.SINGLE);
        for(File preset : getPresets())
        {
            // The alias is the name before its first dot with underscores as spaces, so
            // "fast_web.txt" becomes "fast web".
            Asset presetAsset = new Asset().update("text/utf-8",preset)
                                           .setDescription("no description")
                                           .setFileAlias(preset.getName().split("\\.")[0].replace("_"," "));
            presets.add(presetAsset);
        }
		options.put(RESERVED_KEYS.PRESET, presets);
		
		
		ElementList presetKeywords = new ElementList("Known Preset",ElementList.MODE.SINGLE);
		// These are the same keyword arrays make checks selected values against.
		for(String presetKeyword : XugglerMediaWriter.Configuration.PRESET_KEYWORDS)
		    presetKeywords.add(presetKeyword);
		options.put(RESERVED_KEYS.PRESET_KEYWORD, presetKeywords);
		
		ElementList tuneKeywords = new ElementList("Tune",ElementList.MODE.SINGLE);
        for(String tuneKeyword : XugglerMediaWriter.Configuration.TUNE_KEYWORDS)
            tuneKeywords.add(tuneKeyword);
        options.put(RESERVED_KEYS.TUNE_KEYWORD, tuneKeywords);

        // Choices in order: "None", the max-bitrate group and the target range; make tells the
        // last two apart by element type.
        ElementList bitrateOptions = new ElementList("Limit Bitrate",ElementList.MODE.SINGLE);

        bitrateOptions.add("None");

        // Every bitrate range spans 250 to 15000 kilobits.
        Range maxBitrate = new Range(MIN_BITRATE_IN_KB,MAX_BITRATE_IN_KB);
              maxBitrate.setName("Max bitrate [Kb where kilo=1000]");
              maxBitrate.setID(RESERVED_KEYS.MAX_BITRATE_IN_KB);

        Range bitrateBuff = new Range(MIN_BITRATE_IN_KB,MAX_BITRATE_IN_KB);
              bitrateBuff.setName("Bitrate buffer [Kb where kilo=1000]");
              bitrateBuff.setID(RESERVED_KEYS.BITRATE_BUFFER_IN_KB);

        // The IDs set on these two ranges are the ones make looks up inside the group.
        Group maxBitrateGroup = Group.of(maxBitrate,bitrateBuff);

        maxBitrateGroup.setName("Maximum Bitrate");

        bitrateOptions.add(maxBitrateGroup);

        Range targetBitrate = new Range(MIN_BITRATE_IN_KB,MAX_BITRATE_IN_KB);
              targetBitrate.setName("Target bitrate [Kb where kilo=1000]");
              targetBitrate.setID(RESERVED_KEYS.TARGET_BITRATE_IN_KB);

        bitrateOptions.add(targetBitrate);

        options.put(RESERVED_KEYS.BITRATE_LIMITING,bitrateOptions);
		
		// The list is named with its key, and its four values are passed to the configuration
		// unchanged by make.
		ElementList rateControls = new ElementList(RESERVED_KEYS.RATE_CONTROL,ElementList.MODE.SINGLE);
		for(String rateControl : new String[]{"CBR","VBR","ABR","CRF"})
		    rateControls.add(rateControl);
		options.put(RESERVED_KEYS.RATE_CONTROL, rateControls);
		
		// Numeric fields start empty; make reads them back as integers and skips any that are
		// absent.
		options.put(RESERVED_KEYS.BITRATE,new TextElement(RESERVED_KEYS.BITRATE,"", TextElement.FORMAT.NUMERIC));
		
		options.put(RESERVED_KEYS.KEYINT,new TextElement(RESERVED_KEYS.KEYINT,"", TextElement.FORMAT.NUMERIC));
		
		options.put(RESERVED_KEYS.CRF,new TextElement(RESERVED_KEYS.CRF,"", TextElement.FORMAT.NUMERIC));

		// The options are built synchronously, so the returned future is already complete.
		return Futures.immediateFuture(_serializer.mapToString(options).get());
	}

	@Shutdown
	public final void onShutdown() {}

	private static boolean isWithinDirectory(String baseDir, String name)
	{
		try
		{
			// normalize removes "." and ".." parts, so escapes are judged on the final path.
			Path base = Paths.get(baseDir).toAbsolutePath().normalize();
			// Path.startsWith compares whole name elements, so "testing_dir2/x" does not count as
			// inside "testing_dir"; an absolute name resolves to itself and fails unless it lies
			// under the base.
			return base.resolve(name).toAbsolutePath().normalize().startsWith(base);
		}
		catch(InvalidPathException ex)
		{
			// A name the file system cannot turn into a path counts as outside.
			return false;
		}
	}

	private List<File> getPresets()
	{
		Optional<File> loadedFromDir = getLoadedFromDir();

		// The test passes only when the load directory is known and exists on disk.
		if(loadedFromDir.isPresent() && loadedFromDir.isPresent()?loadedFromDir.get().exists():false)
		{
			String presetsDir = loadedFromDir.get().getAbsolutePath()+File.separator+"scripts"+File.separator+"presets";

			// listFiles() gives null when the presets directory is missing
			File[] presetFiles = new File(presetsDir).listFiles();
			// Every directory entry, subdirectories included, is returned unfiltered, and
			// getOptions turns each one into a preset asset.
			return presetFiles != null ? Arrays.asList(presetFiles) : Lists.<File>newArrayList();
		}
		else return Lists.newArrayList();
	}

}
