/*
 * The content server's URLs, Base64-encoded as the activities expect them. CONTENT_SERVER is the
 * server's address, a build setting (the Maven property content.server), ending in '/'.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#ifndef CONTENT_SERVER
#define CONTENT_SERVER "http://localhost:18089/"
#endif

static jstring base64(JNIEnv *env, const char *text) {
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(text), i, o = 0;
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    for (i = 0; i < n; i += 3) {
        unsigned long v = (unsigned char) text[i] << 16;
        if (i + 1 < n) v |= (unsigned char) text[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) text[i + 2];
        out[o++] = digits[(v >> 18) & 63];
        out[o++] = digits[(v >> 12) & 63];
        out[o++] = i + 1 < n ? digits[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? digits[v & 63] : '=';
    }
    out[o] = '\0';
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

/* The ad settings, POSTed by the splash screen. */
JNIEXPORT jstring JNICALL
Java_com_ralnodor_foodstickers_activity_SplashActivity_gethosturl(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return base64(env, CONTENT_SERVER "ads");
}

/* The pack index. */
JNIEXPORT jstring JNICALL
Java_com_ralnodor_foodstickers_activity_MainActivity_getmainurl(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return base64(env, CONTENT_SERVER "contents.json");
}

/* The photoset prefix; the app appends the album id. */
JNIEXPORT jstring JNICALL
Java_com_ralnodor_foodstickers_activity_MainActivity_getcontenturl1(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return base64(env, CONTENT_SERVER "photosets/");
}

JNIEXPORT jstring JNICALL
Java_com_ralnodor_foodstickers_activity_StickerPackDetailsActivity_getcontenturl(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return base64(env, CONTENT_SERVER "photosets/");
}
