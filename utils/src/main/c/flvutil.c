#include "flvutil.h"

#include <jni.h>
#include <string.h>

/* FLVUtil's ADTS and AudioSpecificConfig writers take no channel count (and ADTS no rate): they
 * use the project's AAC defaults, AAC-LC at 44100 Hz mono. */
#define DEFAULT_AAC_PROFILE   2
#define DEFAULT_AAC_SFI       4
#define DEFAULT_AAC_CHANNELS  1

static void put_be(uint8_t *dst, uint64_t v, int n)
{
    for (int i = n - 1; i >= 0; i--, v >>= 8) dst[i] = (uint8_t) (v & 0xFF);
}

int64_t flv_composition_time_ms(int64_t pts, int64_t dts, int64_t time_scale)
{
    return time_scale > 0 ? (pts - dts) * 1000 / time_scale : 0;
}

int64_t flv_dts_to_elapsed_ms(int64_t dts, int64_t dts_start, int64_t time_scale)
{
    return time_scale > 0 ? (dts - dts_start) * 1000 / time_scale : 0;
}

/* Bytes ahead of the first tag's payload: the file header and PreviousTagSize0 (unless this is a
 * fragment), the tag header, the audio and/or video tag-body header, and with a codec config its
 * fixed part (the AudioSpecificConfig, the AVCDecoderConfigurationRecord without SPS/PPS). */
int flv_header_len(int is_fragment, int include_extensions, int has_audio, int has_video,
                   int has_codec_config)
{
    int len = (is_fragment ? 0 : FLV_FILE_HEADER_LEN + FLV_PREV_TAG_SIZE_LEN) + FLV_TAG_HEADER_LEN;
    if (has_audio)
        len += (include_extensions ? FLV_AUDIO_TAG_EXT_LEN : FLV_AUDIO_TAG_HDR_LEN) +
               (has_codec_config ? FLV_AUDIO_CONFIG_LEN : 0);
    if (has_video)
        len += FLV_VIDEO_TAG_HDR_LEN + (has_codec_config ? FLV_AVC_CONFIG_BASE_LEN : 0);
    return len;
}

/* A tag body is its audio/video tag header followed by header_len bytes of payload. */
long flv_tag_body_len(int has_audio, int has_video, int header_len)
{
    return header_len + (has_audio ? FLV_AUDIO_TAG_HDR_LEN : 0) + (has_video ? FLV_VIDEO_TAG_HDR_LEN : 0);
}

int flv_write_file_header(uint8_t *dst, int has_audio, int has_video)
{
    dst[0] = 'F';
    dst[1] = 'L';
    dst[2] = 'V';
    dst[3] = 1;
    dst[4] = (uint8_t) ((has_audio ? 0x04 : 0) | (has_video ? 0x01 : 0));
    put_be(dst + 5, FLV_FILE_HEADER_LEN, 4);
    return FLV_FILE_HEADER_LEN;
}

int flv_write_tag_header(uint8_t *dst, int is_audio, long payload_len, int64_t timestamp_ms)
{
    dst[0] = is_audio ? 8 : 9;
    put_be(dst + 1, (uint64_t) payload_len, 3);
    put_be(dst + 4, (uint64_t) timestamp_ms & 0xFFFFFF, 3);
    dst[7] = (uint8_t) (((uint64_t) timestamp_ms >> 24) & 0xFF);
    put_be(dst + 8, 0, 3);
    return FLV_TAG_HEADER_LEN;
}

int flv_write_prev_tag_size(uint8_t *dst, uint32_t prev_tag_size)
{
    put_be(dst, prev_tag_size, 4);
    return FLV_PREV_TAG_SIZE_LEN;
}

/* Legacy header: SoundFormat codec_id, 44 kHz, 16 bit, stereo flags (as AAC requires), then for
 * AAC the AACPacketType (0 sequence header, 1 raw). With extensions it is the enhanced header:
 * SoundFormat 9 with the packet type (0 sequence start, 1 coded frames, 2 sequence end for a
 * trailer) and the FourCC "mp4a". */
int flv_write_audio_tag_header(uint8_t *dst, int config, int codec_id, int trailer, int extensions)
{
    if (extensions) {
        dst[0] = (uint8_t) (0x90 | (config ? 0 : trailer ? 2 : 1));
        memcpy(dst + 1, "mp4a", 4);
        return FLV_AUDIO_TAG_EXT_LEN;
    }
    dst[0] = (uint8_t) ((codec_id << 4) | 0x0F);
    if (codec_id != FLV_CODEC_AAC) return 1;
    dst[1] = config ? 0 : 1;
    return FLV_AUDIO_TAG_HDR_LEN;
}

int flv_write_video_tag_header(uint8_t *dst, int is_key_frame, int is_config, int64_t cts_ms)
{
    dst[0] = (uint8_t) (((is_key_frame ? 1 : 2) << 4) | FLV_CODEC_AVC);
    dst[1] = is_config ? 0 : 1;
    put_be(dst + 2, (uint64_t) cts_ms & 0xFFFFFF, 3);
    return FLV_VIDEO_TAG_HDR_LEN;
}

int flv_write_audio_config(uint8_t *dst, int profile, int sample_rate_index, int channels)
{
    dst[0] = (uint8_t) ((profile << 3) | ((sample_rate_index >> 1) & 0x07));
    dst[1] = (uint8_t) (((sample_rate_index & 0x01) << 7) | ((channels & 0x0F) << 3));
    return FLV_AUDIO_CONFIG_LEN;
}

