/*
 * The native side of com.solvevia.playerads.natives.APIRequest: HTTP requests through libcurl.
 */
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>
#include "com_solvevia_playerads_natives_APIRequest.h"

typedef struct {
    char *data;
    size_t size;
} Body;

static size_t append_body(char *chunk, size_t size, size_t count, void *userdata) {
    Body *body = (Body *) userdata;
    size_t length = size * count;
    char *data = realloc(body->data, body->size + length);
    if (data == NULL) return 0;
    memcpy(data + body->size, chunk, length);
    body->data = data;
    body->size += length;
    return length;
}

/* curl's global state is set up once, before any request thread. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

/* Sends the request and stores the answer's bytes in body. Returns curl's code. */
static CURLcode perform(JNIEnv *env, jstring url, int post, Body *body) {
    CURL *curl = curl_easy_init();
    if (curl == NULL) return CURLE_FAILED_INIT;
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    curl_easy_setopt(curl, CURLOPT_URL, chars);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 30L);
    if (post) curl_easy_setopt(curl, CURLOPT_POSTFIELDS, "");
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, append_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, body);
    CURLcode code = curl_easy_perform(curl);
    curl_easy_cleanup(curl);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return code;
}

JNIEXPORT jstring JNICALL Java_com_solvevia_playerads_natives_APIRequest_getRequest(JNIEnv *env, jclass cls, jstring url) {
    Body body = {NULL, 0};
    CURLcode code = perform(env, url, 0, &body);
    jbyteArray bytes = (*env)->NewByteArray(env, code == CURLE_OK ? (jsize) body.size : 0);
    if (code == CURLE_OK && body.size > 0) {
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) body.size, (const jbyte *) body.data);
    }
    free(body.data);
    /* new String(bytes, "UTF-8"): the body is UTF-8, not JNI's modified UTF-8. */
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, string_class, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT void JNICALL Java_com_solvevia_playerads_natives_APIRequest_postRequest(JNIEnv *env, jclass cls, jstring url) {
    Body body = {NULL, 0};
    perform(env, url, 1, &body);
    free(body.data);
}
