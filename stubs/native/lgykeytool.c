/*
 * Stand-in for liblgykeytool, the product-key reader, which is not rebuilt. It loads no key:
 * load_key gives the handle 0, whose type is none (-1), so LgyKeyTool.installFromStream saves
 * nothing; saving answers false.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_cytavex_tools_key_LgyKeyTool_load_1key(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cytavex_tools_key_LgyKeyTool_save(JNIEnv *env, jclass cls, jint keyPtr, jstring path)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cytavex_tools_key_LgyKeyTool_add_1string(JNIEnv *env, jclass cls, jint keyPtr, jstring key, jstring value)
{
}

JNIEXPORT jstring JNICALL Java_com_cytavex_tools_key_LgyKeyTool_get_1string(JNIEnv *env, jclass cls, jint keyPtr, jstring key)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_cytavex_tools_key_LgyKeyTool_destroy_1key(JNIEnv *env, jclass cls, jint keyPtr)
{
}

JNIEXPORT void JNICALL Java_com_cytavex_tools_key_LgyKeyTool_change_1type(JNIEnv *env, jclass cls, jint keyPtr, jint type)
{
}

JNIEXPORT jint JNICALL Java_com_cytavex_tools_key_LgyKeyTool_get_1type(JNIEnv *env, jclass cls, jint keyPtr)
{
	return -1;
}
