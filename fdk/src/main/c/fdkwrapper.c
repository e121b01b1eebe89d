/* fdkwrapper: the natives of cattura.encoding.fdk.FDKWrapper over the FDK AAC encoder API. */
#include "aacenc_lib.h"
#include "aacutil.h"
#include "nativeutil.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct fdk_handle {
    HANDLE_AACENCODER enc;
    AACENC_InfoStruct info;
    int channels;
    UCHAR *out;
    jobject logger;
} fdk_handle;

#define H(handle) ((fdk_handle *) (intptr_t) (handle))

static void fdk_free(JNIEnv *env, fdk_handle *h)
{
    if (h->logger) (*env)->DeleteGlobalRef(env, h->logger);
    if (h->enc) aacEncClose(&h->enc);
    free(h->out);
    free(h);
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_open(JNIEnv *env, jclass cls, jlong bitrate, jboolean useGlobalHeader,
                                          jlong sampleRate, jint numChannels, jobject logger)
{
    fdk_handle *h = calloc(1, sizeof(fdk_handle));
    if (!h) return -1;
    h->channels = numChannels;
    if (logger) h->logger = (*env)->NewGlobalRef(env, logger);
    AACENC_ERROR err = aacEncOpen(&h->enc, 0, numChannels);
    if (err == AACENC_OK) err = aacEncoder_SetParam(h->enc, AACENC_AOT, 2);
    if (err == AACENC_OK) err = aacEncoder_SetParam(h->enc, AACENC_SAMPLERATE, (UINT) sampleRate);
    if (err == AACENC_OK) err = aacEncoder_SetParam(h->enc, AACENC_CHANNELMODE, numChannels);
    if (err == AACENC_OK) err = aacEncoder_SetParam(h->enc, AACENC_TRANSMUX, useGlobalHeader ? 0 : 2);
    if (err == AACENC_OK && bitrate > 0) err = aacEncoder_SetParam(h->enc, AACENC_BITRATE, (UINT) bitrate);
    if (err == AACENC_OK) err = aacEncEncode(h->enc, NULL, NULL, NULL, NULL);
    if (err == AACENC_OK) err = aacEncInfo(h->enc, &h->info);
    if (err == AACENC_OK && !(h->out = malloc(h->info.maxOutBufBytes))) err = AACENC_MEMORY_ERROR;
    if (err != AACENC_OK) {
        nu_log(env, logger, "SEVERE", "FDK encoder failed to open (bitrate %ld, rate %ld, %d ch): 0x%04x",
               (long) bitrate, (long) sampleRate, numChannels, err);
        fdk_free(env, h);
        return -1;
    }
    nu_log(env, logger, "INFO", "FDK encoder open: %d ch, %ld Hz, frame %u, %s", numChannels, (long) sampleRate,
           h->info.frameLength, useGlobalHeader ? "raw with global header" : "ADTS");
    return (jlong) (intptr_t) h;
}

JNIEXPORT jbyteArray JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1jinfo(JNIEnv *env, jclass cls, jlong handle)
{
    jbyteArray out = (*env)->NewByteArray(env, H(handle)->info.confSize);
    (*env)->SetByteArrayRegion(env, out, 0, H(handle)->info.confSize, (const jbyte *) H(handle)->info.confBuf);
    return out;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1info(JNIEnv *env, jclass cls, jlong handle)
{
    aacEncInfo(H(handle)->enc, &H(handle)->info);
    return (jlong) (intptr_t) &H(handle)->info;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1expected_1in_1len_1B(JNIEnv *env, jclass cls, jlong handle, jint byteDepth)
{
    return (jlong) H(handle)->info.frameLength * H(handle)->channels * byteDepth;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1expected_1in_1samples(JNIEnv *env, jclass cls, jlong handle)
{
    return (jlong) H(handle)->info.frameLength * H(handle)->channels;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1max_1out_1buf_1B(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->info.maxOutBufBytes;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1in_1buf_1fill_1level(JNIEnv *env, jclass cls, jlong handle)
{
    aacEncInfo(H(handle)->enc, &H(handle)->info);
    return H(handle)->info.inBufFillLevel;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1in_1channels(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->info.inputChannels;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1in_1frame_1len(JNIEnv *env, jclass cls, jlong handle)
{
    return H(handle)->info.frameLength;
}

static aac_data *copy_bytes(const UCHAR *bytes, long len)
{
    aac_data *d = malloc(sizeof(aac_data));
    if (!d) return NULL;
    d->len = len;
    d->data = malloc(len > 0 ? len : 1);
    memcpy(d->data, bytes, len);
    return d;
}

JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_get_1aac_1header(JNIEnv *env, jclass cls, jlong handle)
{
    return (jlong) (intptr_t) copy_bytes(H(handle)->info.confBuf, H(handle)->info.confSize);
}

/* Returns an aac_data of one encoded frame, 0 when the input only filled the encoder's buffer,
 * or < 0 on error. Offset -1 means 0, amount -1 means to the end of the array. */
JNIEXPORT jlong JNICALL
Java_cattura_encoding_fdk_FDKWrapper_encode(JNIEnv *env, jclass cls, jlong handle, jbyteArray pcm,
                                            jint sampleSizeB, jlong inOffsetB, jlong inAmountB)
{
    fdk_handle *h = H(handle);
    if (!pcm || sampleSizeB != 2) return -1;
    const jsize total = (*env)->GetArrayLength(env, pcm);
    if (inOffsetB < 0) inOffsetB = 0;
    if (inAmountB < 0) inAmountB = total - inOffsetB;
    if (inOffsetB + inAmountB > total) return -2;

    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
    void *in_ptr = bytes + inOffsetB, *out_ptr = h->out;
    INT in_id = IN_AUDIO_DATA, in_size = (INT) inAmountB, in_el = sampleSizeB;
    INT out_id = OUT_BITSTREAM_DATA, out_size = (INT) h->info.maxOutBufBytes, out_el = 1;
    AACENC_BufDesc in_desc = {1, &in_ptr, &in_id, &in_size, &in_el};
    AACENC_BufDesc out_desc = {1, &out_ptr, &out_id, &out_size, &out_el};
    AACENC_InArgs in_args = {(INT) (inAmountB / sampleSizeB), 0};
    AACENC_OutArgs out_args;
    AACENC_ERROR err = aacEncEncode(h->enc, &in_desc, &out_desc, &in_args, &out_args);
    (*env)->ReleasePrimitiveArrayCritical(env, pcm, bytes, JNI_ABORT);

    if (err != AACENC_OK) {
        nu_log(env, h->logger, "WARNING", "FDK encode failed: 0x%04x", err);
        return -3;
    }
    if (out_args.numInSamples < in_args.numInSamples) {
        nu_log(env, h->logger, "WARNING", "FDK encoder buffer full: took %d of %d samples", out_args.numInSamples,
               in_args.numInSamples);
    }
    if (out_args.numOutBytes <= 0) return 0;
    aac_data *d = copy_bytes(h->out, out_args.numOutBytes);
    return d ? (jlong) (intptr_t) d : -4;
}

JNIEXPORT void JNICALL
Java_cattura_encoding_fdk_FDKWrapper_close(JNIEnv *env, jclass cls, jlong handle)
{
    fdk_handle *h = H(handle);
    if (h) fdk_free(env, h);
}
