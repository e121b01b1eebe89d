/*
 * Tests the x264 wrapper through its native output. Each test opens an encoder at a given size and
 * rate, feeds it pictures from frame(), and reads the results back through the messages H264Util
 * prints into a recording logger. The tests cover the SPS/PPS header, IDR placement, B-frame
 * timelines, keyframe interval, a size mismatch and a bad preset. Every address the encoder
 * returns is printed first and then freed. Every encoder that opens is closed in a finally block.
 */
package cattura.encoding.x264;

import cattura.utils.h264.H264Util;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class X264WrapperTest
{
    /**
     * Every test but the size refusal encodes at this size, and frame() draws pictures of it, so
     * the two always match.
     */
    private static final Dimension SIZE = new Dimension(320, 240);

    /** A logger whose messages are kept, to read what H264Util.pprint_* print. */
    private static Logger recording(List<String> lines)
    {
        final Logger logger = Logger.getAnonymousLogger();
        // Without this the captured messages would also reach the parent handlers; only the added
        // handler sees them.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {lines.add(record.getMessage());}
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private static IVideoPicture frame(int i)
    {
        // The picture is a 60×60 orange square on black whose left edge moves 6 pixels per index
        // (frame 5 starts at x 30), so consecutive pictures differ and the encoder has motion to
        // code.
        final BufferedImage image = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(i * 6, 80, 60, 60);
        g.dispose();
        return ConverterFactory.createConverter(image, IPixelFormat.Type.YUV420P).toPicture(image, i * 33_333L);
    }

    /** Encodes n frames at 30 fps in milliseconds and returns the NALUS lines pprint gave. */
    private static List<String> encode(X264Wrapper x264, int n)
    {
        final List<String> lines = new ArrayList<>();
        final Logger logger = recording(lines);
        for (int i = 0; i < n; i++) {
            final IVideoPicture picture = frame(i);
            // Frame i gets i·1000/30 ms, so frame 1 is at 33 ms and frame 3 at 100 ms; the
            // picture's own timestamp is not used.
            final long address = x264.encode(picture.getMyCPtr(), i * 1000L / 30, X264Wrapper.OUTPUT_TYPE.H264_NALUS);
            picture.delete();
            assertTrue(address >= 0);
            // A zero address means the encoder gave no output for this picture yet; a negative one
            // has already failed the assertion above.
            if (address == 0) continue;
            H264Util.pprint_NALUS(address, logger);
            H264Util.free_NALUS(address);
        }
        return lines;
    }

    private static long keyframes(List<String> lines)
    {
        // Counts pictures whose summary line marks a keyframe; unit lines and pictures without the
        // mark are not counted.
        return lines.stream().filter(l -> l.startsWith("NALUS:") && l.endsWith("keyframe 1")).count();
    }

    @Test
    void encodesPicturesToNalUnitsStartingWithAnIdrAfterSpsAndPps()
    {
        final X264Wrapper x264 = new X264Wrapper(SIZE, 30, 1, 1_000, new X264Config.LIVE_STREAMING_LOW(), new X264Params(), Logger.getAnonymousLogger());
        try {
            final List<String> header = new ArrayList<>();
            final long headerAddress = x264.getHeaderAddress();
            H264Util.pprint_NALUS(headerAddress, recording(header));
            H264Util.free_NALUS(headerAddress);
            // The header must be exactly two NAL units, SPS (type 7) first and PPS (type 8)
            // second.
            assertTrue(header.get(0).startsWith("NALUS: 2 units"), header.toString());
            assertTrue(header.get(1).contains("type 7") && header.get(2).contains("type 8"), header.toString());

            final List<String> lines = encode(x264, 40);
            final List<String> pictures = lines.stream().filter(l -> l.startsWith("NALUS:")).toList();
            assertEquals(40, pictures.size()); // zerolatency holds no picture back
            assertTrue(pictures.get(0).endsWith("keyframe 1"), pictures.get(0));
            assertTrue(lines.stream().anyMatch(l -> l.contains("type 5")), "an IDR slice");
            // With default parameters, the IDR at the start is the only keyframe among these 40
            // pictures.
            assertEquals(1, keyframes(lines));

            final IVideoPicture picture = frame(41);
            // RAW output returns one payload instead of a unit list, so it has its own printer and
            // free function.
            final long raw = x264.encode(picture.getMyCPtr(), 41 * 1000L / 30, X264Wrapper.OUTPUT_TYPE.RAW);
            picture.delete();
            final List<String> payload = new ArrayList<>();
            H264Util.pprint_NALU_payload(raw, recording(payload));
            H264Util.free_NALU_payload(raw);
            assertTrue(payload.get(0).startsWith("NALU payload:"), payload.toString());
        } finally {
            x264.close();
        }
    }

    @Test
    void withBFramesTheFirstDtsIsZeroAndAnEarlierPtsStartsANewTimeLineAtAnIdr()
    {
        final X264Config config = new X264Config.LIVE_STREAMING_LOW();
        // The test relies on the high profile and film tune to bring in B-frames. The encoder may
        // then hold pictures back, which encode() handles by skipping zero addresses.
        config.setProfileLabel("high");
        config.setTuneLabel("film");
        final X264Wrapper x264 = new X264Wrapper(SIZE, 30, 1, 1_000, config, null, Logger.getAnonymousLogger());
        try {
            // The second pass restarts timestamps at 0, earlier than the last ones sent, and must
            // again begin with a keyframe at dts 0.
            for (int timeLine = 0; timeLine < 2; timeLine++) {
                final String first = encode(x264, 40).stream().filter(l -> l.startsWith("NALUS:")).findFirst().orElseThrow();
                assertTrue(first.contains("dts 0,") && first.endsWith("keyframe 1"), first);
            }
        } finally {
            x264.close();
        }
    }

    @Test
    void maximumKeyframeIntervalSetsHowOftenKeyframesCome()
    {
        final X264Params params = new X264Params();
        params.setKeyintMax(10);
        final X264Wrapper x264 = new X264Wrapper(SIZE, 30, 1, 1_000, new X264Config.LIVE_STREAMING_LOW(), params, Logger.getAnonymousLogger());
        try {
            // A maximum interval of 10 puts keyframes at frames 0, 10, 20 and 30 of the 40.
            assertEquals(4, keyframes(encode(x264, 40)));
        } finally {
            x264.close();
        }
    }

    @Test
    void refusesAPictureOfAnotherSize()
    {
        final X264Wrapper x264 = new X264Wrapper(new Dimension(160, 120), 30, 1, 1_000, null, null, Logger.getAnonymousLogger());
        final IVideoPicture picture = frame(0);
        try {
            // The encoder is opened for 160×120 but frame() builds 320×240 pictures, so encode
            // must return a negative value.
            assertTrue(x264.encode(picture.getMyCPtr(), 0, X264Wrapper.OUTPUT_TYPE.H264_NALUS) < 0);
        } finally {
            picture.delete();
            x264.close();
        }
    }

    @Test
    void unknownPresetFailsToOpen()
    {
        final X264Config config = new X264Config.LIVE_STREAMING_LOW();
        config.setPresetLabel("nope");
        // An unrecognised preset makes the constructor itself throw, so there is no wrapper to
        // close.
        assertThrows(RuntimeException.class, () -> new X264Wrapper(SIZE, 30, 1, 1_000, config, null, Logger.getAnonymousLogger()));
    }
}
