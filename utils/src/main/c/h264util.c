#include "h264util.h"
#include "nativeutil.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>

nalus *h264_nalus_new(int num)
{
    nalus *n = calloc(1, sizeof(nalus));
    if (!n) return NULL;
    n->nals = calloc(num > 0 ? num : 1, sizeof(nalu));
    if (!n->nals) {
        free(n);
        return NULL;
    }
    n->num = num;
    return n;
}

void h264_nalus_set(nalus *n, int i, int type, const uint8_t *payload, long len)
{
    n->nals[i].type = type;
    n->nals[i].len = len;
    n->nals[i].payload = malloc(len > 0 ? len : 1);
    memcpy(n->nals[i].payload, payload, len);
}

void h264_nalus_free(nalus *n)
{
    if (!n) return;
    for (int i = 0; i < n->num; i++) free(n->nals[i].payload);
    free(n->nals);
    free(n);
}

void h264_nalu_payload_free(nalu_payload *p)
{
    if (!p) return;
    free(p->data);
    free(p);
}

JNIEXPORT void JNICALL
Java_cattura_utils_h264_H264Util_free_1NALUS(JNIEnv *env, jclass cls, jlong addr)
{
    h264_nalus_free((nalus *) (intptr_t) addr);
}

JNIEXPORT void JNICALL
Java_cattura_utils_h264_H264Util_free_1NALU_1payload(JNIEnv *env, jclass cls, jlong addr)
{
    h264_nalu_payload_free((nalu_payload *) (intptr_t) addr);
}

JNIEXPORT void JNICALL
Java_cattura_utils_h264_H264Util_pprint_1NALUS(JNIEnv *env, jclass cls, jlong addr, jobject logger)
{
    const nalus *n = (const nalus *) (intptr_t) addr;
    if (!n) {
        nu_log(env, logger, "INFO", "NALUS: null");
        return;
    }
    nu_log(env, logger, "INFO", "NALUS: %d units, pts %lld, dts %lld, keyframe %d", n->num,
           (long long) n->pts, (long long) n->dts, n->is_keyframe);
    for (int i = 0; i < n->num; i++)
        nu_log(env, logger, "INFO", "  NALU %d: type %d, %ld [B]", i, n->nals[i].type, n->nals[i].len);
}

JNIEXPORT void JNICALL
Java_cattura_utils_h264_H264Util_pprint_1NALU_1payload(JNIEnv *env, jclass cls, jlong addr,
                                                      jobject logger)
{
    const nalu_payload *p = (const nalu_payload *) (intptr_t) addr;
    if (!p) {
        nu_log(env, logger, "INFO", "NALU payload: null");
        return;
    }
    nu_log(env, logger, "INFO", "NALU payload: %ld [B], pts %lld, dts %lld, keyframe %d", p->len,
           (long long) p->pts, (long long) p->dts, p->is_keyframe);
}
