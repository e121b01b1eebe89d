/* nativeutil: C helpers shared by the project's JNI libraries. */
#ifndef NATIVEUTIL_H
#define NATIVEUTIL_H

#include <jni.h>

/* Logs a printf-style message to a java.util.logging.Logger at the named Level ("INFO",
 * "WARNING", "SEVERE", "FINE"); without a logger it goes to stderr. */
void nu_log(JNIEnv *env, jobject logger, const char *level, const char *fmt, ...);

#endif
