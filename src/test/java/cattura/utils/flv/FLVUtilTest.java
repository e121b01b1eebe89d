/*
 * Checks the FLV writer helpers byte for byte against a 64-byte native buffer, then the length
 * calculators and the timestamp converters. Each writer takes a raw address and returns how many
 * bytes it wrote. read() copies from the buffer's start, so each check sees what the last call
 * wrote over earlier output.
 */
package cattura.utils.flv;

import org.bytedeco.javacpp.BytePointer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FLVUtilTest
{
    private static byte[] bytes(int... values)
    {
        final byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] read(BytePointer p, int len)
    {
        final byte[] out = new byte[len];
        // Rewinding to position 0 makes every read start at the buffer's beginning.
        p.position(0).get(out);
        return out;
    }

    @Test
    void writersProduceTheFlvBytes()
    {
        try (BytePointer p = new BytePointer(64); BytePointer src = new BytePointer(bytes(0x67, 0x64, 0x00, 0x1F, 0xAC))) {
            assertEquals(9, FLVUtil.write_flv_file_header(p.address(), true, true));
            assertArrayEquals(bytes('F', 'L', 'V', 1, 0x05, 0, 0, 0, 9), read(p, 9));
            FLVUtil.write_flv_file_header(p.address(), false, true);
            // The fifth header byte carries the audio and video flags; without audio only the
            // video bit remains.
            assertEquals(0x01, read(p, 5)[4]);

            // timestamp 0x01020304 ms: lower 24 bits, then the extended byte
            assertEquals(11, FLVUtil.write_flv_tag_header(p.address(), false, 300, 0x01020304L));
            // After tag type 9, data size 300 is written big-endian in three bytes as 0, 1, 44
            // (1·256 + 44).
            assertArrayEquals(bytes(9, 0, 1, 44, 2, 3, 4, 1, 0, 0, 0), read(p, 11));
            FLVUtil.write_flv_tag_header(p.address(), true, 5, 0);
            // Passing true switches the tag type to 8.
            assertEquals(8, read(p, 1)[0]);

            assertEquals(4, FLVUtil.write_flv_prev_tag_size(p.address(), 311));
            // 311 is the 11-byte tag header plus the 300-byte body, written as 0, 0, 1, 55 (1·256
            // + 55).
            assertArrayEquals(bytes(0, 0, 1, 55), read(p, 4));

            assertEquals(2, FLVUtil.write_flv_audio_tag_header(p.address(), true, 10, false, false));
            assertArrayEquals(bytes(0xAF, 0), read(p, 2));
            FLVUtil.write_flv_audio_tag_header(p.address(), false, 10, false, false);
            assertArrayEquals(bytes(0xAF, 1), read(p, 2));
            // The last flag adds a four-character codec tag, raising the size from 2 to 5.
            assertEquals(5, FLVUtil.write_flv_audio_tag_header(p.address(), false, 10, false, true));
            assertArrayEquals(bytes(0x91, 'm', 'p', '4', 'a'), read(p, 5));

            assertEquals(5, FLVUtil.write_flv_video_tag_header(p.address(), true, false, 66));
            // The last three bytes carry the composition time 66, big-endian.
            assertArrayEquals(bytes(0x17, 1, 0, 0, 66), read(p, 5));
            FLVUtil.write_flv_video_tag_header(p.address(), false, true, 0);
            assertArrayEquals(bytes(0x27, 0, 0, 0, 0), read(p, 5));

            // AAC-LC (2), 44100 Hz (index 4), mono
            assertEquals(2, FLVUtil.write_audio_config(p.address(), 2, 4));
            assertArrayEquals(bytes(0x12, 0x08), read(p, 2));

            assertEquals(7 + 5, FLVUtil.write_adts(p.address(), src.address(), 5));
            // A 7-byte ADTS header precedes the five payload bytes, which are copied unchanged.
            assertArrayEquals(bytes(0xFF, 0xF1, 0x50, 0x40, 0x01, 0x9F, 0xFC, 0x67, 0x64, 0x00, 0x1F, 0xAC), read(p, 12));

            assertEquals(4 + 5, FLVUtil.write_nalu(p.address(), src.address(), 5));
            // A four-byte big-endian length of 5 comes first, then the unit.
            assertArrayEquals(bytes(0, 0, 0, 5, 0x67, 0x64, 0x00, 0x1F, 0xAC), read(p, 9));

            try (BytePointer pps = new BytePointer(bytes(0x68, 0xEE, 0x3C))) {
                assertEquals(11 + 5 + 3, FLVUtil.write_sps_pps(p.address(), src.address(), 5, pps.address(), 3));
                // Bytes 1 to 3 of the SPS reappear after the leading 1, and each parameter set is
                // preceded by its two-byte length.
                assertArrayEquals(bytes(1, 0x64, 0x00, 0x1F, 0xFF, 0xE1, 0, 5, 0x67, 0x64, 0x00, 0x1F, 0xAC,
                                        1, 0, 3, 0x68, 0xEE, 0x3C), read(p, 19));
            }
        }
    }

    @Test
    void lengthsCountTheHeadersAheadOfThePayload()
    {
        // Each expected length is a sum of sizes the writers above return (9, 4, 11, 2, 5), so a
        // change in a writer's size must show here too.
        assertEquals(9 + 4 + 11 + 2 + 5, FLVUtil.compute_flv_header_len(false, false, true, true, false));
        assertEquals(11 + 5 + 11, FLVUtil.compute_flv_header_len(true, false, false, true, true));
        assertEquals(11 + 5 + 2, FLVUtil.compute_flv_header_len(true, true, true, false, true));
        assertEquals(100 + 2, FLVUtil.flv_tag_body_len(true, false, 100));
        assertEquals(100 + 5, FLVUtil.flv_tag_body_len(false, true, 100));
    }

    @Test
    void timeHelpersConvertTicksToMilliseconds()
    {
        // Both values equal (first − second) × 1000 / third: (3600 − 0) × 1000 / 90000 = 40 and
        // (1066 − 1033) × 1000 / 1000 = 33.
        assertEquals(40, FLVUtil.composition_time_ms(3_600, 0, 90_000));
        assertEquals(33, FLVUtil.composition_time_ms(1_066, 1_033, 1_000));
        // (270000 − 90000) × 1000 / 90000 = 2000, so elapsed time is measured from the second
        // argument.
        assertEquals(2_000, FLVUtil.dts_to_elapsed_ms(270_000, 90_000, 90_000));
    }
}
