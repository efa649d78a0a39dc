/*
 * Encrypts and decrypts strings with one built-in AES key in ECB mode with no cipher padding. Each
 * plaintext is framed as its decimal length, a bar and the text, then filled with zero characters
 * to a multiple of 16 bytes. Encrypt returns the ciphertext as Base64, and Decrypt reverses the
 * Base64, decrypts, and uses the length prefix to cut off the fill. Cipher failures are reported
 * and come back as null from the private pair.
 */
package com.alteno.gammapix.legacy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.alteno.gammapix.AutomaticErrorReporting;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128
{
    private final static String AES_V1_KEY = "PLACEHOLDER_KEY0";

    /**
     * Encrypts the text Double.toString gives, e.g. 0.25 becomes "0.25", and returns Base64. Any
     * exception is reported and turned into an empty string.
     */
    @Nullable static String Encrypt(double value) {
        try {
            return Encrypt(Double.toString(value), true);
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
            return "";
        }
    }

    @Nullable
    private static String Encrypt(@NonNull String value, boolean fEncode) {
        // SecretKeySpec uses these bytes as they are, so their count picks the AES key size;
        // Cipher.init rejects lengths other than 16, 24 or 32 bytes.
        final byte[] keyBytes = AES_V1_KEY.getBytes();
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        byte[] encryptedBytes = null;

        try {
            // generate a string which appends a number which identifies original message length, before bar
            String string = Integer.toString(value.length()) + "|";
            // The prefix counts UTF-16 chars, e.g. "hello" becomes "5|hello"; Decrypt relies on
            // this count to drop the zero fill.
            string = string + value;

            // also pad remainder of standard AES 128 block byte length with null characters consistently
            String padded = nullPadString(string);

            // load the string into an array of bytes which is 128 bit aligned
            final byte[] stringBytes = padded.getBytes();

            // get a cipher
            final Cipher encrypter = Cipher.getInstance("AES/ECB/NoPadding");
            // With NoPadding, doFinal throws unless the input is a whole number of 16-byte blocks,
            // which nullPadString ensures. On any exception encryptedBytes stays null and the
            // method returns null.
            encrypter.init(Cipher.ENCRYPT_MODE, key);

            // encrypt the entire block
            encryptedBytes = encrypter.doFinal(stringBytes);

        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        String ret = null;

        // Both public callers pass true; flag 0 is Base64.DEFAULT, which wraps long output into
        // lines.
        if(fEncode) {
            if (encryptedBytes != null) {
                ret = new String(Base64.encode(encryptedBytes,0));
            }
        } else {
            if (encryptedBytes != null) {
                ret = new String(encryptedBytes);
            }
        }

        return ret;
    }

    /**
     * Measures bytes in the default charset, because the cipher works on bytes, and appends '\0'
     * until the byte count is a multiple of 16. For example, "5|hello" is 7 bytes, so 9 zeros are
     * added to make 16; a 16-byte string gets none.
     */
    private static String nullPadString(@NonNull String string)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(string);

        int valuebytes = (string.getBytes()).length;

        int remainder = valuebytes % 16;

        if (remainder != 0)
        {
            for (int i=0; i < (16-remainder); i++)
            {
                sb.append('\0');
            }
        }

        return sb.toString();
    }

    @Nullable
    public static String Encrypt(@Nullable String value) {
        // A null value becomes an empty string without being encrypted.
        return value == null ? "" : Encrypt(value, true);
    }

    @NonNull
    public static String Decrypt(@Nullable String value) {
        return value == null ? "" : Decrypt(value, true);
    }

    @Nullable
    private static String Decrypt(@NonNull String value, boolean fDecode) {

        // first decode the string - is it base 64 encoded?
        byte[] inputBytes;

        if(fDecode) {
            // This decode sits outside the try, so malformed Base64 throws to the caller instead
            // of being reported.
            inputBytes = Base64.decode(value.getBytes(),0);
        } else {
            inputBytes = value.getBytes();
        }

        final byte[] keyBytes = AES_V1_KEY.getBytes();
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        byte[] decryptedBytes = null;

        try {
            // create decrypter
            final Cipher decrypter = Cipher.getInstance("AES/ECB/NoPadding");
            decrypter.init(Cipher.DECRYPT_MODE, key);

            decryptedBytes = decrypter.doFinal(inputBytes);

        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        String ret = null;

        if (decryptedBytes != null) {
            String dec = new String(decryptedBytes);
            ret = dec;

            // remove the length prefix written when encrypting:
            int marker = dec.indexOf('|');

            // A bar at index 0, or no bar, returns the whole decrypted text, zero fill included.
            // For example, "5|hello" plus nine zeros has its marker at 1 and length 5, giving
            // substring(2, 7) = "hello".
            if(marker > 0) {

                // constrain string to known actual length:
                String lengthstring = dec.substring(0,marker);
                // A prefix that is not a number throws NumberFormatException to the caller, since
                // this is outside the try.
                int length = Integer.valueOf(lengthstring);

                ret = dec.substring(marker + 1, length + marker + 1);
            }
        }

        return ret;
    }
}
