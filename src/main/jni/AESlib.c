/*
 * AESlib's native methods: AES-128 in CTR mode over the whole buffer, in place.
 * iv is the counter of the buffer's first block and is left unchanged.
 */
#include <jni.h>
#include <openssl/evp.h>

static jint aesCtr(JNIEnv *env, jbyteArray iv, jbyteArray key, jbyteArray buffer)
{
    if (iv == NULL || key == NULL || buffer == NULL
        || (*env)->GetArrayLength(env, iv) != 16 || (*env)->GetArrayLength(env, key) != 16)
        return -1;
    jsize len = (*env)->GetArrayLength(env, buffer);
    unsigned char ivb[16], keyb[16];
    (*env)->GetByteArrayRegion(env, iv, 0, 16, (jbyte *)ivb);
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *)keyb);
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (data == NULL)
        return -1;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int outl = 0, ok = ctx != NULL
        && EVP_EncryptInit_ex(ctx, EVP_aes_128_ctr(), NULL, keyb, ivb)
        && EVP_EncryptUpdate(ctx, (unsigned char *)data, &outl, (unsigned char *)data, len);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, buffer, data, ok ? 0 : JNI_ABORT);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_quatetix_AESlib_AESlib_AesEnc(JNIEnv *env, jobject self,
    jbyteArray iv, jbyteArray key, jbyteArray buffer)
{
    return aesCtr(env, iv, key, buffer);
}

JNIEXPORT jint JNICALL Java_com_quatetix_AESlib_AESlib_AesDec(JNIEnv *env, jobject self,
    jbyteArray iv, jbyteArray key, jbyteArray buffer)
{
    return aesCtr(env, iv, key, buffer);
}
