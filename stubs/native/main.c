/* Stand-in for libmain, the game engine: BlackActivity's loose pad calls. Prints each call to
 * stderr (stdout would corrupt surefire's channel) and does nothing else. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseKey(JNIEnv *env, jclass c,
    jint keyCode, jboolean down) {
  fprintf(stderr, "nativeLooseKey(%d, %d)\n", keyCode, down);
}

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseAxes(JNIEnv *env, jclass c,
    jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt, jfloat hx, jfloat hy) {
  fprintf(stderr, "nativeLooseAxes(%g, %g, %g, %g, %g, %g, %g, %g)\n", lx, ly, rx, ry, lt, rt, hx, hy);
}

JNIEXPORT void JNICALL Java_com_alridex_black_BlackActivity_nativeLooseRelease(JNIEnv *env, jclass c) {
  fprintf(stderr, "nativeLooseRelease()\n");
}
