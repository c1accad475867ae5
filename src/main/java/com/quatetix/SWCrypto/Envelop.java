package com.quatetix.SWCrypto;

/**
 * Return type of SWCrypto.signTerminalRequest.
 */
public class Envelop {
}
