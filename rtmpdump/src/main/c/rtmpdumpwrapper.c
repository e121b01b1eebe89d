/* rtmpdumpwrapper: the natives of cattura.streaming.rtmpdump.RTMPDumpWrapper over librtmp. It
 * publishes the stream the URL names; tag bodies are written with flvutil from aacutil's and
 * h264util's structures. Return codes are RTMPDumpWrapper.STATUS / CONN_STATUS codes. */
#include "aacutil.h"
#include "flvutil.h"
#include "h264util.h"
#include "nativeutil.h"

#include <jni.h>
#include <librtmp/amf.h>
#include <librtmp/rtmp.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
    ST_OK = 0, ST_INVALID_BUFF = -3, ST_INVALID_NAL = -4, ST_INVALID_NUM_NAL = -5, ST_BUFF_TOO_LARGE = -6,
    ST_NON_MONOTONIC = -7, ST_NEGATIVE_TIMESTAMP = -8, ST_FAILED_TO_WRITE = -9, ST_NEEDS_TO_RECONNECT = -12
};
enum { CONN_CONNECTED = 0, CONN_DISCONNECTED = -1, CONN_CLOSED = -3 };

/* Room ahead of a body for librtmp's packet header, or for the FLV tag header of RTMP_Write. */
#define HEADROOM RTMP_MAX_HEADER_SIZE
#define TRAILER FLV_PREV_TAG_SIZE_LEN

typedef struct body {
    uint8_t *buf; /* HEADROOM + max_len + TRAILER */
    long max_len;
    int64_t last_ts;
} body;

typedef struct rtmp_handle {
    RTMP *r;
    char *uri, *user, *pass;
    char *setup; /* librtmp keeps pointers into the URL it was set up with */
    int use_write, use_queue, log_audio, log_video;
    body audio, video, other;
    jobject logger;
    pthread_mutex_t lock;
} rtmp_handle;

static jobject g_logger;

#define H(handle) ((rtmp_handle *) (intptr_t) (handle))
#define BODY(b) ((b)->buf + HEADROOM)

JNIEXPORT void JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_set_1global_1logger(JNIEnv *env, jclass cls, jobject logger)
{
    if (g_logger) (*env)->DeleteGlobalRef(env, g_logger);
    g_logger = logger ? (*env)->NewGlobalRef(env, logger) : NULL;
}

