/* h264util: encoded H.264 in native memory. x264wrapper allocates it; H264Util frees it. */
#ifndef H264UTIL_H
#define H264UTIL_H

#include <stdint.h>

/* One NAL unit without its start code; type is nal_unit_type (5 IDR, 7 SPS, 8 PPS, ...). */
typedef struct nalu {
    int type;
    long len;
    uint8_t *payload;
} nalu;

/* The NAL units of one encoded picture, or of the SPS/PPS header. pts and dts are in the
 * encoder's time base. */
typedef struct nalus {
    int num;
    nalu *nals;
    int64_t pts;
    int64_t dts;
    int is_keyframe;
} nalus;

/* One picture as a single Annex-B payload (start codes included). */
typedef struct nalu_payload {
    long len;
    uint8_t *data;
    int64_t pts;
    int64_t dts;
    int is_keyframe;
} nalu_payload;

/* Allocates a NALUS with room for num units; each payload is copied in by h264_nalus_set. */
nalus *h264_nalus_new(int num);
void h264_nalus_set(nalus *n, int i, int type, const uint8_t *payload, long len);
void h264_nalus_free(nalus *n);
void h264_nalu_payload_free(nalu_payload *p);

#endif
