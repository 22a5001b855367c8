/*
 * Stand-in for the JNI glue of Google's libwebp wrapper (com.google.webp.libwebpJNI):
 * the two calls bfgWebp makes, passed to the real libwebp of the host
 * (Debian's libwebp-dev). Built as libwebp.so (the "webp" library
 * GameEngineInterface loads), linked with the system's -lwebp.
 */
#include <jni.h>
#include <webp/decode.h>

static void put_size(JNIEnv *env, jintArray width, jintArray height, int w, int h)
{
	(*env)->SetIntArrayRegion(env, width, 0, 1, &w);
	(*env)->SetIntArrayRegion(env, height, 0, 1, &h);
}

JNIEXPORT jint JNICALL Java_com_google_webp_libwebpJNI_WebPGetInfo(JNIEnv *env, jobject self,
	jbyteArray data, jlong size, jintArray width, jintArray height)
{
	int w = 0, h = 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int ok = WebPGetInfo((const uint8_t *) bytes, (size_t) size, &w, &h);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	put_size(env, width, height, w, h);
	return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_google_webp_libwebpJNI_WebPDecodeARGB(JNIEnv *env, jobject self,
	jbyteArray data, jlong size, jintArray width, jintArray height)
{
	int w = 0, h = 0;
	jbyteArray result = NULL;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	uint8_t *pixels = WebPDecodeARGB((const uint8_t *) bytes, (size_t) size, &w, &h);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (pixels != NULL) {
		result = (*env)->NewByteArray(env, w * h * 4);
		if (result != NULL)
			(*env)->SetByteArrayRegion(env, result, 0, w * h * 4, (const jbyte *) pixels);
		WebPFree(pixels);
	}
	put_size(env, width, height, w, h);
	return result;
}
