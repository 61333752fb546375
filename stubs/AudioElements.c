/*
 * AudioElements.c - a plain stand-in for the audio engine libAudioElements.
 *
 * It exists so the app (package com.velnorel.audioelements) and its tests can run on a host
 * without the real native engine. There is no real-time sound and no audio device: the
 * transport is a position that follows the monotonic clock, the "microphone" gives silence,
 * and effect / plugin parameters are only kept, never applied. Everything it returns or
 * writes is computed from the caller's input:
 *
 *  - clip audio (.aet) is one format for every clip: a canonical 44-byte RIFF/WAVE header
 *    followed by 16-bit little-endian PCM, 1 or 2 channels, at the rate of its source;
 *  - peak files (.aep) are little-endian int32: channels, then one (L,R) pair per 1/150 s,
 *    each the window's peak scaled 0..255 (mono writes R = L);
 *  - imports accept only PCM 16-bit WAV (1 or 2 channels); anything else returns -1;
 *  - exports are always 16-bit stereo WAV at the engine rate (<folder>/<title>.wav, also for
 *    an MP3 request), mixed from pieces, track volume/pan/mute, automation and master volume;
 *  - fade, time stretch and pitch shift use gain ramps, overlap-add and linear resampling.
 *
 * All shared state sits behind one pthread mutex; callbacks are made on the calling thread with
 * the env it was given; method IDs are looked up from GetObjectClass(thiz) on every call.
 */
// Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
//        stubs/*.c -o target/native/libAudioElements.so -lm -lpthread
#define _DEFAULT_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define UNITS 150              /* timeline units per second */
#define LIVE_TRACK 9867567
#define PATHN 4096
#define BLOCK 16384            /* frames per processing block */

#define API(ret, cls, name) JNIEXPORT ret JNICALL Java_com_velnorel_audioelements_##cls##_##name
#define VEC(T) struct { T *v; int n, cap; }
#define PUSH(a) (((a).n == (a).cap ? ((a).cap = (a).cap ? 2 * (a).cap : 16, \
                  (a).v = realloc((a).v, (size_t)(a).cap * sizeof *(a).v)) : 0), &(a).v[(a).n++])
#define CLAMP(x, lo, hi) ((x) < (lo) ? (lo) : (x) > (hi) ? (hi) : (x))

/* ---------------------------------------------------------------- state */

typedef struct { int id, mute, fx_on, again; float vol, gl, gr; int fx_state[5], fx_param[5][8]; } Track;
typedef struct { int track, sub; char path[PATHN]; } Clip;
typedef struct { int track, sub, id; double t0, t1, off; unsigned order; } Piece;
typedef struct { int track, id; float x1, y1, x2, y2, h; } Seg;
typedef struct { int track, slot, type, on; float param[16]; } Plugin;
typedef struct { int ch, bits, rate, alt; } UStream;
typedef struct { int id, nin, nout; UStream in[32], out[32]; } UDev;
typedef struct { char path[PATHN]; int track, sub; } Done;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int rate, frames, dev_rate, io_in, io_out, background;
    char samples[PATHN];
    VEC(Track) tracks; VEC(Clip) clips; VEC(Piece) pieces; VEC(Seg) segs; VEC(Plugin) plugins;
    float master, live_vol, live_l, live_r;
    unsigned order_ctr;
    int playing, live_on, rec_fx;
    double pos_base, t_start;                    /* position = pos_base (+ now - t_start) */
    int lat_init, lat_on, lat_rate, lat_frames, sync, sync_ms;
    UDev usb[8]; int nusb;
} S = { .rate = 44100, .frames = 256, .master = 1, .live_vol = 100, .live_l = 1, .live_r = 1 };

static struct {                                  /* the recording in progress */
    int on, track, sub;
    FILE *f;
    char path[PATHN], last[PATHN];
    double run, last_t;                          /* transport-running seconds captured */
    int64_t captured, written, skip;             /* frames from the mic / in the file / to drop */
    int *pk; int npk, cap, reported;             /* per-1/150 s peaks, 0..32768 */
    Done done[16]; int ndone;
} R;

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec * 1e-9;
}

static double position_locked(void) {
    double p = S.pos_base + (S.playing ? now_s() - S.t_start : 0);
    return p < 0 ? 0 : p;
}

static Track *get_track(int id) {               /* find or create with defaults */
    for (int i = 0; i < S.tracks.n; i++) if (S.tracks.v[i].id == id) return &S.tracks.v[i];
    Track *t = PUSH(S.tracks);
    memset(t, 0, sizeof *t);
    t->id = id; t->vol = 100; t->gl = t->gr = 1;
    for (int i = 0; i < 3; i++) t->fx_param[0][i] = 50;   /* equalizer bands start at 50 */
    return t;
}

/* ---------------------------------------------------------------- JNI helpers */

static int jcopy(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (!s) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return 0;
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 1;
}

static jmethodID mid(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (!obj) return NULL;
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) (*env)->ExceptionClear(env);
    return m;
}

