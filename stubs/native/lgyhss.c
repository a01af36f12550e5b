/*
 * Stand-in for liblgyhss, the HSS agent's native library (licence check, server settings and the
 * DRM and IO callbacks), which is not rebuilt. It holds no licence and always refuses it:
 * check_context answers HSS_FAILED_NO_LICENSE, so HSSAgent.initialize fails and starts nothing.
 * The settings behind the licence answer empty or off; no callback is given.
 */
#include <jni.h>

/* HSSAgent.HSS_FAILED_NO_LICENSE */
#define HSS_FAILED_NO_LICENSE 0x02

JNIEXPORT jint JNICALL Java_com_cytavex_hss_HSSAgent_check_1context(JNIEnv *env, jclass cls, jstring packageName, jstring deviceType, jstring as)
{
	return HSS_FAILED_NO_LICENSE;
}

JNIEXPORT jstring JNICALL Java_com_cytavex_hss_HSSAgent_hss_1url(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_cytavex_hss_HSSAgent_hss_1service_1id(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_cytavex_hss_HSSAgent_client_1version(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_cytavex_hss_HSSAgent_client(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_is_1root_1allowed(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_is_1tv_1output_1allowed(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_is_1marlin_1allowed(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_is_1playready_1allowed(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_is_1verimatrix_1allowed(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cytavex_hss_HSSAgent_fingerprint_1frequency(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cytavex_hss_HSSAgent_fingerprint_1tolerance(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_fingerprint_1mandatory(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cytavex_hss_HSSAgent_stats_1level(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_hss_HSSAgent_local_1certificates(JNIEnv *env, jclass cls)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cytavex_hss_LgyDRMHandler_jni_1get_1lib_1callback(JNIEnv *env, jobject handler)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cytavex_hss_HSSPlayer_jni_1get_1io_1callback(JNIEnv *env, jobject player)
{
	return 0;
}
