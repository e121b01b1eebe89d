/*
 * Records through the Xuggle writer plug-in, via the example Host, and checks the resulting files
 * with Probe, ffprobe and ffmpeg. Cases cover video from images or IVideoPictures, audio from byte
 * chunks or IAudioSamples, both together, pausing, sub-folders, mixed picture sizes and bitrate
 * limits. record() sends 60 frames (2 s) of test packets, stops, waits for TERMINATED, and returns
 * the one MediaAsset the processor dispatched. Other cases look at the options offered, a filename
 * outside the output directory, direct use of XugglerMediaWriter and its audio coder, and preset
 * validation.
 */
package cattura.encoding.writer;

import cattura.encoding.writer.util.Configuration;
import cattura.example.Host;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.testing.Probe;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.media.xuggler.utilities.XugglerImageUtilities;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.elements.AudioFormat;
import com.cattura.share.processor.data_provider.elements.Group;
import com.cattura.share.processor.data_provider.elements.MediaAsset;
import com.cattura.share.processor.data_provider.elements.Metadata;
import com.cattura.share.processor.data_provider.elements.Range;
import com.cattura.share.processor.data_provider.elements.VideoFrame;
import com.cattura.share.processor.data_provider.forms.ElementContainer;
import com.cattura.share.processor.data_provider.forms.ElementList;
import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XuggleWriterPluginTest
{
    @TempDir
    Path _dir;

    /** The height of the pictures record() sends; the writer takes 240. */
    private int _pictureHeight = 240;

    private Host host()
    {
        return new Host(new XuggleWriterPlugin(), _dir.toFile(), _dir.toFile());
    }

    /** The chunk-th 100 ms of the example's tone as IAudioSamples. */
    private static IAudioSamples samples(int chunk)
    {
        final byte[] pcm = Host.tone(chunk).data;
        // 8820 bytes of 16-bit mono give 4410 samples.
        final int n = pcm.length / 2;
        final IAudioSamples samples = IAudioSamples.make(IBuffer.make(null, pcm, 0, pcm.length), 1, IAudioSamples.Format.FMT_S16);
        // The time stamp is in microseconds: chunk 3, for example, is 3 * 4410 * 1,000,000 /
        // 44,100 = 300,000 µs, or 300 ms, matching the byte chunks' stamps.
        samples.setComplete(true, n, 44_100, 1, IAudioSamples.Format.FMT_S16, chunk * n * 1_000_000L / 44_100);
        return samples;
    }

    /** What the command prints. */
    private static byte[] output(String... command) throws Exception
    {
        final Process process = new ProcessBuilder(command).start();
        // Standard output is read to the end before waitFor, so the child cannot stall on a full
        // pipe. The exit code is not checked.
        final byte[] out = process.getInputStream().readAllBytes();
        process.waitFor();
        return out;
    }

    /** Audio is byte chunks, or with audioSamples IAudioSamples; pausing halfway keeps recording. */
    private MediaAsset record(Host host, Map<String, Object> config, boolean audio, boolean images, boolean pictures) throws Exception
    {
        // Defaults: byte-chunk audio, no pausing, and one Packets per packet.
        return record(host, config, audio, images, pictures, false, false, false);
    }

    /** With combined, the packets of one frame go out together in one Packets. */
    private MediaAsset record(Host host, Map<String, Object> config, boolean audio, boolean images, boolean pictures,
                              boolean audioSamples, boolean pause, boolean combined) throws Exception
    {
        final File work = _dir.resolve("work").toFile();
        work.mkdirs();
        host.make(config, work);
        host.send("start", null);
        // 60 frames at 30 fps make 2 seconds of input.
        for (int i = 0; i < 60; i++) {
            final Duration at = Duration.ofMillis(i * 1000L / 30);
            final List<Packet<?>> packets = new ArrayList<>();
            if (images) packets.add(new Packet<>(Host.testPicture(i, 320, 240), Packet.Type.VIDEO, at, Set.of("screen")));
            if (pictures) { // not copied, so pictures keep their own time stamp
                final IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage(
                        Host.testPicture(i, 320, _pictureHeight), IPixelFormat.Type.YUV420P).or(null);
                // Stamped in microseconds with the same time as its packet.
                picture.setComplete(true, IPixelFormat.Type.YUV420P, 320, _pictureHeight, at.toNanos() / 1000);
                packets.add(new Packet<>(picture, Packet.Type.VIDEO, at, Set.of("camera")));
            }
            // Every third frame carries a 100 ms chunk, so the chunks follow each other without
            // gaps.
            if (audio && i % 3 == 0) packets.add(new Packet<>(Host.tone(i / 3), Packet.Type.AUDIO, at, Set.of("mic")));
            if (audioSamples && i % 3 == 0) packets.add(new Packet<>(samples(i / 3), Packet.Type.AUDIO, at, Set.of("mic")));
            if (combined) host.output(Packets.of(packets.toArray(new Packet<?>[0])));
            else for (Packet<?> packet : packets) host.output(Packets.of(packet));
            // The pause comes after frame 30 has been sent. Frames keep arriving afterwards, and
            // the video test still expects 2 s in the file.
            if (pause && i == 30) {
                host.send("pause", null);
                assertTrue(host.processor().getState().isAny(Processor.STATE.TYPE.PAUSED));
            }
            Thread.sleep(33);
        }
        host.send("stop", null);
        // Waits at most 200 × 50 ms = 10 s for TERMINATED.
        for (int i = 0; i < 200 && !host.processor().getState().isAny(Processor.STATE.TYPE.TERMINATED); i++) Thread.sleep(50);
        assertTrue(host.processor().getState().isAny(Processor.STATE.TYPE.TERMINATED));
        // A second "stop" after termination; the checks below still expect SUCCEEDED and exactly
        // one dispatched asset.
        host.send("stop", null);
        Thread.sleep(1500);
        assertEquals(Processor.STATUS.TYPE.SUCCEEDED, host.processor().getStatus().getType());
        // Exactly one MediaAsset has to have been dispatched.
        assertEquals(1, host.dispatched().size());
        return (MediaAsset) host.dispatched().get(0);
    }

    @Test
    void recordsVideoOnlyFromImagesAndPausingKeepsRecording() throws Exception
    {
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "video", "video", new VideoFrame(320, 240, 30), "preset_keyword", "ultrafast"));
        final Host host = host();
        // Images, with a pause at frame 30, each packet sent on its own.
        final MediaAsset asset = record(host, config, false, true, false, false, true, false);
        final Probe probe = Probe.of(asset.getFile().toPath());
        assertEquals(List.of("h264"), probe.codecs);
        assertEquals(320, probe.width);
        assertEquals(240, probe.height);
        assertEquals(2.0, probe.seconds, 0.3);
        // The asset's own duration has to agree with the file's, within 300 ms.
        assertEquals(2000, asset.getDuration().toMillis(), 300);
        assertTrue(asset.getFile().getName().endsWith(".mp4") && asset.getFile().length() > 0);
        // The registered output points to the same file as the dispatched asset.
        assertEquals(asset.getFile().getAbsolutePath(), ((MediaAsset) host.outputs().get(0)).getFile().getAbsolutePath());
    }

    @Test
    void recordsVideoOnlyFromPictures() throws Exception
    {
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "pictures", "video", new VideoFrame(320, 240, 30)));
        final Probe probe = Probe.of(record(host(), config, false, false, true).getFile().toPath());
        assertEquals(List.of("h264"), probe.codecs);
        assertEquals(2.0, probe.seconds, 0.3);
    }

    @Test
    void recordsAudioOnly() throws Exception
    {
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "audio", "audio", new AudioFormat(1, 44_100)));
        final MediaAsset asset = record(host(), config, true, false, false);
        // An audio-only recording gets the .m4a extension.
        assertTrue(asset.getFile().getName().endsWith(".m4a"));
        final Probe probe = Probe.of(asset.getFile().toPath());
        assertEquals(List.of("aac"), probe.codecs);
        assertEquals(2.0, probe.seconds, 0.3);
        // 20 chunks of 4410 samples are 88,200 samples, and 88,200 / 1024 ≈ 86.1 frames; 3 either
        // way is accepted.
        assertEquals(20 * 4410 / 1024.0, probe.packets.get(0), 3); // every 1024-sample frame of the 2 s sent
        // Each frame starts where the one before it ends
        final String[] times = new String(output("ffprobe", "-v", "error", "-show_entries", "packet=pts_time", "-of", "csv=p=0",
                                                 asset.getFile().toString())).trim().split("[,\\s]+");
        for (int i = 1; i < times.length; i++)
            assertEquals(1024 / 44_100.0, Double.parseDouble(times[i]) - Double.parseDouble(times[i - 1]), 0.001, times[i]);
    }

    @Test
    void recordsAudioAndVideoSentTogetherIntoAFolder() throws Exception
    {
        // The slash in the filename puts the file in a "clips" sub-folder.
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "clips/av", "audio", new AudioFormat(1, 44_100),
                                                                "video", new VideoFrame(320, 240, 30)));
        final MediaAsset asset = record(host(), config, true, false, true, false, false, true);
        assertEquals("clips", asset.getFile().getParentFile().getName());
        final Probe probe = Probe.of(asset.getFile().toPath());
        assertEquals(List.of("h264", "aac"), probe.codecs);
        assertEquals(60, probe.packets.get(0)); // every picture, though each Packets went to both encoders
        assertEquals(2.0, probe.seconds, 0.3);
    }

    @Test
    void aPictureOfAnotherSizeGivesWayToTheImageBesideIt() throws Exception
    {
        // The 320x480 pictures arrive in the same Packets as the 320x240 images.
        _pictureHeight = 480;
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "mixed", "video", new VideoFrame(320, 240, 30)));
        final File file = record(host(), config, false, true, true, false, false, true).getFile();
        assertEquals(60, Probe.of(file.toPath()).packets.get(0));
        // The image's orange square, at the left halfway down, where the taller picture has none
        final byte[] gray = output("ffmpeg", "-v", "error", "-i", file.toString(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        // Row 120, column 20 lies in frame 0's square, which spans x 0 to 39 and y 100 to 139 (240
        // / 2 - 20 = 100). A luma above 128 means the orange square is there, not the dark
        // background.
        assertTrue((gray[120 * 320 + 20] & 0xff) > 128, "luma " + (gray[120 * 320 + 20] & 0xff));
    }

    @Test
    void theAudioCoderRefusesAForeignFormatAndAnUnsetConfigurationStaysTheWritersOwn() throws Exception
    {
        // An AAC, mono, 44.1 kHz m4a writer built directly, without the plug-in.
        final XugglerMediaWriter writer = new XugglerMediaWriter("a", _dir.toString(), "forced", "m4a", ICodec.ID.CODEC_ID_AAC, 1, 44_100);
        assertTrue(writer.configure());
        // The writer's private audio coder is read by reflection.
        final Field encoder = XugglerMediaWriter.class.getDeclaredField("_aEncoder");
        encoder.setAccessible(true);
        final byte[] pcm = Host.tone(0).data;
        final javax.sound.sampled.AudioFormat stereo = new javax.sound.sampled.AudioFormat(48_000, 16, 2, true, false);
        // The chunk claims 48 kHz stereo against the writer's 44.1 kHz mono, so forceEncode
        // returns false.
        assertFalse(((AudioStreamCoder) encoder.get(writer)).forceEncode(Packets.of(new Packet<>(
                new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(pcm, stereo), Packet.Type.AUDIO, Duration.ZERO, Set.of("mic")))));
        writer.shutdown();

        final XugglerMediaWriter.Configuration unset = new XugglerMediaWriter.Configuration();
        unset.setTargetFPS(10);
        // A Configuration with only a target frame rate set is enough to configure a writer.
        new XugglerMediaWriter(unset).configure();
        assertFalse(XugglerMediaWriter.Configuration.Option.INVALID.isLocked());
        // The shared INVALID option stays unlocked and keeps 22.0, not the 10 fps set on the unset
        // configuration.
        assertEquals(22.0, XugglerMediaWriter.Configuration.Option.INVALID.getTargetFPS());
    }

    /** A range of the options form, as the user set it. */
    private static Range range(String id, int value) throws ReflectiveOperationException
    {
        // The range spans 250 to 15000. Its private value is set by reflection, as if a user had
        // moved it, and its ID names the option it fills.
        final Range range = new Range(250, 15000);
        range.setID(id);
        final Field field = Range.class.getDeclaredField("_value");
        field.setAccessible(true);
        field.setInt(range, value);
        return range;
    }

    @Test
    void bitrateLimitsReachTheEncoderInBits() throws Exception
    {
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "limited", "video", new VideoFrame(320, 240, 30),
                "bitrate_limiting", Group.of(range("max_bitrate_in_kb", 1000), range("bitrate_buffer_in_kb", 3000))));
        // Read as ISO-8859-1 so that each byte becomes one character, letting the settings string
        // x264 writes into the stream be found with contains().
        String x264Settings = Files.readString(record(host(), config, false, true, false).getFile().toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(x264Settings.contains("vbv_maxrate=1000 vbv_bufsize=3000"));

        config.remove("bitrate_limiting");
        config.put("max_bitrate", 3000);
        x264Settings = Files.readString(record(host(), config, false, true, false).getFile().toPath(), StandardCharsets.ISO_8859_1);
        // A maximum of 3000 on its own leads to a buffer of 6000, twice the maximum.
        assertTrue(x264Settings.contains("vbv_maxrate=3000 vbv_bufsize=6000"));
    }

    @Test
    void recordsAudioSamplesWithVideo() throws Exception
    {
        final Map<String, Object> config = new HashMap<>(Map.of("filename", "samples", "audio", new AudioFormat(1, 44_100),
                                                                "video", new VideoFrame(320, 240, 30)));
        // IAudioSamples audio alongside images, each packet sent on its own.
        final Probe probe = Probe.of(record(host(), config, false, true, false, true, false, false).getFile().toPath());
        assertTrue(probe.codecs.containsAll(List.of("h264", "aac")), probe.codecs.toString());
        assertEquals(2.0, probe.seconds, 0.3);
    }

    @Test
    void optionsOfferTheInputsOutputsPresetsAndRates() throws Exception
    {
        final Map<String, Object> options = host().options(new AudioFormat(1, 44_100), new VideoFrame(320, 240, 30));
        assertTrue(((ElementContainer) options.get("audio")).getElement() instanceof AudioFormat);
        assertTrue(((ElementContainer) options.get("video")).getElement() instanceof VideoFrame);
        assertEquals("mp4", ((Metadata) ((ElementList<?>) options.get("output")).getItems().get(0)).get("extension"));
        assertTrue(((ElementList<?>) options.get("preset_keyword")).getItems().contains("ultrafast"));
        assertEquals(List.of("CBR", "VBR", "ABR", "CRF"), ((ElementList<?>) options.get("rate_control")).getItems());
        assertTrue(options.keySet().containsAll(List.of("filename", "preset", "tune_keyword", "bitrate_limiting",
                                                        "rate_control", "bitrate", "keyframe_interval", "crf")));
        // With only a VideoFrame upstream, the first output offered uses the x264 video codec.
        assertEquals(List.of("x264"), List.of(((Metadata) ((ElementList<?>) host().options(new VideoFrame(320, 240, 30))
                .get("output")).getItems().get(0)).get("video_codec")));
    }

    @Test
    void aFilenameOutsideTheOutputDirectoryMakesTheInvalidProcessor() throws Exception
    {
        final Processor<?, ?> processor = host().make(Map.of("filename", "../escape", "video", new VideoFrame(320, 240, 30)), _dir.toFile());
        assertEquals(Processor.Factory.Option.INVALID.name(), processor.getPluginID());
        // The invalid processor is already TERMINATED when make() returns.
        assertTrue(processor.getState().isAny(Processor.STATE.TYPE.TERMINATED));
    }

    @Test
    void validatePresetReportsGoodAndBadPropertiesOrTheError()
    {
        final XuggleWriterPlugin plugin = (XuggleWriterPlugin) host().factory();
        // "preset" and "g" are accepted. "not_an_option" is unknown and "bf" has a non-numeric
        // value, so both are reported as invalid.
        final Configuration.PresetValidationResult result = plugin.validatePreset("preset=ultrafast\ng=30\nnot_an_option=1\nbf=many");
        assertEquals(Set.of("preset", "g"), result.getValidParameters().keySet());
        assertEquals(Set.of("not_an_option", "bf"), result.getInvalidParameters().keySet());
        // An invalid entry keeps the raw value it was given.
        assertEquals("many", result.getInvalidParameters().get("bf").getValue());

        final Configuration.PresetValidationResult broken = plugin.validatePreset("x=\\uZZZZ");
        // A backslash-u escape with non-hex digits makes parsing fail, so neither map gets any
        // entries and the message carries the error.
        assertTrue(broken.getValidParameters().isEmpty() && broken.getInvalidParameters().isEmpty());
        assertTrue(broken.getMessage().contains("Malformed"), broken.getMessage());
    }
}