static void clear_exc(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void cb_int(JNIEnv *env, jobject obj, const char *name, int v) {
    jmethodID m = mid(env, obj, name, "(I)V");
    if (m) { (*env)->CallVoidMethod(env, obj, m, (jint)v); clear_exc(env); }
}

static void cb_void(JNIEnv *env, jobject obj, const char *name) {
    jmethodID m = mid(env, obj, name, "()V");
    if (m) { (*env)->CallVoidMethod(env, obj, m); clear_exc(env); }
}

/* sig is "(Ljava/lang/String;)V", "(Ljava/lang/String;)D" or "(Ljava/lang/String;II)D" */
static void cb_str(JNIEnv *env, jobject obj, const char *name, const char *sig, const char *s, int a, int b) {
    jmethodID m = mid(env, obj, name, sig);
    if (!m) return;
    jstring js = (*env)->NewStringUTF(env, s);
    if (!js) { clear_exc(env); return; }
    if (sig[strlen(sig) - 1] == 'V') (*env)->CallVoidMethod(env, obj, m, js);
    else if (strstr(sig, "II")) (*env)->CallDoubleMethod(env, obj, m, js, (jint)a, (jint)b);
    else (*env)->CallDoubleMethod(env, obj, m, js);
    clear_exc(env);
    (*env)->DeleteLocalRef(env, js);
}

typedef struct { JNIEnv *env; jobject obj; const char *name; int lo, hi, last; } Prog;

static void prog(Prog *p, double frac) {
    if (!p || !p->env) return;
    int v = p->lo + (int)((p->hi - p->lo) * CLAMP(frac, 0.0, 1.0));
    if (v != p->last) { p->last = v; cb_int(p->env, p->obj, p->name, v); }
}

/* ---------------------------------------------------------------- WAV (.aet) I/O */

typedef struct { FILE *f; int ch, rate; long data; int64_t frames; } Wav;

static unsigned le16(const unsigned char *b) { return b[0] | b[1] << 8; }
static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static void put16(unsigned char *b, unsigned v) { b[0] = v & 255; b[1] = v >> 8 & 255; }
static void put32(unsigned char *b, uint32_t v) { put16(b, v & 0xffff); put16(b + 2, v >> 16); }

/* Opens a RIFF/WAVE file of 16-bit PCM with 1 or 2 channels, walking its chunks for "fmt "
 * and "data". A data size beyond the file's end (e.g. an unfinished file) is clamped. */
static int wav_open(const char *path, Wav *w) {
    unsigned char h[40];
    unsigned fmt = 0, bits = 0;
    int have_fmt = 0;
    memset(w, 0, sizeof *w);
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    if (fseek(f, 0, SEEK_END)) goto bad;
    long fsize = ftell(f);
    rewind(f);
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto bad;
    for (;;) {
        if (fread(h, 1, 8, f) != 8) goto bad;
        int64_t sz = le32(h + 4);
        long pos = ftell(f);
        if (!memcmp(h, "fmt ", 4)) {
            size_t k = sz < 40 ? (size_t)sz : 40;
            if (k < 16 || fread(h, 1, k, f) != k) goto bad;
            fmt = le16(h); w->ch = le16(h + 2); w->rate = le32(h + 4); bits = le16(h + 14);
            if (fmt == 0xFFFE && k >= 26) fmt = le16(h + 24);     /* WAVE_FORMAT_EXTENSIBLE */
            have_fmt = 1;
        } else if (!memcmp(h, "data", 4)) {
            if (!have_fmt || fmt != 1 || bits != 16 || w->ch < 1 || w->ch > 2
                || w->rate < 1000 || w->rate > 384000) goto bad;
            if (sz > fsize - pos) sz = fsize - pos;
            w->f = f; w->data = pos; w->frames = sz / (2 * w->ch);
            return 0;
        }
        if (fseek(f, pos + (long)sz + (long)(sz & 1), SEEK_SET) || pos + sz > fsize) goto bad;
    }
bad:
    fclose(f);
    return -1;
}

/* Reads up to n frames from frame `at` as floats (-1..1), interleaved; returns frames read. */
static int64_t wav_read(Wav *w, int64_t at, int64_t n, float *out) {
    unsigned char buf[8192];
    int64_t done = 0, bpf = 2 * w->ch;
    if (at < 0 || at >= w->frames) return 0;
    if (n > w->frames - at) n = w->frames - at;
    if (fseek(w->f, w->data + (long)(at * bpf), SEEK_SET)) return 0;
    while (done < n) {
        int64_t want = n - done < (int64_t)sizeof buf / bpf ? n - done : (int64_t)sizeof buf / bpf;
        size_t got = fread(buf, (size_t)bpf, (size_t)want, w->f);
        if (!got) break;
        for (size_t i = 0; i < got * w->ch; i++)
            out[done * w->ch + i] = (int16_t)le16(buf + 2 * i) / 32768.0f;
        done += got;
    }
    return done;
}

static void wav_header(unsigned char *h, int ch, int rate, int64_t frames) {
    uint32_t bytes = (uint32_t)(frames * 2 * ch);
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + bytes); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); put16(h + 20, 1); put16(h + 22, ch); put32(h + 24, rate);
    put32(h + 28, rate * 2 * ch); put16(h + 32, 2 * ch); put16(h + 34, 16);
    memcpy(h + 36, "data", 4); put32(h + 40, bytes);
}

static FILE *wav_create(const char *path, int ch, int rate) {
    unsigned char h[44];
    FILE *f = fopen(path, "wb");
    if (!f) return NULL;
    wav_header(h, ch, rate, 0);
    put32(h + 4, 0xFFFFFFFF); put32(h + 40, 0xFFFFFFFF);   /* "unfinished": read to EOF */
    fwrite(h, 1, 44, f);
    return f;
}

