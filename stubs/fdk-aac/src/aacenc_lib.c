/* Stand-in for the FDK AAC encoder library (not served here): the calls of aacenc_lib.h over
 * libavcodec's AAC encoder. Input is interleaved 16-bit PCM; output is one raw access unit, or
 * one ADTS frame, per frame of input. */
#include "aacenc_lib.h"

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct AACENCODER {
    UINT aot, bitrate, sample_rate, channels, transmux;
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int16_t *in;     /* room for two frames of interleaved samples */
    int in_fill;     /* samples of all channels */
    int64_t pts;
    int sfi;
};

static const int SAMPLE_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                   16000, 12000, 11025, 8000, 7350};

AACENC_ERROR aacEncOpen(HANDLE_AACENCODER *ph, const UINT encModules, const UINT maxChannels)
{
    if (!ph) return AACENC_INVALID_HANDLE;
    *ph = calloc(1, sizeof(struct AACENCODER));
    if (!*ph) return AACENC_MEMORY_ERROR;
    (*ph)->aot = 2;
    (*ph)->sample_rate = 44100;
    (*ph)->channels = maxChannels ? maxChannels : 2;
    return AACENC_OK;
}

AACENC_ERROR aacEncoder_SetParam(const HANDLE_AACENCODER h, const AACENC_PARAM param, const UINT value)
{
    if (!h) return AACENC_INVALID_HANDLE;
    switch (param) {
    case AACENC_AOT:         if (value != 2) return AACENC_INVALID_CONFIG; h->aot = value; break;
    case AACENC_BITRATE:     h->bitrate = value; break;
    case AACENC_SAMPLERATE:  h->sample_rate = value; break;
    case AACENC_CHANNELMODE: if (value < 1 || value > 2) return AACENC_INVALID_CONFIG; h->channels = value; break;
    case AACENC_TRANSMUX:    if (value != 0 && value != 2) return AACENC_INVALID_CONFIG; h->transmux = value; break;
    default:                 return AACENC_UNSUPPORTED_PARAMETER;
    }
    return AACENC_OK;
}

static AACENC_ERROR init(HANDLE_AACENCODER h)
{
    h->sfi = -1;
    for (int i = 0; i < 13; i++) if (SAMPLE_RATES[i] == (int) h->sample_rate) h->sfi = i;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (h->sfi < 0 || !codec) return AACENC_INVALID_CONFIG;
    h->ctx = avcodec_alloc_context3(codec);
    h->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    h->ctx->sample_rate = h->sample_rate;
    av_channel_layout_default(&h->ctx->ch_layout, h->channels);
    h->ctx->time_base = (AVRational) {1, h->sample_rate};
    h->ctx->profile = FF_PROFILE_AAC_LOW;
    if (h->bitrate) h->ctx->bit_rate = h->bitrate;
    if (avcodec_open2(h->ctx, codec, NULL) < 0) return AACENC_INIT_ERROR;

    h->frame = av_frame_alloc();
    h->frame->nb_samples = h->ctx->frame_size;
    h->frame->format = h->ctx->sample_fmt;
    h->frame->sample_rate = h->ctx->sample_rate;
    av_channel_layout_copy(&h->frame->ch_layout, &h->ctx->ch_layout);
    h->pkt = av_packet_alloc();
    h->in = calloc(2 * h->ctx->frame_size * h->channels, sizeof(int16_t));
    if (!h->frame || !h->pkt || !h->in || av_frame_get_buffer(h->frame, 0) < 0) return AACENC_MEMORY_ERROR;
    return AACENC_OK;
}

/* Encodes n samples (per channel) from the input buffer, zero-padded to a frame. The first frame
 * libavcodec takes gives no packet, so a silent frame primes it at the start: one frame in, one out. */
static int encode_frame(HANDLE_AACENCODER h, const int16_t *in, int n)
{
    const int fs = h->ctx->frame_size;
    av_frame_make_writable(h->frame);
    for (int c = 0; c < (int) h->channels; c++) {
        float *plane = (float *) h->frame->data[c];
        for (int i = 0; i < fs; i++) plane[i] = in && i < n ? in[i * h->channels + c] / 32768.0f : 0.0f;
    }
    h->frame->pts = h->pts;
    h->pts += fs;
    if (avcodec_send_frame(h->ctx, h->frame) < 0) return -1;
    return avcodec_receive_packet(h->ctx, h->pkt);
}

