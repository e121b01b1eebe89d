/*
 * Drives one processor plug-in from the command line: "record" writes test audio and/or video into
 * a folder through the writer plug-in, and "stream" publishes them to an RTMP URL. The constructor
 * loads the factory, options() serializes upstream output elements and parses the option map the
 * factory returns, and make() serializes a config, builds the processor, fills its annotated
 * fields and registers it. After make(), send() invokes subscribed methods by event name, and
 * play() feeds time-stamped test packets through output() as OUTPUT events. make() has to come
 * first, because send(), play() and output() all go through the processor it stores.
 */
package cattura.example;

import cattura.encoding.rtmp.RTMPDumpProcessor;
import cattura.encoding.rtmp.RTMPStreamingPlugin;
import cattura.encoding.writer.XuggleWriterPlugin;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.cattura.share.processor.data_provider.parsing.ConfigSerializer;
import com.cattura.share.processor.event.Event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The example: does the host application's part for one plug-in: loads its factory, asks for its options,
 * makes a processor from a config, injects the @Processor.Inject fields, registers it and sends
 * it events. What the processor dispatches and registers as output is kept and printed.
 */
public final class Host
{
    /**
     * Used by the injected uncaught-exception handler, which logs each error at SEVERE with the
     * thread's name.
     */
    private static final Logger LOGGER = Logger.getLogger(Host.class.getName());

    /**
     * Printed to standard error, followed by exit code 2, when the arguments fit neither form.
     */
    private static final String USAGE = "usage: Host record audio|video|av <folder>\n       Host stream <rtmp-url>";
    /**
     * Frame rate for play(): each frame is stamped at i * 1000 / 30 ms, and play() sleeps 1000 /
     * 30 = 33 ms between frames (integer division). The VideoFrame elements declare the same 30.
     */
    private static final int    FPS = 30;
    /**
     * The format that tone() writes its bytes in: 44.1 kHz, 16-bit, mono, signed, little-endian
     * (the last argument, bigEndian, is false).
     */
    private static final javax.sound.sampled.AudioFormat PCM = new javax.sound.sampled.AudioFormat(44_100, 16, 1, true, false);

