/*
 * Stand-in for the GammaPixB measuring library (not available here), bound to the natives of
 * com.alteno.gammapix.GammaPixLibraryObfuscated that the app calls. No licence is made for it, so it
 * always refuses: a missing licence file gives LICENSE_UNAVAILABLE/NO_FILE, a file that is there (it
 * holds no licence) INVALID_LICENSE/SELF_VALIDATE_FAILED. Every step answers that error; it measures
 * nothing, has no expiry and updates no registration.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define INVALID_LICENSE 321
#define LICENSE_UNAVAILABLE 322
#define UPDATE_NOT_NEEDED 16
#define SELF_VALIDATE_FAILED 11
#define NO_FILE 12

/* Every instance is given the same folder (the app's files dir), so one answer serves them all. */
static int status = LICENSE_UNAVAILABLE;
static int licenseError = NO_FILE;

#define FN(name) Java_com_alteno_gammapix_GammaPixLibraryObfuscated_##name

JNIEXPORT void JNICALL FN(z)(JNIEnv *env, jobject thiz, jstring folder)
{
    const char *dir = folder ? (*env)->GetStringUTFChars(env, folder, NULL) : NULL;
    char path[4096];
    FILE *file;

    snprintf(path, sizeof path, "%sgammapix.license", dir ? dir : "");
    if (dir) {
        (*env)->ReleaseStringUTFChars(env, folder, dir);
    }
    file = fopen(path, "rb");
    if (file) {
        fclose(file);
        status = INVALID_LICENSE;
        licenseError = SELF_VALIDATE_FAILED;
    } else {
        status = LICENSE_UNAVAILABLE;
        licenseError = NO_FILE;
    }
}

JNIEXPORT jstring JNICALL FN(p)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "0.0-stand-in"); }
JNIEXPORT void JNICALL FN(x)(JNIEnv *env, jobject thiz) { }
JNIEXPORT jint JNICALL FN(c)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(n)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(m)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(a)(JNIEnv *env, jobject thiz, jint option, jboolean value) { return status; }
JNIEXPORT jint JNICALL FN(s)(JNIEnv *env, jobject thiz, jint option, jint value) { return status; }
JNIEXPORT jint JNICALL FN(d)(JNIEnv *env, jobject thiz, jint option, jfloat value) { return status; }
JNIEXPORT jint JNICALL FN(f)(JNIEnv *env, jobject thiz, jint option, jstring value) { return status; }
JNIEXPORT jint JNICALL FN(g)(JNIEnv *env, jobject thiz, jstring options) { return status; }
JNIEXPORT jint JNICALL FN(h)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(j)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jint JNICALL FN(k)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(l)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jint JNICALL FN(w)(JNIEnv *env, jobject thiz, jbyteArray yuv, jint width) { return status; }
JNIEXPORT jint JNICALL FN(e)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jstring JNICALL FN(r)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jlong JNICALL FN(t)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL FN(y)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jint JNICALL FN(u)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jint JNICALL FN(i)(JNIEnv *env, jobject thiz) { return status; }
JNIEXPORT jint JNICALL FN(o)(JNIEnv *env, jobject thiz) { return licenseError; }
JNIEXPORT jstring JNICALL FN(aa)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "{}"); }
JNIEXPORT jboolean JNICALL FN(ff)(JNIEnv *env, jobject thiz, jint option) { return JNI_FALSE; }

/* updateRegistration: one CameraUpdate per camera id, none of them an update. */
JNIEXPORT jstring JNICALL FN(dd)(JNIEnv *env, jobject thiz, jstring updateFile, jstring productId,
                                 jstring deviceId, jintArray platformIds)
{
    jsize count = platformIds ? (*env)->GetArrayLength(env, platformIds) : 0;
    jint *ids = count ? (*env)->GetIntArrayElements(env, platformIds, NULL) : NULL;
    char *json = malloc(40 * (size_t) count + 3);
    size_t len = 0;
    jstring result;
    jsize ii;

    json[len++] = '[';
    for (ii = 0; ii < count; ii++) {
        len += sprintf(json + len, "%s{\"id\":\"%d\",\"status\":%d}", ii ? "," : "", (int) ids[ii],
                       UPDATE_NOT_NEEDED);
    }
    json[len++] = ']';
    json[len] = '\0';
    if (ids) {
        (*env)->ReleaseIntArrayElements(env, platformIds, ids, JNI_ABORT);
    }
    result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}
