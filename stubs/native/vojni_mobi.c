/*
 * Stand-in for libvojni_mobi, the native VOME/MediaKit playback and MobiDRM engine that
 * com.telvinex.vome.vome2player loads with System.loadLibrary("vojni_mobi").
 *
 * The real engine is outside code that is not part of this project. This file implements only
 * the methods vome2player declares native, written from the Java callers, so the app runs
 * without it:
 *  - DRM keys: nativeCreateRsaKeys makes 256 random bytes, keeps them in the key file the
 *    caller names and returns them; nativeGetRsaPubKey returns the kept bytes (NULL before the
 *    first CreateRsaKeys). These are placeholder key bytes, not an RSA key pair.
 *  - Every licence and content check is refused: the content/licence info calls return
 *    non-zero and leave the info object untouched, and MK_Player_MobiDRM_SetLicense returns
 *    non-zero.
 *  - Nothing is played: nativeopen posts an MKLIB engine error through
 *    vome2player.postEventFromNative before it returns, once, so open() returns that status;
 *    nativerun fails, so no render thread starts, and renderBufferFromNative is never called.
 * Other options and settings are accepted (0) and otherwise ignored.
 *
 * Build (x86 or Arm, Linux):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libvojni_mobi.so stubs/native/vojni_mobi.c
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define KEY_LEN 256

/* Values the Java side reads back (vome2player enums) */
#define EVT_ENGINE_ERROR  1      /* VomeMsg.EMK_EVENT_ENGINE_ERROR */
#define ERR_TYPE_MKLIB    1      /* ErrorType.EMK_ERROR_MKLIB */
#define STATUS_INIT       0      /* VomeState.EMK_STATUS_INIT */

#define ERR_NO_ENGINE     0x80000001L  /* media cannot be opened: there is no engine */
#define ERR_REFUSED       0x80000002L  /* licence or content check refused */
#define ERR_NOT_PLAYING   0x80000003L  /* nothing was opened, so nothing runs */

#define FN(name) Java_com_telvinex_vome_vome2player_##name

static void post_event(JNIEnv *env, jobject thiz, jint id, jint p1, jint p2, jint p3, jint p4)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
			"(Ljava/lang/Object;IIIIILjava/lang/String;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cls, m, thiz, id, p1, p2, p3, p4, (jstring)NULL);
}

/* ---- DRM (static natives) ---- */

static jbyteArray to_array(JNIEnv *env, const unsigned char *buf, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)buf);
	return a;
}

JNIEXPORT jbyteArray JNICALL FN(nativeGetRsaPubKey)(JNIEnv *env, jclass cls,
		jstring libPath, jstring keyFile, jstring imei)
{
	unsigned char key[KEY_LEN];
	jbyteArray result = NULL;
	const char *path;
	FILE *f;
	if (keyFile == NULL)
		return NULL;
	path = (*env)->GetStringUTFChars(env, keyFile, NULL);
	f = fopen(path, "rb");
	if (f != NULL) {
		if (fread(key, 1, KEY_LEN, f) == KEY_LEN)
			result = to_array(env, key, KEY_LEN);
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, keyFile, path);
	return result;
}

JNIEXPORT jbyteArray JNICALL FN(nativeCreateRsaKeys)(JNIEnv *env, jclass cls,
		jstring libPath, jstring keyFile, jstring imei)
{
	unsigned char key[KEY_LEN];
	jbyteArray result = NULL;
	const char *path;
	FILE *f;
	if (keyFile == NULL)
		return NULL;
	f = fopen("/dev/urandom", "rb");
	if (f == NULL)
		return NULL;
	if (fread(key, 1, KEY_LEN, f) != KEY_LEN) {
		fclose(f);
		return NULL;
	}
	fclose(f);
	path = (*env)->GetStringUTFChars(env, keyFile, NULL);
	f = fopen(path, "wb");
	if (f != NULL) {
		if (fwrite(key, 1, KEY_LEN, f) == KEY_LEN)
			result = to_array(env, key, KEY_LEN);
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, keyFile, path);
	return result;
}

JNIEXPORT jlong JNICALL FN(nativemkMobiDrmGetContentInfo)(JNIEnv *env, jclass cls,
		jstring libPath, jbyteArray blob, jobject info)
{
	return ERR_REFUSED;
}

JNIEXPORT jlong JNICALL FN(nativemkMobiDrmGetLicenseInfo)(JNIEnv *env, jclass cls,
		jstring libPath, jbyteArray blob, jbyteArray keyTable, jstring keyFile,
		jlong mode, jobject info)
{
	return ERR_REFUSED;
}

/* ---- player (instance natives) ---- */

JNIEXPORT jstring JNICALL FN(nativeMKGetInfo)(JNIEnv *env, jobject thiz, jstring key)
{
	if (key == NULL)
		return (*env)->NewStringUTF(env, "vojni_mobi stand-in (no engine)");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL FN(nativeSetSurface)(JNIEnv *env, jobject thiz, jobject surface)
{
	return 0;
}

JNIEXPORT void JNICALL FN(nativeSetAndroidBitmap)(JNIEnv *env, jobject thiz, jobject bitmap)
{
}

JNIEXPORT jlong JNICALL FN(nativeMKSetOption)(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
	jlong r = 0;
	const char *k;
	if (key == NULL)
		return 0;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	if (strcmp(k, "MK_Player_MobiDRM_SetLicense") == 0)
		r = ERR_REFUSED;
	(*env)->ReleaseStringUTFChars(env, key, k);
	return r;
}

JNIEXPORT jlong JNICALL FN(nativeMKSetOptionF)(JNIEnv *env, jobject thiz, jstring keyValue)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativeMKSetOptions)(JNIEnv *env, jobject thiz, jstring keyValueList)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativeVomeLibSetOptions)(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativeQueuePlaylist)(JNIEnv *env, jobject thiz, jstring playlist)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativecreate)(JNIEnv *env, jobject thiz, jobject player,
		jstring libPath, jstring filePath)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativedestroy)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativeopen)(JNIEnv *env, jobject thiz, jstring url, jlong flag)
{
	post_event(env, thiz, EVT_ENGINE_ERROR, ERR_TYPE_MKLIB, (jint)ERR_NO_ENGINE, STATUS_INIT, 0);
	return ERR_NO_ENGINE;
}

JNIEXPORT jlong JNICALL FN(nativerun)(JNIEnv *env, jobject thiz)
{
	return ERR_NOT_PLAYING;
}

JNIEXPORT jlong JNICALL FN(nativepause)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativestop)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativegetStatus)(JNIEnv *env, jobject thiz)
{
	return STATUS_INIT;
}

JNIEXPORT jlong JNICALL FN(nativegetPos)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativegetDuration)(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativesetParam)(JNIEnv *env, jobject thiz, jlong id, jlong value)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativegetParam)(JNIEnv *env, jobject thiz, jlong id)
{
	return 0;
}

JNIEXPORT jlong JNICALL FN(nativeseek)(JNIEnv *env, jobject thiz, jlong msec)
{
	return 0;
}

JNIEXPORT void JNICALL FN(nativeSetDeviceInfo)(JNIEnv *env, jobject thiz,
		jstring oem, jstring model, jstring name)
{
}