static int wav_finish(FILE *f, int ch, int rate, int64_t frames) {
    unsigned char h[44];
    wav_header(h, ch, rate, frames);
    int ok = fseek(f, 0, SEEK_SET) == 0 && fwrite(h, 1, 44, f) == 44;
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

static void write_pcm(FILE *f, const float *x, int64_t samples) {
    unsigned char buf[8192];
    for (int64_t i = 0; i < samples;) {
        int k = 0;
        for (; k < (int)sizeof buf / 2 && i < samples; k++, i++) {
            float v = x[i] * 32768.0f;
            put16(buf + 2 * k, (unsigned)(int16_t)lrintf(CLAMP(v, -32768.0f, 32767.0f)));
        }
        fwrite(buf, 2, k, f);
    }
}

/* ---------------------------------------------------------------- peaks (.aep) */

/* Writes aep from the audio of aet: header (channels, or `header` if > 0), then one (L,R) pair
 * per 1/150 s, N = round(frames * 150 / rate) >= 1, each the window's peak on 0..255. */
static int aep_from_aet(const char *aet, const char *aep, int header, Prog *p) {
    Wav w;
    if (wav_open(aet, &w)) return -1;
    int64_t n = llround((double)w.frames * UNITS / w.rate), at = 0;
    if (n < 1) n = 1;
    float *pk = calloc((size_t)n * 2, sizeof *pk), *buf = malloc(BLOCK * 2 * sizeof *buf);
    int rc = -1;
    if (!pk || !buf) goto out;
    for (int64_t got; (got = wav_read(&w, at, BLOCK, buf)) > 0; at += got) {
        for (int64_t i = 0; i < got; i++) {
            int64_t u = (at + i) * UNITS / w.rate;
            if (u >= n) u = n - 1;
            float l = fabsf(buf[i * w.ch]), r = w.ch == 2 ? fabsf(buf[i * 2 + 1]) : l;
            if (l > pk[2 * u]) pk[2 * u] = l;
            if (r > pk[2 * u + 1]) pk[2 * u + 1] = r;
        }
        prog(p, (double)at / (w.frames ? w.frames : 1));
    }
    FILE *f = fopen(aep, "wb");
    if (!f) goto out;
    unsigned char b[8];
    put32(b, header > 0 ? header : w.ch);
    fwrite(b, 1, 4, f);
    for (int64_t i = 0; i < 2 * n; i++) {
        put32(b, (uint32_t)lrintf(CLAMP(pk[i] * 255.0f, 0.0f, 255.0f)));
        fwrite(b, 1, 4, f);
    }
    rc = fclose(f) ? -1 : 0;
out:
    free(pk); free(buf); fclose(w.f);
    return rc;
}

/* Writes <out minus a trailing .aet>.aet and .aep from interleaved float audio. */
static int clip_write(const char *out, int ch, int rate, const float *x, int64_t n, Prog *p) {
    char base[PATHN], aet[PATHN + 8], aep[PATHN + 8];
    snprintf(base, sizeof base, "%s", out);
    size_t l = strlen(base);
    if (l > 4 && !strcmp(base + l - 4, ".aet")) base[l - 4] = 0;
    snprintf(aet, sizeof aet, "%s.aet", base);
    snprintf(aep, sizeof aep, "%s.aep", base);
    FILE *f = wav_create(aet, ch, rate);
    if (!f) return -1;
    write_pcm(f, x, n * ch);
    if (wav_finish(f, ch, rate, n)) return -1;
    return aep_from_aet(aet, aep, 0, p);
}

/* ---------------------------------------------------------------- the mix */

typedef struct {
    Track *tr; Clip *cl; Piece *pc; Seg *sg;
    int ntr, ncl, npc, nsg, rate;
    float master;
} Mix;

static void *dup_arr(const void *v, int n, size_t sz) {
    void *d = malloc(n ? n * sz : 1);
    if (d && n) memcpy(d, v, n * sz);
    return d;
}

static Mix mix_snapshot_locked(void) {            /* copy, so mixing runs without the lock */
    Mix m = { dup_arr(S.tracks.v, S.tracks.n, sizeof(Track)), dup_arr(S.clips.v, S.clips.n, sizeof(Clip)),
              dup_arr(S.pieces.v, S.pieces.n, sizeof(Piece)), dup_arr(S.segs.v, S.segs.n, sizeof(Seg)),
              S.tracks.n, S.clips.n, S.pieces.n, S.segs.n, S.rate, S.master };
    return m;
}

static void mix_free(Mix *m) { free(m->tr); free(m->cl); free(m->pc); free(m->sg); }

/* Automation gain at t seconds: linear inside a segment, otherwise the nearest segment end
 * before t (or the first segment's start); 1 without segments. */
static float auto_gain(const Mix *m, int track, double t) {
    const Seg *before = NULL, *first = NULL;
    for (int i = 0; i < m->nsg; i++) {
        const Seg *s = &m->sg[i];
        if (s->track != track || s->h <= 0) continue;
        float x1 = fminf(s->x1, s->x2), x2 = fmaxf(s->x1, s->x2);
        if (t >= x1 && t <= x2) {
            float y1 = s->x1 <= s->x2 ? s->y1 : s->y2, y2 = s->x1 <= s->x2 ? s->y2 : s->y1;
            float g = x2 > x1 ? y1 + (y2 - y1) * (float)((t - x1) / (x2 - x1)) : y2;
            return CLAMP(g / s->h, 0.0f, 1.0f);
        }
        if (x2 < t && (!before || x2 > fmaxf(before->x1, before->x2))) before = s;
        if (!first || x1 < fminf(first->x1, first->x2)) first = s;
    }
    if (before) return CLAMP((before->x1 <= before->x2 ? before->y2 : before->y1) / before->h, 0.0f, 1.0f);
    if (first) return CLAMP((first->x1 <= first->x2 ? first->y1 : first->y2) / first->h, 0.0f, 1.0f);
    return 1;
}

static int cmp_order_desc(const void *a, const void *b) {
    unsigned x = (*(Piece *const *)a)->order, y = (*(Piece *const *)b)->order;
    return x < y ? 1 : x > y ? -1 : 0;
}

/* Mixes engine frames [f0, f0+n) of the timeline into out (stereo, interleaved). Per track the
 * front-most piece covering a frame plays it (pieces on one lane occlude each other). */
static void mix_block(const Mix *m, int64_t f0, int n, float *out) {
    unsigned char *cov = malloc(n);
    Piece **lst = malloc((m->npc ? m->npc : 1) * sizeof *lst);
    memset(out, 0, 2 * n * sizeof *out);
    for (int t = 0; cov && lst && t < m->ntr; t++) {
        const Track *tr = &m->tr[t];
        if (tr->mute || tr->id == LIVE_TRACK) continue;
        float gl = tr->vol / 100 * tr->gl * m->master, gr = tr->vol / 100 * tr->gr * m->master;
        int k = 0;
        for (int i = 0; i < m->npc; i++) if (m->pc[i].track == tr->id) lst[k++] = &m->pc[i];
        qsort(lst, k, sizeof *lst, cmp_order_desc);
        memset(cov, 0, n);
        for (int i = 0; i < k; i++) {
            const Piece *p = lst[i];
            int64_t a = (int64_t)ceil(p->t0 * m->rate), b = (int64_t)ceil(p->t1 * m->rate);
            if (a < f0) a = f0;
            if (b > f0 + n) b = f0 + n;
            if (a >= b) continue;
            const Clip *c = NULL;
            for (int j = 0; j < m->ncl; j++)
                if (m->cl[j].track == p->track && m->cl[j].sub == p->sub) c = &m->cl[j];
            Wav w;
            if (!c || wav_open(c->path, &w)) continue;
            double step = (double)w.rate / m->rate, s0 = ((double)a / m->rate - p->off) * w.rate;
            int64_t first = (int64_t)floor(s0), cnt = (int64_t)floor(s0 + (b - a - 1) * step) - first + 3;
            float *src = calloc((size_t)cnt * w.ch, sizeof *src);
            if (src) {
                int64_t skip = first < 0 ? -first : 0;            /* before the file: silence */
                if (skip < cnt) wav_read(&w, first + skip, cnt - skip, src + skip * w.ch);
                float g = 1;
                for (int64_t x = a; x < b; x++) {
                    if ((x - a) % 32 == 0) g = auto_gain(m, tr->id, (double)x / m->rate);
                    if (cov[x - f0]) continue;
                    cov[x - f0] = 1;
                    double s = s0 + (x - a) * step - first;
                    int64_t i0 = (int64_t)floor(s);
                    float fr = (float)(s - i0);
                    if (i0 < 0 || i0 + 1 >= cnt) continue;
                    const float *q = src + i0 * w.ch;
                    float l = q[0] + (q[w.ch] - q[0]) * fr;
                    float r = w.ch == 2 ? q[1] + (q[3] - q[1]) * fr : l;
                    out[2 * (x - f0)] += l * g * gl;
                    out[2 * (x - f0) + 1] += r * g * gr;
                }
                free(src);
            }
            fclose(w.f);
        }
    }
    free(cov); free(lst);
}

/* ---------------------------------------------------------------- recording */

/* Captures the stand-in microphone (silence) for the time the transport ran since the last
 * call, appending it to the file and to the per-1/150 s peaks. Caller holds the lock. */
static void rec_advance_locked(void) {
    double t = now_s();
    if (!R.on) return;
    if (S.playing) R.run += t - R.last_t;
    R.last_t = t;
    int64_t target = llround(R.run * S.rate);
    float mic[1024];
    while (R.captured < target) {
        int k = (int)(target - R.captured < 1024 ? target - R.captured : 1024);
        memset(mic, 0, sizeof mic);                         /* the microphone: silence */
        R.captured += k;
        int d = (int)(R.skip < k ? R.skip : k);             /* latency compensation */
        R.skip -= d;
        if (k - d <= 0) continue;
        if (R.f) write_pcm(R.f, mic + d, k - d);
        for (int i = d; i < k; i++, R.written++) {
            int u = (int)(R.written * UNITS / S.rate);
            while (R.npk <= u) {
                if (R.npk == R.cap) { R.cap = R.cap ? 2 * R.cap : 1024; R.pk = realloc(R.pk, R.cap * sizeof *R.pk); }
                R.pk[R.npk++] = 0;
            }
            int v = abs((int)lrintf(mic[i] * 32768));
            if (v > R.pk[u]) R.pk[u] = v;
        }
    }
}

static void rec_stop_locked(void) {
    if (!R.on) return;
    rec_advance_locked();
    if (R.f) wav_finish(R.f, 1, S.rate, R.written);
    R.f = NULL;
    R.on = 0;
    Done *d = &R.done[R.ndone++ % 16];
    snprintf(d->path, sizeof d->path, "%s", R.path);
    d->track = R.track; d->sub = R.sub;
    snprintf(R.last, sizeof R.last, "%s", R.path);
}

/* ---------------------------------------------------------------- USB descriptors */

static void usb_add(UDev *u, int dir, int ch, int bits, int rate, int alt) {
    UStream *s = dir ? (u->nin < 32 ? &u->in[u->nin++] : NULL) : (u->nout < 32 ? &u->out[u->nout++] : NULL);
    if (s) { s->ch = ch; s->bits = bits; s->rate = rate; s->alt = alt; }
}

/* Walks the standard descriptor chain (bLength, bDescriptorType, ...). For each audio
 * streaming alternate setting (interface class 1, subclass 2) it takes channels / bit
 * resolution / rates from the class-specific AS_GENERAL and FORMAT_TYPE descriptors and the
 * direction from its isochronous data endpoint (IN = input), adding one stream per rate. */
static void usb_parse(const unsigned char *d, int n, UDev *u) {
    int as = 0, uac2 = 0, alt = 0, ch = 0, bits = 0, nr = 0, dir = -1, rates[16];
    for (int i = 0; i <= n; ) {
        int end = i + 2 > n || d[i] < 2 || i + d[i] > n;
        const unsigned char *p = d + i;
        if (end || p[1] == 4) {                      /* end of an interface: commit its streams */
            if (as && dir >= 0 && ch > 0 && bits > 0) {
                if (!nr && uac2) rates[nr++] = 48000;  /* UAC2 rates need a clock request; assume 48k */
                for (int k = 0; k < nr; k++) usb_add(u, dir, ch, bits, rates[k], alt);
            }
            if (end) break;
            if (p[0] >= 9) { as = p[5] == 1 && p[6] == 2; uac2 = p[7] == 0x20; alt = p[3]; }
            else as = 0;
            ch = bits = nr = 0; dir = -1;
        } else if (p[1] == 0x24 && as) {             /* CS_INTERFACE */
            if (p[2] == 1 && uac2 && p[0] >= 11) ch = p[10];                    /* AS_GENERAL v2 */
            else if (p[2] == 2 && p[0] >= 6 && p[3] == 1) {                     /* FORMAT_TYPE I */
                if (uac2) bits = p[5];
                else if (p[0] >= 8) {
                    ch = p[4]; bits = p[6];
                    int cnt = p[7];
                    if (cnt == 0 && p[0] >= 14) {    /* continuous range */
                        int lo = p[8] | p[9] << 8 | p[10] << 16, hi = p[11] | p[12] << 8 | p[13] << 16;
                        if (44100 >= lo && 44100 <= hi) rates[nr++] = 44100;
                        if (48000 >= lo && 48000 <= hi) rates[nr++] = 48000;
                        if (!nr) rates[nr++] = lo;
                    }
                    for (int k = 0; k < cnt && nr < 16 && 8 + 3 * k + 3 <= p[0]; k++)
                        rates[nr++] = p[8 + 3 * k] | p[9 + 3 * k] << 8 | p[10 + 3 * k] << 16;
                }
            }
        } else if (p[1] == 5 && as && p[0] >= 7) {   /* ENDPOINT: isochronous data, not feedback */
            if ((p[3] & 3) == 1 && ((p[3] >> 4) & 3) != 1 && dir < 0) dir = (p[2] & 0x80) ? 1 : 0;
        }
        i += p[0];
    }
}

static UDev *usb_find_locked(int id) {
    for (int i = 0; i < S.nusb; i++) if (S.usb[i].id == id) return &S.usb[i];
    return NULL;
}

/* ================================================================ JNIHelper (static) */

static void reset_locked(void) {                /* drop every track, clip, piece and recording */
    rec_stop_locked();
    free(R.pk);
    R.pk = NULL; R.npk = R.cap = R.reported = 0;
    free(S.tracks.v); free(S.clips.v); free(S.pieces.v); free(S.segs.v); free(S.plugins.v);
    memset(&S.tracks, 0, sizeof S.tracks); memset(&S.clips, 0, sizeof S.clips);
    memset(&S.pieces, 0, sizeof S.pieces); memset(&S.segs, 0, sizeof S.segs);
    memset(&S.plugins, 0, sizeof S.plugins);
    S.nusb = 0; S.playing = 0; S.pos_base = 0; S.lat_init = S.lat_on = 0;
}

API(void, JNIHelper, VPInstanceCreate)(JNIEnv *env, jclass c, jint rate, jint frames, jint dev_rate, jstring folder, jint len) {
    char buf[PATHN];
    jcopy(env, folder, buf, sizeof buf);
    pthread_mutex_lock(&mu);
    reset_locked();
    S.rate = rate >= 8000 && rate <= 192000 ? rate : dev_rate >= 8000 && dev_rate <= 192000 ? dev_rate : 44100;
    S.frames = frames > 0 ? frames : 256;
    S.dev_rate = dev_rate;
    snprintf(S.samples, sizeof S.samples, "%s", buf);
    pthread_mutex_unlock(&mu);
}

API(jint, JNIHelper, startIO)(JNIEnv *env, jclass c, jint in_dev, jint out_dev, jint in_idx, jint out_idx,
                           jint in_ch, jint out_ch, jint rate, jint frames, jint out_conn, jint in_conn) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    S.io_in = in_dev; S.io_out = out_dev;
    if (rate >= 8000 && rate <= 192000 && !R.on) S.rate = rate;
    if (frames > 0) S.frames = frames;
    pthread_mutex_unlock(&mu);
    return 1;
}

