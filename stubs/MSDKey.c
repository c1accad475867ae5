/*
 * STAND-IN for the device's key store / SD crypto card: MSDKey's native methods.
 * The real vendor library and card can't be had here. This stand-in has no SD card
 * (OpenSDKey answers SDERR_NOKEY) and serves both certificate types from the key file:
 * a PKCS#12 file holding an RSA key and its certificate, its password the user's PIN.
 * A verified PIN keeps that file's key unlocked for SignData and DecData.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pkcs12.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define SDERR_NOKEY         -1
#define SDERR_SD_PIN_ERR    -2
#define SDERR_CHANGE_PIN    -4
#define SDERR_PRIVATE_CRYPT -5
#define SDERR_PARAM_WRONG   -6
#define SDERR_WRITE_CERT    -8
#define SDERR_NO_CERT       -9
#define SDERR_PUBLIC_CRYPT  -10
#define SDERR_VERIFY_SIGN   -12
#define SDERR_NEED_PIN      -13
#define SDERR_BUFFER_SMALL  -14

static char g_unlockedFile[4096];
static EVP_PKEY *g_unlockedKey = NULL;

static FILE *openPath(JNIEnv *env, jstring path, const char *mode)
{
    if (path == NULL)
        return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, mode);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

/* Opens the PKCS#12 key file with the PIN: 0, SDERR_NOKEY or SDERR_SD_PIN_ERR. */
static int openKeyFile(JNIEnv *env, jstring keyFile, jbyteArray pin, EVP_PKEY **key, X509 **cert)
{
    char pass[64] = {0};
    if (keyFile == NULL || pin == NULL)
        return SDERR_PARAM_WRONG;
    jsize pinLen = (*env)->GetArrayLength(env, pin);
    if (pinLen >= (jsize)sizeof(pass))
        return SDERR_PARAM_WRONG;
    (*env)->GetByteArrayRegion(env, pin, 0, pinLen, (jbyte *)pass);
    FILE *f = openPath(env, keyFile, "rb");
    if (f == NULL)
        return SDERR_NOKEY;
    PKCS12 *p12 = d2i_PKCS12_fp(f, NULL);
    fclose(f);
    if (p12 == NULL)
        return SDERR_NOKEY;
    int ok = PKCS12_parse(p12, pass, key, cert, NULL);
    PKCS12_free(p12);
    return ok && *key != NULL ? 0 : SDERR_SD_PIN_ERR;
}

static X509 *readCert(JNIEnv *env, jstring certFile)
{
    FILE *f = openPath(env, certFile, "rb");
    if (f == NULL)
        return NULL;
    X509 *cert = d2i_X509_fp(f, NULL);
    fclose(f);
    return cert;
}

/* The key unlocked by VerifyPIN for this key file, or NULL. */
static EVP_PKEY *unlockedKey(JNIEnv *env, jstring keyFile)
{
    if (keyFile == NULL || g_unlockedKey == NULL)
        return NULL;
    const char *path = (*env)->GetStringUTFChars(env, keyFile, NULL);
    int same = strcmp(path, g_unlockedFile) == 0;
    (*env)->ReleaseStringUTFChars(env, keyFile, path);
    return same ? g_unlockedKey : NULL;
}

static int badLength(JNIEnv *env, jbyteArray data, jint len)
{
    return data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data);
}

/* RSA PKCS#1 v1.5 with the key: decrypt (or encrypt) len bytes of in; the length or -1. */
static int rsaCrypt(EVP_PKEY *key, int decrypt, const unsigned char *in, int len, unsigned char *out, size_t *outLen)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx != NULL
        && (decrypt ? EVP_PKEY_decrypt_init(ctx) : EVP_PKEY_encrypt_init(ctx)) > 0
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
        && (decrypt ? EVP_PKEY_decrypt(ctx, out, outLen, in, len) : EVP_PKEY_encrypt(ctx, out, outLen, in, len)) > 0;
    EVP_PKEY_CTX_free(ctx);
    return ok ? (int)*outLen : -1;
}

