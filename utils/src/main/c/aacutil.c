#include "aacutil.h"
#include "nativeutil.h"

#include <jni.h>
#include <stdlib.h>

/* An aac_header address is an aac_data holding the AudioSpecificConfig. */

JNIEXPORT jlong JNICALL
Java_cattura_utils_aac_AACUtil_get_1len(JNIEnv *env, jclass cls, jlong ptag, jobject logger)
{
    if (!ptag) {
        nu_log(env, logger, "WARNING", "get_len: null pointer");
        return -1;
    }
    return ((aac_data *) (intptr_t) ptag)->len;
}

JNIEXPORT jint JNICALL
Java_cattura_utils_aac_AACUtil_get_1data(JNIEnv *env, jclass cls, jlong ptag, jbyteArray out,
                                         jobject logger)
{
    const aac_data *tag = (const aac_data *) (intptr_t) ptag;
    if (!tag || !out) {
        nu_log(env, logger, "WARNING", "get_data: null pointer");
        return -1;
    }
    jsize len = (*env)->GetArrayLength(env, out);
    if (len > tag->len) len = (jsize) tag->len;
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) tag->data);
    return len;
}

static void pprint(JNIEnv *env, jobject logger, const char *what, const aac_data *tag)
{
    char hex[3 * 64 + 1];
    int n = 0;
    if (!tag) {
        nu_log(env, logger, "INFO", "%s: null", what);
        return;
    }
    for (long i = 0; i < tag->len && i < 64; i++)
        n += snprintf(hex + n, sizeof hex - n, "%02X ", tag->data[i]);
    hex[n] = 0;
    nu_log(env, logger, "INFO", "%s: %ld [B] %s%s", what, tag->len, hex, tag->len > 64 ? "..." : "");
}

JNIEXPORT void JNICALL
Java_cattura_utils_aac_AACUtil_pprint_1aac_1header(JNIEnv *env, jclass cls, jlong h, jobject logger)
{
    pprint(env, logger, "aac_header", (const aac_data *) (intptr_t) h);
}

JNIEXPORT void JNICALL
Java_cattura_utils_aac_AACUtil_pprint_1aac_1data(JNIEnv *env, jclass cls, jlong d, jobject logger)
{
    pprint(env, logger, "aac_data", (const aac_data *) (intptr_t) d);
}

static void free_tag(aac_data *tag)
{
    if (!tag) return;
    free(tag->data);
    free(tag);
}

JNIEXPORT void JNICALL
Java_cattura_utils_aac_AACUtil_free_1aac_1header(JNIEnv *env, jclass cls, jlong h)
{
    free_tag((aac_data *) (intptr_t) h);
}

JNIEXPORT void JNICALL
Java_cattura_utils_aac_AACUtil_free_1aac_1data(JNIEnv *env, jclass cls, jlong d)
{
    free_tag((aac_data *) (intptr_t) d);
}
