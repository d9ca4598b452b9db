/*
 * Stand-in for the vendor's native library "speex" (libspeex.so), which can't be had.
 * It backs com.solrinor.mediaAudio.AudioLibC and does the real work with Debian's libspeex
 * (linked by its soname libspeex.so.1, so this wrapper's own name does not shadow it):
 * narrowband, quality = open's argument (4 gives 20-byte frames), 160-sample frames.
 * The Java class has no handle, so there is one encoder and one decoder per process;
 * open/close are counted, as every SpeexCodec instance opens it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <speex/speex.h>

static int open_count = 0;
static void *enc_state, *dec_state;
static SpeexBits ebits, dbits;
static int enc_frame_size = 160, dec_frame_size = 160;
static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER, dec_lock = PTHREAD_MUTEX_INITIALIZER;

#define MAX_ENC_BYTES 1024

JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_AudioLibC_open
        (JNIEnv *env, jobject obj, jint compression) {
    pthread_mutex_lock(&enc_lock);
    pthread_mutex_lock(&dec_lock);
    if (open_count++ == 0) {
        int tmp = compression;
        speex_bits_init(&ebits);
        speex_bits_init(&dbits);
        enc_state = speex_encoder_init(&speex_nb_mode);
        dec_state = speex_decoder_init(&speex_nb_mode);
        speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &tmp);
        speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &enc_frame_size);
        speex_decoder_ctl(dec_state, SPEEX_GET_FRAME_SIZE, &dec_frame_size);
    }
    pthread_mutex_unlock(&dec_lock);
    pthread_mutex_unlock(&enc_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_AudioLibC_getFrameSize
        (JNIEnv *env, jobject obj) {
    return enc_frame_size;
}

/*
 * Decodes one frame from the first `size` bytes of encoded (clamped to the array) into lin;
 * returns the number of samples written (160), 0 when closed or nothing decoded.
 */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_AudioLibC_decode
        (JNIEnv *env, jobject obj, jbyteArray encoded, jshortArray lin, jint size) {
    jint ret = 0;
    pthread_mutex_lock(&dec_lock);
    if (open_count > 0 && encoded && lin) {
        jsize n = (*env)->GetArrayLength(env, encoded), m = (*env)->GetArrayLength(env, lin);
        if (size > n) size = n;
        if (size > 0) {
            char *buf = malloc(size);
            spx_int16_t *pcm = malloc(dec_frame_size * sizeof(spx_int16_t));
            if (buf && pcm) {
                (*env)->GetByteArrayRegion(env, encoded, 0, size, (jbyte *)buf);
                speex_bits_read_from(&dbits, buf, size);
                if (speex_decode_int(dec_state, &dbits, pcm) == 0) {
                    ret = m < dec_frame_size ? m : dec_frame_size;
                    (*env)->SetShortArrayRegion(env, lin, 0, ret, pcm);
                }
            }
            free(buf);
            free(pcm);
        }
    }
    pthread_mutex_unlock(&dec_lock);
    return ret;
}

/*
 * Encodes `size` samples of lin from offset (whole frames; a short last frame is padded with
 * silence) into encoded; returns the number of bytes written (20 per frame at quality 4).
 */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaAudio_AudioLibC_encode
        (JNIEnv *env, jobject obj, jshortArray lin, jint offset, jbyteArray encoded, jint size) {
    jint ret = 0;
    pthread_mutex_lock(&enc_lock);
    if (open_count > 0 && lin && encoded && offset >= 0) {
        jsize n = (*env)->GetArrayLength(env, lin), m = (*env)->GetArrayLength(env, encoded);
        if (size > n - offset) size = n - offset;
        if (size > 0) {
            int frames = (size + enc_frame_size - 1) / enc_frame_size;
            spx_int16_t *pcm = calloc((size_t)frames * enc_frame_size, sizeof(spx_int16_t));
            char out[MAX_ENC_BYTES];
            if (pcm) {
                (*env)->GetShortArrayRegion(env, lin, offset, size, pcm);
                speex_bits_reset(&ebits);
                for (int i = 0; i < frames; i++)
                    speex_encode_int(enc_state, pcm + i * enc_frame_size, &ebits);
                ret = speex_bits_write(&ebits, out, m < MAX_ENC_BYTES ? m : MAX_ENC_BYTES);
                (*env)->SetByteArrayRegion(env, encoded, 0, ret, (jbyte *)out);
                free(pcm);
            }
        }
    }
    pthread_mutex_unlock(&enc_lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_solrinor_mediaAudio_AudioLibC_close
        (JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&enc_lock);
    pthread_mutex_lock(&dec_lock);
    if (open_count > 0 && --open_count == 0) {
        speex_bits_destroy(&ebits);
        speex_bits_destroy(&dbits);
        speex_encoder_destroy(enc_state);
        speex_decoder_destroy(dec_state);
        enc_state = dec_state = NULL;
    }
    pthread_mutex_unlock(&dec_lock);
    pthread_mutex_unlock(&enc_lock);
}
