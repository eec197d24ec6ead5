/* Stand-in for the app's native SuperRecorder library, the microphone recorder behind RecordingController
 * (com.qualera.tully.redesign.controller.recording). These machines have no microphone, so it records silence:
 * startRecordingNative notes the sample rate, the output path and the start time (CLOCK_MONOTONIC);
 * getDurationNative counts whole seconds since the start (after a stop, the recorded length);
 * getAudioAmplitudeNative is 0; setVolumeNative keeps the gain (silence stays silent);
 * stopRecordingNative writes a mono 16-bit PCM WAV of the recorded length at "<outputFile>.wav" and then calls
 * back fileCreated() on the controller. Nothing is captured while recording, so the temporary file is not used. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int recording;
static jint sample_rate;
static jint gain;
static char *output_path;
static struct timespec started;
static int64_t recorded_ns;

static int64_t elapsed_ns(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (int64_t) (now.tv_sec - started.tv_sec) * 1000000000LL + (now.tv_nsec - started.tv_nsec);
}

static void put16(unsigned char *at, uint32_t value) {
    at[0] = value & 0xFF;
    at[1] = (value >> 8) & 0xFF;
}

static void put32(unsigned char *at, uint32_t value) {
    put16(at, value & 0xFFFF);
    put16(at + 2, value >> 16);
}

/* Writes frames of silence as a mono 16-bit PCM WAV at path; 0 on success. */
static int write_silent_wav(const char *path, jint rate, int64_t frames) {
    FILE *out = fopen(path, "wb");
    if (!out) return -1;
    uint32_t data_size = (uint32_t) (frames * 2);
    unsigned char header[44];
    memcpy(header, "RIFF", 4);
    put32(header + 4, 36 + data_size);
    memcpy(header + 8, "WAVEfmt ", 8);
    put32(header + 16, 16);            /* fmt chunk size */
    put16(header + 20, 1);             /* PCM */
    put16(header + 22, 1);             /* mono */
    put32(header + 24, (uint32_t) rate);
    put32(header + 28, (uint32_t) rate * 2);
    put16(header + 32, 2);             /* bytes per frame */
    put16(header + 34, 16);            /* bits per sample */
    memcpy(header + 36, "data", 4);
    put32(header + 40, data_size);
    int failed = fwrite(header, 1, sizeof header, out) != sizeof header;
    static const unsigned char silence[4096];
    for (uint32_t left = data_size; left > 0 && !failed;) {
        size_t n = left < sizeof silence ? left : sizeof silence;
        failed = fwrite(silence, 1, n, out) != n;
        left -= n;
    }
    return (fclose(out) != 0 || failed) ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_redesign_controller_recording_RecordingController_startRecordingNative(
        JNIEnv *env, jobject self, jint rate, jint buffer_size, jstring temp_path, jstring output_file) {
    const char *path = (*env)->GetStringUTFChars(env, output_file, NULL);
    free(output_path);
    output_path = malloc(strlen(path) + sizeof ".wav");
    strcpy(output_path, path);
    strcat(output_path, ".wav");
    (*env)->ReleaseStringUTFChars(env, output_file, path);
    sample_rate = rate;
    recorded_ns = 0;
    clock_gettime(CLOCK_MONOTONIC, &started);
    recording = 1;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_redesign_controller_recording_RecordingController_stopRecordingNative(
        JNIEnv *env, jobject self) {
    if (!recording) return;
    recording = 0;
    recorded_ns = elapsed_ns();
    write_silent_wav(output_path, sample_rate, recorded_ns * sample_rate / 1000000000LL);
    jclass type = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, type, "fileCreated", "()V"));
}

JNIEXPORT void JNICALL Java_com_qualera_tully_redesign_controller_recording_RecordingController_setVolumeNative(
        JNIEnv *env, jobject self, jint volume) {
    gain = volume;
}

JNIEXPORT jfloat JNICALL Java_com_qualera_tully_redesign_controller_recording_RecordingController_getAudioAmplitudeNative(
        JNIEnv *env, jobject self) {
    return 0.0f;
}

JNIEXPORT jint JNICALL Java_com_qualera_tully_redesign_controller_recording_RecordingController_getDurationNative(
        JNIEnv *env, jobject self) {
    return (jint) ((recording ? elapsed_ns() : recorded_ns) / 1000000000LL);
}
