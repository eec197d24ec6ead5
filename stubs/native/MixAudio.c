/* Stand-in for the app's native MixAudio library, the multi-track player behind TracksAudioController
 * (com.qualera.tully.redesign.controller.tracks). There is no audio device here, so it renders no sound: it keeps
 * each track's length (read from its 16-bit PCM WAV header), its place on the mix timeline (the recording's
 * deltaStart), its volume (the effect's progress) and its loop deltas, and a position that advances with
 * CLOCK_MONOTONIC while the mix plays. Positions are timeline milliseconds: a track plays from deltaStart to
 * deltaStart + length, or within its loop deltas when they are set. The latency offset makes recordings (all but
 * the project beat) read their file that many milliseconds ahead. The state is read through MixAudioState's
 * natives in the tests. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    double offset;      /* deltaStart: where the track starts on the timeline */
    double length;      /* from the WAV header */
    double loop_start;  /* -1 when unset */
    double loop_end;    /* -1 when unset */
    double anchor;      /* timeline position at anchor_time */
    double anchor_time;
    int held;           /* seeked without resuming: stays where it is */
    int volume;
    int lead;           /* latency lead in ms, 0 for the beat */
} Track;

static Track *tracks;
static int count;
static int playing;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static double end_of(const Track *t) {
    double end = t->offset + t->length;
    return t->loop_end >= 0 && t->loop_end < end ? t->loop_end : end;
}

static double position(const Track *t) {
    double p = t->anchor;
    if (playing && !t->held && p < end_of(t)) {
        p += now_ms() - t->anchor_time;
        if (p > end_of(t)) p = end_of(t);
    }
    return p;
}

/* Fixes each track's position at the current time, before the clock or the state changes. */
static void settle(void) {
    double now = now_ms();
    for (int i = 0; i < count; i++) {
        tracks[i].anchor = position(&tracks[i]);
        tracks[i].anchor_time = now;
    }
}

static unsigned le(const unsigned char *b, int n) {
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | b[i];
    return v;
}