API(void, JNIHelper, stopIO)(JNIEnv *env, jclass c, jint dev) {
    pthread_mutex_lock(&mu);
    if (S.io_in == dev) S.io_in = 0;
    if (S.io_out == dev) S.io_out = 0;
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, pieceHandler)(JNIEnv *env, jclass c, jint track, jint sub, jint id, jint action,
                                 jdouble start, jdouble end, jdouble off) {
    pthread_mutex_lock(&mu);
    Piece *p = NULL;
    int i;
    for (i = 0; i < S.pieces.n; i++) if (S.pieces.v[i].track == track && S.pieces.v[i].id == id) { p = &S.pieces.v[i]; break; }
    if (action == 0 || action == 1) {            /* register / replace / update */
        if (!p) { p = PUSH(S.pieces); p->order = ++S.order_ctr; }
        p->track = track; p->sub = sub; p->id = id; p->t0 = start; p->t1 = end; p->off = off;
    } else if (action == 2 && p) {
        S.pieces.v[i] = S.pieces.v[--S.pieces.n];
    } else if (action == 3 && p) {
        p->order = ++S.order_ctr;
    }
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, resetPieces)(JNIEnv *env, jclass c, jint track, jint a, jint b) {
    pthread_mutex_lock(&mu);
    for (int i = 0; i < S.segs.n; ) if (S.segs.v[i].track == track) S.segs.v[i] = S.segs.v[--S.segs.n]; else i++;
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, levelPointHandler)(JNIEnv *env, jclass c, jint track, jint id, jint action, jfloatArray vals) {
    float v[5] = {0};
    int n = vals ? (*env)->GetArrayLength(env, vals) : 0;
    if (n >= 5) (*env)->GetFloatArrayRegion(env, vals, 0, 5, v);
    pthread_mutex_lock(&mu);
    int i;
    for (i = 0; i < S.segs.n; i++) if (S.segs.v[i].track == track && S.segs.v[i].id == id) break;
    if (action == 2) {
        if (i < S.segs.n) S.segs.v[i] = S.segs.v[--S.segs.n];
    } else if (n >= 5) {
        Seg *s = i < S.segs.n ? &S.segs.v[i] : PUSH(S.segs);
        s->track = track; s->id = id; s->x1 = v[0]; s->y1 = v[1]; s->x2 = v[2]; s->y2 = v[3]; s->h = v[4];
    }
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, effectStates)(JNIEnv *env, jclass c, jint fx, jboolean on, jint track) {
    pthread_mutex_lock(&mu);
    if (fx >= 0 && fx < 5) get_track(track)->fx_state[fx] = on;
    pthread_mutex_unlock(&mu);
}

