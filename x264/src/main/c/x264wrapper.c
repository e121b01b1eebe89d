/* x264wrapper: the natives of cattura.encoding.x264.X264Wrapper over libx264. Pictures are the
 * YUV420P AVFrames behind IVideoPicture.getMyCPtr(); output goes into h264util's structures. */
#include "h264util.h"
#include "nativeutil.h"

#include <jni.h>
#include <libavutil/frame.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

typedef struct x264_handle {
    x264_t *enc;
    x264_param_t param;
    int64_t last_pts, shift; /* shift: added to pts and dts so that the first dts is 0; -1 until then */
    int width, height;
    jobject logger;
} x264_handle;

#define H(handle) ((x264_handle *) (intptr_t) (handle))
#define OUTPUT_H264_NALUS 0
#define OUTPUT_RAW 1

JNIEXPORT jint JNICALL
Java_cattura_encoding_x264_X264Wrapper_build_1version(JNIEnv *env, jclass cls)
{
    return X264_BUILD;
}

static const char *utf(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release_utf(JNIEnv *env, jstring s, const char *c)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_x264_X264Wrapper_open(JNIEnv *env, jclass cls, jint width, jint height, jint fps,
        jint tbNum, jint tbDen, jstring jprofile, jstring jpreset, jstring jtune, jint rateControl,
        jint bitrate, jint keyintMax, jfloat rfConstant, jint vbvMaxBitrate, jint vbvBufferSize, jobject logger)
{
    const char *profile = utf(env, jprofile), *preset = utf(env, jpreset), *tune = utf(env, jtune);
    x264_param_t p;
    int ok = x264_param_default_preset(&p, preset ? preset : "medium", tune) == 0;
    if (ok) {
        p.i_log_level = X264_LOG_ERROR;
        p.i_width = width;
        p.i_height = height;
        p.i_csp = X264_CSP_I420;
        p.i_fps_num = fps;
        p.i_fps_den = 1;
        p.i_timebase_num = tbNum;
        p.i_timebase_den = tbDen;
        /* b_vfr_input stays as the tune sets it: zerolatency turns it off, since VFR holds each picture
         * back until the next one's pts gives its duration */
        p.b_repeat_headers = 0;
        p.b_annexb = 1;
        if (rateControl >= 0) p.rc.i_rc_method = rateControl;
        if (bitrate > 0) p.rc.i_bitrate = bitrate;
        if (keyintMax > 0) p.i_keyint_max = keyintMax;
        if (rfConstant >= 0) p.rc.f_rf_constant = rfConstant;
        if (vbvMaxBitrate > 0) p.rc.i_vbv_max_bitrate = vbvMaxBitrate;
        if (vbvBufferSize > 0) p.rc.i_vbv_buffer_size = vbvBufferSize;
        ok = !profile || x264_param_apply_profile(&p, profile) == 0;
    }
    x264_handle *h = ok ? calloc(1, sizeof(x264_handle)) : NULL;
    if (h && !(h->enc = x264_encoder_open(&p))) {
        free(h);
        h = NULL;
    }
    if (!h) {
        nu_log(env, logger, "SEVERE", "x264 failed to open %dx%d (profile %s, preset %s, tune %s)", width, height,
               profile ? profile : "-", preset ? preset : "-", tune ? tune : "-");
    } else {
        h->param = p;
        h->last_pts = INT64_MIN;
        h->shift = -1;
        h->width = width;
        h->height = height;
        if (logger) h->logger = (*env)->NewGlobalRef(env, logger);
        nu_log(env, logger, "INFO", "x264 (build %d) open: %dx%d@%d, preset %s, tune %s, profile %s", X264_BUILD,
               width, height, fps, preset ? preset : "medium", tune ? tune : "-", profile ? profile : "-");
    }
    release_utf(env, jprofile, profile);
    release_utf(env, jpreset, preset);
    release_utf(env, jtune, tune);
    return h ? (jlong) (intptr_t) h : -1;
}

/* A NAL unit of x264's Annex-B output without its start code. */
static void strip_start_code(const x264_nal_t *nal, const uint8_t **payload, long *len)
{
    int skip = nal->i_payload >= 4 && !nal->p_payload[0] && !nal->p_payload[1] && !nal->p_payload[2] ? 4 : 3;
    *payload = nal->p_payload + skip;
    *len = nal->i_payload - skip;
}

static nalus *to_nalus(const x264_nal_t *nals, int n, int only_parameter_sets)
{
    int count = 0;
    for (int i = 0; i < n; i++)
        if (!only_parameter_sets || nals[i].i_type == NAL_SPS || nals[i].i_type == NAL_PPS) count++;
    nalus *out = h264_nalus_new(count);
    if (!out) return NULL;
    for (int i = 0, j = 0; i < n; i++) {
        if (only_parameter_sets && nals[i].i_type != NAL_SPS && nals[i].i_type != NAL_PPS) continue;
        const uint8_t *payload;
        long len;
        strip_start_code(&nals[i], &payload, &len);
        h264_nalus_set(out, j++, nals[i].i_type, payload, len);
    }
    return out;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_x264_X264Wrapper_encode(JNIEnv *env, jclass cls, jlong handle, jlong picture,
                                              jlong pts, jint outputType)
{
    x264_handle *h = H(handle);
    const AVFrame *frame = (const AVFrame *) (intptr_t) picture;
    if (!frame || frame->width != h->width || frame->height != h->height || frame->format != AV_PIX_FMT_YUV420P) {
        nu_log(env, h->logger, "WARNING", "x264 takes %dx%d YUV420P pictures", h->width, h->height);
        return -1;
    }
    x264_picture_t in, out;
    x264_picture_init(&in);
    in.img.i_csp = X264_CSP_I420;
    in.img.i_plane = 3;
    for (int i = 0; i < 3; i++) {
        in.img.plane[i] = frame->data[i];
        in.img.i_stride[i] = frame->linesize[i];
    }
    in.i_pts = pts;
    if (pts < h->last_pts) {
        /* A new time line: nothing held from the old one goes out, and the new one starts with an IDR */
        x264_encoder_close(h->enc);
        h->enc = x264_encoder_open(&h->param);
        h->shift = -1;
    }
    h->last_pts = pts;
    if (!h->enc) return -2;

    x264_nal_t *nals;
    int n;
    const int size = x264_encoder_encode(h->enc, &nals, &n, &in, &out);
    if (size < 0) {
        nu_log(env, h->logger, "WARNING", "x264 failed to encode the picture at %lld", (long long) pts);
        return -2;
    }
    if (size == 0) return 0;
    if (h->shift < 0) h->shift = out.i_dts < 0 ? -out.i_dts : 0;
    out.i_pts += h->shift;
    out.i_dts += h->shift;

    if (outputType == OUTPUT_RAW) {
        nalu_payload *p = calloc(1, sizeof(nalu_payload));
        if (!p || !(p->data = malloc(size))) {
            free(p);
            return -3;
        }
        memcpy(p->data, nals[0].p_payload, size); /* x264 writes the NAL units back to back */
        p->len = size;
        p->pts = out.i_pts;
        p->dts = out.i_dts;
        p->is_keyframe = out.b_keyframe;
        return (jlong) (intptr_t) p;
    }
    nalus *units = to_nalus(nals, n, 0);
    if (!units) return -3;
    units->pts = out.i_pts;
    units->dts = out.i_dts;
    units->is_keyframe = out.b_keyframe;
    return (jlong) (intptr_t) units;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_x264_X264Wrapper_get_1header(JNIEnv *env, jclass cls, jlong handle)
{
    x264_nal_t *nals;
    int n;
    if (x264_encoder_headers(H(handle)->enc, &nals, &n) < 0) return -1;
    nalus *units = to_nalus(nals, n, 1);
    return units ? (jlong) (intptr_t) units : -1;
}

JNIEXPORT void JNICALL
Java_cattura_encoding_x264_X264Wrapper_close(JNIEnv *env, jclass cls, jlong handle)
{
    x264_handle *h = H(handle);
    if (!h) return;
    if (h->enc) x264_encoder_close(h->enc);
    if (h->logger) (*env)->DeleteGlobalRef(env, h->logger);
    free(h);
}
