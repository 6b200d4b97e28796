/*
 * Stand-in for the LocationEncrypt library (not available here), bound to the natives of
 * com.alteno.gammapix.location.LocationEncryptObfuscated that the app calls. Encrypt answers the
 * text XORed with a fixed repeating key, as lowercase hex; stubs/server/UploadServer.java turns it
 * back into the text.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_alteno_gammapix_location_LocationEncryptObfuscated_##name

static const char KEY[] = "stand-in location key";

JNIEXPORT jstring JNICALL FN(r)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "0.0-stand-in");
}

JNIEXPORT void JNICALL FN(q)(JNIEnv *env, jobject thiz)
{
    /* nothing to set up: the cipher keeps no state */
}

JNIEXPORT void JNICALL FN(w)(JNIEnv *env, jobject thiz)
{
    /* nothing to release */
}

JNIEXPORT jstring JNICALL FN(e)(JNIEnv *env, jobject thiz, jstring plainText)
{
    static const char HEX[] = "0123456789abcdef";
    const char *plain;
    size_t length;
    size_t ii;
    char *out;
    jstring result;

    if (plainText == NULL) {
        return NULL;
    }
    plain = (*env)->GetStringUTFChars(env, plainText, NULL);
    length = strlen(plain);
    out = malloc(2 * length + 1);
    for (ii = 0; ii < length; ii++) {
        unsigned char b = (unsigned char) plain[ii] ^ (unsigned char) KEY[ii % (sizeof KEY - 1)];
        out[2 * ii] = HEX[b >> 4];
        out[2 * ii + 1] = HEX[b & 15];
    }
    out[2 * length] = '\0';
    (*env)->ReleaseStringUTFChars(env, plainText, plain);
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
