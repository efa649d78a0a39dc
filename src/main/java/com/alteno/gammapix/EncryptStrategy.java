/*
 * Encryption contract that Cryptor delegates to, one call per string.
 */
package com.alteno.gammapix;

public interface EncryptStrategy {
    String encrypt(byte[] iv, String key, String targetData, byte[] timestamp);
    String decrypt(byte[] iv, String key, String cipherText, byte[] timestamp);
}
