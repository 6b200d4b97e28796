/*
 * Encrypts and decrypts strings with an initialization vector and key read from Settings at
 * construction, handing the work to an AES-256 or AES-128 strategy. Each call turns a long into
 * the associated-data bytes for the strategy. Two static helpers split a Base64 key into two XOR
 * shares and join them again.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * This class encrypts and decrypts strings with the stored key and initialization vector.
 */

public class Cryptor
{
    // AES 128-bit (16-byte) uses a Nonce of at least 12 bytes (96 bits)
    // AES 256-bit (32 bytes)
    public static final int AES128 = 7;
    public static final int AES256 = 13;

    private final byte[] mIv;
    private final String mKey;
    private final EncryptStrategy mEncryptStrategy;

    public Cryptor(Context context, int encryptionStrategy)
    {
        mIv = Settings.getInitializationVector(context);
        mKey = Settings.getCryptorKey(context);
        // Any code other than AES256, including AES128 or an unknown value, selects the 128-bit
        // strategy.
        mEncryptStrategy = (encryptionStrategy == AES256)
                ? new EncryptAES256Strategy()
                : new EncryptAES128Strategy();
    }

    /**
     * Each key byte k yields a random pad byte p and p ^ k. For example, k = 0x5A and p = 0x3C
     * give 0x66, and 0x3C ^ 0x66 restores 0x5A.
     */
    public static String[] generateKeyXorParts(String keyBase64)
    {
        byte[] dummyByteArray;
        byte[] dummyConvoluted;

        byte[] key = Base64.decode(keyBase64, Base64.NO_WRAP);

        dummyByteArray = new byte[key.length];
        dummyConvoluted = new byte[key.length];

        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(dummyByteArray);

        for (int i = 0; i < key.length; ++i)
        {
            dummyConvoluted[i] = (byte) (dummyByteArray[i] ^ key[i]);
        }

        String[] retVal = new String[2];

        retVal[0] = Base64.encodeToString(dummyByteArray, Base64.NO_WRAP);
        retVal[1] = Base64.encodeToString(dummyConvoluted, Base64.NO_WRAP);

        return retVal;
    }

    public static String recombineXorValues(String[] xorParts)
    {
        byte[] part1 = Base64.decode(xorParts[0], Base64.NO_WRAP);
        byte[] part2 = Base64.decode(xorParts[1], Base64.NO_WRAP);

        // The output is sized by the first share but filled over the length of the second, so both
        // shares must have the equal lengths that generateKeyXorParts produces.
        byte[] output = new byte[part1.length];

        for (int i = 0; i < part2.length; ++i)
        {
            output[i] = (byte) (part1[i] ^ part2[i]);
        }

        final String retVal = Base64.encodeToString(output, Base64.NO_WRAP);

        return retVal;
    }

    public String decrypt(String cipherMessage, long additionalAuthenticatedData)
    {
        // Long.SIZE is 64 bits, so this buffer is 64 bytes: the long's 8 big-endian bytes followed
        // by 56 zeros. All 64 bytes are passed as associated data, so encrypt and decrypt must
        // build them the same way.
        final ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);

        buffer.putLong(additionalAuthenticatedData);

        return mEncryptStrategy.decrypt(mIv, mKey, cipherMessage, buffer.array());
    }

    public String encrypt(String plainMessage, long additionalAuthenticatedData)
    {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);

        buffer.putLong(additionalAuthenticatedData);

        return mEncryptStrategy.encrypt(mIv, mKey, plainMessage, buffer.array());
    }
}
