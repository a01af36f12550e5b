/*
 * Stand-in for liblgysplayer, the device's SDRM player, which is not rebuilt. Its player is the
 * lgyplayer stand-in's (context 1, opening nothing); no DRM agent is there, so no SDRM context
 * is created (0) and the credentials handler is neither kept nor called.
 */
#include <jni.h>

#define PLAYER_CONTEXT 1

JNIEXPORT jstring JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_getSDRMVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_uninitializePlayer(JNIEnv *env, jclass cls, jint playerContext, jint sdrmContext)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_initializePlayer(JNIEnv *env, jclass cls, jobject p, jobject context, jstring deviceid, jbyteArray udi, jint samplingRate, jint nbsamples, jint outputLatency)
{
	return PLAYER_CONTEXT;
}

JNIEXPORT void JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_setCustomDRMCredentialsHandler(JNIEnv *env, jclass cls, jint sdrmContext, jobject handler)
{
}

JNIEXPORT jint JNICALL Java_com_cytavex_splayer_LgySDRMPlayer_createSDRMContext(JNIEnv *env, jclass cls, jstring deviceid, jbyteArray udi, jobject context)
{
	return 0;
}
