/*
 * Stand-in for the vendor's native library "atop" (libatop.so), which can't be had.
 * It backs com.solrinor.mediaAudio.aac.DecodeAACLib and does the real work with Debian's
 * libfaad (FAAD2, NeAACDec): faadInit sets the decoder up from the first ADTS frame,
 * faadDecode turns one ADTS frame into interleaved 16-bit PCM bytes at the stream's sample rate
 * (FAAD2 gives mono as two channels), faadClose frees it.
 * The Java class has no handle, so there is one decoder per process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <neaacdec.h>

static NeAACDecHandle decoder;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned char *copy_in(JNIEnv *env, jbyteArray a, jint *len) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (*len > n) *len = n;
    if (*len <= 0) return NULL;
    unsigned char *buf = malloc(*len);
    if (buf) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)buf);
    return buf;
}

/* Returns 0 on success, -1 when the frame can't start a decoder. */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_aac_DecodeAACLib_faadInit
        (JNIEnv *env, jobject obj, jbyteArray frame0, jint nSize) {
    jint ret = -1;
    unsigned char *buf = copy_in(env, frame0, &nSize);
    if (!buf) return -1;
    pthread_mutex_lock(&lock);
    if (decoder) NeAACDecClose(decoder);
    decoder = NeAACDecOpen();
    if (decoder) {
        NeAACDecConfigurationPtr conf = NeAACDecGetCurrentConfiguration(decoder);
        conf->outputFormat = FAAD_FMT_16BIT;
        /* keep the stream's own rate: no doubling for a possible implicit SBR (<= 24 kHz) */
        conf->dontUpSampleImplicitSBR = 1;
        NeAACDecSetConfiguration(decoder, conf);
        unsigned long rate;
        unsigned char channels;
        if (NeAACDecInit(decoder, buf, (unsigned long)nSize, &rate, &channels) >= 0) ret = 0;
        else { NeAACDecClose(decoder); decoder = NULL; }
    }
    pthread_mutex_unlock(&lock);
    free(buf);
    return ret;
}

/* Returns the number of PCM bytes written to pcmBytes (clamped to its length), -1 on error. */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_aac_DecodeAACLib_faadDecode
        (JNIEnv *env, jobject obj, jbyteArray frame, jint nLen, jbyteArray pcm) {
    jint ret = -1;
    unsigned char *buf = copy_in(env, frame, &nLen);
    if (!buf || !pcm) { free(buf); return -1; }
    pthread_mutex_lock(&lock);
    if (decoder) {
        NeAACDecFrameInfo info;
        memset(&info, 0, sizeof(info));
        void *samples = NeAACDecDecode(decoder, &info, buf, (unsigned long)nLen);
        if (info.error == 0 && samples) {
            jsize cap = (*env)->GetArrayLength(env, pcm);
            long bytes = (long)info.samples * 2;
            ret = (jint)(bytes < cap ? bytes : cap);
            (*env)->SetByteArrayRegion(env, pcm, 0, ret, (jbyte *)samples);
        }
    }
    pthread_mutex_unlock(&lock);
    free(buf);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_aac_DecodeAACLib_faadClose
        (JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    if (decoder) NeAACDecClose(decoder);
    decoder = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
