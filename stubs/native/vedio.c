/*
 * Stand-in for the vendor's native library "vedio" (libvedio.so), which can't be had.
 * It backs com.solrinor.mediaVideo.VideoLib and does the real work with Debian's FFmpeg:
 * libavcodec decodes H.264 (Annex-B with start codes, one access unit or parameter set per
 * call) and libswscale turns the pictures into RGB565 or I420 of the size given to InitDecoder.
 * One decoder per `key` (the random key each VideoLib instance passes).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#define MAX_DECODERS 32

typedef struct {
    int used;
    jint key;
    int width, height;          /* output size; 0 = the picture's own size */
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    uint8_t *pending;           /* parameter sets (SPS/PPS/SEI) waiting for the next picture */
    int pending_size;
} Decoder;

static Decoder decoders[MAX_DECODERS];
/* One lock for all decoders: VideoLib is called from the UI and the decoder thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void free_decoder(Decoder *d) {
    if (d->ctx) avcodec_free_context(&d->ctx);
    if (d->pkt) av_packet_free(&d->pkt);
    if (d->frame) av_frame_free(&d->frame);
    if (d->sws) sws_freeContext(d->sws);
    av_free(d->pending);
    memset(d, 0, sizeof(*d));
}

static Decoder *find(jint key) {
    for (int i = 0; i < MAX_DECODERS; i++)
        if (decoders[i].used && decoders[i].key == key) return &decoders[i];
    return NULL;
}

static Decoder *create(jint key, int width, int height) {
    Decoder *d = find(key);
    if (d) free_decoder(d);
    else {
        for (int i = 0; i < MAX_DECODERS && !d; i++)
            if (!decoders[i].used) d = &decoders[i];
        if (!d) return NULL;
    }
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    if (!codec) return NULL;
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (!d->ctx || !d->pkt || !d->frame) { free_decoder(d); return NULL; }
    d->ctx->thread_count = 1;   /* no frame-threading delay: a picture per access unit */
    if (avcodec_open2(d->ctx, codec, NULL) < 0) { free_decoder(d); return NULL; }
    d->used = 1;
    d->key = key;
    d->width = width > 0 ? width : 0;
    d->height = height > 0 ? height : 0;
    return d;
}

/* True unless buf is Annex-B holding no slice NAL (types 1-5), e.g. SPS or PPS alone. */
static int has_picture_data(const uint8_t *buf, int size) {
    int start_codes = 0;
    for (int i = 0; i + 3 < size; i++)
        if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1) {
            int type = buf[i + 3] & 0x1F;
            if (type >= 1 && type <= 5) return 1;
            start_codes++;
            i += 2;
        }
    return start_codes == 0;
}

/*
 * Decodes one buffer; returns 1 with d->frame holding the newest picture, 0 when none came out.
 * Parameter sets sent on their own are kept and go to the decoder in front of the next slice
 * (the decoder takes them the same way, without complaining that a packet had no picture).
 */
static int decode(JNIEnv *env, Decoder *d, jbyteArray in, jint size) {
    jsize n = in ? (*env)->GetArrayLength(env, in) : 0;
    if (size > n) size = n;
    if (size <= 0) return 0;
    if (av_new_packet(d->pkt, d->pending_size + size) < 0) return 0;
    if (d->pending_size) memcpy(d->pkt->data, d->pending, d->pending_size);
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *)d->pkt->data + d->pending_size);
    const uint8_t *data = d->pkt->data + d->pending_size;
    if (!has_picture_data(data, size)) {
        if (d->pending_size + size > (1 << 16)) d->pending_size = 0;   /* never a picture: drop */
        uint8_t *p = av_realloc(d->pending, d->pending_size + size);
        if (p) {
            memcpy(p + d->pending_size, data, size);
            d->pending = p;
            d->pending_size += size;
        }
        av_packet_unref(d->pkt);
        return 0;
    }
    d->pending_size = 0;
    int ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0 && ret != AVERROR(EAGAIN)) return 0;
    int got = 0;
    AVFrame *tmp = av_frame_alloc();
    if (!tmp) return 0;
    while (avcodec_receive_frame(d->ctx, tmp) == 0) {   /* keep the last picture */
        av_frame_unref(d->frame);
        av_frame_move_ref(d->frame, tmp);
        got = 1;
    }
    av_frame_free(&tmp);
    if (got && (d->width == 0 || d->height == 0)) {
        d->width = d->frame->width;
        d->height = d->frame->height;
    }
    return got;
}