/* Length in ms of a PCM WAV file from its fmt and data chunks; 0 when it is not one. */
static double wav_length(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    unsigned char head[12], chunk[8], fmt[16];
    unsigned rate = 0, block = 0;
    double ms = 0;
    if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            unsigned size = le(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                rate = le(fmt + 4, 4);
                block = le(fmt + 12, 2);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                long here = ftell(f);
                fseek(f, 0, SEEK_END);
                long rest = ftell(f) - here;
                if (size > rest) size = rest;
                if (rate && block) ms = (double) size / block * 1000.0 / rate;
                break;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return ms;
}

static int effect_volume(JNIEnv *env, jobject effect) {
    if (!effect) return 0;
    jclass type = (*env)->GetObjectClass(env, effect);
    return (*env)->CallIntMethod(env, effect, (*env)->GetMethodID(env, type, "getProgress", "()I"));
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_qualera_tully_redesign_controller_tracks_TracksAudioController_##name

NATIVE(void, playerReleaseNative)(JNIEnv *env, jobject self) {
    free(tracks);
    tracks = NULL;
    count = 0;
    playing = 0;
}

NATIVE(void, initMixServiceNative)(JNIEnv *env, jobject self, jint sampleRate, jint bufferSize, jobjectArray paths,
        jobjectArray effects, jobjectArray recordings, jint length, jint latencyOffset) {
    Java_com_qualera_tully_redesign_controller_tracks_TracksAudioController_playerReleaseNative(env, self);
    jclass beat = (*env)->FindClass(env, "com/qualera/tully/FirebaseDataModels/ProjectBeat");
    tracks = calloc(length > 0 ? length : 1, sizeof(Track));
    double now = now_ms();
    for (int i = 0; i < length; i++) {
        Track *t = &tracks[i];
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        t->length = wav_length(chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
        jobject recording = (*env)->GetObjectArrayElement(env, recordings, i);
        jclass type = (*env)->GetObjectClass(env, recording);
        t->offset = (double) (*env)->CallLongMethod(env, recording, (*env)->GetMethodID(env, type, "getDeltaStart", "()J"));
        t->lead = (*env)->IsInstanceOf(env, recording, beat) ? 0 : latencyOffset;
        t->volume = effect_volume(env, (*env)->GetObjectArrayElement(env, effects, i));
        t->loop_start = t->loop_end = -1;
        t->anchor_time = now;
    }
    count = length;
    playing = 1;
}

NATIVE(void, onPlayPauseNative)(JNIEnv *env, jobject self, jboolean isPlay) {
    settle();
    playing = isPlay;
}

NATIVE(void, seekAllToDDSAndWake)(JNIEnv *env, jobject self) {
    settle();
    for (int i = 0; i < count; i++) {
        tracks[i].anchor = tracks[i].loop_start >= 0 ? tracks[i].loop_start : 0;
        tracks[i].held = 0;
    }
    playing = 1;
}

NATIVE(void, setDeltaNative)(JNIEnv *env, jobject self, jlong deltaTime, jint deltaType, jint pos) {
    if (pos < 0 || pos >= count) return;
    settle();
    if (deltaType == 1) tracks[pos].loop_start = (double) deltaTime;
    else if (deltaType == 2) tracks[pos].loop_end = (double) deltaTime;
}

NATIVE(void, seekMediaNative)(JNIEnv *env, jobject self, jdouble fraction, jint pos, jboolean toResume) {
    if (pos < 0 || pos >= count) return;
    settle();
    tracks[pos].anchor = tracks[pos].offset + fraction * tracks[pos].length;
    tracks[pos].held = !toResume;
}

NATIVE(void, setAudioEffectNative)(JNIEnv *env, jobject self, jobject effect, jint pos) {
    if (pos >= 0 && pos < count) tracks[pos].volume = effect_volume(env, effect);
}

/* {timeline position, file position, length, volume, playing 1/0} of the track at pos; empty when there is none. */
NATIVE(jdoubleArray, getPlayerStateNative)(JNIEnv *env, jobject self, jint pos) {
    if (pos < 0 || pos >= count) return (*env)->NewDoubleArray(env, 0);
    Track *t = &tracks[pos];
    double p = position(t);
    double file = p - t->offset + t->lead;
    double state[5] = {p, file < 0 ? 0 : file > t->length ? t->length : file, t->length, t->volume,
            playing && !t->held && p < end_of(t)};
    jdoubleArray out = (*env)->NewDoubleArray(env, 5);
    (*env)->SetDoubleArrayRegion(env, out, 0, 5, state);
    return out;
}

/* The mix has ended when it plays and no track has anything left before its end. */
NATIVE(jboolean, isEndReachedNative)(JNIEnv *env, jobject self) {
    if (!playing || count == 0) return JNI_FALSE;
    for (int i = 0; i < count; i++) {
        if (!tracks[i].held && position(&tracks[i]) < end_of(&tracks[i])) return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* Read by the tests (MixAudioState): the number of tracks, whether the mix plays, one track's volume, latency lead and loop deltas. */
JNIEXPORT jint JNICALL Java_com_qualera_tully_redesign_controller_tracks_MixAudioState_tracks(JNIEnv *env, jclass type) {
    return count;
}

JNIEXPORT jboolean JNICALL Java_com_qualera_tully_redesign_controller_tracks_MixAudioState_playing(JNIEnv *env, jclass type) {
    return playing;
}

JNIEXPORT jdoubleArray JNICALL Java_com_qualera_tully_redesign_controller_tracks_MixAudioState_loop(JNIEnv *env, jclass type, jint pos) {
    if (pos < 0 || pos >= count) return NULL;
    double loop[2] = {tracks[pos].loop_start, tracks[pos].loop_end};
    jdoubleArray out = (*env)->NewDoubleArray(env, 2);
    (*env)->SetDoubleArrayRegion(env, out, 0, 2, loop);
    return out;
}

JNIEXPORT jint JNICALL Java_com_qualera_tully_redesign_controller_tracks_MixAudioState_volume(JNIEnv *env, jclass type, jint pos) {
    return pos >= 0 && pos < count ? tracks[pos].volume : -1;
}

JNIEXPORT jint JNICALL Java_com_qualera_tully_redesign_controller_tracks_MixAudioState_lead(JNIEnv *env, jclass type, jint pos) {
    return pos >= 0 && pos < count ? tracks[pos].lead : -1;
}
