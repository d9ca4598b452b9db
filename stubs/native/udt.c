/*
 * Stand-in for the vendor's native library "udt" (libudt.so, a UDT transport), which can't be
 * had. It backs com.solrinor.network.udt.UDTLibC and does the real work with the system's
 * sockets: the Udp* calls are plain UDP sockets (send/receive with the peer's address, bind,
 * timeout, error text); the UDT stream calls are a TCP stream on the port number of the UDP
 * socket the UDT socket is bound to (UdtBindUdp). Socket numbers are file descriptors; each
 * tbIndex (the caller's session id) has a slot that records its sockets, so a number that
 * does not belong to the session is refused, and its last error text.
 * Closing a UDT socket that was bound to a UDP socket also closes that UDP socket, as UDT
 * owns the UDP socket it is bound to.
 */
#define _GNU_SOURCE /* accept4 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_SLOTS 64
#define MAX_SOCKS 16

enum { K_UDP = 1, K_UDT, K_PEER };

typedef struct {
    int fd;
    int kind;
    int udp;        /* K_UDT: the UDP socket it is bound to, or -1 */
    int parent;     /* K_PEER: the listening UDT socket that accepted it */
    int timeout_ms; /* receive timeout, 0 = none; K_UDT passes it on to accepted sockets */
} Sock;

typedef struct {
    int used;
    jint key;
    Sock socks[MAX_SOCKS];
    char err[256];
} Slot;

static Slot slots[MAX_SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* All helpers below run with lock held. */
static Slot *slot_get(jint key, int create) {
    Slot *free_slot = NULL;
    for (int i = 0; i < MAX_SLOTS; i++) {
        if (slots[i].used && slots[i].key == key) return &slots[i];
        if (!slots[i].used && !free_slot) free_slot = &slots[i];
    }
    if (!create || !free_slot) return NULL;
    memset(free_slot, 0, sizeof(*free_slot));
    free_slot->used = 1;
    free_slot->key = key;
    return free_slot;
}

static Sock *sock_get(Slot *s, int fd, int kind) {
    if (!s || fd < 0) return NULL;
    for (int i = 0; i < MAX_SOCKS; i++)
        if (s->socks[i].kind && s->socks[i].fd == fd && (!kind || s->socks[i].kind == kind))
            return &s->socks[i];
    return NULL;
}

static Sock *sock_add(Slot *s, int fd, int kind) {
    for (int i = 0; i < MAX_SOCKS; i++)
        if (!s->socks[i].kind) {
            Sock *k = &s->socks[i];
            k->fd = fd; k->kind = kind; k->udp = -1; k->parent = -1; k->timeout_ms = 0;
            return k;
        }
    return NULL;
}

static void set_err(jint key, const char *what, int e) {
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(key, 1);
    if (s && e) snprintf(s->err, sizeof(s->err), "%s: %s", what, strerror(e));
    else if (s) snprintf(s->err, sizeof(s->err), "%s", what);
    pthread_mutex_unlock(&lock);
}

/* Checks that fd is a socket of this session of the given kind (0 = any). */
static int owned(jint key, int fd, int kind) {
    pthread_mutex_lock(&lock);
    int ok = sock_get(slot_get(key, 0), fd, kind) != NULL;
    pthread_mutex_unlock(&lock);
    return ok;
}

static int registered(jint key, int fd, int kind) {
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(key, 1);
    int ok = s && sock_add(s, fd, kind) != NULL;
    pthread_mutex_unlock(&lock);
    if (!ok) { close(fd); set_err(key, "too many sockets", 0); }
    return ok;
}

static void set_rcvtimeo(int fd, int ms) {
    struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
}

static int parse_addr(JNIEnv *env, jstring ip, jstring port, struct sockaddr_in *sa) {
    if (!ip || !port) return -1;
    const char *h = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *p = (*env)->GetStringUTFChars(env, port, NULL);
    int ret = -1;
    if (h && p) {
        struct addrinfo hints, *res = NULL;
        memset(&hints, 0, sizeof(hints));
        hints.ai_family = AF_INET;
        if (getaddrinfo(h, p, &hints, &res) == 0 && res) {
            memcpy(sa, res->ai_addr, sizeof(*sa));
            ret = 0;
        }
        if (res) freeaddrinfo(res);
    }
    if (h) (*env)->ReleaseStringUTFChars(env, ip, h);
    if (p) (*env)->ReleaseStringUTFChars(env, port, p);
    return ret;
}

static int bind_port(int fd, int port) {
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_addr.s_addr = htonl(INADDR_ANY);
    sa.sin_port = htons(port);
    return bind(fd, (struct sockaddr *)&sa, sizeof(sa));
}

static int local_port(int fd) {
    struct sockaddr_in sa;
    socklen_t n = sizeof(sa);
    if (getsockname(fd, (struct sockaddr *)&sa, &n) != 0) return -1;
    return ntohs(sa.sin_port);
}

/* Shuts down (waking any thread blocked on it) and closes. */
static void kill_fd(int fd) {
    shutdown(fd, SHUT_RDWR);
    close(fd);
}

#define BAD_SOCKET(key) (set_err(key, "invalid socket", EBADF), -1)

/* ---------- UDP ---------- */

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdpCreatSocket
        (JNIEnv *env, jobject obj, jint tbIndex) {
    int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd < 0) { set_err(tbIndex, "socket", errno); return -1; }
    return registered(tbIndex, fd, K_UDP) ? fd : -1;
}

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdpSendto
        (JNIEnv *env, jobject obj, jint fd, jbyteArray data, jint len, jstring ip, jstring port,
         jint tbIndex) {
    if (!owned(tbIndex, fd, K_UDP)) return BAD_SOCKET(tbIndex);
    struct sockaddr_in sa;
    if (parse_addr(env, ip, port, &sa) != 0) { set_err(tbIndex, "bad address", EINVAL); return -1; }
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len > n) len = n;
    if (len < 0) len = 0;
    char *buf = malloc(len > 0 ? len : 1);
    if (!buf) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    ssize_t r = sendto(fd, buf, len, 0, (struct sockaddr *)&sa, sizeof(sa));
    int e = errno;
    free(buf);
    if (r < 0) { set_err(tbIndex, "sendto", e); return -1; }
    return (jint)r;
}

