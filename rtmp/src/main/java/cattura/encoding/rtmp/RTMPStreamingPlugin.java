/*
 * Builds a live-streaming processor that publishes audio and video packets to an RTMP endpoint,
 * and describes the settings form that feeds it. getOptions turns upstream outputs into an ordered
 * map of form elements, serialized to a StringMimeType. make reads the filled form back by the
 * same RESERVED_KEYS, falling back to LEGACY_KEYS for older settings. It resolves protocol, host,
 * port, app and stream name from a URI or separate fields, builds x264 settings, and decides
 * whether audio and video are present. It then hands everything to an RTMPDumpProcessor; onLoad
 * points the rtmpdump wrapper's logging at this class's logger.
 */
package cattura.encoding.rtmp;

import cattura.encoding.x264.X264Config;
import cattura.encoding.x264.X264Params;
import cattura.encoding.x264.X264Wrapper;
import cattura.packet.Packets;
import cattura.streaming.rtmpdump.RTMPDumpWrapper;
import cattura.utils.OptionalUtils;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.elements.Primitive;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.forms.ElementList.MODE;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.forms.TextElement.FORMAT;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import static cattura.utils.validators.Validate.isValid;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;

/** Plugin implementation for streaming A/V packets to a remote RTMP endpoint. */
@Processor.Factory.Info(title = "Live Streaming")
@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.cattura.plugins.streaming.CatturaStreamingPlugin")
public class RTMPStreamingPlugin extends Processor.Factory.Default {
    /**
     * Serves as both the factory name passed to the superclass and the logger name.
     */
    public static final String NAME = RTMPStreamingPlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Used with PROTOCOL_SPECIFIER to split a URI into host and path, and to drop a trailing slash
     * from the host.
     */
    private static final String PATH_SEPARATOR = "/";
    private static final String PROTOCOL_SPECIFIER = "://";

    /**
     * Keys shared by getOptions, which writes them, and make, which reads them back; renaming one
     * breaks settings saved under the old name.
     */
    private interface RESERVED_KEYS {
        String ID = "id";

        String AUDIO = "audio";
        String VIDEO = "video";

        String URI = "uri";
        String HOST = "host";
        String APP_NAME = "app_name";
        String USERNAME = "username";
        String PASSWORD = "password";
        String STREAM_NAME_OR_KEY = "stream_name_or_key";

        String SAMPLE_RATE = "sample_rate";
        String CHANNELS = "channels";

        /**
         * Unlike the other keys, this one lives inside the stream-information Metadata, and its
         * value has the form "WxH".
         */
        String CURRENT_SCREEN_RESOLUTION = "Screen Resolution";

        // access with wrapped methods
        String PROFILE = "profile";
        /**
         * These keys are also the titles of the choice lists and numeric fields built in
         * getOptions.
         */
        String PRESET = "preset_keyword";
        String TUNE = "tune_keyword";
        String RATE_CONTROL = "rate_control";
        String BITRATE = "bitrate";
        String KEYINT = "keyframe_interval";
        String CRF = "crf";
        String MAX_BITRATE = "max_bitrate";

        String AUDIO_QUALITY = "audio_quality";
        String VIDEO_QUALITY = "video_quality";

        String STREAM_INFORMATION = "stream_information";
    }

    /**
     * Older setting names. make tries each of them only when the matching reserved key yields
     * nothing.
     */
    private interface LEGACY_KEYS {
        String PROFILE = "Profile";
        String PRESET = "Preset";
        String TUNE = "Tune";

        String RATE_CONTROL = "Rate Control";
        String BITRATE = "Bitrate";
        String KEYINT = "Keyframe Interval";
        String CRF = "Constant Rate Factor";
        String MAX_BITRATE = "Max Bitrate";

        /**
         * Read from Metadata only when the reserved channels or sample-rate entry is null.
         */
        String CURRENT_CHANNELS = "Current # of Channels";
        String CURRENT_SAMPLE_RATE = "Current Sample Rate";
    }

    /** Provide hints which can be used for understanding how to use each provider in a generic streaming scenario. */
    public enum KnownProvider {
        /**
         * detectFromURI returns the first constant, in declaration order, whose urlID appears in
         * the host, so any kaltura.com host yields KALTURA_V1 rather than KALTURA_V2.
         */
        USTREAM("Ustream", "ustream.tv", false),

