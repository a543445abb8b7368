/* Stand-in for libSDL3: SDL's native side of SDLActivity.onNativeMouse. Prints each call to
 * stderr (stdout would corrupt surefire's channel) and does nothing else. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeMouse(JNIEnv *env, jclass c,
    jint button, jint action, jfloat x, jfloat y, jboolean relative) {
  fprintf(stderr, "onNativeMouse(%d, %d, %g, %g, %d)\n", button, action, x, y, relative);
}
