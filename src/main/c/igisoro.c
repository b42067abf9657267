/* Placeholder: the computer player comes with its own issue. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_rw_nzeyi_igisoro_model_GameModel_decideAuto(JNIEnv *env, jobject self,
        jint cnt, jbyteArray seeds, jbyte side, jbyte level, jbyteArray init) {
    return 0;
}
