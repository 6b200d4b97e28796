/*
 * Stand-in for the DoseIntegrator library (not available here), bound to the natives of
 * com.alteno.doseintegrator.DoseIntegratorObfuscated that the app calls. Each integrator sums the
 * dose of the dose rates it is fed: a rate (per hour) given at a time, in seconds as
 * Utilities.getDose passes them, holds with the next one over the time between them (their mean),
 * and a gap counts for no more than the window the integrator was made with.
 */
#include <jni.h>
#include <stdlib.h>

#define FN(name) Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_##name

typedef struct Integrator {
    jweak owner;
    jlong window;
    jlong lastTime;
    float lastRate;
    int fed;
    double dose;
    struct Integrator *next;
} Integrator;

/* The Java object has no field for native state, so each integrator is found by its owner. */
static Integrator *integrators = NULL;

static Integrator *find(JNIEnv *env, jobject thiz)
{
    Integrator *it;

    for (it = integrators; it; it = it->next) {
        if ((*env)->IsSameObject(env, it->owner, thiz)) {
            return it;
        }
    }
    return NULL;
}

JNIEXPORT jstring JNICALL FN(f)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "0.0-stand-in");
}

JNIEXPORT void JNICALL FN(a)(JNIEnv *env, jobject thiz, jlong window)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Integrator **link = &integrators;
    Integrator *it = calloc(1, sizeof *it);

    it->owner = (*env)->NewWeakGlobalRef(env, thiz);
    it->window = window;
    (*env)->MonitorEnter(env, cls);
    /* integrators whose owner was collected are dropped here */
    while (*link) {
        if ((*env)->IsSameObject(env, (*link)->owner, NULL)) {
            Integrator *gone = *link;
            *link = gone->next;
            (*env)->DeleteWeakGlobalRef(env, gone->owner);
            free(gone);
        } else {
            link = &(*link)->next;
        }
    }
    it->next = integrators;
    integrators = it;
    (*env)->MonitorExit(env, cls);
}

JNIEXPORT jfloat JNICALL FN(d)(JNIEnv *env, jobject thiz, jfloat rate, jlong time)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    Integrator *it;
    double dose = 0;

    (*env)->MonitorEnter(env, cls);
    it = find(env, thiz);
    if (it) {
        if (it->fed && time > it->lastTime) {
            jlong seconds = time - it->lastTime;
            if (seconds > it->window) {
                seconds = it->window;
            }
            it->dose += (it->lastRate + rate) / 2.0 * seconds / 3600.0;
        }
        it->fed = 1;
        it->lastTime = time;
        it->lastRate = rate;
        dose = it->dose;
    }
    (*env)->MonitorExit(env, cls);
    return (jfloat) dose;
}