static void set_fx(int fx, int value, int param, int track) {
    pthread_mutex_lock(&mu);
    if (param >= 0 && param < 8) get_track(track)->fx_param[fx][param] = value;
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, equalizerChanger)(JNIEnv *env, jclass c, jint v, jint p, jint t) { set_fx(0, v, p, t); }
API(void, JNIHelper, reverbeChanger)(JNIEnv *env, jclass c, jint v, jint p, jint t) { set_fx(1, v, p, t); }
API(void, JNIHelper, compressorChanger)(JNIEnv *env, jclass c, jint v, jint p, jint t) { set_fx(2, v, p, t); }
API(void, JNIHelper, echoChanger)(JNIEnv *env, jclass c, jint v, jint p, jint t) { set_fx(3, v, p, t); }
API(void, JNIHelper, modulatorChanger)(JNIEnv *env, jclass c, jint v, jint p, jint t) { set_fx(4, v, p, t); }

API(void, JNIHelper, changeVolume)(JNIEnv *env, jclass c, jint volume, jint unused) {
    pthread_mutex_lock(&mu);
    S.master = CLAMP(volume, 0, 100) / 100.0f;
    pthread_mutex_unlock(&mu);
}

static Plugin *plugin_find_locked(int track, int slot) {
    for (int i = 0; i < S.plugins.n; i++) if (S.plugins.v[i].track == track && S.plugins.v[i].slot == slot) return &S.plugins.v[i];
    return NULL;
}

API(void, JNIHelper, addPlugin)(JNIEnv *env, jclass c, jint track, jint type, jint slot) {
    pthread_mutex_lock(&mu);
    Plugin *p = plugin_find_locked(track, slot);
    if (!p) p = PUSH(S.plugins);
    memset(p, 0, sizeof *p);
    p->track = track; p->slot = slot; p->type = type; p->on = 1;
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, removePlugin)(JNIEnv *env, jclass c, jint track, jint slot) {
    pthread_mutex_lock(&mu);
    Plugin *p = plugin_find_locked(track, slot);
    if (p) *p = S.plugins.v[--S.plugins.n];
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, onParamChangedPlugin)(JNIEnv *env, jclass c, jint track, jint slot, jint param, jfloat value) {
    pthread_mutex_lock(&mu);
    Plugin *p = plugin_find_locked(track, slot);
    if (p && param >= 0 && param < 16) p->param[param] = value;
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, togglePlugin)(JNIEnv *env, jclass c, jint track, jint slot, jboolean on) {
    pthread_mutex_lock(&mu);
    Plugin *p = plugin_find_locked(track, slot);
    if (p) p->on = on;
    pthread_mutex_unlock(&mu);
}

/* {left, right}: peak of the mix over the last 100 ms before the position while playing. */
API(jfloatArray, JNIHelper, getPeakLevels)(JNIEnv *env, jclass c) {
    float lv[2] = {0, 0};
    pthread_mutex_lock(&mu);
    int playing = S.playing;
    double pos = position_locked();
    Mix m = {0};
    if (playing) m = mix_snapshot_locked();
    pthread_mutex_unlock(&mu);
    if (playing) {
        int n = m.rate / 10;
        int64_t f1 = llround(pos * m.rate), f0 = f1 - n > 0 ? f1 - n : 0;
        float *buf = malloc(2 * (size_t)n * sizeof *buf);
        if (buf && f1 > f0) {
            mix_block(&m, f0, (int)(f1 - f0), buf);
            for (int64_t i = 0; i < 2 * (f1 - f0); i++) if (fabsf(buf[i]) > lv[i & 1]) lv[i & 1] = fabsf(buf[i]);
        }
        free(buf);
        mix_free(&m);
    }
    jfloatArray a = (*env)->NewFloatArray(env, 2);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, 2, lv);
    return a;
}

API(jint, JNIHelper, onUsbConnect)(JNIEnv *env, jclass c, jint id, jint fd, jbyteArray raw) {
    UDev u;
    memset(&u, 0, sizeof u);
    u.id = id;
    int n = raw ? (*env)->GetArrayLength(env, raw) : 0;
    unsigned char *d = malloc(n ? n : 1);
    if (!d) return 0;
    if (n) (*env)->GetByteArrayRegion(env, raw, 0, n, (jbyte *)d);
    usb_parse(d, n, &u);
    free(d);
    if (u.nin + u.nout == 0) return 0;           /* not a USB audio device */
    pthread_mutex_lock(&mu);
    UDev *slot = usb_find_locked(id);
    if (!slot && S.nusb < 8) slot = &S.usb[S.nusb++];
    if (slot) *slot = u;
    pthread_mutex_unlock(&mu);
    return slot ? 1 : 0;
}

API(jintArray, JNIHelper, getUsbInputOutputNum)(JNIEnv *env, jclass c, jint id) {
    jint v[2] = {0, 0};
    pthread_mutex_lock(&mu);
    UDev *u = usb_find_locked(id);
    if (u) { v[0] = u->nin; v[1] = u->nout; }
    pthread_mutex_unlock(&mu);
    jintArray a = (*env)->NewIntArray(env, 2);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 2, v);
    return a;
}

API(jintArray, JNIHelper, getUsbInputOutputDescription)(JNIEnv *env, jclass c, jint id, jboolean input, jint idx) {
    jint v[4] = {0, 0, 0, 0};
    pthread_mutex_lock(&mu);
    UDev *u = usb_find_locked(id);
    if (u && idx >= 0 && idx < (input ? u->nin : u->nout)) {
        UStream *s = input ? &u->in[idx] : &u->out[idx];
        v[0] = s->ch; v[1] = s->bits; v[2] = s->rate; v[3] = s->alt;
    }
    pthread_mutex_unlock(&mu);
    jintArray a = (*env)->NewIntArray(env, 4);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 4, v);
    return a;
}

API(jint, JNIHelper, onUsbDisconnect)(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&mu);
    UDev *u = usb_find_locked(id);
    if (u) *u = S.usb[--S.nusb];
    pthread_mutex_unlock(&mu);
    return u ? 1 : 0;
}

API(void, JNIHelper, onDestroyJNI)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    reset_locked();
    pthread_mutex_unlock(&mu);
}

API(void, JNIHelper, onBackForground)(JNIEnv *env, jclass c, jboolean bg) {
    pthread_mutex_lock(&mu);
    S.background = bg;
    pthread_mutex_unlock(&mu);
}

/* ================================================================ MediaController */

API(void, MediaController, shouldSync)(JNIEnv *env, jclass c, jboolean on, jint ms) {
    pthread_mutex_lock(&mu);
    S.sync = on; S.sync_ms = ms > 0 ? ms : 0;
    pthread_mutex_unlock(&mu);
}

/* Round-trip latency of the modelled device: one input buffer, a double-buffered output and
 * a 32-frame converter delay each way, in ms at the measured rate; -1 while not measuring. */
API(jint, MediaController, getLatencyMS)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    int rate = S.lat_init && S.lat_rate > 0 ? S.lat_rate : S.rate;
    int frames = S.lat_init && S.lat_frames > 0 ? S.lat_frames : S.frames;
    int ms = S.lat_on ? (int)lround((3.0 * frames + 64) * 1000.0 / rate) : -1;
    pthread_mutex_unlock(&mu);
    return ms == 0 ? 1 : ms;
}

API(void, MediaController, toggleLatencyMeasure)(JNIEnv *env, jclass c, jboolean on) {
    pthread_mutex_lock(&mu);
    S.lat_on = on;
    pthread_mutex_unlock(&mu);
}

