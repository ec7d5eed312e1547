/*
 * Stand-in for the game's native engine library (librugbynations10): not the engine. The real one
 * holds the game logic and renderer; this one only answers the Java side's native methods. Each
 * call prints "engine: <method> <arguments>" through Java's System.out, properties are kept so
 * that they can be read back, and nativeProjectRun always lets the game go on.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define NUM_PROPS 64

static int prop_set[NUM_PROPS];
static int prop_val[NUM_PROPS];

/* prints one line through java.lang.System.out.println */
static void say(JNIEnv *env, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *line = malloc(len + 1);
	va_start(ap, fmt);
	vsnprintf(line, len + 1, fmt, ap);
	va_end(ap);

	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID outid = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, outid);
	jclass ps = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, ps);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, sys);
	free(line);
}

/* DemoActivity */

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoActivity_nativeProjectSetProperty(JNIEnv *env, jclass cls, jint prop, jint val)
{
	say(env, "engine: nativeProjectSetProperty %d %d", prop, val);
	if (prop >= 0 && prop < NUM_PROPS) {
		prop_set[prop] = 1;
		prop_val[prop] = val;
	}
}

JNIEXPORT jint JNICALL Java_com_dratetec_rugbynations10_DemoActivity_nativeProjectGetProperty(JNIEnv *env, jclass cls, jint prop, jint val)
{
	say(env, "engine: nativeProjectGetProperty %d %d", prop, val);
	if (prop >= 0 && prop < NUM_PROPS && prop_set[prop])
		return prop_val[prop];
	return val;
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoActivity_nativePause(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativePause");
}

/* true when the file at path holds off+len bytes */
JNIEXPORT jboolean JNICALL Java_com_dratetec_rugbynations10_DemoActivity_nativeSetFileSystem(JNIEnv *env, jclass cls, jstring path, jint off, jint len)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	say(env, "engine: nativeSetFileSystem %s %d %d", p, off, len);
	long size = -1;
	FILE *f = fopen(p, "rb");
	if (f != NULL) {
		if (fseek(f, 0, SEEK_END) == 0)
			size = ftell(f);
		fclose(f);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	return size >= (long)off + len ? JNI_TRUE : JNI_FALSE;
}

/* DemoRenderer */

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeHttpConnectionSuccess(JNIEnv *env, jobject obj, jint classid, jint id, jbyteArray data, jint datalen)
{
	char *text = malloc(datalen + 1);
	(*env)->GetByteArrayRegion(env, data, 0, datalen, (jbyte *)text);
	for (int i = 0; i < datalen; i++)
		if (text[i] == 0 || (text[i] & 0x80))
			text[i] = '?';
	text[datalen] = 0;
	say(env, "engine: nativeHttpConnectionSuccess %d %d %d %s", classid, id, datalen, text);
	free(text);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeHttpConnectionFailure(JNIEnv *env, jobject obj, jint classid, jint id)
{
	say(env, "engine: nativeHttpConnectionFailure %d %d", classid, id);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeProjectInit(JNIEnv *env, jobject obj, jint maxmem, jint totalmem)
{
	say(env, "engine: nativeProjectInit %d %d", maxmem, totalmem);
}

JNIEXPORT jint JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeProjectRun(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativeProjectRun");
	return 1;
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeSetScreenSize(JNIEnv *env, jobject obj, jint w, jint h, jint offx, jint offy)
{
	say(env, "engine: nativeSetScreenSize %d %d %d %d", w, h, offx, offy);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativePause(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativePause");
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeResume(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativeResume");
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeSaveState(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativeSaveState");
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoRenderer_nativeExit(JNIEnv *env, jobject obj)
{
	say(env, "engine: nativeExit");
}

/* DemoGLSurfaceView */

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectKey(JNIEnv *env, jclass cls, jint key, jint down)
{
	say(env, "engine: nativeProjectKey %d %d", key, down);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectClearKeys(JNIEnv *env, jclass cls)
{
	say(env, "engine: nativeProjectClearKeys");
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectOneTimeInit(JNIEnv *env, jclass cls)
{
	say(env, "engine: nativeProjectOneTimeInit");
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectSetAcceleration(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	say(env, "engine: nativeProjectSetAcceleration %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectSetPress(JNIEnv *env, jclass cls, jint id, jint x, jint y, jint px, jint py, jint sx, jint sy)
{
	say(env, "engine: nativeProjectSetPress %d %d %d %d %d %d %d", id, x, y, px, py, sx, sy);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectReleasePress(JNIEnv *env, jclass cls, jint id, jint x, jint y)
{
	say(env, "engine: nativeProjectReleasePress %d %d %d", id, x, y);
}

JNIEXPORT void JNICALL Java_com_dratetec_rugbynations10_DemoGLSurfaceView_nativeProjectHandleInput(JNIEnv *env, jclass cls, jint type, jint count, jintArray pnts)
{
	say(env, "engine: nativeProjectHandleInput %d %d", type, count);
}
