/* Stand-in for libgojni, the native side of the prinetec P2P SDK: no peers here, so an SDK
   keeps the values it was created with and rewriteURL hands back the URL it was given.
   Only the natives that the app's calls reach are here. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *userAgent, *originBaseURL, *initialSourceToken;
    jlong port;
} val_t;

static val_t **vals;
static int nvals;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jclass sdkClass;
static jmethodID sdkInit;
static jfieldID sdkRefnum;

static char *cstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static val_t *self(JNIEnv *env, jobject obj) {
    jint refnum = (*env)->GetIntField(env, obj, sdkRefnum);
    pthread_mutex_lock(&mu);
    val_t *v = vals[refnum - 1];
    pthread_mutex_unlock(&mu);
    return v;
}

static jstring str(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static jint newVal(val_t *v) {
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

JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *env, jclass c, jint refnum) {
    pthread_mutex_lock(&mu);
    val_t *v = vals[refnum - 1];
    vals[refnum - 1] = NULL;
    pthread_mutex_unlock(&mu);
    free(v->userAgent);
    free(v->originBaseURL);
    free(v->initialSourceToken);
    free(v);
}

JNIEXPORT void JNICALL Java_prinetec_Prinetec__1init(JNIEnv *env, jclass c) {
    sdkClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "prinetec/SDK"));
    sdkInit = (*env)->GetMethodID(env, sdkClass, "<init>", "(I)V");
    sdkRefnum = (*env)->GetFieldID(env, sdkClass, "refnum", "I");
}

JNIEXPORT jobject JNICALL Java_prinetec_Prinetec_resumeFromAPI(JNIEnv *env, jclass c, jstring originBaseURL,
        jstring originAPIKey, jstring originAPISecret, jstring userAgent, jstring initialSourceToken, jstring port) {
    val_t *v = calloc(1, sizeof *v);
    v->originBaseURL = cstr(env, originBaseURL);
    v->userAgent = cstr(env, userAgent);
    v->initialSourceToken = cstr(env, initialSourceToken);
    char *p = cstr(env, port);
    v->port = p ? strtoll(p, NULL, 10) : 0;
    free(p);
    jint ref = newVal(v);
    jobject sdk = (*env)->NewObject(env, sdkClass, sdkInit, ref);
    if (sdk == NULL) Java_go_Seq_destroyRef(env, c, ref);
    return sdk;
}

JNIEXPORT jstring JNICALL Java_prinetec_SDK_getUserAgent(JNIEnv *env, jobject o) { return str(env, self(env, o)->userAgent); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_getOriginBaseURL(JNIEnv *env, jobject o) { return str(env, self(env, o)->originBaseURL); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_getInitialSourceToken(JNIEnv *env, jobject o) { return str(env, self(env, o)->initialSourceToken); }
JNIEXPORT jlong JNICALL Java_prinetec_SDK_getPort(JNIEnv *env, jobject o) { return self(env, o)->port; }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_sourceToken(JNIEnv *env, jobject o) { return str(env, self(env, o)->initialSourceToken); }
JNIEXPORT jstring JNICALL Java_prinetec_SDK_rewriteURL(JNIEnv *env, jobject o, jstring url) { return url; }
