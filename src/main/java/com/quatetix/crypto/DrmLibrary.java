package com.quatetix.crypto;

/**
 * Loads the native library that holds MSDKey's and SWCrypto's native methods.
 */
public class DrmLibrary {
    static {
        System.loadLibrary("DrmLibrary");
    }
}
