/*
 * Stand-in for the game's native engine (libandroid_magic_engine: the C++ engine and
 * renderer behind GameEngineInterface): every native the Java side calls. Each call
 * is logged through android.util.Log with tag "MagicEngine" (its name and
 * arguments) and returns a plain value. nativeGameResourceExist tells whether the
 * file given to nativeSetExpatsionLocation exists; nativeCreateCopyFileFromArch
 * copies its input file to its output when the input exists.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

#define FN(name) Java_com_telvator_brinkofconsciousness_GameEngineInterface_##name

static char expansionLocation[4096];

static void logCall(JNIEnv *env, const char *fmt, ...)
{
    char buf[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "MagicEngine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* a Java string as C text (released by the caller with release()) */
static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* "[a,b,...]" of an int array */
static void ints(JNIEnv *env, jintArray a, char *out, size_t size)
{
    size_t n = 0;
    jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
    jint *v = a ? (*env)->GetIntArrayElements(env, a, NULL) : NULL;
    n += snprintf(out + n, size - n, "[");
    for (jsize k = 0; k < len && n < size; k++)
        n += snprintf(out + n, size - n, k ? ",%d" : "%d", v[k]);
    if (n < size)
        snprintf(out + n, size - n, "]");
    if (v)
        (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static void logTouches(JNIEnv *env, const char *name, jintArray ids, jintArray xy)
{
    char a[1024], b[2048];
    ints(env, ids, a, sizeof a);
    ints(env, xy, b, sizeof b);
    logCall(env, "%s %s %s", name, a, b);
}

#define B(v) ((v) ? "true" : "false")

JNIEXPORT void JNICALL FN(nativeInitActivity)(JNIEnv *env, jclass cls, jobject activity, jstring name, jstring version)
{
    const char *n = chars(env, name), *v = chars(env, version);
    logCall(env, "nativeInitActivity %s %s", n, v);
    release(env, name, n);
    release(env, version, v);
}

JNIEXPORT jboolean JNICALL FN(nativeGameResourceExist)(JNIEnv *env, jclass cls)
{
    struct stat st;
    jboolean exists = expansionLocation[0] && stat(expansionLocation, &st) == 0;
    logCall(env, "nativeGameResourceExist %s", B(exists));
    return exists;
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jclass cls, jint w, jint h)
{
    logCall(env, "nativeResize %d %d", w, h);
}

JNIEXPORT void JNICALL FN(nativeRemoveLastChar)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeRemoveLastChar");
}

JNIEXPORT void JNICALL FN(nativeOnTouchDown)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    logCall(env, "nativeOnTouchDown %g %g", x, y);
}

JNIEXPORT void JNICALL FN(nativeOnTouchUp)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    logCall(env, "nativeOnTouchUp %g %g", x, y);
}

JNIEXPORT void JNICALL FN(nativeOnTouchMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    logCall(env, "nativeOnTouchMove %g %g", x, y);
}

JNIEXPORT void JNICALL FN(nativeOnMTouchDown)(JNIEnv *env, jclass cls, jintArray ids, jintArray xy)
{
    logTouches(env, "nativeOnMTouchDown", ids, xy);
}

JNIEXPORT void JNICALL FN(nativeOnMTouchMove)(JNIEnv *env, jclass cls, jintArray ids, jintArray xy)
{
    logTouches(env, "nativeOnMTouchMove", ids, xy);
}

JNIEXPORT void JNICALL FN(nativeOnMTouchUp)(JNIEnv *env, jclass cls, jintArray ids, jintArray xy)
{
    logTouches(env, "nativeOnMTouchUp", ids, xy);
}

JNIEXPORT void JNICALL FN(nativeInsertEvent)(JNIEnv *env, jclass cls, jint id)
{
    logCall(env, "nativeInsertEvent %d", id);
}

JNIEXPORT void JNICALL FN(nativeOnKeyDown)(JNIEnv *env, jclass cls, jint key)
{
    logCall(env, "nativeOnKeyDown %d", key);
}

JNIEXPORT jboolean JNICALL FN(nativeOnKeyUp)(JNIEnv *env, jclass cls, jint key)
{
    logCall(env, "nativeOnKeyUp %d", key);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeInit)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeInit");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeRender)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeRender");
}

JNIEXPORT void JNICALL FN(nativeDoPause)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeDoPause");
}

JNIEXPORT void JNICALL FN(nativeDoResume)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeDoResume");
}

JNIEXPORT void JNICALL FN(nativeNeedResume)(JNIEnv *env, jclass cls, jboolean from)
{
    logCall(env, "nativeNeedResume %s", B(from));
}

JNIEXPORT void JNICALL FN(nativeSetExpatsionLocation)(JNIEnv *env, jclass cls, jstring path)
{
    const char *c = chars(env, path);
    snprintf(expansionLocation, sizeof expansionLocation, "%s", path ? c : "");
    logCall(env, "nativeSetExpatsionLocation %s", c);
    release(env, path, c);
}

JNIEXPORT void JNICALL FN(nativeNeedInitialize)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeNeedInitialize");
}

JNIEXPORT jboolean JNICALL FN(nativeCreateCopyFileFromArch)(JNIEnv *env, jclass cls, jstring input, jstring output)
{
    const char *in = chars(env, input), *out = chars(env, output);
    jboolean copied = JNI_FALSE;
    FILE *src = input ? fopen(in, "rb") : NULL;
    if (src) {
        FILE *dst = output ? fopen(out, "wb") : NULL;
        if (dst) {
            char buf[8192];
            size_t n;
            copied = JNI_TRUE;
            while ((n = fread(buf, 1, sizeof buf, src)) > 0)
                if (fwrite(buf, 1, n, dst) != n)
                    copied = JNI_FALSE;
            if (fclose(dst) != 0)
                copied = JNI_FALSE;
        }
        fclose(src);
    }
    logCall(env, "nativeCreateCopyFileFromArch %s %s %s", in, out, B(copied));
    release(env, input, in);
    release(env, output, out);
    return copied;
}