API(void, MediaController, initDestroyLatencyMeasure)(JNIEnv *env, jclass c, jboolean init, jint rate, jint frames) {
    pthread_mutex_lock(&mu);
    S.lat_init = init;
    S.lat_rate = init ? rate : 0;
    S.lat_frames = init ? frames : 0;
    if (!init) S.lat_on = 0;
    pthread_mutex_unlock(&mu);
}

API(void, MediaController, StartPlaying)(JNIEnv *env, jobject thiz, jboolean skip) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    if (!S.playing) { S.playing = 1; S.t_start = now_s(); }
    pthread_mutex_unlock(&mu);
}

API(void, MediaController, PausePlaying)(JNIEnv *env, jobject thiz, jboolean skip) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    if (S.playing) { S.pos_base = position_locked(); S.playing = 0; }
    pthread_mutex_unlock(&mu);
}

/* Rewinds to 0; true (stop button) also halts, false (repeat) keeps the transport running. */
API(void, MediaController, StopPlaying)(JNIEnv *env, jobject thiz, jboolean halt) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    S.pos_base = 0; S.t_start = now_s();
    if (halt) S.playing = 0;
    pthread_mutex_unlock(&mu);
}

API(jboolean, MediaController, liveOn)(JNIEnv *env, jobject thiz, jboolean on) {
    pthread_mutex_lock(&mu);
    S.live_on = on;
    pthread_mutex_unlock(&mu);
    return on;
}

API(jboolean, MediaController, startRecordJni)(JNIEnv *env, jobject thiz, jstring path, jint track, jint sub) {
    char buf[PATHN];
    jcopy(env, path, buf, sizeof buf);
    pthread_mutex_lock(&mu);
    rec_stop_locked();
    R.on = 1; R.track = track; R.sub = sub;
    snprintf(R.path, sizeof R.path, "%s", buf);
    R.f = buf[0] ? wav_create(buf, 1, S.rate) : NULL;
    R.run = 0; R.last_t = now_s(); R.captured = R.written = 0;
    R.skip = S.sync && S.sync_ms > 0 ? (int64_t)S.sync_ms * S.rate / 1000 : 0;
    R.npk = R.reported = 0;
    int ok = R.f != NULL;
    pthread_mutex_unlock(&mu);
    return ok;
}

API(jstring, MediaController, stopRecordJni)(JNIEnv *env, jobject thiz) {
    char buf[PATHN];
    pthread_mutex_lock(&mu);
    rec_stop_locked();
    snprintf(buf, sizeof buf, "%s", R.last);     /* "" only if nothing was ever recorded */
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, buf);
}

API(void, MediaController, recordFxSwitch)(JNIEnv *env, jobject thiz, jboolean on, jint fx) {
    pthread_mutex_lock(&mu);
    S.rec_fx = on;
    pthread_mutex_unlock(&mu);
}

/* ================================================================ Tracks */

/* Imports a PCM 16-bit WAV: writes <Samples>/<name>.aet and .aep, then onFileAddedJNI. */
API(jint, Tracks, decodeTrackJNI)(JNIEnv *env, jobject thiz, jstring jsrc, jstring jname, jint channels) {
    char src[PATHN], name[PATHN], dir[PATHN], base[2 * PATHN], aet[2 * PATHN + 8], aep[2 * PATHN + 8];
    Prog p = { env, thiz, "progressUpdater", 0, 70, -1 };
    int rc = -1;
    jcopy(env, jsrc, src, sizeof src);
    jcopy(env, jname, name, sizeof name);
    pthread_mutex_lock(&mu);
    snprintf(dir, sizeof dir, "%s", S.samples);
    pthread_mutex_unlock(&mu);
    if (!dir[0]) {                              /* no Samples folder given: beside the source */
        snprintf(dir, sizeof dir, "%s", src);
        char *sl = strrchr(dir, '/');
        if (sl) *sl = 0; else snprintf(dir, sizeof dir, ".");
    }
    cb_void(env, thiz, "initProgressBarJNI");
    prog(&p, 0);
    Wav w;
    if (name[0] && !wav_open(src, &w)) {
        mkdir(dir, 0775);
        snprintf(base, sizeof base, "%s/%s", dir, name);
        snprintf(aet, sizeof aet, "%s.aet", base);
        snprintf(aep, sizeof aep, "%s.aep", base);
        FILE *f = wav_create(aet, w.ch, w.rate);
        float *buf = malloc(BLOCK * 2 * sizeof *buf);
        int64_t at = 0;
        if (f && buf) {
            for (int64_t got; (got = wav_read(&w, at, BLOCK, buf)) > 0; at += got) {
                write_pcm(f, buf, got * w.ch);
                prog(&p, (double)at / (w.frames ? w.frames : 1));
            }
        }
        int ok = f && buf;
        if (f) ok = !wav_finish(f, w.ch, w.rate, at) && ok;
        free(buf);
        fclose(w.f);
        p.lo = 70; p.hi = 99;
        if (ok && !aep_from_aet(aet, aep, 0, &p)) {
            cb_str(env, thiz, "onFileAddedJNI", "(Ljava/lang/String;)D", base, 0, 0);
            cb_int(env, thiz, "progressUpdater", 100);
            rc = 0;
        } else {
            remove(aet); remove(aep);
        }
    }
    return rc;
}

API(void, Tracks, insertSingleTrackJNI)(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&mu);
    get_track(id);
    pthread_mutex_unlock(&mu);
}

API(void, Tracks, removeSelectedTrack)(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&mu);
#define DROP(a) for (int i = 0; i < (a).n; ) if ((a).v[i].track == id) (a).v[i] = (a).v[--(a).n]; else i++
    DROP(S.clips); DROP(S.pieces); DROP(S.segs); DROP(S.plugins);
#undef DROP
    for (int i = 0; i < S.tracks.n; i++) if (S.tracks.v[i].id == id) { S.tracks.v[i] = S.tracks.v[--S.tracks.n]; break; }
    pthread_mutex_unlock(&mu);
}

API(void, Tracks, selectedTrackVol)(JNIEnv *env, jobject thiz, jint id, jfloat vol) {
    pthread_mutex_lock(&mu);
    get_track(id)->vol = CLAMP(vol, 0.0f, 100.0f);
    pthread_mutex_unlock(&mu);
}

API(void, Tracks, onRightVolChanged)(JNIEnv *env, jobject thiz, jint id, jfloat g) {
    pthread_mutex_lock(&mu);
    get_track(id)->gr = CLAMP(g, 0.0f, 1.0f);
    pthread_mutex_unlock(&mu);
}

API(void, Tracks, onLeftVolChanged)(JNIEnv *env, jobject thiz, jint id, jfloat g) {
    pthread_mutex_lock(&mu);
    get_track(id)->gl = CLAMP(g, 0.0f, 1.0f);
    pthread_mutex_unlock(&mu);
}

/* (vol, 1, 1, false) sets the live volume; (1, left, right, true) its balance. */
API(void, Tracks, liveVolControl)(JNIEnv *env, jobject thiz, jfloat vol, jfloat left, jfloat right, jboolean stereo) {
    pthread_mutex_lock(&mu);
    if (stereo) { S.live_l = left; S.live_r = right; } else S.live_vol = vol;
    pthread_mutex_unlock(&mu);
}

API(void, Tracks, seekOnTouchTime)(JNIEnv *env, jobject thiz, jfloat t) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    S.pos_base = t > 0 ? t : 0; S.t_start = now_s();
    pthread_mutex_unlock(&mu);
}

