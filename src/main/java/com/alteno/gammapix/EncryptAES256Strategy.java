/*
 * Encrypts a UTF-8 string to Base64 text and back with AES in CBC mode. Both directions build
 * their cipher through getCipher from the same IV, key and timestamp, so a cipher text decrypts
 * only with the timestamp that encrypted it.
 */
package com.alteno.gammapix;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC with the stored 32-character key. The stored IV is mixed with the sample's
 * timestamp, so the same plain text taken at another time gives another cipher text.
 */
public class EncryptAES256Strategy implements EncryptStrategy {

    @Override
    public String encrypt(byte[] iv, String key, String targetData, byte[] timestamp) {
        try {
            byte[] data = getCipher(Cipher.ENCRYPT_MODE, iv, key, timestamp)
                    .doFinal(targetData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from a bad padding to a key that is not 16, 24 or 32 bytes long, ends
            // as null, so callers must read null as failure.
            return null;
        }
    }

    @Override
    public String decrypt(byte[] iv, String key, String cipherText, byte[] timestamp) {
        try {
            byte[] data = getCipher(Cipher.DECRYPT_MODE, iv, key, timestamp)
                    .doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher getCipher(int mode, byte[] iv, String key, byte[] timestamp) throws Exception {
        byte[] saltedIv = new byte[16];
        for (int i = 0; i < saltedIv.length; i++) {
            // Each of the 16 IV bytes is XORed with a timestamp byte, taking the timestamp bytes
            // in a repeating cycle: an 8-byte timestamp is used twice. iv needs at least 16 bytes.
            saltedIv[i] = (byte) (iv[i] ^ timestamp[i % timestamp.length]);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes are the string's UTF-8 encoding, and 32 bytes select AES-256.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(saltedIv));
        return cipher;
    }
}
