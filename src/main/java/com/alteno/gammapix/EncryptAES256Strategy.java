/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, deriving the key from a
 * password and salt with PBKDF2 (HMAC-SHA1, 10 iterations, 256-bit output). Ciphertext travels as
 * unwrapped Base64. Decryption succeeds only with the same iv, password and salt used to encrypt.
 * The public methods turn any exception into a printed stack trace and a null result.
 */
package com.alteno.gammapix;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class EncryptAES256Strategy implements EncryptStrategy {
    private static String decryptAES256(byte[] iv, String key, String encryptedString, byte[] salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        // NO_WRAP matches the encoding in encryptAES256; a null encryptedString throws here, so
        // decrypt returns null.
        byte[] data = Base64.decode(encryptedString.getBytes(), Base64.NO_WRAP);
        // AES-CBC needs a 16-byte iv; any other length makes init throw, and the public method
        // then returns null.
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKey skey = generateKey(key.toCharArray(), salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skey, ivspec);
        // A wrong password, salt or iv usually fails the PKCS5 padding check with
        // BadPaddingException instead of yielding text.
        byte[] newPlainText = cipher.doFinal(data);
        // Bytes become text in the platform default charset, the same charset encryptAES256 uses
        // in getBytes.
        return new String(newPlainText);
    }

    private static String encryptAES256(byte[] iv, String key, String plainString, byte[] salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKey skey = generateKey(key.toCharArray(), salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skey, ivspec);
        byte[] cipherText = cipher.doFinal(plainString.getBytes());
        return new String(Base64.encode(cipherText, Base64.NO_WRAP));
    }

    @SuppressWarnings("SameParameterValue")
    private static SecretKey generateKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The key is derived again on every call, so each encrypt or decrypt runs the PBKDF2
        // iterations.
        PBEKeySpec spec = new PBEKeySpec(password, salt, 10, 256);
        return factory.generateSecret(spec);
    }

    @Override
    public String encrypt(byte[] iv, String key, String plainString, byte[] salt) {
        try {
            return encryptAES256(iv, key, plainString, salt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String decrypt(byte[] iv, String key, String encryptedString, byte[] salt) {
        try {
            return decryptAES256(iv, key, encryptedString, salt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
