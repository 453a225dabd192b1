/*
 * Stand-in for the app's own native library "native-lib" (loaded by SecHelper and
 * AuthenticationActivity). The real library holds the app's signing-key digests and runs its
 * device checks; this one holds no key: every key it hands out is empty, so each signature check
 * built on it refuses, and checkSignature refuses outright. It runs no device check and so
 * reports no violation.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getKey(JNIEnv *env, jclass c) { (void) c; return empty(env); }
JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getSKey(JNIEnv *env, jclass c) { (void) c; return empty(env); }
JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getAviationKey(JNIEnv *env, jclass c) { (void) c; return empty(env); }
JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getViolationReason(JNIEnv *env, jclass c) { (void) env; (void) c; return NULL; }
JNIEXPORT jboolean JNICALL Java_ir_co_quaberex_dastine_SecHelper_checkSignature(JNIEnv *env, jclass c, jobject context) {
    (void) env; (void) c; (void) context;
    return JNI_FALSE;
}
/* starts the device checks of the real library; this one runs none */
JNIEXPORT void JNICALL Java_ir_co_quaberex_dastine_SecHelper_initProtection(JNIEnv *env, jclass c, jobject context) {
    (void) env; (void) c; (void) context;
}
