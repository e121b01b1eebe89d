/* flvutil: writers of the FLV format's pieces. Each writes into dst and returns the bytes written. */
#ifndef FLVUTIL_H
#define FLVUTIL_H

#include <stdint.h>

#define FLV_FILE_HEADER_LEN     9
#define FLV_TAG_HEADER_LEN      11
#define FLV_PREV_TAG_SIZE_LEN   4
#define FLV_AUDIO_TAG_HDR_LEN   2 /* SoundFormat byte + AACPacketType */
#define FLV_AUDIO_TAG_EXT_LEN   5 /* enhanced: packet type byte + FourCC */
#define FLV_VIDEO_TAG_HDR_LEN   5 /* FrameType/CodecID + AVCPacketType + CompositionTime */
#define FLV_AUDIO_CONFIG_LEN    2
#define FLV_AVC_CONFIG_BASE_LEN 11 /* AVCDecoderConfigurationRecord without SPS/PPS bytes */
#define FLV_ADTS_HEADER_LEN     7
#define FLV_NALU_LEN_PREFIX     4

#define FLV_CODEC_AAC 10
#define FLV_CODEC_AVC 7

int64_t flv_composition_time_ms(int64_t pts, int64_t dts, int64_t time_scale);
int64_t flv_dts_to_elapsed_ms(int64_t dts, int64_t dts_start, int64_t time_scale);
int flv_header_len(int is_fragment, int include_extensions, int has_audio, int has_video,
                   int has_codec_config);
long flv_tag_body_len(int has_audio, int has_video, int header_len);
int flv_write_file_header(uint8_t *dst, int has_audio, int has_video);
int flv_write_tag_header(uint8_t *dst, int is_audio, long payload_len, int64_t timestamp_ms);
int flv_write_prev_tag_size(uint8_t *dst, uint32_t prev_tag_size);
int flv_write_audio_tag_header(uint8_t *dst, int config, int codec_id, int trailer, int extensions);
int flv_write_video_tag_header(uint8_t *dst, int is_key_frame, int is_config, int64_t cts_ms);
int flv_write_audio_config(uint8_t *dst, int profile, int sample_rate_index, int channels);
int flv_write_adts(uint8_t *dst, const uint8_t *frame, long len, int profile, int sample_rate_index,
                   int channels);
int flv_write_sps_pps(uint8_t *dst, const uint8_t *sps, long sps_len, const uint8_t *pps,
                      long pps_len);
int flv_write_nalu(uint8_t *dst, const uint8_t *nal, long len);

#endif
