/*
 * Stand-in for the native library libv8android (the V8 engine and its JNI glue), which can't be
 * had here. It exports V8Activity's six native methods and hands each on to the Java class
 * v8android.V8Android in stubs/java, which runs the scripts on GraalJS.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, int returnsObject, const char *name, const char *sig, ...)
{
	jobject result = NULL;
	jclass cls = (*env)->FindClass(env, "v8android/V8Android");
	if (cls == NULL)
		return NULL;
	jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (method != NULL) {
		va_list args;
		va_start(args, sig);
		if (returnsObject)
			result = (*env)->CallStaticObjectMethodV(env, cls, method, args);
		else
			(*env)->CallStaticVoidMethodV(env, cls, method, args);
		va_end(args);
	}
	(*env)->DeleteLocalRef(env, cls);
	return result;
}

JNIEXPORT void JNICALL Java_de_elronex_v8test_V8Activity_setStoagePath(JNIEnv *env, jobject activity,
		jstring path, jstring temp)
{
	call(env, 0, "setStoagePath", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V",
			activity, path, temp);
}

JNIEXPORT jstring JNICALL Java_de_elronex_v8test_V8Activity_runScript(JNIEnv *env, jobject activity,
		jstring script, jstring scriptName)
{
	return call(env, 1, "runScript",
			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
			activity, script, scriptName);
}

JNIEXPORT void JNICALL Java_de_elronex_v8test_V8Activity_stopIfRunning(JNIEnv *env, jobject activity)
{
	call(env, 0, "stopIfRunning", "()V");
}

JNIEXPORT jstring JNICALL Java_de_elronex_v8test_V8Activity_getVersion(JNIEnv *env, jobject activity)
{
	return call(env, 1, "getVersion", "()Ljava/lang/String;");
}

JNIEXPORT void JNICALL Java_de_elronex_v8test_V8Activity_onMqttMessage(JNIEnv *env, jobject activity,
		jstring topic, jstring message)
{
	call(env, 0, "onMqttMessage", "(Ljava/lang/String;Ljava/lang/String;)V", topic, message);
}

JNIEXPORT void JNICALL Java_de_elronex_v8test_V8Activity_setInputFormReturn(JNIEnv *env,
		jobject activity, jstring text)
{
	call(env, 0, "setInputFormReturn", "(Ljava/lang/String;)V", text);
}
