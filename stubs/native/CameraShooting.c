/*
 * Stand-in for the vendor's native library "CameraShooting" (libCameraShooting.so), which
 * can't be had. It backs com.solrinor.capture.video.RECLibC and does the real work with
 * Debian's libavformat MP4 muxer: mp4Init opens the file with an avcC built from the raw
 * SPS/PPS (no start codes; a leading start code is tolerated), size and frame rate;
 * mp4packVideo takes Annex-B frames, rewrites them length-prefixed (parameter sets and access
 * unit delimiters dropped, the avcC carries them) and writes them at the frame rate, starting
 * at the first key frame; mp4close writes the trailer. One recording per process, as in Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/mem.h>

static AVFormatContext *oc;
static AVStream *st;
static int64_t frame_count;
static int fps;
static int started;     /* a key frame has been written */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void finish(void) {
    if (!oc) return;
    av_write_trailer(oc);
    if (!(oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&oc->pb);
    avformat_free_context(oc);
    oc = NULL;
    st = NULL;
}

/* Skips a leading Annex-B start code, if any. */
static const uint8_t *skip_start_code(const uint8_t *p, int *len) {
    if (*len >= 4 && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 1) { *len -= 4; return p + 4; }
    if (*len >= 3 && p[0] == 0 && p[1] == 0 && p[2] == 1) { *len -= 3; return p + 3; }
    return p;
}

static uint8_t *copy_in(JNIEnv *env, jbyteArray a, jint len, jint *out_len) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (len > n) len = n;
    *out_len = len;
    if (len <= 0) return NULL;
    uint8_t *buf = malloc(len);
    if (buf) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)buf);
    return buf;
}

JNIEXPORT jboolean JNICALL Java_com_solrinor_capture_video_RECLibC_mp4Init
        (JNIEnv *env, jobject obj, jstring filePath, jint mode, jint framsPerSecond,
         jint width, jint height, jbyteArray spsArr, jbyteArray ppsArr, jint spsLen, jint ppsLen) {
    jboolean ok = JNI_FALSE;
    if (!filePath) return ok;
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    uint8_t *sps0 = copy_in(env, spsArr, spsLen, &spsLen);
    uint8_t *pps0 = copy_in(env, ppsArr, ppsLen, &ppsLen);
    pthread_mutex_lock(&lock);
    finish();
    if (path && sps0 && pps0) {
        const uint8_t *sps = skip_start_code(sps0, &spsLen);
        const uint8_t *pps = skip_start_code(pps0, &ppsLen);
        if (spsLen >= 4 && ppsLen >= 1 && width > 0 && height > 0
                && avformat_alloc_output_context2(&oc, NULL, "mp4", path) >= 0 && oc) {
            st = avformat_new_stream(oc, NULL);
            /* AVCDecoderConfigurationRecord */
            int size = 11 + spsLen + ppsLen;
            uint8_t *x = st ? av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE) : NULL;
            if (x) {
                uint8_t *p = x;
                *p++ = 1; *p++ = sps[1]; *p++ = sps[2]; *p++ = sps[3];
                *p++ = 0xFF;                    /* 4-byte NAL lengths */
                *p++ = 0xE1;                    /* one SPS */
                *p++ = spsLen >> 8; *p++ = spsLen & 0xFF;
                memcpy(p, sps, spsLen); p += spsLen;
                *p++ = 1;                       /* one PPS */
                *p++ = ppsLen >> 8; *p++ = ppsLen & 0xFF;
                memcpy(p, pps, ppsLen);
                st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
                st->codecpar->codec_id = AV_CODEC_ID_H264;
                st->codecpar->width = width;
                st->codecpar->height = height;
                st->codecpar->extradata = x;
                st->codecpar->extradata_size = size;
                fps = framsPerSecond > 0 && framsPerSecond <= 1000 ? framsPerSecond : 25;
                st->time_base = (AVRational){ 1, 90000 };
                st->avg_frame_rate = (AVRational){ fps, 1 };
                if (avio_open(&oc->pb, path, AVIO_FLAG_WRITE) >= 0) {
                    if (avformat_write_header(oc, NULL) >= 0) ok = JNI_TRUE;
                    else avio_closep(&oc->pb);
                }
            }
            if (!ok) { avformat_free_context(oc); oc = NULL; st = NULL; }
        }
    }
    frame_count = 0;
    started = 0;
    pthread_mutex_unlock(&lock);
    free(sps0);
    free(pps0);
    if (path) (*env)->ReleaseStringUTFChars(env, filePath, path);
    return ok;
}

JNIEXPORT void JNICALL Java_com_solrinor_capture_video_RECLibC_mp4packVideo
        (JNIEnv *env, jobject obj, jbyteArray u8Buf, jint bufLen, jint iFrame) {
    jint len;
    uint8_t *in = copy_in(env, u8Buf, bufLen, &len);
    if (!in) return;
    pthread_mutex_lock(&lock);
    if (oc) {
        /* Annex-B -> 4-byte length prefixes; the output is never longer than the input + 4. */
        AVPacket *pkt = av_packet_alloc();
        if (pkt && av_new_packet(pkt, len + 4) == 0) {
            int out = 0, idr = 0, i = 0, has_sc = 0;
            int start = -1;
            for (int k = 0; k + 2 < len; k++)
                if (in[k] == 0 && in[k + 1] == 0 && in[k + 2] == 1) { has_sc = 1; break; }
            if (!has_sc) start = 0;     /* a single NAL without start code */
            while (i <= len) {
                int sc = 0;
                if (has_sc && i + 2 < len && in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1) sc = 1;
                if (sc || i == len) {
                    if (start >= 0) {
                        int end = i;
                        while (end > start && in[end - 1] == 0) end--;   /* trailing zero bytes */
                        if (end > start) {
                            int type = in[start] & 0x1F;
                            if (type == 5) idr = 1;
                            if (type != 7 && type != 8 && type != 9) {
                                int n = end - start;
                                pkt->data[out] = n >> 24; pkt->data[out + 1] = n >> 16;
                                pkt->data[out + 2] = n >> 8; pkt->data[out + 3] = n;
                                memcpy(pkt->data + out + 4, in + start, n);
                                out += 4 + n;
                            }
                        }
                    }
                    if (i == len) break;
                    start = i + 3;
                    i += 3;
                } else i++;
            }
            int key = iFrame != 0 || idr;
            if (key) started = 1;
            if (out > 0 && started) {
                pkt->size = out;
                pkt->stream_index = st->index;
                pkt->pts = pkt->dts = av_rescale_q(frame_count++, (AVRational){ 1, fps }, st->time_base);
                pkt->duration = av_rescale_q(1, (AVRational){ 1, fps }, st->time_base);
                if (key) pkt->flags |= AV_PKT_FLAG_KEY;
                av_write_frame(oc, pkt);
            }
        }
        av_packet_free(&pkt);
    }
    pthread_mutex_unlock(&lock);
    free(in);
}

JNIEXPORT void JNICALL Java_com_solrinor_capture_video_RECLibC_mp4close
        (JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&lock);
    finish();
    pthread_mutex_unlock(&lock);
}