/* Writes folder/base.aep (header 1) from the finished recording, then recordCompleted. */
API(void, Tracks, recordedTrackJNI)(JNIEnv *env, jobject thiz, jstring jfolder, jstring jbase, jint size) {
    char folder[PATHN], base[PATHN], full[2 * PATHN], aet[2 * PATHN + 8], aep[2 * PATHN + 8];
    jcopy(env, jfolder, folder, sizeof folder);
    jcopy(env, jbase, base, sizeof base);
    snprintf(full, sizeof full, "%s/%s", folder, base);
    snprintf(aet, sizeof aet, "%s.aet", full);
    snprintf(aep, sizeof aep, "%s.aep", full);
    pthread_mutex_lock(&mu);
    int track = R.track, sub = R.sub;
    for (int i = 0; i < 16 && i < R.ndone; i++)
        if (!strcmp(R.done[i].path, aet)) { track = R.done[i].track; sub = R.done[i].sub; }
    pthread_mutex_unlock(&mu);
    if (aep_from_aet(aet, aep, 1, NULL) == 0)
        cb_str(env, thiz, "recordCompleted", "(Ljava/lang/String;II)D", full, track, sub);
}

/* Mixes [start, end] s to <folder>/<title>.wav (16-bit stereo at the engine rate). */
API(void, Tracks, exportAudio)(JNIEnv *env, jobject thiz, jint format, jstring jfolder, jstring jtitle, jfloat start, jfloat end) {
    char folder[PATHN], title[PATHN], path[2 * PATHN + 8];
    Prog p = { env, thiz, "updateProgressExport", 0, 90, -1 };
    jcopy(env, jfolder, folder, sizeof folder);
    jcopy(env, jtitle, title, sizeof title);
    snprintf(path, sizeof path, "%s/%s.wav", folder, title);   /* MP3 requests get a WAV too */
    pthread_mutex_lock(&mu);
    Mix m = mix_snapshot_locked();
    pthread_mutex_unlock(&mu);
    cb_void(env, thiz, "initUpdateProgressExport");
    cb_int(env, thiz, "setProgressStep", 1);
    prog(&p, 0);
    mkdir(folder, 0775);
    int64_t f0 = llround((start > 0 ? start : 0) * (double)m.rate), f1 = llround(end * (double)m.rate), f;
    if (f1 < f0) f1 = f0;
    FILE *out = wav_create(path, 2, m.rate);
    float *buf = malloc(2 * BLOCK * sizeof *buf);
    int ok = out && buf;
    for (f = f0; ok && f < f1; f += BLOCK) {
        int n = (int)(f1 - f < BLOCK ? f1 - f : BLOCK);
        mix_block(&m, f, n, buf);
        write_pcm(out, buf, 2 * (int64_t)n);
        prog(&p, (double)(f + n - f0) / (f1 - f0));
    }
    free(buf);
    mix_free(&m);
    cb_int(env, thiz, "setProgressStep", 2);   /* "encoding": finalize the WAV header */
    p.lo = 90; p.hi = 99;
    prog(&p, 0);
    if (out) ok = !wav_finish(out, 2, m.rate, f1 - f0) && ok;
    cb_int(env, thiz, "updateProgressExport", 100);
    if (ok) cb_str(env, thiz, "exportCompleteInfo", "(Ljava/lang/String;)V", path, 0, 0);
}

/* ================================================================ SingleTrack */

static void track_flag(int id, int which, int on) {
    pthread_mutex_lock(&mu);
    Track *t = get_track(id);
    if (which == 0) t->mute = on; else if (which == 1) t->fx_on = on; else t->again = on;
    pthread_mutex_unlock(&mu);
}

API(void, SingleTrack, onMute)(JNIEnv *env, jobject thiz, jint track, jboolean m) { track_flag(track, 0, m); }
API(void, SingleTrack, onFxChanged)(JNIEnv *env, jobject thiz, jint track, jboolean on) { track_flag(track, 1, on); }
API(void, SingleTrack, onAGainChanged)(JNIEnv *env, jobject thiz, jint track, jboolean on) { track_flag(track, 2, on); }

API(void, SingleTrack, insertSubTrackJni)(JNIEnv *env, jobject thiz, jstring jpath, jint track, jint sub, jint len, jfloat at) {
    char path[PATHN];
    jcopy(env, jpath, path, sizeof path);
    pthread_mutex_lock(&mu);
    get_track(track);
    Clip *c = NULL;
    for (int i = 0; i < S.clips.n; i++) if (S.clips.v[i].track == track && S.clips.v[i].sub == sub) c = &S.clips.v[i];
    if (!c) c = PUSH(S.clips);
    c->track = track; c->sub = sub;
    snprintf(c->path, sizeof c->path, "%s", path);
    pthread_mutex_unlock(&mu);
}

API(void, SingleTrack, removeSubTrackJni)(JNIEnv *env, jobject thiz, jint track, jint sub) {
    pthread_mutex_lock(&mu);
#define DROP(a) for (int i = 0; i < (a).n; ) if ((a).v[i].track == track && (a).v[i].sub == sub) (a).v[i] = (a).v[--(a).n]; else i++
    DROP(S.clips); DROP(S.pieces);
#undef DROP
    pthread_mutex_unlock(&mu);
}

/* Peaks captured since the last call, one per 1/150 s, scaled 0..h. */
API(jintArray, SingleTrack, getRecordPeakJni)(JNIEnv *env, jobject thiz, jint h) {
    pthread_mutex_lock(&mu);
    rec_advance_locked();
    int done = R.on ? (int)(R.written * UNITS / S.rate) : R.npk;   /* complete windows */
    if (done > R.npk) done = R.npk;
    int n = done > R.reported ? done - R.reported : 0;
    jint *v = malloc((n ? n : 1) * sizeof *v);
    for (int i = 0; v && i < n; i++) v[i] = (jint)((int64_t)R.pk[R.reported + i] * (h > 0 ? h : 0) / 32768);
    if (v) R.reported += n;
    pthread_mutex_unlock(&mu);
    jintArray a = (*env)->NewIntArray(env, v ? n : 0);
    if (a && v && n) (*env)->SetIntArrayRegion(env, a, 0, n, v);
    free(v);
    return a;
}

/* Loads file time [p[1], p[2]] s of in (whole file if p is short) as interleaved floats. */
static float *seg_load(JNIEnv *env, const char *in, jdoubleArray jp, Wav *w, int64_t *n) {
    double p[3] = {0, 0, 0};
    if (jp && (*env)->GetArrayLength(env, jp) >= 3) (*env)->GetDoubleArrayRegion(env, jp, 0, 3, p);
    else p[2] = 1e12;
    if (wav_open(in, w)) return NULL;
    int64_t a = llround(p[1] * w->rate), b = llround(p[2] * w->rate);
    a = CLAMP(a, 0, w->frames); b = CLAMP(b, a, w->frames);
    float *x = malloc(((size_t)(b - a) + 1) * w->ch * sizeof *x);
    *n = x ? wav_read(w, a, b - a, x) : 0;
    fclose(w->f);
    return x;
}

/* Overlap-add time stretch (Hann window, 50% synthesis overlap): the output is factor times as
 * long, pitch kept. Windows at the edges are renormalised by the summed weights. */
