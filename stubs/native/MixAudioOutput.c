/* Stand-in for the app's native MixAudioOutput library, the mixdown behind AudioMixOutputFragment
 * (com.qualera.tully.redesign.ui.fragment): MixAudioOutput(...) takes the tracks and process() mixes their 16-bit PCM
 * WAV files into one 16-bit PCM WAV at the output path. Each track is placed on the timeline at its recording's
 * deltaStart (ms), scaled by its effect's progress as a volume out of 100, and the sum is clipped to 16 bits;
 * recordings (all but the project beat, a ProjectBeat) are read the latency offset in ms ahead, as the player does. The output takes
 * the sample rate and channel count of the first readable track and is as long as the longest track ends.
 * process() returns one status per track: 1 when it was mixed, 0 when its file can't be read as such a WAV. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *path;
    long start;     /* deltaStart, ms */
    long lead;      /* ms skipped at the file's start */
    int volume;     /* 0..100 */
    short *samples;
    long frames;
    int channels;
    int rate;
} Track;

static Track *tracks;
static int count;
static char *output;

static unsigned le(const unsigned char *b, int n) {
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | b[i];
    return v;
}

/* Reads a 16-bit PCM WAV into the track; 0 when it can't. */
static int read_wav(Track *t) {
    FILE *f = t->path ? fopen(t->path, "rb") : NULL;
    if (!f) return 0;
    unsigned char head[12], chunk[8], fmt[16];
    int ok = 0, format = 0, bits = 0;
    if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            unsigned size = le(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                format = le(fmt, 2);
                t->channels = le(fmt + 2, 2);
                t->rate = le(fmt + 4, 4);
                bits = le(fmt + 14, 2);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                if (format != 1 || bits != 16 || t->channels < 1 || t->rate < 1) break;
                t->frames = size / (2 * t->channels);
                t->samples = malloc(t->frames * t->channels * 2 + 2);
                t->frames = fread(t->samples, 2 * t->channels, t->frames, f);
                for (long i = 0; i < t->frames * t->channels; i++) {
                    unsigned char *b = (unsigned char *) &t->samples[i];
                    t->samples[i] = (short) le(b, 2);
                }
                ok = 1;
                break;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return ok;
}

static void put(unsigned char *b, unsigned v, int n) {
    for (int i = 0; i < n; i++) b[i] = v >> (8 * i) & 0xff;
}

static void release(void) {
    for (int i = 0; i < count; i++) {
        free(tracks[i].path);
        free(tracks[i].samples);
    }
    free(tracks);
    free(output);
    tracks = NULL;
    output = NULL;
    count = 0;
}

static char *copy(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_qualera_tully_redesign_ui_fragment_AudioMixOutputFragment_##name

NATIVE(void, MixAudioOutput)(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize, jobjectArray paths,
        jobjectArray recordings, jobjectArray effects, jstring outputPath, jstring tempPath, jint length,
        jint latencyMillis) {
    release();
    tracks = calloc(length > 0 ? length : 1, sizeof(Track));
    count = length;
    output = copy(env, outputPath);
    for (int i = 0; i < length; i++) {
        Track *t = &tracks[i];
        t->path = copy(env, (*env)->GetObjectArrayElement(env, paths, i));
        jobject recording = (*env)->GetObjectArrayElement(env, recordings, i);
        if (recording) {
            jclass type = (*env)->GetObjectClass(env, recording);
            t->start = (*env)->CallLongMethod(env, recording, (*env)->GetMethodID(env, type, "getDeltaStart", "()J"));
            jclass beat = (*env)->FindClass(env, "com/qualera/tully/FirebaseDataModels/ProjectBeat");
            t->lead = (*env)->IsInstanceOf(env, recording, beat) ? 0 : latencyMillis;
        }
        jobject effect = (*env)->GetObjectArrayElement(env, effects, i);
        if (effect) {
            jclass type = (*env)->GetObjectClass(env, effect);
            t->volume = (*env)->CallIntMethod(env, effect, (*env)->GetMethodID(env, type, "getProgress", "()I"));
        }
    }
}

NATIVE(jintArray, process)(JNIEnv *env, jobject self) {
    jint *status = calloc(count > 0 ? count : 1, sizeof(jint));
    int rate = 0, channels = 0;
    for (int i = 0; i < count; i++) {
        status[i] = read_wav(&tracks[i]);
        if (status[i] && !rate) {
            rate = tracks[i].rate;
            channels = tracks[i].channels;
        }
    }
    /* Each track's first output frame and how many frames it gives, at the output rate. */
    long total = 0;
    long *first = calloc(count > 0 ? count : 1, sizeof(long)), *span = calloc(count > 0 ? count : 1, sizeof(long));
    for (int i = 0; i < count; i++) {
        Track *t = &tracks[i];
        if (!status[i]) continue;
        long skip = t->lead * (long) t->rate / 1000;
        long frames = t->frames > skip ? t->frames - skip : 0;
        first[i] = t->start * (long) rate / 1000;
        span[i] = (long) ((double) frames * rate / t->rate);
        if (first[i] + span[i] > total) total = first[i] + span[i];
    }
    if (rate && output) {
        FILE *f = fopen(output, "wb");
        if (f) {
            unsigned data = (unsigned) (total * channels * 2);
            unsigned char head[44];
            memcpy(head, "RIFF", 4); put(head + 4, 36 + data, 4); memcpy(head + 8, "WAVEfmt ", 8);
            put(head + 16, 16, 4); put(head + 20, 1, 2); put(head + 22, channels, 2); put(head + 24, rate, 4);
            put(head + 28, rate * channels * 2, 4); put(head + 32, channels * 2, 2); put(head + 34, 16, 2);
            memcpy(head + 36, "data", 4); put(head + 40, data, 4);
            fwrite(head, 1, 44, f);
            unsigned char *frame = malloc(channels * 2);
            for (long n = 0; n < total; n++) {
                for (int c = 0; c < channels; c++) {
                    long sum = 0;
                    for (int i = 0; i < count; i++) {
                        Track *t = &tracks[i];
                        if (!status[i] || n < first[i] || n >= first[i] + span[i]) continue;
                        long at = t->lead * (long) t->rate / 1000 + (long) ((double) (n - first[i]) * t->rate / rate);
                        if (at >= t->frames) continue;
                        sum += (long) t->samples[at * t->channels + c % t->channels] * t->volume / 100;
                    }
                    put(frame + 2 * c, (unsigned) (sum > 32767 ? 32767 : sum < -32768 ? -32768 : sum) & 0xffff, 2);
                }
                fwrite(frame, 1, channels * 2, f);
            }
            free(frame);
            fclose(f);
        }
    }
    jintArray out = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, out, 0, count, status);
    free(status);
    free(first);
    free(span);
    release();
    return out;
}
