/*
 * Encrypts and decrypts strings with AES in ECB mode without cipher padding, using a key taken
 * from a constant and Base64 text on the outside. Encrypt prefixes the text with its length and a
 * '|' separator, pads with NUL characters to a whole number of 16-byte blocks, encrypts and
 * Base64-encodes. Decrypt reverses each step and uses the length prefix to cut the padding off.
 * The EncryptStrategy methods ignore their iv, key and salt arguments and return null on failure.
 */
package com.alteno.gammapix;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAES128Strategy implements EncryptStrategy {
    private static final String AES_V1_KEY = "REPLACE_WITH_KEY";

    private static String Decrypt(String b64Ciphertext) {
        return b64Ciphertext == null ? null : Decrypt(b64Ciphertext, true);
    }

    private static String Decrypt(String ciphertext, boolean b64Encoding) {
        byte[] ciphertextBytes = b64Encoding ? Base64.decode(ciphertext.getBytes(), Base64.DEFAULT) : ciphertext.getBytes();
        byte[] raw = AES_V1_KEY.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
        byte[] decryptedBytes = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            decryptedBytes = cipher.doFinal(ciphertextBytes);
        } catch (Exception e) {
            // A cipher failure is reported and leaves decryptedBytes null, so the method returns
            // null rather than throwing.
            AutomaticErrorReporting.reportError(e);
        }

        String unpaddedString = null;

        if (decryptedBytes != null) {
            unpaddedString = new String(decryptedBytes);
            // Example: decrypted "3|abc" followed by eleven NULs has '|' at index 1, so the prefix
            // is "3" and substring(2, 5) yields "abc". With no '|', or a '|' at index 0, the whole
            // decrypted text is returned with its padding; a prefix that is not a number makes
            // parseInt throw, which decrypt turns into null.
            int storedLengthStrLen = unpaddedString.indexOf('|');

            if (storedLengthStrLen > 0) {
                String storedLength = unpaddedString.substring(0, storedLengthStrLen);
                int storedLengthInt = Integer.parseInt(storedLength);
                unpaddedString = unpaddedString.substring(storedLengthStrLen + 1, storedLengthInt + storedLengthStrLen + 1);
            }
        }

        return unpaddedString;
    }

    private static String Encrypt(String str) {
        return str == null ? null : Encrypt(str, true);
    }

    private static String Encrypt(String str, boolean b64Encoding) {
        byte[] raw = AES_V1_KEY.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
        byte[] encryptedBytes = null;

        try {
            // The prefix holds str.length() in chars, and Decrypt cuts exactly that many chars
            // after the '|'.
            String nullPaddedString = Integer.toString(str.length()) + "|" + str;
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // NoPadding rejects input that is not a multiple of the 16-byte AES block, which
            // nullPadString provides.
            String paddedString = nullPadString(nullPaddedString);
            encryptedBytes = cipher.doFinal(paddedString.getBytes());
        } catch (Exception e) {
            AutomaticErrorReporting.reportError(e);
        }

        String b64EncodedString = null;

        if (b64Encoding) {
            if (encryptedBytes != null) {
                b64EncodedString = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
            }
        } else if (encryptedBytes != null) {
            b64EncodedString = new String(encryptedBytes);
        }

        return b64EncodedString;
    }

    private static String nullPadString(String input) {
        StringBuilder padded = new StringBuilder();
        padded.append(input);
        // Counts encoded bytes, not chars, because the cipher works on bytes; for example, 5 bytes
        // leave remainder 5 and 11 NULs are appended, while 16 bytes append none.
        int lengthMod16 = input.getBytes().length % 16;

        if (lengthMod16 != 0) {
            for (int i = 0; i < 16 - lengthMod16; i++) {
                padded.append((char) 0);
            }
        }

        return padded.toString();
    }

    @Override
    public String encrypt(byte[] iv, String key, String plainString, byte[] salt) {
        try {
            return Encrypt(plainString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String decrypt(byte[] iv, String key, String encryptedString, byte[] salt) {
        try {
            return Decrypt(encryptedString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
