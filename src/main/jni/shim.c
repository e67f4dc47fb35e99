#include <jni.h>

JNIEXPORT void JNICALL Java_com_aldabex_powerone_engine_Engine_Initialize(JNIEnv *env, jobject self)
{
}
