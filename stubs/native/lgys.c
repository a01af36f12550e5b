/*
 * Stand-in for liblgys, the data library that CryptoManager activates, which is not rebuilt.
 * va answers true: the data library is there. CryptoManager's own Java code does the encryption.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_cytavex_tools_security_CryptoManager_va(JNIEnv *env, jclass cls, jobject context)
{
	return JNI_TRUE;
}
