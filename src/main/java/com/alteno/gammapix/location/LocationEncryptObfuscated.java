package com.alteno.gammapix.location;

public class LocationEncryptObfuscated {

    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded, the
        // class cannot be used.
        System.loadLibrary("LocationEncrypt");
    }

    // Returns the version of the native library
    public static native String r();

    public LocationEncryptObfuscated() {
        // The native q() runs in the constructor, before any other instance method.
        q();
    }

    // Initializes the native state
    private native void q();

    // Releases the native state
    public native void w();

    // Encrypts the given text
    public native String e(String plainText);
}
