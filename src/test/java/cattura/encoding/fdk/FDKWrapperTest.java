/*
 * Encodes one second of a 440 Hz sine through FDKWrapper. encodeSecond feeds it in chunks of one
 * input frame and copies each returned native buffer through AACUtil before freeing it. The cases
 * check three things: raw frames and the two-byte config when a global header is requested, ADTS
 * framing without one, and what happens with an unsupported sample rate, the floor bitrate table,
 * and closing twice.
 */
package cattura.encoding.fdk;

import cattura.utils.aac.AACUtil;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FDKWrapperTest
{
    private static final Logger LOGGER = Logger.getLogger(FDKWrapperTest.class.getName());

    /** One second of a 440 Hz sine, 44.1 kHz mono 16-bit little-endian. */
    private static byte[] sineSecond()
    {
        // 44,100 samples at 2 bytes each make 88,200 bytes; the amplitude is 10,000.
        final byte[] pcm = new byte[44_100 * 2];
        for (int i = 0; i < 44_100; i++) {
            final short s = (short) (10_000 * Math.sin(2 * Math.PI * 440 * i / 44_100.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static byte[] read(long address)
    {
        // get_len gives the byte length of the native buffer at the address. get_data copies it
        // into the array and returns the count, which has to match.
        final byte[] data = new byte[(int) AACUtil.get_len(address, LOGGER)];
        assertEquals(data.length, AACUtil.get_data(address, data, LOGGER));
        return data;
    }

    /** Encodes in chunks of one frame of input, as the callers do, and returns the frames. */
    private static List<byte[]> encodeSecond(FDKWrapper fdk)
    {
        final byte[] pcm = sineSecond();
        // With 2-byte samples this is 1024 samples, or 2048 bytes, as the first test asserts.
        final long chunk = fdk.getExpectedInLenB(2);
        final List<byte[]> frames = new ArrayList<>();
        // 88,200 bytes are 43 full chunks of 2048 (88,064 bytes) plus a 136-byte remainder, which
        // Math.min passes as the last, shorter chunk.
        for (long pos = 0; pos < pcm.length; pos += chunk) {
            final long address = fdk.encode(pcm, 2, pos, Math.min(chunk, pcm.length - pos));
            assertTrue(address >= 0);
            // An address of 0 means the call produced no frame, so it is skipped. Only positive
            // addresses are read and then freed with free_aac_data.
            if (address == 0) continue;
            frames.add(read(address));
            AACUtil.free_aac_data(address);
        }
        return frames;
    }

    @Test
    void encodesOneSecondOfSineToAacFramesWithTheirConfig()
    {
        final FDKWrapper fdk = new FDKWrapper(128_000, true, 44_100, 1, LOGGER);
        try {
            assertEquals(1024 * 2, fdk.getExpectedInLenB(2));
            final List<byte[]> frames = encodeSecond(fdk);
            // Allows one frame either way around the 43 full input chunks and the remainder.
            assertTrue(frames.size() >= 42 && frames.size() <= 44, "frames: " + frames.size());
            for (byte[] frame : frames) {
                // A raw access unit here must not begin with 0xFF, the first byte of an ADTS sync
                // word.
                assertTrue(frame.length > 0 && (frame[0] & 0xFF) != 0xFF, "raw access units, no ADTS");
            }
            final long header = fdk.getHeaderAddress();
            // AudioSpecificConfig: AAC-LC (2), 44100 Hz (index 4), 1 channel
            assertArrayEquals(new byte[]{0x12, 0x08}, read(header));
            // The header has its own free function, separate from free_aac_data.
            AACUtil.free_aac_header(header);
            assertArrayEquals(new byte[]{0x12, 0x08}, fdk.getInfo());
        } finally {
            fdk.close();
        }
    }

    @Test
    void withoutGlobalHeaderTheFramesAreAdts()
    {
        // Without a global header, the assertions below expect each frame to carry its own ADTS
        // header.
        final FDKWrapper fdk = new FDKWrapper(-1, false, 44_100, 1, LOGGER);
        try {
            final List<byte[]> frames = encodeSecond(fdk);
            assertTrue(frames.size() >= 42);
            for (byte[] frame : frames) {
                // These two checks cover the 12-bit sync word 0xFFF, which spans byte 0 and the
                // high nibble of byte 1.
                assertEquals(0xFF, frame[0] & 0xFF);
                assertEquals(0xF0, frame[1] & 0xF0);
                // The ADTS frame length has 13 bits: the low 2 bits of byte 3, all of byte 4 and
                // the top 3 bits of byte 5. It includes the header, so it equals the whole frame's
                // size.
                final int frameLength = ((frame[3] & 0x03) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xFF) >> 5);
                assertEquals(frame.length, frameLength);
            }
        } finally {
            fdk.close();
        }
    }

    @Test
    void failsToOpenForAnUnsupportedSampleRate()
    {
        assertThrows(RuntimeException.class, () -> new FDKWrapper(128_000, true, 12_345, 1, LOGGER));
    }

    @Test
    void floorBitrateFollowsTheTableAndIsMinusOneForUnlistedRates()
    {
        // The floor is 56 kbps for mono and 112 for stereo at 44.1 kHz. A rate missing from the
        // table, such as 8 kHz, gives -1.
        assertEquals(56, FDKWrapper.floorAACLCBitrateKbps(44_100, 1));
        assertEquals(112, FDKWrapper.floorAACLCBitrateKbps(44_100, 2));
        assertEquals(-1, FDKWrapper.floorAACLCBitrateKbps(8_000, 1));
    }

    @Test
    void secondCloseIsQuietAndEncodeAfterCloseThrows()
    {
        final FDKWrapper fdk = new FDKWrapper(128_000, true, 44_100, 1, LOGGER);
        fdk.close();
        // A second close must not throw, and awaitClose must return afterwards.
        fdk.close();
        fdk.awaitClose();
        // 2048 bytes is one frame of input, so only the closed state can cause the exception.
        assertThrows(IllegalStateException.class, () -> fdk.encode(new byte[2048], 2));
    }
}
