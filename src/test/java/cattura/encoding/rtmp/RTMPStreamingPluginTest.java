/*
 * Publishes through the RTMP streaming plug-in, via the example Host, to a local RTMP server
 * started per test, then checks the server's recording with Probe. The checks cover codecs and
 * duration for audio, video and both, recovery after the server stops and starts again, that no
 * connection stays open when restarting fails, the PASS/FAIL credential check, and the options
 * offered. Other checks cover how make() builds the URL and reads current, legacy and overriding
 * config keys. The helpers build config maps the way the options form would, and read private
 * processor fields by reflection to see what make() derived.
 */
package cattura.encoding.rtmp;

import cattura.example.Host;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.testing.NginxRtmp;
import cattura.testing.Probe;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.cattura.share.processor.data_provider.forms.TextElement;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RTMPStreamingPluginTest
{
    @TempDir
    Path _dir;

    private Host host()
    {
        return new Host(new RTMPStreamingPlugin(), _dir.toFile(), _dir.toFile());
    }

    private static TextElement text(String id, String value)
    {
        final TextElement element = new TextElement(id, value, TextElement.FORMAT.TEXT);
        // The ID is what identifies the element inside the stream_information group, so it is set
        // to the same key.
        element.setID(id);
        return element;
    }

    /**
     * Mono 44.1 kHz audio and 640x360 video at 30 fps; either can be left out.
     */
    private static Map<String, Object> config(boolean audio, boolean video, TextElement... streamInformation)
    {
        final Map<String, Object> config = new HashMap<>();
        config.put("stream_information", Group.of(streamInformation));
        if (audio) config.put("audio", new AudioFormat(1, 44_100));
        if (video) config.put("video", new VideoFrame(640, 360, 30));
        return config;
    }

    private static Object field(Processor<?, ?> processor, String name) throws ReflectiveOperationException
    {
        // The field is looked up on RTMPDumpProcessor, so the processor has to be that class or a
        // subclass of it.
        final Field field = RTMPDumpProcessor.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(processor);
    }

    private static String url(Processor<?, ?> processor) throws ReflectiveOperationException
    {
        return (String) field(processor, "_rtmpURL");
    }

    /** Two seconds of video only, from IVideoPicture frames, at real-time pace. */
    private static void streamPictures(Host host) throws Exception
    {
        // 60 frames at 30 fps make 2 seconds. Each picture is converted to YUV420P; or(null)
        // yields null if the conversion gives nothing.
        for (int i = 0; i < 60; i++) {
            final IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage(
                    Host.testPicture(i, 640, 360), IPixelFormat.Type.YUV420P).or(null);
            host.output(Packets.of(new Packet<>(picture, Packet.Type.VIDEO, Duration.ofMillis(i * 1000L / 30), Set.of("camera"))));
            Thread.sleep(33);
        }
    }

    private Probe publish(boolean audio, boolean video, boolean pictures) throws Exception
    {
        // Probe reads the recording inside the try block, before the server is closed.
        try (NginxRtmp server = new NginxRtmp()) {
            final Host host = host();
            host.make(config(audio, video, text("uri", server.url("show"))), _dir.toFile());
            host.send("start", null);
            if (pictures) streamPictures(host);
            else host.play(0, 60, audio, video);
            host.send("stop", null);
            // This check runs right after "stop" with no waiting, so "stop" has to leave the
            // processor already TERMINATED.
            assertTrue(host.processor().getState().isAny(Processor.STATE.TYPE.TERMINATED));
            assertEquals(Processor.STATUS.TYPE.SUCCEEDED, host.processor().getStatus().getType());
            // Gives the server 500 ms before the recording is read.
            Thread.sleep(500);
            return Probe.of(server.recording("show"));
        }
    }

    @Test
    void streamsAudioAndVideo() throws Exception
    {
        final Probe probe = publish(true, true, false);
        assertTrue(probe.codecs.containsAll(List.of("h264", "aac")), probe.codecs.toString());
        // Two seconds were sent, and 0.4 s either way is accepted.
        assertEquals(2.0, probe.seconds, 0.4);
    }

    @Test
    void streamsAudioOnly() throws Exception
    {
        final Probe probe = publish(true, false, false);
        assertEquals(List.of("aac"), probe.codecs);
        assertEquals(2.0, probe.seconds, 0.4);
    }

    @Test
    void streamsVideoOnlyFromPictures() throws Exception
    {
        final Probe probe = publish(false, true, true);
        assertEquals(List.of("h264"), probe.codecs);
        assertEquals(2.0, probe.seconds, 0.4);
    }

    @Test
    void reconnectsWhenTheServerComesBack() throws Exception
    {
        try (NginxRtmp server = new NginxRtmp()) {
            final Host host = host();
            // The server records from the first keyframe after the reconnect, at x264's default interval
            host.make(config(false, true, text("uri", server.url("again"))), _dir.toFile());
            host.send("start", null);
            // Frames 0 to 29 (1 s) go out while connected, frames 30 to 74 (1.5 s) while the
            // server is down, and frames 75 to 224 (5 s) after it is back. The time stamps keep
            // rising across the outage.
            host.play(0, 30, false, true);
            server.stop();
            host.play(30, 45, false, true);
            server.start();
            // Publishing again truncates the recording: more than the first second in it came after
            // the reconnect, which leaves a few seconds of the five sent since.
            host.play(75, 150, false, true);
            host.send("stop", null);
            Thread.sleep(500);
            final Probe probe = Probe.of(server.recording("again"));
            assertEquals(List.of("h264"), probe.codecs);
            // Only the interval (2, 5] is accepted, not the full 7.5 seconds sent.
            assertTrue(probe.seconds > 2.0 && probe.seconds <= 5.0, "seconds: " + probe.seconds);
        }
    }

    /** The fewest connections to the port seen open in a few looks, 100 ms apart. */
    private static long connectionsTo(int port) throws Exception
    {
        // /proc/net/tcp lists each address as hex IP, a colon, then a 4-digit uppercase hex port.
        // Port 1935, for example, appears as ":078F".
        final String remote = String.format(":%04X", port);
        long fewest = Long.MAX_VALUE;
        // Takes five looks, sleeping 100 ms after each, and keeps the smallest count. A connection
        // is counted only if it was open in all five.
        for (int look = 0; look < 5; look++, Thread.sleep(100)) {
            // Field 2 is the remote address and field 3 the state, where "01" means ESTABLISHED.
            // The header line's fields do not end in a port, so it is filtered out.
            fewest = Math.min(fewest, Files.readAllLines(Path.of("/proc/net/tcp")).stream().map(line -> line.trim().split("\\s+"))
                    .filter(fields -> fields[2].endsWith(remote) && fields[3].equals("01")).count());
        }
        return fewest;
    }

    @Test
    void aConnectWhoseHeaderFailsLeavesNoConnectionOpen() throws Exception
    {
        try (NginxRtmp server = new NginxRtmp()) {
            final Host host = host();
            host.make(config(true, false, text("uri", server.url("restart"))), _dir.toFile());
            host.send("start", null);
            // The first start and stop leave the processor stopped before it is started again.
            host.send("stop", null);
            // Started again, each connect finds the encoder closed when it asks for the header
            host.send("start", null);
            // Gives the repeated connect attempts 2.5 s before connections are counted, while the
            // processor is still running.
            Thread.sleep(2500);
            final long open = connectionsTo(server.port());
            host.send("stop", null);
            assertEquals(0, open);
        }
    }

    @Test
    void verifyCredentialsPassesAgainstTheServerOnly() throws Exception
    {
        // ServerSocket(0) picks a free port, and closing it right away leaves nothing listening
        // there.
        try (NginxRtmp server = new NginxRtmp(); ServerSocket closed = new ServerSocket(0)) {
            final int port = closed.getLocalPort();
            closed.close();
            final Host host = host();
            host.make(config(true, false, text("uri", server.url("creds"))), _dir.toFile());
            assertEquals("PASS", ((RTMPDumpProcessor) host.processor()).verifyCredentials());
            host.make(config(true, false, text("uri", "rtmp://127.0.0.1:" + port + "/live/creds")), _dir.toFile());
            // A closed port fails the check.
            assertEquals("FAIL", ((RTMPDumpProcessor) host.processor()).verifyCredentials());
            host.make(config(true, false, text("uri", "rtmp://127.0.0.1:" + server.port() + "/nosuch/creds")), _dir.toFile());
            // The right server with an application it does not serve also fails. Each make()
            // replaces the host's processor, so each check runs on a new processor.
            assertEquals("FAIL", ((RTMPDumpProcessor) host.processor()).verifyCredentials());
        }
    }

    @Test
    void makeReadsTheUrlFromItsPartsAndKeys() throws Exception
    {
        final Map<String, Object> options = host().options(new AudioFormat(2, 48_000), new VideoFrame(640, 360, 30));
        assertTrue(((ElementContainer) options.get("audio")).getElement() instanceof AudioFormat);
        assertTrue(((ElementList<?>) options.get("preset_keyword")).getItems().contains("ULTRAFAST"));
        // The rate-control choices are compared in order.
        assertEquals(List.of("CQP", "CRF", "ABR"), ((ElementList<?>) options.get("rate_control")).getItems());
        assertTrue(options.keySet().containsAll(List.of("stream_information", "channels", "sample_rate", "tune_keyword",
                                                        "rate_control", "bitrate", "keyframe_interval", "crf", "max_bitrate")));

        final Host host = host();
        // The URL is joined from its parts: host with port, app name with its leading slash, and
        // stream key.
        assertEquals("rtmp://127.0.0.1:1936/live/key", url(host.make(config(true, false, text("host", "127.0.0.1:1936"),
                text("app_name", "/live"), text("stream_name_or_key", "key")), _dir.toFile())));
        // When the URI carries a port, "%i" in the stream name becomes 1.
        assertEquals("rtmp://ingest.kaltura.com:1935/app/stream1",
                     url(host.make(config(true, false, text("uri", "rtmp://ingest.kaltura.com:1935/app/stream%i")), _dir.toFile())));
        // When the URI has no port, 1935 is filled in and "%i" is left as it is.
        assertEquals("rtmp://host.ustream.tv:1935/app/stream%i",
                     url(host.make(config(true, false, text("uri", "rtmp://host.ustream.tv/app/stream%i")), _dir.toFile())));

        // The legacy key is read only without the current one.
        final Map<String, Object> legacy = config(false, true, text("uri", "rtmp://127.0.0.1/live/x"));
        legacy.put("Rate Control", "NOPE");
        // "NOPE" is not a rate-control value, so the legacy key is read and make() fails while
        // "rate_control" is absent.
        assertThrows(IllegalArgumentException.class, () -> host.make(legacy, _dir.toFile()));
        legacy.put("rate_control", "CRF");
        legacy.put("Keyframe Interval", "5");
        // Once "rate_control" is present, the legacy "Rate Control" entry is ignored and make()
        // succeeds, even with the legacy "Keyframe Interval" also set.
        host.make(legacy, _dir.toFile());

        // The channel count and sample rate picked in the options win over the audio element's.
        final Map<String, Object> picked = config(true, false, text("uri", "rtmp://127.0.0.1/live/x"));
        picked.put("channels", 2);
        picked.put("sample_rate", 48_000);
        final RTMPStreamingPlugin.AACEncoderConfig audio =
                (RTMPStreamingPlugin.AACEncoderConfig) field(host.make(picked, _dir.toFile()), "_audioConfig");
        // The chosen 2 channels at 48 kHz replace the audio element's 1 channel at 44.1 kHz.
        assertEquals(List.of(2, 48_000), List.of(audio.getNumbChannels(), audio.getSampleRate()));

        // Without a "uri" or a "host", make() fails.
        assertThrows(RuntimeException.class, () -> host.make(config(true, true, text("app_name", "live")), _dir.toFile()));
        // With neither audio nor video configured, make() also fails.
        assertThrows(RuntimeException.class, () -> host.make(config(false, false, text("uri", "rtmp://127.0.0.1/live/x")), _dir.toFile()));
    }
}