int flv_write_adts(uint8_t *dst, const uint8_t *frame, long len, int profile, int sample_rate_index,
                   int channels)
{
    const long frame_len = len + FLV_ADTS_HEADER_LEN;
    dst[0] = 0xFF;
    dst[1] = 0xF1; /* MPEG-4, layer 0, no CRC */
    dst[2] = (uint8_t) (((profile - 1) << 6) | ((sample_rate_index & 0x0F) << 2) | ((channels >> 2) & 0x01));
    dst[3] = (uint8_t) (((channels & 0x03) << 6) | ((frame_len >> 11) & 0x03));
    dst[4] = (uint8_t) ((frame_len >> 3) & 0xFF);
    dst[5] = (uint8_t) (((frame_len & 0x07) << 5) | 0x1F);
    dst[6] = 0xFC;
    memcpy(dst + FLV_ADTS_HEADER_LEN, frame, len);
    return (int) frame_len;
}

int flv_write_sps_pps(uint8_t *dst, const uint8_t *sps, long sps_len, const uint8_t *pps,
                      long pps_len)
{
    uint8_t *p = dst;
    *p++ = 1;      /* configurationVersion */
    *p++ = sps[1]; /* AVCProfileIndication */
    *p++ = sps[2]; /* profile_compatibility */
    *p++ = sps[3]; /* AVCLevelIndication */
    *p++ = 0xFF;   /* lengthSizeMinusOne = 3 */
    *p++ = 0xE1;   /* one SPS */
    put_be(p, (uint64_t) sps_len, 2);
    memcpy(p + 2, sps, sps_len);
    p += 2 + sps_len;
    *p++ = 1;      /* one PPS */
    put_be(p, (uint64_t) pps_len, 2);
    memcpy(p + 2, pps, pps_len);
    p += 2 + pps_len;
    return (int) (p - dst);
}

int flv_write_nalu(uint8_t *dst, const uint8_t *nal, long len)
{
    put_be(dst, (uint64_t) len, FLV_NALU_LEN_PREFIX);
    memcpy(dst + FLV_NALU_LEN_PREFIX, nal, len);
    return (int) (len + FLV_NALU_LEN_PREFIX);
}

/* JNI */

#define PTR(addr) ((uint8_t *) (intptr_t) (addr))

JNIEXPORT jlong JNICALL
Java_cattura_utils_flv_FLVUtil_composition_1time_1ms(JNIEnv *e, jclass c, jlong pts, jlong dts, jlong ts)
{
    return flv_composition_time_ms(pts, dts, ts);
}

JNIEXPORT jlong JNICALL
Java_cattura_utils_flv_FLVUtil_dts_1to_1elapsed_1ms(JNIEnv *e, jclass c, jlong dts, jlong start, jlong ts)
{
    return flv_dts_to_elapsed_ms(dts, start, ts);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_compute_1flv_1header_1len(JNIEnv *e, jclass c, jboolean frag,
        jboolean ext, jboolean audio, jboolean video, jboolean config)
{
    return flv_header_len(frag, ext, audio, video, config);
}

JNIEXPORT jlong JNICALL
Java_cattura_utils_flv_FLVUtil_flv_1tag_1body_1len(JNIEnv *e, jclass c, jboolean audio, jboolean video,
                                                  jint header_len)
{
    return flv_tag_body_len(audio, video, header_len);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1flv_1file_1header(JNIEnv *e, jclass c, jlong dst, jboolean audio,
                                                       jboolean video)
{
    return flv_write_file_header(PTR(dst), audio, video);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1flv_1tag_1header(JNIEnv *e, jclass c, jlong dst, jboolean audio,
                                                      jlong len, jlong ts)
{
    return flv_write_tag_header(PTR(dst), audio, len, ts);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1flv_1prev_1tag_1size(JNIEnv *e, jclass c, jlong dst, jlong size)
{
    return flv_write_prev_tag_size(PTR(dst), (uint32_t) size);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1flv_1audio_1tag_1header(JNIEnv *e, jclass c, jlong dst,
        jboolean config, jint codec, jboolean trailer, jboolean ext)
{
    return flv_write_audio_tag_header(PTR(dst), config, codec, trailer, ext);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1flv_1video_1tag_1header(JNIEnv *e, jclass c, jlong dst,
        jboolean key, jboolean config, jlong cts)
{
    return flv_write_video_tag_header(PTR(dst), key, config, cts);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1audio_1config(JNIEnv *e, jclass c, jlong dst, jint profile, jint sfi)
{
    return flv_write_audio_config(PTR(dst), profile, sfi, DEFAULT_AAC_CHANNELS);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1adts(JNIEnv *e, jclass c, jlong dst, jlong ptr, jlong len)
{
    return flv_write_adts(PTR(dst), PTR(ptr), len, DEFAULT_AAC_PROFILE, DEFAULT_AAC_SFI,
                          DEFAULT_AAC_CHANNELS);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1sps_1pps(JNIEnv *e, jclass c, jlong dst, jlong sps, jlong sps_len,
                                              jlong pps, jlong pps_len)
{
    return flv_write_sps_pps(PTR(dst), PTR(sps), sps_len, PTR(pps), pps_len);
}

JNIEXPORT jint JNICALL
Java_cattura_utils_flv_FLVUtil_write_1nalu(JNIEnv *e, jclass c, jlong dst, jlong ptr, jlong len)
{
    return flv_write_nalu(PTR(dst), PTR(ptr), len);
}
