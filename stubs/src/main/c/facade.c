/*
 * Stand-in for the native SET SDK behind com.ibm.etill.setcassette.facade.SETFacade (library
 * "facade"). Each native method hands its arguments on to the Java class
 * com.ibm.etill.setcassette.facade.SETSDKStandIn (stubs/src/main/java), which composes and reads
 * the messages.
 */
#include <jni.h>
#include <stdarg.h>

#define SDK "com/ibm/etill/setcassette/facade/SETSDKStandIn"
#define O "Ljava/lang/Object;"

static jint call(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, SDK);
    jmethodID m;
    va_list args;
    jint rc;
    if (c == NULL)
        return -1;
    m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL)
        return -1;
    va_start(args, sig);
    rc = (*env)->CallStaticIntMethodV(env, c, m, args);
    va_end(args);
    return rc;
}

#define FWD0(name) JNIEXPORT jint JNICALL Java_com_ibm_etill_setcassette_facade_SETFacade_##name \
    (JNIEnv *env, jobject self) { return call(env, #name, "(" O ")I", self); }
#define FWD1(name) JNIEXPORT jint JNICALL Java_com_ibm_etill_setcassette_facade_SETFacade_##name \
    (JNIEnv *env, jobject self, jobject a) { return call(env, #name, "(" O O ")I", self, a); }
#define FWD2(name) JNIEXPORT jint JNICALL Java_com_ibm_etill_setcassette_facade_SETFacade_##name \
    (JNIEnv *env, jobject self, jobject a, jobject b) { return call(env, #name, "(" O O O ")I", self, a, b); }

FWD2(processMessage)
FWD2(composePInitRes)
FWD2(composeMOSETPReq)
FWD2(composePRes)
FWD2(composeBatchAdminReq)
FWD2(composeAuthReq)
FWD2(composeCaptureReq)
FWD1(composePCert)
FWD2(composeAuthRevReq)
FWD1(pruneSETDatabase)
FWD2(composeCapRevReq)
FWD2(composeCreditReq)
FWD2(composeCreditRevReq)
FWD2(composeSETErrorMsg)
FWD1(obtainCertificates)
FWD1(verifyInquiry)
FWD1(sendSETError)
FWD1(setinit)
FWD0(setcleanup)
FWD1(setTraceOn)
FWD1(setTraceOff)
FWD0(setTraceLevel1)
FWD0(setTraceLevel2)
FWD0(setTraceLevel3)
FWD1(flushCertCache)

JNIEXPORT jint JNICALL Java_com_ibm_etill_setcassette_facade_SETFacade_verifyHOD
    (JNIEnv *env, jobject self, jobject parms, jbyteArray hod, jshort hodLength,
     jint amount, jint currency, jobject holderparms)
{
    return call(env, "verifyHOD", "(" O O O "SII" O ")I", self, parms, hod, hodLength, amount, currency, holderparms);
}

JNIEXPORT void JNICALL Java_com_ibm_etill_setcassette_facade_SETFacade_freePReqTrxParms
    (JNIEnv *env, jobject self, jobject parms)
{
    call(env, "freePReqTrxParms", "(" O O ")I", self, parms);
}