/* Fills senderIp with the dotted address and senderPort with the decimal port (ASCII, rest 0). */
JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdpRecvfrom
        (JNIEnv *env, jobject obj, jint fd, jbyteArray buffer, jint len, jbyteArray senderIp,
         jbyteArray senderPort, jint tbIndex) {
    if (!owned(tbIndex, fd, K_UDP)) return BAD_SOCKET(tbIndex);
    jsize n = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    if (len > n || len <= 0) len = n;
    char *buf = malloc(len > 0 ? len : 1);
    if (!buf) return -1;
    struct sockaddr_in sa;
    socklen_t sl = sizeof(sa);
    ssize_t r;
    do r = recvfrom(fd, buf, len, 0, (struct sockaddr *)&sa, &sl);
    while (r < 0 && errno == EINTR);
    int e = errno;
    if (r < 0) {
        free(buf);
        set_err(tbIndex, e == EAGAIN || e == EWOULDBLOCK ? "recvfrom timed out" : "recvfrom", e);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize)r, (jbyte *)buf);
    free(buf);
    char ipText[INET_ADDRSTRLEN] = "", portText[8] = "";
    if (sl >= sizeof(sa) && sa.sin_family == AF_INET) {
        inet_ntop(AF_INET, &sa.sin_addr, ipText, sizeof(ipText));
        snprintf(portText, sizeof(portText), "%d", ntohs(sa.sin_port));
    }
    jbyteArray outs[2] = { senderIp, senderPort };
    const char *texts[2] = { ipText, portText };
    for (int i = 0; i < 2; i++) {
        if (!outs[i]) continue;
        jsize cap = (*env)->GetArrayLength(env, outs[i]);
        jbyte *tmp = calloc(cap > 0 ? cap : 1, 1);
        if (!tmp) continue;
        size_t tl = strlen(texts[i]);
        memcpy(tmp, texts[i], tl < (size_t)cap ? tl : (size_t)cap);
        (*env)->SetByteArrayRegion(env, outs[i], 0, cap, tmp);
        free(tmp);
    }
    return (jint)r;
}

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdpBind
        (JNIEnv *env, jobject obj, jint fd, jstring port, jint tbIndex) {
    if (!owned(tbIndex, fd, K_UDP)) return BAD_SOCKET(tbIndex);
    const char *p = port ? (*env)->GetStringUTFChars(env, port, NULL) : NULL;
    int num = p ? atoi(p) : 0;
    if (p) (*env)->ReleaseStringUTFChars(env, port, p);
    if (bind_port(fd, num) != 0) { set_err(tbIndex, "bind", errno); return -1; }
    return 0;
}

