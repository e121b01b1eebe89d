#include "nativeutil.h"

#include <stdarg.h>
#include <stdio.h>

void nu_log(JNIEnv *env, jobject logger, const char *level, const char *fmt, ...)
{
    char msg[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof msg, fmt, args);
    va_end(args);

    if (!env || !logger) {
        fprintf(stderr, "%s: %s\n", level, msg);
        return;
    }
    jclass levelCls = (*env)->FindClass(env, "java/util/logging/Level");
    jmethodID parse = (*env)->GetStaticMethodID(env, levelCls, "parse",
                                                "(Ljava/lang/String;)Ljava/util/logging/Level;");
    jstring levelName = (*env)->NewStringUTF(env, level);
    jobject lvl = (*env)->CallStaticObjectMethod(env, levelCls, parse, levelName);
    jclass loggerCls = (*env)->GetObjectClass(env, logger);
    jmethodID log = (*env)->GetMethodID(env, loggerCls, "log",
                                        "(Ljava/util/logging/Level;Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, logger, log, lvl, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, lvl);
    (*env)->DeleteLocalRef(env, levelName);
    (*env)->DeleteLocalRef(env, loggerCls);
    (*env)->DeleteLocalRef(env, levelCls);
}
