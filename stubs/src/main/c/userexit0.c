/*
 * Stand-in for the merchant's user-exit library "userexit0" behind
 * com.ibm.etill.setcassette.userexit.UserExit: it defines no exits, so every ...FnDefined flag
 * stays false and the Call... entry points return without changing anything.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_userexit_UserExit_initialize
    (JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_userexit_UserExit_CallPurchaseInitRequestReceived
    (JNIEnv *env, jobject self, jobject io) { }
JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_userexit_UserExit_CallPurchaseRequestReceived
    (JNIEnv *env, jobject self, jobject io) { }
JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_userexit_UserExit_CallPurchaseResponseSent
    (JNIEnv *env, jobject self, jobject io) { }
JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_userexit_UserExit_CallBatchAdminResponseReceived
    (JNIEnv *env, jobject self, jobject io) { }
