/*
 * Stand-in for liblgymsdrm, the device's PlayReady DRM agent, which is not rebuilt. It creates no
 * DRM context (0), so LgyDRMHandler builds no MSDrmWrapper; were one called, it opens nothing,
 * finds and installs no licence and gives empty strings.
 */
#include <jni.h>

#define NOT_SUPPORTED -1

JNIEXPORT jint JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_createDRMContext(JNIEnv *env, jclass cls, jint sdrmContext)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_cytavex_drm_MSDrmWrapper_release_1context(JNIEnv *env, jclass cls, jint drm_context)
{
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_open_1file(JNIEnv *env, jclass cls, jint drm_context, jstring url_or_id)
{
	return NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_open_1header(JNIEnv *env, jclass cls, jint drm_context, jbyteArray clear_domrm_header)
{
	return NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_check_1rights(JNIEnv *env, jclass cls, jint drm_context, jobject constraints)
{
	return NOT_SUPPORTED;
}

JNIEXPORT jstring JNICALL Java_com_cytavex_drm_MSDrmWrapper_get_1kid(JNIEnv *env, jclass cls, jint drm_context)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_delete_1licenses(JNIEnv *env, jclass cls, jint drm_context, jstring kid)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_cytavex_drm_MSDrmWrapper_get_1client_1info(JNIEnv *env, jclass cls, jint drm_context)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_generate_1challenge(JNIEnv *env, jclass cls, jint drm_context, jbyteArray drm_info, jobject challenge, jobject directUrl, jobject indirectUrl)
{
	return NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_install_1license(JNIEnv *env, jclass cls, jint drm_context, jbyteArray msg, jobject buffer)
{
	return NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_drm_MSDrmWrapper_install_1license_1ack(JNIEnv *env, jclass cls, jint drm_context, jbyteArray msg)
{
	return NOT_SUPPORTED;
}

JNIEXPORT void JNICALL Java_com_cytavex_drm_MSDrmWrapper_close(JNIEnv *env, jclass cls, jint drm_context)
{
}
