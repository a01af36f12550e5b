/*
 * Stand-in for liblgyplayer, the device's media player and renderer, which is not rebuilt. A
 * player is created (context 1, so LgyPlayer's calls reach it) but opens nothing: open and
 * addSource answer ERROR_FORMAT_UNKNOWN, start, pause, stop and seeks answer that nothing is
 * prepared or playing, the getters give empty values, settings are taken and ignored, and it
 * calls no Java method back.
 */
#include <jni.h>

/* LgyPlayer's result codes */
#define RESULT_OK 0
#define ERROR_FORMAT_UNKNOWN 3
#define ERROR_NOT_PREPARED 6
#define ERROR_NOT_PLAYING 7

#define PLAYER_CONTEXT 1

JNIEXPORT jstring JNICALL Java_com_cytavex_player_LgyPlayer_getVersionName(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setLogsEnabled(JNIEnv *env, jclass cls, jboolean enabled)
{
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_initializePlayer(JNIEnv *env, jclass cls, jobject lgyPlayer, jobject context, jint sample_rate, jint sample_count, jint output_latency)
{
	return PLAYER_CONTEXT;
}

JNIEXPORT jstring JNICALL Java_com_cytavex_player_LgyPlayer_get_1client_1name(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_open(JNIEnv *env, jclass cls, jint playerContext, jstring path, jboolean synchronous)
{
	return ERROR_FORMAT_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_addSource(JNIEnv *env, jclass cls, jint playerContext, jstring path, jboolean synchronous)
{
	return ERROR_FORMAT_UNKNOWN;
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setSurface__ILandroid_view_SurfaceHolder_2III(JNIEnv *env, jobject player, jint playerContext, jobject holder, jint parent_width, jint parent_height, jint background_color)
{
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setSurface__ILandroid_view_Surface_2(JNIEnv *env, jobject player, jint playerContext, jobject surface)
{
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setLibCallback(JNIEnv *env, jclass cls, jint playerContext)
{
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setDRMCallback(JNIEnv *env, jclass cls, jint playerContext, jint jclass_, jint jmethod)
{
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_start(JNIEnv *env, jclass cls, jint playerContext)
{
	return ERROR_NOT_PREPARED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_pause(JNIEnv *env, jclass cls, jint playerContext)
{
	return ERROR_NOT_PLAYING;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_stop(JNIEnv *env, jclass cls, jint playerContext)
{
	return ERROR_NOT_PLAYING;
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_uninit(JNIEnv *env, jclass cls, jint playerContext)
{
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_setIOCallback(JNIEnv *env, jclass cls, jint playerContext, jint jmethod)
{
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_player_LgyPlayer_isPlaying(JNIEnv *env, jclass cls, jint playerContext)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_player_LgyPlayer_isLive(JNIEnv *env, jclass cls, jint playerContext)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_getVideoWidth(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_getVideoHeight(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

/* The view multiplies sizes by these ratios, so they are 1, not 0. */
JNIEXPORT jdouble JNICALL Java_com_cytavex_player_LgyPlayer_getPictureAspectRatio(JNIEnv *env, jclass cls, jint playerContext)
{
	return 1.0;
}

JNIEXPORT jdouble JNICALL Java_com_cytavex_player_LgyPlayer_getSampleAspectRatio(JNIEnv *env, jclass cls, jint playerContext)
{
	return 1.0;
}

JNIEXPORT jlong JNICALL Java_com_cytavex_player_LgyPlayer_getPosition(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_cytavex_player_LgyPlayer_getLivePosition(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_cytavex_player_LgyPlayer_getLiveDuration(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_cytavex_player_LgyPlayer_getLiveDVRWindow(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_setPosition(JNIEnv *env, jclass cls, jint playerContext, jlong position)
{
	return ERROR_NOT_PREPARED;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_setLivePosition(JNIEnv *env, jclass cls, jint playerContext, jlong position)
{
	return ERROR_NOT_PREPARED;
}

JNIEXPORT jobject JNICALL Java_com_cytavex_player_LgyPlayer_getCurrentSubtitle(JNIEnv *env, jclass cls, jint playerContext, jint subtitle_id)
{
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_cytavex_player_LgyPlayer_getDuration(JNIEnv *env, jclass cls, jint playerContext)
{
	return 0;
}

/* No tracks: an empty array, since the view walks it without a null check. */
JNIEXPORT jobjectArray JNICALL Java_com_cytavex_player_LgyPlayer_getTracks(JNIEnv *env, jclass cls, jint playerContext)
{
	jclass track = (*env)->FindClass(env, "com/cytavex/player/LgyTrack");
	return track == NULL ? NULL : (*env)->NewObjectArray(env, 0, track, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_player_LgyPlayer_selectTrack(JNIEnv *env, jclass cls, jint playerContext, jint data_type, jint index)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_getSelectedTrack(JNIEnv *env, jclass cls, jint playerContext, jint data_type)
{
	return -1;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_setProtection(JNIEnv *env, jclass cls, jint playerContext, jint protection)
{
	return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_com_cytavex_player_LgyPlayer_setParam(JNIEnv *env, jclass cls, jint playerContext, jstring key, jstring value)
{
	return RESULT_OK;
}

JNIEXPORT void JNICALL Java_com_cytavex_player_LgyPlayer_set_1choreographer_1info(JNIEnv *env, jclass cls, jint mPlayerContext, jlong timestamp_us, jlong frame_duration)
{
}