        KALTURA_V0("Akamai Streaming", "akamaientrypoint.net", true),

        KALTURA_V1("Kaltura HDS/HLS/DASH", "kaltura.com", true),

        KALTURA_V2("Kaltura HDS/HLS/DASH/RTSP", "kaltura.com", true);


        private final String _displayName;

        private final String _urlID;

        /**
         * When true, make replaces each "%i" in the stream name or key with "1".
         */
        private final boolean _replacePercentI;

        KnownProvider(String displayName, String urlID, boolean replacePercentI) {
            _displayName = displayName;
            _urlID = urlID;
            _replacePercentI = replacePercentI;
        }

        public String displayName() { return _displayName; }

        public String urlID() { return _urlID; }

        public boolean replacePercentI() { return _replacePercentI; }

        /**
         * Substring match, not a host comparison: "live.akamaientrypoint.net" yields KALTURA_V0.
         * Input that fails isValid yields empty without scanning.
         */
        public static Optional<KnownProvider> detectFromURI(String uri) {
            if (!isValid(uri))
                return empty();
            for (KnownProvider provider : values())
                if (uri.contains(provider.urlID()))
                    return ofNullable(provider);
            return empty();
        }
    }

    /**
     * make fills only sample rate and channel count, so _bitRate keeps its default of 0 here;
     * Lombok generates the accessors, toString and equality.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class AACEncoderConfig {
        /** Required sample rate and number of channels for input Packet(s). */
        private int _sampleRate;

        private int _numbChannels;

        private int _bitRate;
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class H264EncoderConfig {
        /**
         * Holds the frame size, the base x264 configuration with label overrides, and the tuned
         * params that make assembles.
         */
        private Dimension _size;

        private X264Config _config;

        private X264Params _params;
    }

    @Processor.Factory.Inject.Settings
    private Settings _settings = new Settings.Default();

    /**
     * Converts between StringMimeType and settings, single elements or option maps; shared by make
     * and getOptions.
     */
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();

    public RTMPStreamingPlugin() {
        super(NAME, Processor.TYPE.INTEGRATION);
    }

    @Init
    public boolean init() { return true; }

    @Override
    public boolean verify(StringMimeType mimeConfig) {
        // A null or invalid mime makes make return the INVALID option's processor instead of
        // throwing.
        return mimeConfig != null && mimeConfig.isValid();
    }

    @Override
    public Processor<Packets, Void> make(StringMimeType mimeConfig, String...props) {
        if (!verify(mimeConfig))
            return Processor.Factory.Option.INVALID.make(mimeConfig);

        // Loaded before build_version is queried below, since the params class depends on the
        // native build.
        X264Wrapper.load();

        final Settings config = _serializer.mapFromString(mimeConfig).get();
        LOGGER.log(INFO, "\n\n------------- RTMPStreamingPlugin -----------");
        LOGGER.log(INFO, "config.toMap: {0}", config.toMap().keySet());
        LOGGER.log(INFO, "---------------------------------------------\n\n");
        // Defaults that stand unless the host string carries its own protocol prefix or port
        // suffix.
        String protocol = "rtmp";
        String uri = null;
        String host = null;
        int port = 1935;
        Optional<String> appName    = empty();
        Optional<String> userName   = empty();
        Optional<String> password   = empty();
        Optional<String> streamNameOrKey = empty();

        // Calling get on an empty Optional throws NoSuchElementException, so settings without the
        // stream-information group fail here.
        final Group group = config.getAs(RESERVED_KEYS.STREAM_INFORMATION, Group.class).get();
        // Only TextElements are read, and their IDs are matched ignoring case. A later element
        // with the same ID overwrites an earlier one. The uri key is read even though getOptions
        // does not offer it.
        for (final Element element : group) {
            if (!(element instanceof TextElement))
                continue;
            final TextElement txtElement = (TextElement) element;
            if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.URI))
                uri = txtElement.getAsString();

