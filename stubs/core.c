/* Stand-in for the native library "core", an app-protection and attestation library that can't be had:
 * every native of CoreApplication is a no-op, and there is no credential and no attestation (NULL). */
#include <jni.h>

#define NOOP(name, ...) JNIEXPORT void JNICALL Java_com_core_app_CoreApplication_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__) {}

NOOP(nAttach, jobject self, jobject base)
NOOP(nCreate, jobject self)
NOOP(nTerminate, jobject self)
NOOP(nConfig, jobject self, jobject config)
NOOP(nLowMem, jobject self)
NOOP(nTrimMem, jobject self, jint level)
NOOP(nResume, jobject caller)
NOOP(nClick)
NOOP(nRun)

JNIEXPORT jstring JNICALL Java_com_core_app_CoreApplication_nGetCredential(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_core_app_CoreApplication_nGetAttestation(JNIEnv *env, jclass cls) { return NULL; }