/* Scales/converts src planes to dst format at the decoder's output size into dst (contiguous). */
static int convert(Decoder *d, const uint8_t *const src[4], const int srcStride[4], int sw, int sh,
                   enum AVPixelFormat sfmt, uint8_t *dst, enum AVPixelFormat dfmt) {
    d->sws = sws_getCachedContext(d->sws, sw, sh, sfmt, d->width, d->height, dfmt,
                                  SWS_BILINEAR | SWS_ACCURATE_RND, NULL, NULL, NULL);
    if (!d->sws) return -1;
    uint8_t *dp[4];
    int ds[4];
    if (av_image_fill_arrays(dp, ds, dst, dfmt, d->width, d->height, 1) < 0) return -1;
    sws_scale(d->sws, src, srcStride, 0, sh, dp, ds);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solrinor_mediaVideo_VideoLib_InitDecoder
        (JNIEnv *env, jobject obj, jint width, jint height, jint key) {
    pthread_mutex_lock(&lock);
    Decoder *d = create(key, width, height);
    pthread_mutex_unlock(&lock);
    return d ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_solrinor_mediaVideo_VideoLib_UninitDecoder
        (JNIEnv *env, jobject obj, jint key) {
    pthread_mutex_lock(&lock);
    Decoder *d = find(key);
    if (d) free_decoder(d);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Decodes an Annex-B buffer; on a picture fills out with RGB565 (width*height*2 bytes). */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaVideo_VideoLib_DecoderNal
        (JNIEnv *env, jobject obj, jbyteArray in, jint nalLen, jbyteArray out, jint key) {
    jint ret = 0;
    pthread_mutex_lock(&lock);
    Decoder *d = find(key);
    if (!d) d = create(key, 0, 0);
    if (d && decode(env, d, in, nalLen)) {
        int bytes = d->width * d->height * 2;
        if (out && (*env)->GetArrayLength(env, out) >= bytes) {
            uint8_t *buf = av_malloc(bytes);
            AVFrame *f = d->frame;
            if (buf && convert(d, (const uint8_t *const *)f->data, f->linesize, f->width, f->height,
                               f->format, buf, AV_PIX_FMT_RGB565) == 0) {
                (*env)->SetByteArrayRegion(env, out, 0, bytes, (jbyte *)buf);
                ret = bytes;
            }
            av_free(buf);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Copies a contiguous I420 picture into the three Java planes (each clamped to its array). */
static void put_planes(JNIEnv *env, const uint8_t *buf, int w, int h,
                       jbyteArray y, jbyteArray u, jbyteArray v) {
    int ysize = w * h, csize = ((w + 1) / 2) * ((h + 1) / 2);
    jbyteArray planes[3] = { y, u, v };
    int sizes[3] = { ysize, csize, csize }, off = 0;
    for (int i = 0; i < 3; i++) {
        if (planes[i]) {
            jsize n = (*env)->GetArrayLength(env, planes[i]);
            (*env)->SetByteArrayRegion(env, planes[i], 0, n < sizes[i] ? n : sizes[i],
                                       (const jbyte *)buf + off);
        }
        off += sizes[i];
    }
}

/* Decodes an Annex-B buffer; on a picture fills the I420 planes. */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaVideo_VideoLib_DecoderNalYUV
        (JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray yOut,
         jbyteArray uOut, jbyteArray vOut, jint key) {
    jint ret = 0;
    pthread_mutex_lock(&lock);
    Decoder *d = find(key);
    if (!d) d = create(key, 0, 0);
    if (d && decode(env, d, in, insize)) {
        int bytes = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, d->width, d->height, 1);
        uint8_t *buf = bytes > 0 ? av_malloc(bytes) : NULL;
        AVFrame *f = d->frame;
        if (buf && convert(d, (const uint8_t *const *)f->data, f->linesize, f->width, f->height,
                           f->format, buf, AV_PIX_FMT_YUV420P) == 0) {
            put_planes(env, buf, d->width, d->height, yOut, uOut, vOut);
            ret = bytes;
        }
        av_free(buf);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Converts I420 planes of the decoder's size to RGB565 in out. */
JNIEXPORT jint JNICALL Java_com_solrinor_mediaVideo_VideoLib_DisplayYUV
        (JNIEnv *env, jobject obj, jbyteArray out, jbyteArray yData, jbyteArray uData,
         jbyteArray vData, jint key) {
    jint ret = 0;
    pthread_mutex_lock(&lock);
    Decoder *d = find(key);
    if (d && d->width > 0 && d->height > 0 && out && yData && uData && vData) {
        int w = d->width, h = d->height, cw = (w + 1) / 2, ch = (h + 1) / 2;
        int bytes = w * h * 2;
        jsize ny = (*env)->GetArrayLength(env, yData), nu = (*env)->GetArrayLength(env, uData),
              nv = (*env)->GetArrayLength(env, vData);
        if ((*env)->GetArrayLength(env, out) >= bytes && ny >= w * h) {
            uint8_t *planes = av_mallocz(w * h + 2 * cw * ch);
            uint8_t *rgb = av_malloc(bytes);
            if (planes && rgb) {
                (*env)->GetByteArrayRegion(env, yData, 0, w * h, (jbyte *)planes);
                (*env)->GetByteArrayRegion(env, uData, 0, nu < cw * ch ? nu : cw * ch,
                                           (jbyte *)planes + w * h);
                (*env)->GetByteArrayRegion(env, vData, 0, nv < cw * ch ? nv : cw * ch,
                                           (jbyte *)planes + w * h + cw * ch);
                const uint8_t *src[4] = { planes, planes + w * h, planes + w * h + cw * ch, NULL };
                int stride[4] = { w, cw, cw, 0 };
                if (convert(d, src, stride, w, h, AV_PIX_FMT_YUV420P, rgb, AV_PIX_FMT_RGB565) == 0) {
                    (*env)->SetByteArrayRegion(env, out, 0, bytes, (jbyte *)rgb);
                    ret = bytes;
                }
            }
            av_free(planes);
            av_free(rgb);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
