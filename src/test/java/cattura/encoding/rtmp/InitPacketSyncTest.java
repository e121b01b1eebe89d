/*
 * Checks how InitPacketSync lines up the first audio and video packets. Whichever stream arrives
 * first sets the start time; the other is padded with silence or a picture, or cut or dropped,
 * through the Handler. Handler calls are recorded as strings in _sent, with times in milliseconds.
 * Audio arrives in 8820-byte chunks, 100 ms of 44.1 kHz 16-bit mono, and is measured in 2048-byte
 * units of one AAC input frame.
 */
package cattura.encoding.rtmp;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InitPacketSyncTest
{
    private static final AudioFormat PCM = new AudioFormat(44_100, 16, 1, true, false);
    private static final int UNIT_B = 2048; // one AAC frame of 16-bit mono input
    /**
     * Nanoseconds per millisecond; time stamps go in as nanoseconds and are printed as
     * milliseconds.
     */
    private static final long MS = 1_000_000;

    /**
     * Starts empty in each test, because JUnit creates a new instance per test method.
     */
    private final List<String> _sent = new ArrayList<>();

    private InitPacketSync sync()
    {
        // Both streams are enabled, with 320x240 YUV420P pictures. The handler records each call
        // instead of sending anything.
        final InitPacketSync sync = new InitPacketSync(true, true, 320, 240, IPixelFormat.Type.YUV420P, Logger.getAnonymousLogger(),
            new InitPacketSync.Handler() {
                @Override
                public void transmitAudio(byte[] buf, AudioFormat fmt, long tsNanos, int offset, boolean isFlushing)
                {
                    _sent.add("audio " + buf.length + " B from " + offset + " at " + tsNanos / MS);
                }

                @Override
                public void transmitVideo(IVideoPicture picture, long tsNanos, boolean isFlushing)
                {
                    assertNotNull(picture);
                    _sent.add("picture at " + tsNanos / MS);
                }
            });
        // The sync is reset before first use.
        sync.reset();
        return sync;
    }

    @Test
    void videoFirstGetsSilenceBeforeTheAudio()
    {
        final InitPacketSync sync = sync();
        assertTrue(sync.assure1stPktInSync(1000 * MS));
        // 100 ms of audio later: four whole AAC frames (92.9 ms) of silence from the video on
        assertTrue(sync.assure1stPktInSync(1100 * MS, new byte[8820], UNIT_B, PCM));
        // 100 ms is 4410 samples, which makes 4 whole 1024-sample frames (4096 samples) with 314
        // samples left over. So 4 * 2048 = 8192 bytes of silence go out from offset 0, stamped at
        // the picture's 1000 ms.
        assertEquals(List.of("audio " + 4 * UNIT_B + " B from 0 at 1000"), _sent);
        // The video's time becomes the stream's start.
        assertEquals(1000 * MS, sync.initTimestampNs());
        sync.cleanup();
    }

    @Test
    void audioFirstGetsTheFabricatedPicture()
    {
        final InitPacketSync sync = sync();
        assertTrue(sync.assure1stPktInSync(1000 * MS, new byte[8820], UNIT_B, PCM));
        assertTrue(sync.assure1stPktInSync(1050 * MS));
        // The picture is stamped at the audio's 1000 ms, not at its own 1050 ms.
        assertEquals(List.of("picture at 1000"), _sent);
        // Synced: later packets pass as they are.
        assertTrue(sync.assure1stPktInSync(1100 * MS, new byte[8820], UNIT_B, PCM));
        assertEquals(1, _sent.size());
        sync.cleanup();
    }

    @Test
    void earlyPacketsOfTheOtherStreamAreDroppedOrCut()
    {
        final InitPacketSync audioFirst = sync();
        assertTrue(audioFirst.assure1stPktInSync(1000 * MS, new byte[8820], UNIT_B, PCM));
        // Video stamped before the audio's start is rejected, and nothing is sent.
        assertFalse(audioFirst.assure1stPktInSync(900 * MS));
        audioFirst.cleanup();

        final InitPacketSync videoFirst = sync();
        assertTrue(videoFirst.assure1stPktInSync(1000 * MS));
        // 100 ms of audio that ends before the first picture
        assertFalse(videoFirst.assure1stPktInSync(850 * MS, new byte[8820], UNIT_B, PCM));
        assertTrue(_sent.isEmpty());
        // 100 ms of audio from 80 ms before it: the three whole AAC frames before the picture are skipped
        assertFalse(videoFirst.assure1stPktInSync(920 * MS, new byte[8820], UNIT_B, PCM));
        // 80 ms is 3528 samples, which holds 3 whole frames (3072 samples). So the full 8820-byte
        // buffer goes out starting at offset 3 * 2048 = 6144, stamped at 1000 ms. The call still
        // returns false, since the handler has already sent the remainder.
        assertEquals(List.of("audio 8820 B from " + 3 * UNIT_B + " at 1000"), _sent);
        videoFirst.cleanup();
    }
}
