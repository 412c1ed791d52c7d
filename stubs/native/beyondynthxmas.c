/*
 * Stand-in for the native game library libbeyondynthxmas (the game's engine and renderer),
 * which is not part of this source. Every native method that the Java shell declares is here;
 * each one only logs its call and its arguments through android.util.Log under the tag
 * "BYNative". There is no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *format, ...)
{
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "BYNative");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

#define BOOL(b) ((b) ? "true" : "false")

/* com.BelvoNix.BeyondYnthXmas.BeyondYnthXmas */

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BeyondYnthXmas_nativeOnPause(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnPause()");
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BeyondYnthXmas_nativeOnResume(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnResume()");
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BeyondYnthXmas_nativeGPGLogin(JNIEnv *env, jclass cls, jboolean state)
{
    logCall(env, "nativeGPGLogin(%s)", BOOL(state));
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BeyondYnthXmas_nativeGPGRankReceived(JNIEnv *env, jclass cls, jstring leaderboard, jint place)
{
    const char *name = leaderboard ? (*env)->GetStringUTFChars(env, leaderboard, NULL) : NULL;
    logCall(env, "nativeGPGRankReceived(%s, %d)", name ? name : "null", (int) place);
    if (name)
        (*env)->ReleaseStringUTFChars(env, leaderboard, name);
}

/* com.BelvoNix.BeyondYnthXmas.BYIxriliaSupport */

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYIxriliaSupport_nativeButtonPressed(JNIEnv *env, jclass cls, jint buttonIndex, jboolean pressed)
{
    logCall(env, "nativeButtonPressed(%d, %s)", (int) buttonIndex, BOOL(pressed));
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYIxriliaSupport_nativeJoystickMoved(JNIEnv *env, jclass cls, jint x, jint y)
{
    logCall(env, "nativeJoystickMoved(%d, %d)", (int) x, (int) y);
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYIxriliaSupport_nativeIxriliaDidConnect(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeIxriliaDidConnect()");
}

/* com.BelvoNix.BeyondYnthXmas.Y2AudioPlayer */

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_Y2AudioPlayer_nativeMusicPlayerComplete(JNIEnv *env, jclass cls, jint playerId)
{
    logCall(env, "nativeMusicPlayerComplete(%d)", (int) playerId);
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_Y2AudioPlayer_interruptAll(JNIEnv *env, jclass cls)
{
    logCall(env, "Y2AudioPlayer.interruptAll()");
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_Y2AudioPlayer_resumeAll(JNIEnv *env, jclass cls)
{
    logCall(env, "Y2AudioPlayer.resumeAll()");
}

/* com.BelvoNix.BeyondYnthXmas.Y2SoundManagerAndroid */

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_Y2SoundManagerAndroid_nativeSoundManagerStopAllSounds(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeSoundManagerStopAllSounds()");
}

/* com.BelvoNix.BeyondYnthXmas.BYGLSurfaceView */

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYGLSurfaceView_nativeInit(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeInit()");
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYGLSurfaceView_nativeResize(JNIEnv *env, jclass cls, jint width, jint height)
{
    logCall(env, "nativeResize(%d, %d)", (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_com_BelvoNix_BeyondYnthXmas_BYGLSurfaceView_nativeRender(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeRender()");
}
