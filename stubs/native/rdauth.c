/*
 * Stand-in for the SDK's native licence library (librdauth), which can't be had.
 * It refuses every licence, whatever key, secret, package or date: the SDK stays
 * uninited, every module flag is off, and no push address is handed out.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_rd_auth_RdAuth_checkAppkey(JNIEnv *env, jclass cls,
		jstring appKey, jstring token, jstring packagname, jstring http_str, jstring oldtoken)
{
	/* refused: saveData is never called */
}

JNIEXPORT jboolean JNICALL Java_com_rd_auth_RdAuth_inited(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_rd_auth_RdAuth_enable(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "0-0-0-0-0-0-0");
}

JNIEXPORT void JNICALL Java_com_rd_auth_RdAuth_getLiveRtmp(JNIEnv *env, jclass cls, jstring uid)
{
	jmethodID reply = (*env)->GetStaticMethodID(env, cls, "getJniRtmp", "(Ljava/lang/String;)V");
	jstring json = (*env)->NewStringUTF(env, "{\"code\":401,\"msg\":\"licence refused\"}");
	(*env)->CallStaticVoidMethod(env, cls, reply, json);
}