static void close_sock(jint key, int fd, int kind);

JNIEXPORT void JNICALL Java_com_solrinor_network_udt_UDTLibC_UdpCloseSocket
        (JNIEnv *env, jobject obj, jint fd, jint tbIndex) {
    close_sock(tbIndex, fd, K_UDP);
}

/* Sets the receive timeout (ms, <= 0 = none) of a socket of the session; for a listening UDT
 * socket also of the sockets it accepted and will accept. */
JNIEXPORT void JNICALL Java_com_solrinor_network_udt_UDTLibC_setSoTimeout
        (JNIEnv *env, jobject obj, jint fd, jint timeout, jint tbindex) {
    int ms = timeout > 0 ? timeout : 0;
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(tbindex, 0);
    Sock *k = sock_get(s, fd, 0);
    if (k) {
        k->timeout_ms = ms;
        set_rcvtimeo(fd, ms);
        if (k->kind == K_UDT)
            for (int i = 0; i < MAX_SOCKS; i++)
                if (s->socks[i].kind == K_PEER && s->socks[i].parent == fd) {
                    s->socks[i].timeout_ms = ms;
                    set_rcvtimeo(s->socks[i].fd, ms);
                }
    }
    pthread_mutex_unlock(&lock);
    if (!k) set_err(tbindex, "setSoTimeout: invalid socket", EBADF);
}

JNIEXPORT jstring JNICALL Java_com_solrinor_network_udt_UDTLibC_getErrorMessage
        (JNIEnv *env, jobject obj, jint tbindex) {
    char msg[sizeof(((Slot *)0)->err)] = "";
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(tbindex, 0);
    if (s) memcpy(msg, s->err, sizeof(msg));
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, msg);
}