static int write_adts(HANDLE_AACENCODER h, UCHAR *dst, const uint8_t *frame, int len)
{
    const int full = len + 7;
    dst[0] = 0xFF;
    dst[1] = 0xF1;
    dst[2] = (UCHAR) (((h->aot - 1) << 6) | (h->sfi << 2) | (h->channels >> 2));
    dst[3] = (UCHAR) (((h->channels & 3) << 6) | (full >> 11));
    dst[4] = (UCHAR) ((full >> 3) & 0xFF);
    dst[5] = (UCHAR) (((full & 7) << 5) | 0x1F);
    dst[6] = 0xFC;
    memcpy(dst + 7, frame, len);
    return full;
}

AACENC_ERROR aacEncEncode(const HANDLE_AACENCODER h, const AACENC_BufDesc *inBufDesc,
                          const AACENC_BufDesc *outBufDesc, const AACENC_InArgs *inargs,
                          AACENC_OutArgs *outargs)
{
    if (!h) return AACENC_INVALID_HANDLE;
    if (!inBufDesc && !outBufDesc && !inargs && !outargs) {
        if (h->ctx) return AACENC_OK;
        AACENC_ERROR err = init(h);
        if (err == AACENC_OK && encode_frame(h, NULL, 0) != AVERROR(EAGAIN)) err = AACENC_INIT_ERROR;
        return err;
    }
    if (!h->ctx || !inargs || !outargs || !outBufDesc || outBufDesc->numBufs < 1) return AACENC_INVALID_CONFIG;
    memset(outargs, 0, sizeof *outargs);

    const int frame_samples = h->ctx->frame_size * h->channels;
    const int flush = inargs->numInSamples < 0;
    if (!flush && inargs->numInSamples > 0) {
        if (!inBufDesc || inBufDesc->numBufs < 1) return AACENC_INVALID_CONFIG;
        int take = inargs->numInSamples;
        if (take > 2 * frame_samples - h->in_fill) take = 2 * frame_samples - h->in_fill;
        memcpy(h->in + h->in_fill, inBufDesc->bufs[0], take * sizeof(int16_t));
        h->in_fill += take;
        outargs->numInSamples = take;
    }
    if (h->in_fill < frame_samples && !(flush && h->in_fill > 0)) return flush ? AACENC_ENCODE_EOF : AACENC_OK;

    const int n = h->in_fill < frame_samples ? h->in_fill : frame_samples;
    int ret = encode_frame(h, h->in, n / h->channels);
    memmove(h->in, h->in + n, (h->in_fill - n) * sizeof(int16_t));
    h->in_fill -= n;
    if (ret == AVERROR(EAGAIN)) return AACENC_OK;
    if (ret < 0) return AACENC_ENCODE_ERROR;

    const int needed = h->pkt->size + (h->transmux == 2 ? 7 : 0);
    if (needed > outBufDesc->bufSizes[0]) {
        av_packet_unref(h->pkt);
        return AACENC_ENCODE_ERROR;
    }
    if (h->transmux == 2) {
        outargs->numOutBytes = write_adts(h, outBufDesc->bufs[0], h->pkt->data, h->pkt->size);
    } else {
        memcpy(outBufDesc->bufs[0], h->pkt->data, h->pkt->size);
        outargs->numOutBytes = h->pkt->size;
    }
    av_packet_unref(h->pkt);
    return AACENC_OK;
}

AACENC_ERROR aacEncInfo(const HANDLE_AACENCODER h, AACENC_InfoStruct *info)
{
    if (!h || !h->ctx || !info) return AACENC_INVALID_HANDLE;
    memset(info, 0, sizeof *info);
    info->maxOutBufBytes = 6144 / 8 * h->channels + 7;
    info->inBufFillLevel = h->in_fill;
    info->inputChannels = h->channels;
    info->frameLength = h->ctx->frame_size;
    info->nDelay = info->nDelayCore = h->ctx->initial_padding;
    /* AudioSpecificConfig with implicit signalling: object type, frequency index, channels */
    info->confBuf[0] = (UCHAR) ((h->aot << 3) | (h->sfi >> 1));
    info->confBuf[1] = (UCHAR) (((h->sfi & 1) << 7) | (h->channels << 3));
    info->confSize = 2;
    return AACENC_OK;
}

AACENC_ERROR aacEncClose(HANDLE_AACENCODER *ph)
{
    if (!ph || !*ph) return AACENC_INVALID_HANDLE;
    HANDLE_AACENCODER h = *ph;
    avcodec_free_context(&h->ctx);
    av_frame_free(&h->frame);
    av_packet_free(&h->pkt);
    free(h->in);
    free(h);
    *ph = NULL;
    return AACENC_OK;
}
