/*
 * Encrypts and decrypts strings with AES/ECB/NoPadding and Base64 text. Encryption prefixes the
 * text with its length and a '|', pads it with NUL characters to a multiple of 16 bytes and
 * encodes the cipher bytes. Decryption reverses these steps and uses the prefix to cut the padding
 * off. The public methods return null on any failure, and cipher errors are also sent to
 * AutomaticErrorReporting.
 */
package com.alteno.gammapix;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAES128Strategy implements EncryptStrategy {
    private final static String AES_V1_KEY = "YOUR_AES_KEY_16B";

    @Override
    public String encrypt(byte[] iv, String key, String targetData, byte[] timestamp) {
        // Any exception escaping the helpers, such as one from a malformed length prefix, is
        // printed and turned into null.
        try {
            return Encrypt(targetData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String decrypt(byte[] iv, String key, String encryptedData, byte[] timestamp) {
        try {
            return Decrypt(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private static String Decrypt(@Nullable String target) {
        String returnValue = null;

        if (target != null)
            returnValue = Decrypt(target,true);

        return returnValue;
    }

    /**
     * Base64 flag 0 is DEFAULT, the same flag Encrypt uses, so the two sides match.
     */
    @Nullable
    private static String Decrypt(@NonNull String target, boolean isBase64) {
        // Get data from string. If it was Base 64 convert it first.
        final byte[] data = isBase64 ? Base64.decode(target.getBytes(), 0) : target.getBytes();

        // Create key
        final byte[] keyBytes = AES_V1_KEY.getBytes();
        final SecretKeySpec key = new SecretKeySpec(keyBytes,"AES");

        byte[] cipherData = null;
        Cipher cipher;
        String results = null;

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, key);

            // With NoPadding the input must be whole 16-byte blocks; otherwise doFinal throws, the
            // error is reported, and null is returned.
            cipherData = cipher.doFinal(data);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        if (cipherData != null) {
            results = new String(cipherData);
            int index = results.indexOf('|');

            // Example: decrypted "3|abc" plus NUL padding gives index 1 and length 3, so the
            // result is "abc". With no '|', or with '|' first, the whole decrypted text comes
            // back, padding included.
            if (index > 0) {
                // A non-numeric prefix throws NumberFormatException here, and a length past the
                // end makes substring throw; both reach the catch in decrypt.
                int length = Integer.valueOf(results.substring(0,index));
                results = results.substring(index + 1,index + 1 + length);
            }
        }

        return results;
    }

    @Nullable
    private static String Encrypt(@Nullable String source) {
        String returnValue = null;

        if (source != null)
            returnValue = Encrypt(source,true);

        return returnValue;
    }

    @Nullable
    private static String Encrypt(@NonNull String source, boolean returnBase64) {
        // Create key
        final byte[] keyBytes = AES_V1_KEY.getBytes();
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        byte[] cipherData = null;
        Cipher cipher;

        try {
            // Prefix with the length so padding can be stripped on decryption
            source = Integer.toString(source.length()) + "|" + source;

            // The prefix counts characters of the original text, which is what substring uses when
            // decrypting.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Padding comes after the prefix is added, so the 16-byte multiple covers the whole
            // message.
            source = nullPadString(source);
            cipherData = cipher.doFinal(source.getBytes());
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        // Return the cipher data either Base 64 encoded or as a raw string.
        return returnBase64 ? cipherData != null ? new String(Base64.encode(cipherData, 0)) : null :
                              cipherData != null ? new String(cipherData) :
                                                   null;
    }

    private static String nullPadString(@NonNull String target) {
        final StringBuilder builder = new StringBuilder();
        final int length = target.getBytes().length;

        builder.append(target);

        // Counts bytes in the platform charset, as getBytes does in encryption. Example: "3|abc"
        // is 5 bytes, so 11 NULs make one 16-byte block; a length already a multiple of 16 gets no
        // padding.
        int mod = length % 16;
        if (mod != 0) {
            for (int i = 0; i < 16 - mod; i++) {
                builder.append('\0');
            }
        }

        return builder.toString();
    }
}