/* ---------- UDT stream (TCP on the UDP socket's port number) ---------- */

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtCreatSocket
        (JNIEnv *env, jobject obj, jint tbIndex) {
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) { set_err(tbIndex, "socket", errno); return -1; }
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    return registered(tbIndex, fd, K_UDT) ? fd : -1;
}

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtBindUdp
        (JNIEnv *env, jobject obj, jint udt, jint udp, jint tbIndex) {
    if (!owned(tbIndex, udt, K_UDT) || !owned(tbIndex, udp, K_UDP)) return BAD_SOCKET(tbIndex);
    int port = local_port(udp);
    if (port == 0) {        /* not bound yet: give it a port first */
        if (bind_port(udp, 0) != 0) { set_err(tbIndex, "bind", errno); return -1; }
        port = local_port(udp);
    }
    if (port <= 0 || bind_port(udt, port) != 0) { set_err(tbIndex, "bind", errno); return -1; }
    pthread_mutex_lock(&lock);
    Sock *k = sock_get(slot_get(tbIndex, 0), udt, K_UDT);
    if (k) k->udp = udp;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtListen
        (JNIEnv *env, jobject obj, jint udt, jint tbIndex) {
    if (!owned(tbIndex, udt, K_UDT)) return BAD_SOCKET(tbIndex);
    if (listen(udt, 8) != 0) { set_err(tbIndex, "listen", errno); return -1; }
    return 0;
}

/* Blocks until a peer connects; returns its socket. (The Java strings can't be filled in.) */
JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtAccept
        (JNIEnv *env, jobject obj, jint listener, jstring remoteIp, jstring remotePort,
         jint tbIndex) {
    if (!owned(tbIndex, listener, K_UDT)) return BAD_SOCKET(tbIndex);
    int fd;
    do fd = accept4(listener, NULL, NULL, SOCK_CLOEXEC);
    while (fd < 0 && errno == EINTR);
    if (fd < 0) { set_err(tbIndex, "accept", errno); return -1; }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(tbIndex, 0);
    Sock *l = sock_get(s, listener, K_UDT);
    Sock *k = l ? sock_add(s, fd, K_PEER) : NULL;
    if (k) {
        k->parent = listener;
        k->timeout_ms = l->timeout_ms;
        if (k->timeout_ms) set_rcvtimeo(fd, k->timeout_ms);
    }
    pthread_mutex_unlock(&lock);
    if (!k) { close(fd); set_err(tbIndex, "accept: socket closed", EBADF); return -1; }
    return fd;
}

/* Blocking stream read: loops until wantLen bytes are in data or the stream ends.
 * Returns the count read; -1 on error, timeout, or a stream that ended before any byte. */
JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtRecv
        (JNIEnv *env, jobject obj, jint fd, jbyteArray data, jint wantLen, jint tbIndex) {
    if (!owned(tbIndex, fd, 0)) return BAD_SOCKET(tbIndex);
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (wantLen > n) wantLen = n;
    if (wantLen <= 0) return 0;
    char *buf = malloc(wantLen);
    if (!buf) return -1;
    int got = 0;
    while (got < wantLen) {
        ssize_t r = recv(fd, buf + got, wantLen - got, 0);
        if (r > 0) { got += r; continue; }
        if (r < 0 && errno == EINTR) continue;
        if (r == 0) {
            if (got == 0) { set_err(tbIndex, "Connection was broken", 0); got = -1; }
        } else if (errno == EAGAIN || errno == EWOULDBLOCK) {
            set_err(tbIndex, "recv timed out", errno);
            got = -1;
        } else {
            set_err(tbIndex, "recv", errno);
            got = -1;
        }
        break;
    }
    if (got > 0) (*env)->SetByteArrayRegion(env, data, 0, got, (jbyte *)buf);
    free(buf);
    return got;
}

/* Sends all len bytes; returns len, or -1. */
JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtSend
        (JNIEnv *env, jobject obj, jint fd, jbyteArray data, jint len, jint tbIndex) {
    if (!owned(tbIndex, fd, 0)) return BAD_SOCKET(tbIndex);
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len > n) len = n;
    if (len <= 0) return 0;
    char *buf = malloc(len);
    if (!buf) return -1;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
    int sent = 0;
    while (sent < len) {
        ssize_t r = send(fd, buf + sent, len - sent, MSG_NOSIGNAL);
        if (r > 0) { sent += r; continue; }
        if (r < 0 && errno == EINTR) continue;
        set_err(tbIndex, "send", r < 0 ? errno : EPIPE);
        sent = -1;
        break;
    }
    free(buf);
    return sent;
}

JNIEXPORT jint JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtConnect
        (JNIEnv *env, jobject obj, jint udt, jstring ip, jstring port, jint tbIndex) {
    if (!owned(tbIndex, udt, K_UDT)) return BAD_SOCKET(tbIndex);
    struct sockaddr_in sa;
    if (parse_addr(env, ip, port, &sa) != 0) { set_err(tbIndex, "bad address", EINVAL); return -1; }
    int r;
    do r = connect(udt, (struct sockaddr *)&sa, sizeof(sa));
    while (r < 0 && errno == EINTR);
    if (r != 0) { set_err(tbIndex, "connect", errno); return -1; }
    int one = 1;
    setsockopt(udt, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    return 0;
}

JNIEXPORT void JNICALL Java_com_solrinor_network_udt_UDTLibC_UdtCloseSocket
        (JNIEnv *env, jobject obj, jint fd, jint tbIndex) {
    close_sock(tbIndex, fd, 0);
}

/* Closes a socket of the session (never one it doesn't own); a UDT socket also closes the UDP
 * socket it is bound to. The slot is freed with its last socket. */
static void close_sock(jint key, int fd, int kind) {
    int fds[2] = { -1, -1 };
    pthread_mutex_lock(&lock);
    Slot *s = slot_get(key, 0);
    Sock *k = sock_get(s, fd, kind);
    if (k && (kind || k->kind != K_UDP)) {
        fds[0] = k->fd;
        if (k->kind == K_UDT && k->udp >= 0) {
            Sock *u = sock_get(s, k->udp, K_UDP);
            if (u) { fds[1] = u->fd; u->kind = 0; }
        }
        k->kind = 0;
        int any = 0;
        for (int i = 0; i < MAX_SOCKS; i++) any |= s->socks[i].kind;
        if (!any) s->used = 0;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 2; i++) if (fds[i] >= 0) kill_fd(fds[i]);
}
