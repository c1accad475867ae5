/*
 * Declares native AES encrypt and decrypt calls over an IV, key and buffer, loading the AESlib
 * native library once when the class initializes.
 */
package com.quatetix.AESlib;

public class AESlib{
    public native int AesEnc(byte[] iv, byte[] key, byte[] buffer);
    public native int AesDec(byte[] iv, byte[] key, byte[] buffer);

    static {
        System.loadLibrary("AESlib");
    }
}