            else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.HOST))
                host = txtElement.getAsString();

            else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.APP_NAME))
                appName = ofNullable(txtElement.getAsString());

            else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.USERNAME))
                userName = ofNullable(txtElement.getAsString());

            else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.PASSWORD))
                password = ofNullable(txtElement.getAsString());

            else if (txtElement.getID().equalsIgnoreCase(RESERVED_KEYS.STREAM_NAME_OR_KEY))
                streamNameOrKey = ofNullable(txtElement.getAsString());
        }

        if (!isNullOrEmpty(uri)) {
            final int pathStart = uri.indexOf(PATH_SEPARATOR, uri.indexOf(PROTOCOL_SPECIFIER) + PROTOCOL_SPECIFIER.length());
            // A URI without a path after its host is all host, and gives no app or stream name.
            final String uriHost = pathStart < 0 ? uri : uri.substring(0, pathStart);
            final String[] pathParts = pathStart < 0 ? new String[0] : uri.substring(uriHost.length() + 1).split(PATH_SEPARATOR, 2);
            // uriHost still carries protocol and port here; both are stripped from host below.
            if (isNullOrEmpty(host))
                host = uriHost;
            if (!appName.isPresent() && pathParts.length > 0)
                appName = ofNullable(pathParts[0]);
            if (!streamNameOrKey.isPresent() && pathParts.length > 1)
                streamNameOrKey = ofNullable(pathParts[1]);
        }

        // The message puts the rejected host inline, which may be null.
        if (!isValid(host))
            throw new RuntimeException("Host (" + host + ") must be populated and valid.");

        final int whereIsProtocol = host.indexOf(PROTOCOL_SPECIFIER);
        if (whereIsProtocol > -1) {
            protocol = host.substring(0, whereIsProtocol);
            host = host.substring(whereIsProtocol + PROTOCOL_SPECIFIER.length());
        }

        // Removes a single trailing slash, so a port suffix becomes the end of the string for the
        // colon search.
        if (host.endsWith(PATH_SEPARATOR))
            host = host.substring(0, host.length() - 1);

        // The last colon marks the port: "h:1936" gives port 1936 and host "h". Non-numeric text
        // after the colon throws NumberFormatException out of make.
        final int whereIsColon = host.lastIndexOf(':');
        if (whereIsColon > -1) {
            port = Integer.parseInt(host.substring(whereIsColon + 1));
            host = host.substring(0, whereIsColon);
        }

        // Each value comes from its reserved key first, with the supplier reading the legacy key
        // only when that is empty.
        final Optional<String> profile      = OptionalUtils.or(config.getString(RESERVED_KEYS.PROFILE),      () -> config.getString(LEGACY_KEYS.PROFILE));
        final Optional<String> preset       = OptionalUtils.or(config.getString(RESERVED_KEYS.PRESET),       () -> config.getString(LEGACY_KEYS.PRESET));
        final Optional<String> tune         = OptionalUtils.or(config.getString(RESERVED_KEYS.TUNE),         () -> config.getString(LEGACY_KEYS.TUNE));
        final Optional<String> rateControl  = OptionalUtils.or(config.getString(RESERVED_KEYS.RATE_CONTROL), () -> config.getString(LEGACY_KEYS.RATE_CONTROL));
        final Optional<Integer> bitrate     = OptionalUtils.or(config.getInteger(RESERVED_KEYS.BITRATE),     () -> config.getInteger(LEGACY_KEYS.BITRATE));
        final Optional<Integer> keyint      = OptionalUtils.or(config.getInteger(RESERVED_KEYS.KEYINT),      () -> config.getInteger(LEGACY_KEYS.KEYINT));
        final Optional<Integer> crf         = OptionalUtils.or(config.getInteger(RESERVED_KEYS.CRF),         () -> config.getInteger(LEGACY_KEYS.CRF));
        final Optional<Integer> maxBitrate  = OptionalUtils.or(config.getInteger(RESERVED_KEYS.MAX_BITRATE), () -> config.getInteger(LEGACY_KEYS.MAX_BITRATE));

        // Starts from a fixed live-streaming preset; only labels the user supplied replace its
        // values.
        final X264Config x264Config = new X264Config.LIVE_STREAMING_LOW();
        profile.ifPresent(x264Config::setProfileLabel);
        preset.ifPresent(x264Config::setPresetLabel);
        tune.ifPresent(x264Config::setTuneLabel);

        // Build 155 of the native library gets its own params subclass; any other build uses the
        // base class.
        final X264Params params = X264Wrapper.build_version() == 155 ? new X264Params.Build155() : new X264Params();
        if (rateControl.isPresent())
            X264Params.applyRateControlMethod(params, X264Wrapper.RATE_CONTROL.valueOf(rateControl.get()));

        if (bitrate.isPresent())
            params.setBitrate(bitrate.get());

        if (keyint.isPresent())
            params.setKeyintMax(keyint.get());

        if (crf.isPresent())
            params.setRfConstant(crf.get());

        // The same max bitrate is passed for both numeric arguments.
        if (maxBitrate.isPresent())
            X264Params.applyVBVCeilingBufferSize(params, maxBitrate.get(), maxBitrate.get());

        // With no Metadata in the group, an empty one is used, so the fallbacks below fail and are
        // caught rather than hitting a null reference.
        final Metadata metadata     = group.getElementOfType(Metadata.class).orElse(new Metadata());
        // A top-level "video" entry, written by getOptions from an upstream output, takes
        // precedence; the first VideoFrame in the group comes next, and null means none.
        final VideoFrame videoFrame = config.getAs(RESERVED_KEYS.VIDEO, VideoFrame.class)
                .orElseGet(() -> (VideoFrame) group.getElementOfType(VideoFrame.class)
                        .orElse(null));
        final AudioFormat audioFormat = config.getAs(RESERVED_KEYS.AUDIO, AudioFormat.class)
                .orElseGet(() -> (AudioFormat) group.getElementOfType(AudioFormat.class)
                        .orElse(null));

        boolean hasVideo = false;
        Dimension size = new Dimension(0, 0);
        // Any exception here turns video off instead of failing make. With no frame, "1280x720"
        // parses to 1280 by 720. A missing resolution entry throws on toString and is caught. A
        // present frame counts as video even at a 0 by 0 size.
        try {
            if (videoFrame != null) {
                size = new Dimension(videoFrame.getWidth(), videoFrame.getHeight());
                hasVideo = true;
            } else {
                String[] stringRes = metadata.get(RESERVED_KEYS.CURRENT_SCREEN_RESOLUTION).toString().split("x");
                size = new Dimension(Integer.parseInt(stringRes[0]), Integer.parseInt(stringRes[1]));
                hasVideo = size.width > 0 && size.height > 0;
            }

            LOGGER.log(INFO, "Parsed video settings: size={0}", size);
        } catch (Exception exception) {
            LOGGER.log(INFO, "Failed to parse video settings: {0}", exception.getLocalizedMessage());
            hasVideo = false;
        }

        boolean hasAudio = false;
        Integer targetChannels = 0;
        Integer targetSampleRate = 0;
        // Same pattern as video. firstNonNull throws when both metadata keys are null, and any
        // parse failure disables audio. Example: a 2-channel 44100 format with the 1-channel
        // option chosen ends as 1 channel at 44100.
        try {
            if (audioFormat != null) {
                targetChannels = audioFormat.getChannels();
                targetSampleRate = audioFormat.getSampleRate();
            } else {
                final String currChannels = MoreObjects.firstNonNull(
                        metadata.get(RESERVED_KEYS.CHANNELS),
                        metadata.get(LEGACY_KEYS.CURRENT_CHANNELS))
                        .toString();
                targetChannels = Integer.parseInt(currChannels);
                final String currSampleRate = MoreObjects.firstNonNull(
                        metadata.get(RESERVED_KEYS.SAMPLE_RATE),
                        metadata.get(LEGACY_KEYS.CURRENT_SAMPLE_RATE))
                        .toString();
                targetSampleRate = Integer.parseInt(currSampleRate);
            }
            // A channel count or sample rate picked in the offered options wins over both.
            targetChannels = config.getInteger(RESERVED_KEYS.CHANNELS).orElse(targetChannels);
            targetSampleRate = config.getInteger(RESERVED_KEYS.SAMPLE_RATE).orElse(targetSampleRate);
            hasAudio = targetChannels > 0 && targetSampleRate > 0;

            LOGGER.log( INFO,
                        "Parsed audio settings: channels={0}, sampleRate={1}",
                        new Object[] { targetChannels, targetSampleRate });
        } catch (Exception exception) {
            LOGGER.log(INFO, "Failed to parse audio settings: {0}", exception.getLocalizedMessage());
            hasAudio = false;
        }

        // At least one stream must survive parsing.
        if (!hasAudio && !hasVideo)
            throw new RuntimeException("Haven't specified valid audio and video so doesn't make sense to create processor.");

        // ------------------------------------- Detect Known Providers -------------------------------------------
        final KnownProvider provider = KnownProvider.detectFromURI(host).orElse(null);
        if (provider != null) {
            LOGGER.log(INFO, "Provider detected as {0}", provider.displayName());
            // An empty stream name falls back to "", which never contains "%i". "live%i" becomes
            // "live1".
            if (provider.replacePercentI() && streamNameOrKey.orElse("").contains("%i"))
                streamNameOrKey = of(streamNameOrKey.get().replace("%i", "1"));
        }

        // --------------------------------------- Package Data ---------------------------------------------------
        final RTMPPublisherConfig rtmpConfig = new RTMPPublisherConfig(protocol, host, port, streamNameOrKey.orElse(""), appName.orElse(""), userName.orElse(""), password.orElse(""));
        // The built URL is included so the user can see which stream configuration failed.
        if (!rtmpConfig.hasValidFields())
            throw new RuntimeException("The configuration for ("+ rtmpConfig.builtURL() +") must have valid host and streamName/Key fields. There is no recovery from this beyond the user updating the stream configuration.");

        // Stays null when audio is off; the processor receives null for the missing stream.
        AACEncoderConfig aConfig = null;
        if (hasAudio) {
            aConfig = new AACEncoderConfig();
            aConfig.setSampleRate(targetSampleRate);
            aConfig.setNumbChannels(targetChannels);
        }

        H264EncoderConfig vConfig = null;
        if (hasVideo) {
            vConfig = new H264EncoderConfig();
            vConfig.setSize(size);
            vConfig.setConfig(x264Config);
            vConfig.setParams(params);
        }

        // Read case-insensitively through toUpperCase. An unknown name only logs a warning and
        // keeps INTEGRATION.
        final String processorTypeName = config.getString("type").orElse(Processor.TYPE.INTEGRATION.name());
        Processor.TYPE processorType = Processor.TYPE.INTEGRATION;
        try { processorType = Processor.TYPE.valueOf(processorTypeName.toUpperCase());
        } catch (IllegalArgumentException ignored) { LOGGER.log(WARNING, "Requested invalid processor type [{0}], defaulting to [{1}]", new Object[] { processorTypeName, processorType }); }

        return new RTMPDumpProcessor(processorType, rtmpConfig, aConfig, vConfig);
    }

    @Override
    public final List<Element.TYPE> getInputInterests() {
        // Declares which upstream element types this factory uses: audio formats and video frames.
        return ImmutableList.of(Element.TYPE.AUDIO_FORMAT, Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(
            StringMimeType... outputs) {
        // A LinkedHashMap keeps insertion order, so the serialized form lists options in the order
        // they are put.
        final Map<String, Element> options = newLinkedHashMap();
        Optional<AudioFormat> audioFormat = empty();
        Optional<VideoFrame> videoFrame   = empty();
        // When several outputs deserialize to the same type, the last one overwrites both the map
        // entry and the local Optional.
        if (isValid(outputs)) for (final StringMimeType parentOutput : outputs) {
            final Optional<Object> element = _serializer.elementFromString(parentOutput);
            if (element.isPresent()) {
                if (element.get() instanceof AudioFormat) {
                    audioFormat = ofNullable((AudioFormat) element.get());
                    if (audioFormat.isPresent())
                        options.put(RESERVED_KEYS.AUDIO, new ElementContainer("Audio Information", audioFormat.get()));
                } else if (element.get() instanceof VideoFrame) {
                    videoFrame = ofNullable((VideoFrame) element.get());
                    if (videoFrame.isPresent())
                        options.put(RESERVED_KEYS.VIDEO, new ElementContainer("Video Information", videoFrame.get()));
                }
            }
        }

        final Metadata audioVideoStreamMetadata = new Metadata();

        if (audioFormat.isPresent()) {
            // Single-choice list; a pick is read in make under the same key and overrides the
            // detected channel count.
            final ElementList<Primitive> channels = new ElementList<>("# of Channels", MODE.SINGLE);
            channels.add(new Primitive(1));
            channels.add(new Primitive(2));
            ((Map) options).put(RESERVED_KEYS.CHANNELS, channels);

            // Single-choice list whose pick overrides the detected sample rate in make.
            final ElementList<Primitive> sampleRate = new ElementList<>("Sample Rate", MODE.SINGLE);
            sampleRate.add(new Primitive(22_050));
            sampleRate.add(new Primitive(44_100));
            sampleRate.add(new Primitive(48_000));
            sampleRate.add(new Primitive(96_000));
            ((Map) options).put(RESERVED_KEYS.SAMPLE_RATE, sampleRate);
        }

        // Written as "WxH", for example 1920x1080, which make splits on "x" when no VideoFrame
        // reaches it.
        if (videoFrame.isPresent()) {
            audioVideoStreamMetadata.put(
                    RESERVED_KEYS.CURRENT_SCREEN_RESOLUTION,
                    "" + videoFrame.get().getWidth() + "x" + videoFrame.get().getHeight());
        }

        // Offered as a top-level field; make does not read it.
        final TextElement id = new TextElement("Configuration ID", "", FORMAT.TEXT);
        id.setID(RESERVED_KEYS.ID);
        options.put(RESERVED_KEYS.ID, id);

        // IDs are set to the reserved keys because make matches group members by ID, not by their
        // display titles.
        final TextElement host            = new TextElement("Host", "", FORMAT.TEXT);
        host.setID(RESERVED_KEYS.HOST);
        final TextElement appName         = new TextElement("Application Name", "", FORMAT.TEXT);
        appName.setID(RESERVED_KEYS.APP_NAME);
        final TextElement userName        = new TextElement("User Name", "", FORMAT.TEXT);
        userName.setID(RESERVED_KEYS.USERNAME);
        final TextElement password        = new TextElement("Password", "", FORMAT.TEXT);
        password.setID(RESERVED_KEYS.PASSWORD);
        final TextElement streamNameOrKey = new TextElement("Stream Name / Key", "", FORMAT.TEXT);
        streamNameOrKey.setID(RESERVED_KEYS.STREAM_NAME_OR_KEY);
        // This group is the one make requires. The metadata goes in with it so make can find it
        // with getElementOfType.
        options.put(RESERVED_KEYS.STREAM_INFORMATION, Group.of(
                audioVideoStreamMetadata,
                host,
                appName,
                userName,
                password,
                streamNameOrKey));

        // Each choice is the name of an enum constant, which make() reads back.
        final ElementList presets = new ElementList<String>(RESERVED_KEYS.PRESET, MODE.SINGLE);
        final ElementList tunes = new ElementList<String>(RESERVED_KEYS.TUNE, MODE.SINGLE);
        final ElementList rc = new ElementList<String>(RESERVED_KEYS.RATE_CONTROL, MODE.SINGLE);
        Arrays.stream(X264Wrapper.PRESET.values()).forEach(preset -> presets.add(preset.name()));
        Arrays.stream(X264Wrapper.TUNE.values()).forEach(tune -> tunes.add(tune.name()));
        Arrays.stream(X264Wrapper.RATE_CONTROL.values()).forEach(mode -> rc.add(mode.name()));

        ((Map) options).put(RESERVED_KEYS.PRESET, presets);
        ((Map) options).put(RESERVED_KEYS.TUNE, tunes);
        ((Map) options).put(RESERVED_KEYS.RATE_CONTROL, rc);
        // Numeric fields start empty; make reads them with getInteger and leaves the x264 defaults
        // when absent.
        options.put(RESERVED_KEYS.BITRATE, new TextElement(RESERVED_KEYS.BITRATE, "", FORMAT.NUMERIC));
        options.put(RESERVED_KEYS.KEYINT, new TextElement(RESERVED_KEYS.KEYINT, "", FORMAT.NUMERIC));
        options.put(RESERVED_KEYS.CRF, new TextElement(RESERVED_KEYS.CRF, "", FORMAT.NUMERIC));
        options.put(RESERVED_KEYS.MAX_BITRATE, new TextElement(RESERVED_KEYS.MAX_BITRATE, "", FORMAT.NUMERIC));

        // The options are ready at once, so the future is already complete.
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    @Override
    public final void onLoad(File loadedFromDirectory) {
        LOGGER.log(INFO, "RTMP Plugin loaded");
        RTMPDumpWrapper.set_global_logger(LOGGER);
    }

    @Shutdown
    public final void onShutdown() {}
}