static char *dup_utf(JNIEnv *env, jstring s)
{
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

/* A librtmp session set up for the URI (with the credentials when given) and connected; with
 * publish, the stream is published too. NULL when the server can't be reached or refuses. */
static RTMP *open_rtmp(const char *uri, const char *user, const char *pass, int publish, char **setup)
{
    size_t len = strlen(uri) + strlen(user) + strlen(pass) + 64;
    *setup = malloc(len);
    snprintf(*setup, len, "%s%s%s%s%s", uri, *user ? " pubUser=" : "", user, *pass ? " pubPasswd=" : "", pass);
    RTMP *r = RTMP_Alloc();
    RTMP_Init(r);
    r->Link.timeout = 5;
    int ok = *uri && RTMP_SetupURL(r, *setup);
    if (ok && publish) RTMP_EnableWrite(r);
    ok = ok && RTMP_Connect(r, NULL) && (!publish || RTMP_ConnectStream(r, 0));
    if (!ok) {
        RTMP_Close(r);
        RTMP_Free(r);
        free(*setup);
        *setup = NULL;
        return NULL;
    }
    return r;
}

static void close_rtmp(rtmp_handle *h)
{
    if (!h->r) return;
    RTMP_Close(h->r);
    RTMP_Free(h->r);
    h->r = NULL;
    free(h->setup);
    h->setup = NULL;
}

static int alloc_body(body *b, long max_len)
{
    b->max_len = max_len;
    b->last_ts = -1;
    b->buf = calloc(1, HEADROOM + max_len + TRAILER);
    return b->buf != NULL;
}

static void free_handle(JNIEnv *env, rtmp_handle *h)
{
    close_rtmp(h);
    free(h->uri);
    free(h->user);
    free(h->pass);
    free(h->audio.buf);
    free(h->video.buf);
    free(h->other.buf);
    if (h->logger) (*env)->DeleteGlobalRef(env, h->logger);
    pthread_mutex_destroy(&h->lock);
    free(h);
}

static rtmp_handle *new_handle(JNIEnv *env, const char *uri, const char *user, const char *pass, int use_write,
                               int use_queue, int log_audio, int log_video, long a_max, long v_max, jobject logger)
{
    rtmp_handle *h = calloc(1, sizeof(rtmp_handle));
    h->uri = strdup(uri);
    h->user = strdup(user);
    h->pass = strdup(pass);
    h->use_write = use_write;
    h->use_queue = use_queue;
    h->log_audio = log_audio;
    h->log_video = log_video;
    h->logger = logger ? (*env)->NewGlobalRef(env, logger) : NULL;
    pthread_mutex_init(&h->lock, NULL);
    if (!alloc_body(&h->audio, a_max) || !alloc_body(&h->video, v_max) || !alloc_body(&h->other, 4096)) {
        free_handle(env, h);
        return NULL;
    }
    h->r = open_rtmp(h->uri, h->user, h->pass, 1, &h->setup);
    if (!h->r) {
        nu_log(env, logger, "WARNING", "RTMP connect to %s failed", uri);
        free_handle(env, h);
        return NULL;
    }
    nu_log(env, logger, "INFO", "RTMP publishing to %s", uri);
    return h;
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_connect(JNIEnv *env, jclass cls, jstring juri, jstring juser,
        jstring jpass, jboolean useRtmpWrite, jboolean isRtmpQueue, jboolean isLogAudio, jboolean isLogVideo,
        jlong aBodyMaxLen, jlong vBodyMaxLen, jobject logger)
{
    char *uri = dup_utf(env, juri), *user = dup_utf(env, juser), *pass = dup_utf(env, jpass);
    rtmp_handle *h = new_handle(env, uri, user, pass, useRtmpWrite, isRtmpQueue, isLogAudio, isLogVideo,
                                aBodyMaxLen, vBodyMaxLen, logger);
    free(uri);
    free(user);
    free(pass);
    return h ? (jlong) (intptr_t) h : -1;
}

/* Whether the server answers connect with its _result, rather than an _error, closing or a timeout. */
static int connect_accepted(RTMP *r)
{
    static const AVal result = AVC("_result"), error = AVC("_error");
    RTMPPacket packet = {0};
    int answer = -1;
    while (answer < 0 && RTMP_IsConnected(r) && RTMP_ReadPacket(r, &packet)) {
        if (!RTMPPacket_IsReady(&packet)) continue;
        AVal name = {0};
        if (packet.m_packetType == RTMP_PACKET_TYPE_INVOKE && packet.m_nBodySize > 3 && packet.m_body[0] == AMF_STRING)
            AMF_DecodeString(packet.m_body + 1, &name);
        if (AVMATCH(&name, &result)) answer = 1;
        else if (AVMATCH(&name, &error)) answer = 0;
        else RTMP_ClientPacket(r, &packet);
        RTMPPacket_Free(&packet);
    }
    return answer > 0;
}

/* Connects to the server's application (no publish) and waits for its answer, then disconnects:
 * 0 when the server accepted the connect. */
JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_test_1connect(JNIEnv *env, jclass cls, jstring juri)
{
    char *uri = dup_utf(env, juri), *setup;
    RTMP *r = open_rtmp(uri, "", "", 0, &setup);
    const int ok = r && connect_accepted(r);
    nu_log(env, g_logger, "FINE", "RTMP test connect to %s: %s", uri, ok ? "ok" : "failed");
    free(uri);
    if (!r) return -1;
    RTMP_Close(r);
    RTMP_Free(r);
    free(setup);
    return ok ? 0 : -1;
}

static int connection_state(rtmp_handle *h)
{
    return h->r && RTMP_IsConnected(h->r) && !RTMP_IsTimedout(h->r) ? CONN_CONNECTED : CONN_DISCONNECTED;
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1connection_1state(JNIEnv *env, jclass cls, jlong handle)
{
    return connection_state(H(handle));
}

JNIEXPORT jboolean JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_can_1send(JNIEnv *env, jclass cls, jlong handle)
{
    return connection_state(H(handle)) == CONN_CONNECTED;
}

/* Reconnects in place with the same settings. */
static int reconnect(rtmp_handle *h)
{
    pthread_mutex_lock(&h->lock);
    close_rtmp(h);
    h->r = open_rtmp(h->uri, h->user, h->pass, 1, &h->setup);
    h->audio.last_ts = h->video.last_ts = -1;
    pthread_mutex_unlock(&h->lock);
    return h->r ? CONN_CONNECTED : CONN_DISCONNECTED;
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_reconnect_1stream(JNIEnv *env, jclass cls, jlong handle)
{
    return reconnect(H(handle));
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_reconnect_1full(JNIEnv *env, jclass cls, jlong handle)
{
    return reconnect(H(handle)) == CONN_CONNECTED ? handle : -1;
}

/* A new connection with the handle's settings; the old handle stays as it is. */
JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_reconnect_1clone(JNIEnv *env, jclass cls, jlong handle)
{
    rtmp_handle *o = H(handle);
    rtmp_handle *h = new_handle(env, o->uri, o->user, o->pass, o->use_write, o->use_queue, o->log_audio,
                                o->log_video, o->audio.max_len, o->video.max_len, o->logger);
    return h ? (jlong) (intptr_t) h : -1;
}

/* Sends the tag body of len bytes that lies at BODY(b). */
static int send_body(JNIEnv *env, rtmp_handle *h, body *b, int type, long len, int64_t ts, int log)
{
    if (ts < 0) return ST_NEGATIVE_TIMESTAMP;
    pthread_mutex_lock(&h->lock);
    int ret = ST_OK;
    if (connection_state(h) != CONN_CONNECTED) {
        ret = ST_NEEDS_TO_RECONNECT;
    } else if (b->last_ts > ts) {
        ret = ST_NON_MONOTONIC;
    } else if (h->use_write) {
        uint8_t *tag = BODY(b) - FLV_TAG_HEADER_LEN;
        flv_write_tag_header(tag, type == RTMP_PACKET_TYPE_AUDIO, len, ts);
        /* FLV's tag types match RTMP's message types */
        tag[0] = (uint8_t) type;
        flv_write_prev_tag_size(BODY(b) + len, (uint32_t) (len + FLV_TAG_HEADER_LEN));
        const int size = (int) (len + FLV_TAG_HEADER_LEN + FLV_PREV_TAG_SIZE_LEN);
        if (RTMP_Write(h->r, (const char *) tag, size) != size)
            ret = RTMP_IsConnected(h->r) ? ST_FAILED_TO_WRITE : ST_NEEDS_TO_RECONNECT;
    } else {
        RTMPPacket packet;
        memset(&packet, 0, sizeof packet);
        packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
        packet.m_packetType = (uint8_t) type;
        packet.m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x05 : 0x04;
        packet.m_nTimeStamp = (uint32_t) ts;
        packet.m_nInfoField2 = h->r->m_stream_id;
        packet.m_nBodySize = (uint32_t) len;
        packet.m_body = (char *) BODY(b);
        if (!RTMP_SendPacket(h->r, &packet, h->use_queue)) ret = ST_NEEDS_TO_RECONNECT;
    }
    if (ret == ST_OK) b->last_ts = ts;
    pthread_mutex_unlock(&h->lock);
    if (log) nu_log(env, h->logger, "FINEST", "RTMP sent type %d, %ld [B] at %lld ms: %d", type, len, (long long) ts, ret);
    return ret;
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1metadata(JNIEnv *env, jclass cls, jlong handle, jint width,
        jint height, jint videoBitrate, jint videoFramerate, jint audioBitrate, jint audioSampleRate,
        jint audioSampleSizeB, jint audioNumChannels)
{
    rtmp_handle *h = H(handle);
    static const AVal set_data_frame = AVC("@setDataFrame"), on_meta_data = AVC("onMetaData"),
        k_width = AVC("width"), k_height = AVC("height"), k_vrate = AVC("videodatarate"),
        k_fps = AVC("framerate"), k_vcodec = AVC("videocodecid"), k_arate = AVC("audiodatarate"),
        k_srate = AVC("audiosamplerate"), k_ssize = AVC("audiosamplesize"), k_stereo = AVC("stereo"),
        k_acodec = AVC("audiocodecid");
    char *p = (char *) BODY(&h->other), *end = p + h->other.max_len;
    if (!h->use_write) p = AMF_EncodeString(p, end, &set_data_frame); /* RTMP_Write adds its own */
    p = AMF_EncodeString(p, end, &on_meta_data);
    *p++ = AMF_ECMA_ARRAY;
    p = AMF_EncodeInt32(p, end, 10);
    p = AMF_EncodeNamedNumber(p, end, &k_width, width);
    p = AMF_EncodeNamedNumber(p, end, &k_height, height);
    p = AMF_EncodeNamedNumber(p, end, &k_vrate, videoBitrate);
    p = AMF_EncodeNamedNumber(p, end, &k_fps, videoFramerate);
    p = AMF_EncodeNamedNumber(p, end, &k_vcodec, FLV_CODEC_AVC);
    p = AMF_EncodeNamedNumber(p, end, &k_arate, audioBitrate);
    p = AMF_EncodeNamedNumber(p, end, &k_srate, audioSampleRate);
    p = AMF_EncodeNamedNumber(p, end, &k_ssize, audioSampleSizeB * 8);
    p = AMF_EncodeNamedBoolean(p, end, &k_stereo, audioNumChannels == 2);
    p = AMF_EncodeNamedNumber(p, end, &k_acodec, FLV_CODEC_AAC);
    p = AMF_EncodeInt24(p, end, AMF_OBJECT_END);
    if (!p) return ST_BUFF_TOO_LARGE;
    return send_body(env, h, &h->other, RTMP_PACKET_TYPE_INFO, p - (char *) BODY(&h->other), 0, 0);
}

/* An AAC frame in ADTS loses its header: RTMP carries raw access units. */
static int send_aac(JNIEnv *env, rtmp_handle *h, const aac_data *aac, int config, int64_t ts)
{
    if (!aac || !aac->data || aac->len <= 0) return ST_INVALID_BUFF;
    const uint8_t *data = aac->data;
    long len = aac->len;
    if (!config && len > FLV_ADTS_HEADER_LEN && data[0] == 0xFF && (data[1] & 0xF0) == 0xF0) {
        const int header = (data[1] & 0x01) ? FLV_ADTS_HEADER_LEN : FLV_ADTS_HEADER_LEN + 2;
        data += header;
        len -= header;
    }
    if (len + FLV_AUDIO_TAG_HDR_LEN > h->audio.max_len) return ST_BUFF_TOO_LARGE;
    uint8_t *p = BODY(&h->audio);
    p += flv_write_audio_tag_header(p, config, FLV_CODEC_AAC, 0, 0);
    memcpy(p, data, len);
    return send_body(env, h, &h->audio, RTMP_PACKET_TYPE_AUDIO, len + FLV_AUDIO_TAG_HDR_LEN, ts, h->log_audio);
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1aac_1header(JNIEnv *env, jclass cls, jlong handle, jlong header)
{
    return send_aac(env, H(handle), (const aac_data *) (intptr_t) header, 1, 0);
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1aac_1data(JNIEnv *env, jclass cls, jlong handle, jlong data,
                                                                jlong elapsedMs)
{
    return send_aac(env, H(handle), (const aac_data *) (intptr_t) data, 0, elapsedMs);
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1video_1header(JNIEnv *env, jclass cls, jlong handle,
                                                                    jlong header)
{
    rtmp_handle *h = H(handle);
    const nalus *n = (const nalus *) (intptr_t) header;
    if (!n) return ST_INVALID_BUFF;
    const nalu *sps = NULL, *pps = NULL;
    for (int i = 0; i < n->num; i++) {
        if (n->nals[i].type == 7) sps = &n->nals[i];
        if (n->nals[i].type == 8) pps = &n->nals[i];
    }
    if (!sps || !pps || sps->len < 4) return ST_INVALID_NAL;
    if (FLV_VIDEO_TAG_HDR_LEN + FLV_AVC_CONFIG_BASE_LEN + sps->len + pps->len > h->video.max_len)
        return ST_BUFF_TOO_LARGE;
    uint8_t *p = BODY(&h->video);
    p += flv_write_video_tag_header(p, 1, 1, 0);
    p += flv_write_sps_pps(p, sps->payload, sps->len, pps->payload, pps->len);
    return send_body(env, h, &h->video, RTMP_PACKET_TYPE_VIDEO, p - BODY(&h->video), 0, h->log_video);
}

/* One picture's NAL units, length-prefixed behind the video tag header; timestamps in ms. */
JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1h264_1nals(JNIEnv *env, jclass cls, jlong handle, jlong addr)
{
    rtmp_handle *h = H(handle);
    const nalus *n = (const nalus *) (intptr_t) addr;
    if (!n) return ST_INVALID_BUFF;
    if (n->num <= 0) return ST_INVALID_NUM_NAL;
    long len = FLV_VIDEO_TAG_HDR_LEN;
    for (int i = 0; i < n->num; i++) {
        if (!n->nals[i].payload || n->nals[i].len <= 0) return ST_INVALID_NAL;
        len += FLV_NALU_LEN_PREFIX + n->nals[i].len;
    }
    if (len > h->video.max_len) return ST_BUFF_TOO_LARGE;
    uint8_t *p = BODY(&h->video);
    p += flv_write_video_tag_header(p, n->is_keyframe, 0, flv_composition_time_ms(n->pts, n->dts, 1000));
    for (int i = 0; i < n->num; i++) p += flv_write_nalu(p, n->nals[i].payload, n->nals[i].len);
    return send_body(env, h, &h->video, RTMP_PACKET_TYPE_VIDEO, len, n->dts, h->log_video);
}

/* The start of the next Annex-B start code at or after i, or len. */
static long next_start_code(const uint8_t *d, long i, long len)
{
    for (; i + 2 < len; i++)
        if (!d[i] && !d[i + 1] && d[i + 2] == 1) return i > 0 && !d[i - 1] ? i - 1 : i;
    return len;
}

JNIEXPORT jint JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_send_1h264_1nalu_1payload(JNIEnv *env, jclass cls, jlong handle,
                                                                          jlong addr)
{
    rtmp_handle *h = H(handle);
    const nalu_payload *pl = (const nalu_payload *) (intptr_t) addr;
    if (!pl || !pl->data || pl->len <= 0) return ST_INVALID_BUFF;
    uint8_t *start = BODY(&h->video), *p = start;
    p += flv_write_video_tag_header(p, pl->is_keyframe, 0, flv_composition_time_ms(pl->pts, pl->dts, 1000));
    int count = 0;
    for (long i = next_start_code(pl->data, 0, pl->len); i < pl->len;) {
        i += pl->data[i + 2] == 1 ? 3 : 4;
        const long end = next_start_code(pl->data, i, pl->len);
        if ((p - start) + FLV_NALU_LEN_PREFIX + (end - i) > h->video.max_len) return ST_BUFF_TOO_LARGE;
        p += flv_write_nalu(p, pl->data + i, end - i);
        count++;
        i = end;
    }
    if (!count) return ST_INVALID_NUM_NAL;
    return send_body(env, h, &h->video, RTMP_PACKET_TYPE_VIDEO, p - start, pl->dts, h->log_video);
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_a_1pkt_1body_1addr(JNIEnv *env, jclass cls, jlong handle)
{
    return (jlong) (intptr_t) BODY(&H(handle)->audio);
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_v_1pkt_1body_1addr(JNIEnv *env, jclass cls, jlong handle)
{
    return (jlong) (intptr_t) BODY(&H(handle)->video);
}

JNIEXPORT void JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_close(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle > 0) free_handle(env, H(handle));
}

JNIEXPORT jstring JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1uri(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, H(handle)->uri);
}

JNIEXPORT jboolean JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1use_1rtmp_1write(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->use_write;
}

JNIEXPORT jboolean JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1use_1rtmp_1queue(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->use_queue;
}

JNIEXPORT jboolean JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1is_1log_1audio(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->log_audio;
}

JNIEXPORT jboolean JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1is_1log_1video(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->log_video;
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1a_1body_1max_1len(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->audio.max_len;
}

JNIEXPORT jlong JNICALL
Java_cattura_streaming_rtmpdump_RTMPDumpWrapper_get_1v_1body_1max_1len(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->video.max_len;
}
