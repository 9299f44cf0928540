/*
 * Stand-in for the native game engine, libjellycar3 (the game itself is not here). It implements
 * every native method that JellyCar3Activity, DemoRenderer and SoundPlayer declare, logs each call
 * with its arguments through android.util.Log under the tag "Engine", and answers only from what it
 * has been told. No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jboolean dataInternal = JNI_FALSE;
static jboolean installed[2] = { JNI_FALSE, JNI_FALSE };
static jboolean inGame = JNI_FALSE;

static void engineLog(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "Engine");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Logs a call whose only argument is a string. */
static void logString(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	engineLog(env, "%s(%s)", name, chars ? chars : "null");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define ACTIVITY(name) Java_mpp_JellyCar3_JellyCar3Activity_##name
#define RENDERER(name) Java_mpp_JellyCar3_DemoRenderer_##name

/* A call that takes and answers nothing: it is only logged. */
#define LOGGED_CALL(CLASS, name) \
	JNIEXPORT void JNICALL CLASS(name)(JNIEnv *env, jobject self) { engineLog(env, #name "()"); }

/* JellyCar3Activity */

JNIEXPORT jboolean JNICALL ACTIVITY(checkInGame)(JNIEnv *env, jobject self)
{
	engineLog(env, "checkInGame() = %d", inGame);
	return inGame;
}

JNIEXPORT void JNICALL ACTIVITY(DelayedEventsThread)(JNIEnv *env, jobject self)
{
	jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
	jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
		(*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
	jstring name = (*env)->CallObjectMethod(env, thread,
		(*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
	logString(env, "DelayedEventsThread on thread", name);
}

JNIEXPORT jstring JNICALL ACTIVITY(GetNativeString)(JNIEnv *env, jobject self, jstring name)
{
	logString(env, "GetNativeString", name);
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL ACTIVITY(CheckForFullDelete)(JNIEnv *env, jobject self, jstring dir)
{
	logString(env, "CheckForFullDelete", dir);
}

JNIEXPORT jboolean JNICALL ACTIVITY(dataStoredInternal)(JNIEnv *env, jobject self)
{
	engineLog(env, "dataStoredInternal() = %d", dataInternal);
	return dataInternal;
}

JNIEXPORT void JNICALL ACTIVITY(setDataStoreageLocation)(JNIEnv *env, jobject self, jboolean internal, jstring path)
{
	dataInternal = internal;
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	engineLog(env, "setDataStoreageLocation(%d, %s)", internal, chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jboolean JNICALL ACTIVITY(IsApplicationInstalled)(JNIEnv *env, jobject self, jstring name, jboolean external)
{
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	engineLog(env, "IsApplicationInstalled(%s, %d) = %d", chars, external, installed[external != 0]);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	return installed[external != 0];
}

JNIEXPORT void JNICALL ACTIVITY(NotifyAboutApplicationIsInstalled)(JNIEnv *env, jobject self, jboolean external)
{
	installed[external != 0] = JNI_TRUE;
	engineLog(env, "NotifyAboutApplicationIsInstalled(%d)", external);
}

/* The previous install is gone: nothing counts as installed until it is reported again. */
JNIEXPORT void JNICALL ACTIVITY(DeletePreviousInstall)(JNIEnv *env, jobject self, jboolean external, jstring path)
{
	installed[0] = installed[1] = JNI_FALSE;
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	engineLog(env, "DeletePreviousInstall(%d, %s)", external, chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL ACTIVITY(SetAppPathFromAndroid)(JNIEnv *env, jobject self, jstring path)
{
	logString(env, "SetAppPathFromAndroid", path);
}

JNIEXPORT void JNICALL ACTIVITY(SetScreenDensity)(JNIEnv *env, jobject self, jint density)
{
	engineLog(env, "SetScreenDensity(%d)", density);
}

JNIEXPORT void JNICALL ACTIVITY(SetTextInputResult)(JNIEnv *env, jobject self, jstring text)
{
	logString(env, "SetTextInputResult", text);
}

LOGGED_CALL(ACTIVITY, CancelTextInputResult)
LOGGED_CALL(ACTIVITY, SetUpApplicationDirectorys)
LOGGED_CALL(ACTIVITY, unlockTextureFormat)
LOGGED_CALL(ACTIVITY, lockTextureFormat)
LOGGED_CALL(ACTIVITY, NoAudioRecord)

/* DemoRenderer */

JNIEXPORT void JNICALL RENDERER(SetScreenResolution)(JNIEnv *env, jobject self, jint width, jint height)
{
	engineLog(env, "SetScreenResolution(%d, %d)", width, height);
}

JNIEXPORT void JNICALL RENDERER(nativeResize)(JNIEnv *env, jobject self, jint x, jint y)
{
	engineLog(env, "nativeResize(%d, %d)", x, y);
}

JNIEXPORT void JNICALL RENDERER(nativeMouseEvent)(JNIEnv *env, jobject self, jint type, jint x, jint y, jint id)
{
	engineLog(env, "nativeMouseEvent(%d, %d, %d, %d)", type, x, y, id);
}

JNIEXPORT void JNICALL RENDERER(nativePauseEvent)(JNIEnv *env, jobject self, jboolean pause)
{
	engineLog(env, "nativePauseEvent(%s)", pause ? "true" : "false");
}

JNIEXPORT jboolean JNICALL RENDERER(nativeUpdate)(JNIEnv *env, jobject self)
{
	engineLog(env, "nativeUpdate()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL RENDERER(nativeInit)(JNIEnv *env, jobject self)
{
	inGame = JNI_TRUE;
	engineLog(env, "nativeInit()");
}

JNIEXPORT void JNICALL RENDERER(SetTextureCompressionType)(JNIEnv *env, jobject self, jint type)
{
	engineLog(env, "SetTextureCompressionType(%d)", type);
}

JNIEXPORT void JNICALL RENDERER(nativeAcclelerometerChanged)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	engineLog(env, "nativeAcclelerometerChanged(%g, %g, %g)", x, y, z);
}

JNIEXPORT void JNICALL RENDERER(setRegion)(JNIEnv *env, jobject self, jint region)
{
	engineLog(env, "setRegion(%d)", region);
}

LOGGED_CALL(RENDERER, nativeReInit)
LOGGED_CALL(RENDERER, nativeOnResume)
LOGGED_CALL(RENDERER, nativeRestoreTextures)
LOGGED_CALL(RENDERER, NotifyIsLowPerfomanceHandset)
LOGGED_CALL(RENDERER, BackKeyPressed)
LOGGED_CALL(RENDERER, setIsXoom)
LOGGED_CALL(RENDERER, setIsOptimus)

/* SoundPlayer */

JNIEXPORT void JNICALL Java_mpp_JellyCar3_SoundPlayer_nativeRecieveRecordingBuffer(JNIEnv *env, jobject self,
	jbyteArray buffer, jint count)
{
	engineLog(env, "nativeRecieveRecordingBuffer(%s, %d)", buffer ? "buffer" : "null", count);
}