/* Runs rsaCrypt over a Java array into a Java array: the length, failCode or SDERR_BUFFER_SMALL. */
static jint rsaToArray(JNIEnv *env, EVP_PKEY *key, int decrypt, jbyteArray in, jint len, jbyteArray out, jint failCode)
{
    unsigned char buf[512];
    size_t outLen = sizeof(buf);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    int n = rsaCrypt(key, decrypt, (unsigned char *)data, len, buf, &outLen);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    if (n < 0)
        return failCode;
    if (out == NULL || n > (*env)->GetArrayLength(env, out))
        return SDERR_BUFFER_SMALL;
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    return n;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_OpenSDKey(JNIEnv *env, jobject self)
{
    return SDERR_NOKEY;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_CloseSDKey(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_VerifyPIN(JNIEnv *env, jclass cls,
    jstring keyFile, jbyteArray pin, jint type)
{
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    int rv = openKeyFile(env, keyFile, pin, &key, &cert);
    X509_free(cert);
    if (rv != 0)
        return rv;
    const char *path = (*env)->GetStringUTFChars(env, keyFile, NULL);
    snprintf(g_unlockedFile, sizeof(g_unlockedFile), "%s", path);
    (*env)->ReleaseStringUTFChars(env, keyFile, path);
    EVP_PKEY_free(g_unlockedKey);
    g_unlockedKey = key;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_ChangePIN(JNIEnv *env, jclass cls,
    jstring keyFile, jbyteArray oldPin, jbyteArray newPin, jint type)
{
    char pass[64] = {0};
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    int rv = openKeyFile(env, keyFile, oldPin, &key, &cert);
    if (rv == 0 && (newPin == NULL || (*env)->GetArrayLength(env, newPin) >= (jsize)sizeof(pass)))
        rv = SDERR_PARAM_WRONG;
    if (rv == 0) {
        (*env)->GetByteArrayRegion(env, newPin, 0, (*env)->GetArrayLength(env, newPin), (jbyte *)pass);
        PKCS12 *p12 = PKCS12_create(pass, NULL, key, cert, NULL, 0, 0, 0, 0, 0);
        FILE *f = p12 != NULL ? openPath(env, keyFile, "wb") : NULL;
        if (f == NULL || !i2d_PKCS12_fp(f, p12))
            rv = SDERR_CHANGE_PIN;
        if (f != NULL && fclose(f) != 0)
            rv = SDERR_CHANGE_PIN;
        PKCS12_free(p12);
    }
    EVP_PKEY_free(key);
    X509_free(cert);
    return rv;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_MSDKey_MSDKey_GetEncodeKey(JNIEnv *env, jclass cls,
    jstring keyFile, jbyteArray pin, jbyteArray encrypted, jint type)
{
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    jbyteArray result = NULL;
    if (encrypted != NULL && openKeyFile(env, keyFile, pin, &key, &cert) == 0) {
        unsigned char buf[512];
        size_t outLen = sizeof(buf);
        jsize len = (*env)->GetArrayLength(env, encrypted);
        jbyte *data = (*env)->GetByteArrayElements(env, encrypted, NULL);
        int n = rsaCrypt(key, 1, (unsigned char *)data, len, buf, &outLen);
        (*env)->ReleaseByteArrayElements(env, encrypted, data, JNI_ABORT);
        if (n >= 0 && (result = (*env)->NewByteArray(env, n)) != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *)buf);
    }
    EVP_PKEY_free(key);
    X509_free(cert);
    return result;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_GetUserCert(JNIEnv *env, jclass cls,
    jstring keyFile, jstring certFile, jbyteArray pin, jint type)
{
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    int rv = openKeyFile(env, keyFile, pin, &key, &cert);
    if (rv == 0) {
        FILE *f = openPath(env, certFile, "wb");
        if (f == NULL || cert == NULL || !i2d_X509_fp(f, cert))
            rv = SDERR_WRITE_CERT;
        if (f != NULL && fclose(f) != 0)
            rv = SDERR_WRITE_CERT;
    }
    EVP_PKEY_free(key);
    X509_free(cert);
    return rv;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_SignData(JNIEnv *env, jclass cls,
    jstring keyFile, jbyteArray data, jint len, jbyteArray sig, jint type)
{
    if (badLength(env, data, len))
        return SDERR_PARAM_WRONG;
    EVP_PKEY *key = unlockedKey(env, keyFile);
    if (key == NULL)
        return SDERR_NEED_PIN;
    if (sig == NULL || (*env)->GetArrayLength(env, sig) < EVP_PKEY_get_size(key))
        return SDERR_BUFFER_SMALL;
    unsigned char buf[512];
    size_t sigLen = sizeof(buf);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = ctx != NULL && EVP_DigestSignInit(ctx, NULL, EVP_sha1(), NULL, key) > 0
        && EVP_DigestSign(ctx, buf, &sigLen, (unsigned char *)bytes, len) > 0;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    EVP_MD_CTX_free(ctx);
    if (!ok)
        return SDERR_PRIVATE_CRYPT;
    (*env)->SetByteArrayRegion(env, sig, 0, (jsize)sigLen, (jbyte *)buf);
    return (jint)sigLen;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_VerifySign(JNIEnv *env, jclass cls,
    jstring certFile, jbyteArray data, jint len, jbyteArray sig, jint sigLen, jint type)
{
    if (badLength(env, data, len) || badLength(env, sig, sigLen))
        return SDERR_PARAM_WRONG;
    X509 *cert = readCert(env, certFile);
    if (cert == NULL)
        return SDERR_NO_CERT;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *sigBytes = (*env)->GetByteArrayElements(env, sig, NULL);
    int ok = ctx != NULL && EVP_DigestVerifyInit(ctx, NULL, EVP_sha1(), NULL, X509_get0_pubkey(cert)) > 0
        && EVP_DigestVerify(ctx, (unsigned char *)sigBytes, sigLen, (unsigned char *)bytes, len) == 1;
    (*env)->ReleaseByteArrayElements(env, sig, sigBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    EVP_MD_CTX_free(ctx);
    X509_free(cert);
    return ok ? 0 : SDERR_VERIFY_SIGN;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_EncData(JNIEnv *env, jclass cls,
    jstring certFile, jbyteArray data, jint len, jbyteArray out, jint type)
{
    if (badLength(env, data, len))
        return SDERR_PARAM_WRONG;
    X509 *cert = readCert(env, certFile);
    if (cert == NULL)
        return SDERR_NO_CERT;
    jint rv = rsaToArray(env, X509_get0_pubkey(cert), 0, data, len, out, SDERR_PUBLIC_CRYPT);
    X509_free(cert);
    return rv;
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_DecData(JNIEnv *env, jclass cls,
    jstring keyFile, jbyteArray enc, jint len, jbyteArray out, jint type)
{
    if (badLength(env, enc, len))
        return SDERR_PARAM_WRONG;
    EVP_PKEY *key = unlockedKey(env, keyFile);
    if (key == NULL)
        return SDERR_NEED_PIN;
    return rsaToArray(env, key, 1, enc, len, out, SDERR_PRIVATE_CRYPT);
}

JNIEXPORT jint JNICALL Java_com_quatetix_MSDKey_MSDKey_HMACSHA(JNIEnv *env, jclass cls,
    jbyteArray skey, jbyteArray data, jint len, jbyteArray out)
{
    if (skey == NULL || badLength(env, data, len))
        return SDERR_PARAM_WRONG;
    if (out == NULL || (*env)->GetArrayLength(env, out) < 20)
        return SDERR_BUFFER_SMALL;
    unsigned char mac[20];
    unsigned int macLen = 0;
    jbyte *k = (*env)->GetByteArrayElements(env, skey, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    HMAC(EVP_sha1(), k, (*env)->GetArrayLength(env, skey), (unsigned char *)bytes, len, mac, &macLen);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, skey, k, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, 20, (jbyte *)mac);
    return 20;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_MSDKey_MSDKey_getFileHash(JNIEnv *env, jclass cls,
    jstring fileName, jint type)
{
    FILE *f = openPath(env, fileName, "rb");
    if (f == NULL)
        return NULL;
    unsigned char buf[8192], md[20];
    size_t n;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sha1(), NULL);
    while (ok && (n = fread(buf, 1, sizeof(buf), f)) > 0)
        ok = EVP_DigestUpdate(ctx, buf, n);
    ok = ok && !ferror(f) && EVP_DigestFinal_ex(ctx, md, NULL);
    fclose(f);
    EVP_MD_CTX_free(ctx);
    jbyteArray result = ok ? (*env)->NewByteArray(env, 20) : NULL;
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, 20, (jbyte *)md);
    return result;
}
