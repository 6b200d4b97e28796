/*
 * Interface for string encryption schemes taking iv, key and salt; each implementation decides
 * which inputs it uses.
 */
package com.alteno.gammapix;

public interface EncryptStrategy {
    String encrypt( byte[] iv, String key, String userString, byte[] salt );
    String decrypt( byte[] iv, String key, String encryptedString, byte[] salt );
}