    public static void main(final String[] args) throws Exception
    {
        // The mode word sets both flags: "audio" gives audio only, "video" gives video only, and
        // "av" gives both, because each flag is true unless the word names the other medium.
        if (args.length == 3 && args[0].equals("record") && List.of("audio", "video", "av").contains(args[1])) {
            record(!args[1].equals("video"), !args[1].equals("audio"), new File(args[2]));
        } else if (args.length == 2 && args[0].equals("stream") && args[1].startsWith("rtmp")) {
            stream(args[1]);
        } else {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Exits the JVM even if threads started by the processor are still running.
        System.exit(0);
    }

    private static void record(final boolean audio, final boolean video, final File folder) throws Exception
    {
        folder.mkdirs();
        // One fresh temporary directory serves as both the plug-in directory and its temp
        // directory.
        final File pluginDir = Files.createTempDirectory("plugin").toFile();
        final Host host = new Host(new XuggleWriterPlugin(), pluginDir, pluginDir);
        // Copied into a HashMap because Map.of is immutable, and the audio and video entries are
        // added next.
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "recording", "preset_keyword", "ultrafast"));
        if (audio) config.put("audio", new AudioFormat(1, 44_100));
        if (video) config.put("video", new VideoFrame(640, 360, FPS));
        // Only the non-String values of the config, the AudioFormat and/or VideoFrame, are passed
        // as upstream outputs, and only the option keys are printed.
        System.out.println("options: " + host.options(config.values().stream().filter(v -> !(v instanceof String)).toArray()).keySet());
        // The output folder is given as the processor's working directory.
        host.make(config, folder);
        host.send("start", null);
        // 3 * FPS = 90 frames, about 3 seconds at the paced rate.
        host.play(0, 3 * FPS, audio, video);
        host.send("stop", null);
        // Polls for TERMINATED at most 300 times, 50 ms apart, which is about 15 s. The status is
        // printed whether or not that state was reached.
        for (int i = 0; i < 300 && !host.processor().getState().isAny(Processor.STATE.TYPE.TERMINATED); i++) Thread.sleep(50);
        System.out.println("recorded: " + host.dispatched() + ", status " + host.processor().getStatus());
    }

    private static void stream(final String url) throws Exception
    {
        final File pluginDir = Files.createTempDirectory("plugin").toFile();
        final Host host = new Host(new RTMPStreamingPlugin(), pluginDir, pluginDir);
        System.out.println("options: " + host.options(new AudioFormat(1, 44_100), new VideoFrame(640, 360, FPS)).keySet());
        // The URL goes in a text element whose ID is "uri", inside the stream_information group.
        // The RTMP tests also build a URL from "host", "app_name" and "stream_name_or_key"
        // elements instead.
        final TextElement uri = new TextElement("URI", url, TextElement.FORMAT.TEXT);
        uri.setID("uri");
        // The working directory here is a separate temporary folder, not the plug-in directory.
        host.make(Map.of("stream_information", Group.of(uri), "audio", new AudioFormat(1, 44_100),
                         "video", new VideoFrame(640, 360, FPS), "preset_keyword", "VERYFAST"), Files.createTempDirectory("work").toFile());
        // The processor is cast to RTMPDumpProcessor to reach verifyCredentials(), which returns
        // "PASS" or "FAIL" in the tests.
        System.out.println("verifyCredentials: " + ((RTMPDumpProcessor) host.processor()).verifyCredentials());
        host.send("start", null);
        // 5 * FPS = 150 frames, about 5 seconds.
        host.play(0, 5 * FPS, true, true);
        host.send("stop", null);
        System.out.println("published 5 s of H.264 640x360 and AAC 44.1 kHz mono to " + url + ", status " + host.processor().getStatus());
    }

    /** A moving test picture. */
    public static BufferedImage testPicture(final int frame, final int width, final int height)
    {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.ORANGE);
        // The 40-pixel square moves 4 px per frame. The modulo by width - 40 keeps it inside the
        // picture and wraps it back to the left edge: at width 640 it is at x = 0 again on frame
        // 150, since 600 % 600 = 0. It is centred vertically at y = height / 2 - 20.
        g.fillRect(frame * 4 % (width - 40), height / 2 - 20, 40, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        g.drawString("frame " + frame, 10, 24);
        // Releases the graphics context once the drawing is done.
        g.dispose();
        return image;
    }

    /** The chunk-th 100 ms of a 440 Hz tone, 44.1 kHz mono 16-bit little-endian. */
    public static PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata tone(final int chunk)
    {
        // 4410 samples are 100 ms at 44.1 kHz, and each sample takes 2 bytes, so the array holds
        // 8820 bytes.
        final byte[] pcm = new byte[4410 * 2];
        for (int s = 0; s < 4410; s++) {
            // The sample index counts from chunk * 4410, so the sine keeps its phase across
            // consecutive chunks. For example, chunk 1 starts at sample 4410. The amplitude 8000
            // stays well within the 16-bit range.
            final short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (chunk * 4410 + s) / 44_100.0));
            // Low byte first, then high byte, to match the little-endian PCM format.
            pcm[2 * s] = (byte) v;
            pcm[2 * s + 1] = (byte) (v >> 8);
        }
        return new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(pcm, PCM);
    }

    /**
     * Sends frames at real-time pace from the frame on, stamped by frame: each a 640x360 test
     * picture, and every third a 100 ms chunk of the tone.
     */
    public void play(final int fromFrame, final int frames, final boolean audio, final boolean video) throws Exception
    {
        for (int i = fromFrame; i < fromFrame + frames; i++) {
            // Computed in long milliseconds: frame 3 is at 100 ms, and frame 45 is at 1500 ms.
            final Duration at = Duration.ofMillis(i * 1000L / FPS);
            // Audio goes only with frames divisible by 3. Chunk i / 3 is then stamped at (i / 3) *
            // 100 ms, so each 100 ms chunk starts exactly where the previous one ended.
            if (audio && i % 3 == 0) output(Packets.of(new Packet<>(tone(i / 3), Packet.Type.AUDIO, at, Set.of("tone"))));
            if (video) output(Packets.of(new Packet<>(testPicture(i, 640, 360), Packet.Type.VIDEO, at, Set.of("test picture"))));
            // The 33 ms sleep does not count the time spent in output(), so each step takes at
            // least 33 ms.
            Thread.sleep(1000 / FPS);
        }
    }

    private final Processor.Factory.Default _factory;
    private final ConfigSerializer          _serializer = new ConfigSerializer.Default();
    /**
     * Copy-on-write lists, so the injected callbacks can append while callers read through the
     * getters without extra locking.
     */
    private final List<Object>              _dispatched = new CopyOnWriteArrayList<>();
    private final List<Object>              _outputs    = new CopyOnWriteArrayList<>();
    /**
     * Null until make() runs; each further make() call replaces it.
     */
    private Processor<?, ?> _processor;

    /** Loads the factory as the host does, from the plug-in's directory, with its temp directory. */
    public Host(final Processor.Factory.Default factory, final File pluginDir, final File tempDir)
    {
        _factory = factory;
        // pluginDir serves as both the loaded-from directory and the argument to onLoad.
        factory.setLoadedFromDir(pluginDir);
        factory.setLoadedFromTempDir(tempDir);
        factory.onLoad(pluginDir);
    }

    public Processor.Factory.Default factory() {return _factory;}

    public Processor<?, ?> processor() {return _processor;}

    /** What the processor sent to its Dispatcher. */
    public List<Object> dispatched() {return _dispatched;}

    /** What the processor registered as its output. */
    public List<Object> outputs() {return _outputs;}

    /** The factory's options for upstream outputs such as an AudioFormat and a VideoFrame. */
    public Map<String, Object> options(final Object... upstreamOutputs) throws Exception
    {
        final StringMimeType[] outputs = new StringMimeType[upstreamOutputs.length];
        // Each upstream element is turned into its typed string form, in argument order.
        for (int i = 0; i < outputs.length; i++) outputs[i] = ConfigSerializer.Default.elementToString(upstreamOutputs[i]);
        // The factory's result and the parsed map are each unwrapped with get(). The keys of the
        // returned map are the option IDs, such as "preset_keyword".
        return _serializer.mapFromString(_factory.getOptions(outputs).get()).get().toMap();
    }

    /** Makes the processor from the config as the user filled it, injects it and registers it. */
    public Processor<?, ?> make(final Map<String, ?> config, final File workingDir) throws ReflectiveOperationException
    {
        // The config goes through the same string form the host uses, so the factory parses
        // exactly what a stored config would hold.
        _processor = _factory.make(_serializer.mapToString(config).get());
        // Injection runs before onRegister, so the logger, dispatcher and output fields are
        // already set when registration runs.
        inject(_processor, workingDir);
        // Registered with no parents; null is passed as the second argument.
        _processor.onRegister(workingDir, null, Collections.emptyList());
        return _processor;
    }

    private void inject(final Object processor, final File workingDir) throws IllegalAccessException
    {
        // Walks from the processor's class up through its superclasses, because getDeclaredFields
        // covers only one class. Annotated fields in base classes are filled this way too.
        for (Class<?> type = processor.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                final Object value;
                // The logger is named after the processor's simple class name. In this if-chain,
                // only the first matching annotation supplies a value for a given field.
                if (field.isAnnotationPresent(Processor.Inject.Logger.class)) value = Logger.getLogger(processor.getClass().getSimpleName());
                else if (field.isAnnotationPresent(Processor.Inject.ExceptionHandler.class))
                    value = (Thread.UncaughtExceptionHandler) (thread, error) -> LOGGER.severe(thread.getName() + ": " + error);
                else if (field.isAnnotationPresent(Processor.Inject.ThreadFactory.class)) value = Executors.defaultThreadFactory();
                else if (field.isAnnotationPresent(Processor.Inject.WorkingDirectory.class)) value = workingDir;
                else if (field.isAnnotationPresent(Processor.Inject.ParentProcessors.class)) value = new ArrayList<>();
                else if (field.isAnnotationPresent(Processor.Inject.Dispatcher.class))
                    value = (com.cattura.share.processor.event.Dispatcher) (event, body) -> {
                        System.out.println("dispatched " + event + ": " + body);
                        // Only the body is kept; the event name is printed but not stored.
                        _dispatched.add(body);
                    };
                else if (field.isAnnotationPresent(Processor.Inject.Output.class))
                    value = (com.cattura.share.processor.output.ProcessorOutput) (path, output) -> {
                        System.out.println("output " + path + ": " + output);
                        // Only the output object is kept; its path is printed but not stored.
                        _outputs.add(output);
                    };
                else continue;
                // Needed to write private fields.
                field.setAccessible(true);
                field.set(processor, value);
            }
        }
    }

    /** Calls the processor's @Processor.Subscribe methods for the event. */
    public void send(final String event, final Object body) throws ReflectiveOperationException
    {
        // getMethods returns public methods only, inherited ones included, in no fixed order.
        // Every method matching the event is invoked.
        for (final Method method : _processor.getClass().getMethods()) {
            final Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            // Event names are matched exactly and case-sensitively, so "start" and "OUTPUT" have
            // to be spelled as the processor declares them.
            if (subscribe == null || !subscribe.event().equals(event)) continue;
            // A subscriber with no parameters is called without the body; any other subscriber
            // gets the body wrapped in an Event, and that body may be null, as with "start" and
            // "stop".
            if (method.getParameterCount() == 0) method.invoke(_processor);
            else method.invoke(_processor, new Event<>(body));
        }
    }

    /** Sends the packets as an OUTPUT event, then gives back the sender's reference to them. */
    public void output(final Packets packets) throws ReflectiveOperationException
    {
        send("OUTPUT", packets);
        // The decrement runs only after every OUTPUT subscriber has returned; if a subscriber
        // throws, it is skipped.
        packets.decrement();
    }
}
