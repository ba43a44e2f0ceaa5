/* Stand-in for libgojni, the native side of the prinetec P2P SDK: no peers here, so an SDK
   keeps the values it was created with and rewriteURL hands back the URL it was given. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int refs, closed;
    char *userAgent, *originBaseURL, *initialSourceToken;
    jlong port;
} val_t;

static val_t **vals;
static int nvals;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jclass sdkClass;
static jmethodID sdkInit;
static jfieldID sdkRefnum;
static jobject errMissingManifestSets;

static char *cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void put(JNIEnv *env, char **field, jstring s) {
    char *v = cstr(env, s);
    pthread_mutex_lock(&mu);
    free(*field);
    *field = v;
    pthread_mutex_unlock(&mu);
}

static jstring get(JNIEnv *env, char **field) {
    pthread_mutex_lock(&mu);
    jstring r = *field ? (*env)->NewStringUTF(env, *field) : NULL;
    pthread_mutex_unlock(&mu);
    return r;
}

static val_t *val(jint refnum) {
    pthread_mutex_lock(&mu);
    val_t *v = vals[refnum - 1];
    pthread_mutex_unlock(&mu);
    return v;
}

static val_t *self(JNIEnv *env, jobject obj) {
    return val((*env)->GetIntField(env, obj, sdkRefnum));
}

static jint newVal(void) {
    val_t *v = calloc(1, sizeof *v);
    v->refs = 1;
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nvals && vals[i]) i++;
    if (i == nvals) {
        nvals = nvals ? 2 * nvals : 16;
        vals = realloc(vals, nvals * sizeof *vals);
        memset(vals + i, 0, (nvals - i) * sizeof *vals);
    }
    vals[i] = v;
    pthread_mutex_unlock(&mu);
    return i + 1;
}

static void unref(jint refnum) {
    pthread_mutex_lock(&mu);
    val_t *v = vals[refnum - 1];
    if (--v->refs == 0) {
        vals[refnum - 1] = NULL;
        free(v->userAgent);
        free(v->originBaseURL);
        free(v->initialSourceToken);
        free(v);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_go_Seq_incGoRef(JNIEnv *env, jclass c, jint refnum, jobject obj) {
    pthread_mutex_lock(&mu);
    vals[refnum - 1]->refs++;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *env, jclass c, jint refnum) {
    unref(refnum);
}

JNIEXPORT void JNICALL Java_prinetec_Prinetec__1init(JNIEnv *env, jclass c) {
    sdkClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "prinetec/SDK"));
    sdkInit = (*env)->GetMethodID(env, sdkClass, "<init>", "(I)V");
    sdkRefnum = (*env)->GetFieldID(env, sdkClass, "refnum", "I");
}

JNIEXPORT jobject JNICALL Java_prinetec_Prinetec_resumeFromAPI(JNIEnv *env, jclass c, jstring originBaseURL,
        jstring originAPIKey, jstring originAPISecret, jstring userAgent, jstring initialSourceToken, jstring port) {
    jint ref = newVal();
    val_t *v = val(ref);
    v->originBaseURL = cstr(env, originBaseURL);
    v->userAgent = cstr(env, userAgent);
    v->initialSourceToken = cstr(env, initialSourceToken);
    char *p = cstr(env, port);
    v->port = p ? strtoll(p, NULL, 10) : 0;
    free(p);
    jobject sdk = (*env)->NewObject(env, sdkClass, sdkInit, ref);
    if (sdk == NULL) unref(ref);
    return sdk;
}

JNIEXPORT jobject JNICALL Java_prinetec_Prinetec_newFromAPI(JNIEnv *env, jclass c, jstring originBaseURL,
        jstring originAPIKey, jstring originAPISecret, jstring userAgent, jstring initialSourceToken) {
    return Java_prinetec_Prinetec_resumeFromAPI(env, c, originBaseURL, originAPIKey, originAPISecret, userAgent,
            initialSourceToken, NULL);
}

JNIEXPORT jobject JNICALL Java_prinetec_Prinetec_getErrMissingManifestSets(JNIEnv *env, jclass c) {
    return errMissingManifestSets;
}

JNIEXPORT void JNICALL Java_prinetec_Prinetec_setErrMissingManifestSets(JNIEnv *env, jclass c, jobject x) {
    if (errMissingManifestSets) (*env)->DeleteGlobalRef(env, errMissingManifestSets);
    errMissingManifestSets = x ? (*env)->NewGlobalRef(env, x) : NULL;
}

JNIEXPORT jint JNICALL Java_prinetec_SDK__1_1New(JNIEnv *env, jclass c) {
    return newVal();
}

JNIEXPORT jstring JNICALL Java_prinetec_SDK_getUserAgent(JNIEnv *env, jobject o) { return get(env, &self(env, o)->userAgent); }
JNIEXPORT void JNICALL Java_prinetec_SDK_setUserAgent(JNIEnv *env, jobject o, jstring x) { put(env, &self(env, o)->userAgent, x); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_getOriginBaseURL(JNIEnv *env, jobject o) { return get(env, &self(env, o)->originBaseURL); }
JNIEXPORT void JNICALL Java_prinetec_SDK_setOriginBaseURL(JNIEnv *env, jobject o, jstring x) { put(env, &self(env, o)->originBaseURL, x); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_getInitialSourceToken(JNIEnv *env, jobject o) { return get(env, &self(env, o)->initialSourceToken); }
JNIEXPORT void JNICALL Java_prinetec_SDK_setInitialSourceToken(JNIEnv *env, jobject o, jstring x) { put(env, &self(env, o)->initialSourceToken, x); }
JNIEXPORT jlong JNICALL Java_prinetec_SDK_getPort(JNIEnv *env, jobject o) { return self(env, o)->port; }
JNIEXPORT void JNICALL Java_prinetec_SDK_setPort(JNIEnv *env, jobject o, jlong x) { self(env, o)->port = x; }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_sourceToken(JNIEnv *env, jobject o) { return get(env, &self(env, o)->initialSourceToken); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_rewriteURL(JNIEnv *env, jobject o, jstring url) { return url; }
JNIEXPORT jboolean JNICALL Java_prinetec_SDK_isClosed(JNIEnv *env, jobject o) { return self(env, o)->closed; }
JNIEXPORT void JNICALL Java_prinetec_SDK_close(JNIEnv *env, jobject o) { self(env, o)->closed = 1; }
