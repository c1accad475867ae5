/*
 * STAND-IN for the secure terminal: SWCrypto's native methods.
 * The vendor's terminal library can't be had here. A terminal opens when pfxData is a
 * PKCS#12 that pfxPwd opens; every other service gives no answer (null, or -1).
 */
#include <jni.h>
#include <string.h>
#include <openssl/pkcs12.h>

static jlong g_handle = -1;
static jlong g_nextHandle = 1;

JNIEXPORT jlong JNICALL Java_com_quatetix_SWCrypto_SWCrypto_openTerminalJNI(JNIEnv *env, jobject self,
    jbyteArray pfxData, jbyteArray pfxPwd, jbyteArray caCertData, jbyteArray signPinBuf, jint caCertId)
{
    char pass[256] = {0};
    if (pfxData == NULL || pfxPwd == NULL || (*env)->GetArrayLength(env, pfxPwd) >= (jsize)sizeof(pass))
        return -1;
    (*env)->GetByteArrayRegion(env, pfxPwd, 0, (*env)->GetArrayLength(env, pfxPwd), (jbyte *)pass);
    jsize len = (*env)->GetArrayLength(env, pfxData);
    jbyte *data = (*env)->GetByteArrayElements(env, pfxData, NULL);
    const unsigned char *p = (const unsigned char *)data;
    PKCS12 *p12 = d2i_PKCS12(NULL, &p, len);
    (*env)->ReleaseByteArrayElements(env, pfxData, data, JNI_ABORT);
    int ok = p12 != NULL && PKCS12_verify_mac(p12, pass, -1);
    PKCS12_free(p12);
    if (!ok)
        return -1;
    g_handle = g_nextHandle++;
    return g_handle;
}

JNIEXPORT jint JNICALL Java_com_quatetix_SWCrypto_SWCrypto_CloseTerminal(JNIEnv *env, jobject self)
{
    if (g_handle == -1)
        return -1;
    g_handle = -1;
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getTerminalSpec(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getTerminalID(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getTerminalAppVersion(JNIEnv *env, jobject self,
    jbyteArray appName)
{
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getTerminalEnv(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_quatetix_SWCrypto_SWCrypto_signTerminalRequest(JNIEnv *env, jobject self,
    jbyteArray response, jint oid, jint hk, jbyteArray noResponse, jbyteArray url)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_unpackageData(JNIEnv *env, jobject self,
    jbyteArray response, jint oid, jint data, jbyteArray url, jbyteArray ipParam)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_packageData(JNIEnv *env, jobject self,
    jbyteArray paramDataOpen, jint data, jint paramInt1, jbyteArray paramInt2, jbyteArray modeFlag)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getCertInfo(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_getAuthCode(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_quatetix_SWCrypto_SWCrypto_setAuthCode(JNIEnv *env, jobject self,
    jbyteArray pkgName, jint installFlag, jbyteArray authCode)
{
    return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_createAuthRequest(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_quatetix_SWCrypto_SWCrypto_addDownloadTask(JNIEnv *env, jobject self,
    jint taskType, jint protocol, jbyteArray source, jbyteArray cacert, jbyteArray savePath,
    jbyteArray checkValue, jbyteArray info, jbyteArray taskName, jbyteArray url,
    jbyteArray requestParam, jbyteArray urlParam, jbyteArray extParam, jbyteArray redirectPath,
    jbyteArray savePath1, jbyteArray startTaskFlg, jbyteArray key, jint keyLen, jbyteArray sourceName, jint timeout,
    jbyteArray testFlag)
{
    return -1;
}