static float *ola(const float *x, int64_t n, int ch, double factor, int64_t *on, Prog *p) {
    const int W = 2048, H = W / 2;
    int64_t m = llround(n * factor);
    float *y = calloc((size_t)(m > 0 ? m : 1) * ch, sizeof *y), *ws = calloc(m > 0 ? m : 1, sizeof *ws);
    *on = m;
    if (!y || !ws) { free(y); free(ws); return NULL; }
    for (int64_t o = -H; o < m; o += H) {
        int64_t i0 = llround((o + H) / factor) - H;           /* window centres map by factor */
        for (int j = 0; j < W; j++) {
            int64_t oo = o + j, ii = i0 + j;
            if (oo < 0 || oo >= m || ii < 0 || ii >= n) continue;
            float g = 0.5f - 0.5f * cosf(6.2831853f * j / W);
            for (int c = 0; c < ch; c++) y[oo * ch + c] += g * x[ii * ch + c];
            ws[oo] += g;
        }
        prog(p, (double)o / (m ? m : 1));
    }
    for (int64_t i = 0; i < m; i++)
        if (ws[i] > 1e-3f) for (int c = 0; c < ch; c++) y[i * ch + c] /= ws[i];
    free(ws);
    return y;
}

static void done_progress(JNIEnv *env, jobject thiz) { cb_int(env, thiz, "setNativeProgressValue", 100); }

/* stretchFactor multiplies the segment's duration (2 = twice as long), pitch kept. */
API(void, SingleTrack, applyStretchJni)(JNIEnv *env, jobject thiz, jstring jin, jstring jout, jint channels, jfloat factor, jdoubleArray jp) {
    char in[PATHN], out[PATHN];
    Prog p = { env, thiz, "setNativeProgressValue", 0, 60, -1 };
    Wav w; int64_t n, m;
    jcopy(env, jin, in, sizeof in); jcopy(env, jout, out, sizeof out);
    prog(&p, 0);
    double f = isfinite(factor) && factor > 0 ? CLAMP(factor, 0.1, 10.0) : 1.0;
    float *x = seg_load(env, in, jp, &w, &n), *y = x ? ola(x, n, w.ch, f, &m, &p) : NULL;
    p.lo = 60; p.hi = 99;
    if (y) clip_write(out, w.ch, w.rate, y, m, &p);
    free(x); free(y);
    done_progress(env, thiz);
}

/* Shifts by total semitones + fine/6 cents (fine/600 semitones): resample by
 * r = 2^(semitones/12), which also shortens by 1/r, then stretch back by r; duration kept. */
API(void, SingleTrack, applyPitchJni)(JNIEnv *env, jobject thiz, jstring jin, jstring jout, jint channels, jint total, jint fine, jdoubleArray jp) {
    char in[PATHN], out[PATHN];
    Prog p = { env, thiz, "setNativeProgressValue", 0, 10, -1 };
    Wav w; int64_t n, m = 0;
    jcopy(env, jin, in, sizeof in); jcopy(env, jout, out, sizeof out);
    prog(&p, 0);
    double r = pow(2.0, (total + fine / 600.0) / 12.0);
    float *x = seg_load(env, in, jp, &w, &n), *t = NULL, *y = NULL;
    if (x) {
        int64_t k = llround(n / r);
        t = calloc((size_t)(k > 0 ? k : 1) * w.ch, sizeof *t);
        for (int64_t i = 0; t && i < k; i++) {
            double s = i * r;
            int64_t i0 = (int64_t)s;
            float fr = (float)(s - i0);
            for (int c = 0; c < w.ch; c++) {
                float a = i0 < n ? x[i0 * w.ch + c] : 0, b = i0 + 1 < n ? x[(i0 + 1) * w.ch + c] : a;
                t[i * w.ch + c] = a + (b - a) * fr;
            }
        }
        p.lo = 10; p.hi = 60;
        if (t) y = ola(t, k, w.ch, r, &m, &p);
        if (y && m != n) {                        /* rounding: trim / pad to the exact length */
            float *z = realloc(y, (size_t)(n > 0 ? n : 1) * w.ch * sizeof *z);
            if (z) { if (n > m) memset(z + m * w.ch, 0, (n - m) * w.ch * sizeof *z); y = z; m = n; }
        }
    }
    p.lo = 60; p.hi = 99;
    if (y) clip_write(out, w.ch, w.rate, y, m, &p);
    free(x); free(t); free(y);
    done_progress(env, thiz);
}

/* Linear gain ramps; the typed lengths curveStart / curveEnd are milliseconds. */
API(void, SingleTrack, applyFadeJni)(JNIEnv *env, jobject thiz, jstring jin, jstring jout, jint channels,
                                   jboolean fade_in, jboolean fade_out, jdouble len_in, jdouble len_out, jdoubleArray jp) {
    char in[PATHN], out[PATHN];
    Prog p = { env, thiz, "setNativeProgressValue", 0, 20, -1 };
    Wav w; int64_t n;
    jcopy(env, jin, in, sizeof in); jcopy(env, jout, out, sizeof out);
    prog(&p, 0);
    float *x = seg_load(env, in, jp, &w, &n);
    if (x) {
        int64_t fi = fade_in && len_in > 0 ? llround(len_in / 1000.0 * w.rate) : 0;
        int64_t fo = fade_out && len_out > 0 ? llround(len_out / 1000.0 * w.rate) : 0;
        fi = CLAMP(fi, 0, n); fo = CLAMP(fo, 0, n);
        for (int64_t i = 0; i < n; i++) {
            float g = 1;
            if (i < fi) g *= (float)i / fi;
            if (i >= n - fo) g *= (float)(n - 1 - i) / fo;
            for (int c = 0; c < w.ch; c++) x[i * w.ch + c] *= g;
        }
        p.lo = 20; p.hi = 99;
        clip_write(out, w.ch, w.rate, x, n, &p);
    }
    free(x);
    done_progress(env, thiz);
}

/* ================================================================ test probe */

/* What the engine was given, for EffectsMixerTest: the master and live gains, then per track
 * "T<id> vol gl gr fx<5 states> <5x8 params>" and per plugin "P<track>/<slot> type on <16 params>",
 * one a line. Nothing in the app calls it. */
API(jstring, EffectsMixerTest, engineState)(JNIEnv *env, jclass c) {
    size_t cap = 4096, len = 0;
    char *s = malloc(cap);
#define OUT(...) do { int k_ = snprintf(NULL, 0, __VA_ARGS__); \
        if (len + k_ + 1 > cap) s = realloc(s, cap = 2 * (len + k_ + 1)); \
        len += sprintf(s + len, __VA_ARGS__); } while (0)
    pthread_mutex_lock(&mu);
    OUT("M %g live %g %g %g\n", S.master, S.live_vol, S.live_l, S.live_r);
    for (int i = 0; i < S.tracks.n; i++) {
        Track *t = &S.tracks.v[i];
        OUT("T%d %g %g %g fx", t->id, t->vol, t->gl, t->gr);
        for (int f = 0; f < 5; f++) OUT(" %d", t->fx_state[f]);
        for (int f = 0; f < 5; f++) for (int k = 0; k < 8; k++) OUT(" %d", t->fx_param[f][k]);
        OUT("\n");
    }
    for (int i = 0; i < S.plugins.n; i++) {
        Plugin *p = &S.plugins.v[i];
        OUT("P%d/%d %d %d", p->track, p->slot, p->type, p->on);
        for (int k = 0; k < 16; k++) OUT(" %g", p->param[k]);
        OUT("\n");
    }
    pthread_mutex_unlock(&mu);
#undef OUT
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}
