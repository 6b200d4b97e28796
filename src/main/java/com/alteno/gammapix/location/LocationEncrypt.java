/*
 * Wraps a native encryptor whose state is created on construction; call Encrypt as needed, then
 * Destroy once to release that state.
 */
package com.alteno.gammapix.location;

public class LocationEncrypt {

    private final LocationEncryptObfuscated mLocationEncrypt = new LocationEncryptObfuscated();

    public static String getVersion()
    {
        return LocationEncryptObfuscated.r();
    }

    public void Destroy()
    {
        mLocationEncrypt.w();
    }

    public String Encrypt(String plainText)
    {
        return mLocationEncrypt.e(plainText);
    }
}
