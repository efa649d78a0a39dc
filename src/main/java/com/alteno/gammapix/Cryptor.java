package com.alteno.gammapix;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Cryptor
 * Keeps application specific encryption details in one place and offers a strategy to swap in
 * various encryption schemes.
 */
public class Cryptor {
    public static final int AES128 = 7;
    public static final int AES256 = 13;

    private final EncryptStrategy mEncryptStrategy;
    private final byte[] mIv;
    private final String mKey;

    /**
     * Create key XOR parts
     * @param base64Key Base 64 key
     * @return XOR parts
     */
    public static String[] generateKeyXorParts(final String base64Key) {
        final String[] parts = new String[2];

        final byte[] rawKeyBytes = Base64.decode(base64Key, Base64.NO_WRAP);

        // Generate two arrays of bytes
        final byte[] part1Bytes = new byte[rawKeyBytes.length];
        final byte[] part2Bytes = new byte[rawKeyBytes.length];

        // First part is random
        final SecureRandom random = new SecureRandom();
        random.nextBytes(part1Bytes);

        // Second part contains everything so that when XORed, will produce the original key
        for (int i = 0; i < rawKeyBytes.length; i++) {
            part2Bytes[i] = (byte)(part1Bytes[i] ^ rawKeyBytes[i]);
        }

        parts[0] = Base64.encodeToString(part1Bytes, Base64.NO_WRAP);
        parts[1] = Base64.encodeToString(part2Bytes, Base64.NO_WRAP);

        return parts;
    }

    /**
     * Recombine XOR values
     * Please see generateKeyXorParts for explanation
     * @param xorParts The XOR parts to recombine and re-expose the hidden value
     * @return Hidden value
     */
    public static String recombineXorValues(final String[] xorParts) {
        final byte[] part1Bytes = Base64.decode(xorParts[0], Base64.NO_WRAP);
        final byte[] part2Bytes = Base64.decode(xorParts[1], Base64.NO_WRAP);
        final byte[] rawKeyBytes = new byte[part1Bytes.length];

        for (int i = 0; i < part2Bytes.length; i++) {
            rawKeyBytes[i] = (byte)(part1Bytes[i] ^ part2Bytes[i]);
        }

        return Base64.encodeToString(rawKeyBytes, Base64.NO_WRAP);
    }

    /**
     * Constructor. Keeps strategies and secrets in one place.
     * @param strategy Strategy to be used.
     */
    public Cryptor(final Context context, final int strategy) {
        mIv = Settings.getInitializationVector(context);
        mKey = Settings.getCryptorKey(context);

        //change this to whatever encryption strategy you want
        mEncryptStrategy = strategy == AES256 ? new EncryptAES256Strategy() : new EncryptAES128Strategy();
    }

    /**
     * Decrypt and return decoded string
     * @param encryptedData The encrypted data
     * @param timestamp Timestamp in ms
     * @return Returns the decrypted string
     */
    public String decrypt(final String encryptedData, final long timestamp) {
        return mEncryptStrategy.decrypt(mIv, mKey, encryptedData,
                                        ByteBuffer.allocate(Long.SIZE).putLong(timestamp).array());
    }

    /**
     * Encrypt a string
     * @param targetData Data to be encoded
     * @param timestamp Timestamp that was used to capture the data being encrypted. This should
     *                  be unique for every sample to prevent the same plain text from producing
     *                  the same cipher text so often used with sensor samples
     * @return Returns the encrypted data
     */
    public String encrypt(final String targetData, final long timestamp) {
        return mEncryptStrategy.encrypt(mIv, mKey, targetData,
                                        ByteBuffer.allocate(Long.SIZE).putLong(timestamp).array());
    }
}
