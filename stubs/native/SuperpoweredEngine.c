/* Stand-in for the app's native SuperpoweredEngine library (com.qualera.tully.native_.SuperpoweredEngine), the
 * metronome of the latency screen. There is no audio device here: init(activity) takes the activity's assets,
 * loadSound(path) reads the WAV at that asset path and keeps it with its path, playLoadedSound() counts a play
 * of the loaded sound, deinit() drops the sound. The state is read through SuperpoweredEngineState's natives. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jobject assets;       /* the activity's AssetManager, from init */
static char *sound_path;     /* the loaded sound's asset path */
static jbyte *sound;         /* its bytes */
static jint plays;

static void drop_sound(void) {
    free(sound);
    free(sound_path);
    sound = NULL;
    sound_path = NULL;
}

/* Reads the whole asset at path into a new buffer; NULL when it cannot be opened or read. */
static jbyte *read_asset(JNIEnv *env, jstring path, jsize *length) {
    jclass manager = (*env)->GetObjectClass(env, assets);
    jobject in = (*env)->CallObjectMethod(env, assets,
            (*env)->GetMethodID(env, manager, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass stream = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, stream, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    jbyte *data = NULL;
    jint n;
    *length = 0;
    while ((n = (*env)->CallIntMethod(env, in, read, chunk)) >= 0 && !(*env)->ExceptionCheck(env)) {
        data = realloc(data, *length + n);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, data + *length);
        *length += n;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(data);
        data = NULL;
    }
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, stream, "close", "()V"));
    (*env)->ExceptionClear(env);
    return data;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngine_init(JNIEnv *env, jobject self, jobject activity) {
    jclass type = (*env)->GetObjectClass(env, activity);
    jobject manager = (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, type, "getAssets", "()Landroid/content/res/AssetManager;"));
    if (assets) (*env)->DeleteGlobalRef(env, assets);
    assets = (*env)->NewGlobalRef(env, manager);
    plays = 0;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngine_deinit(JNIEnv *env, jobject self) {
    drop_sound();
    if (assets) (*env)->DeleteGlobalRef(env, assets);
    assets = NULL;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngine_loadSound(JNIEnv *env, jobject self, jstring path) {
    drop_sound();
    if (!assets) return;
    jsize length;
    jbyte *data = read_asset(env, path, &length);
    if (!data || length < 44 || memcmp(data, "RIFF", 4) != 0 || memcmp(data + 8, "WAVE", 4) != 0) {
        free(data);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    sound_path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    sound = data;
}

JNIEXPORT void JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngine_playLoadedSound(JNIEnv *env, jobject self) {
    if (sound) plays++;
}

/* Read by the tests: the plays since init and the loaded sound's path (null when none is loaded). */
JNIEXPORT jint JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngineState_plays(JNIEnv *env, jclass type) {
    return plays;
}

JNIEXPORT jstring JNICALL Java_com_qualera_tully_native_1_SuperpoweredEngineState_loadedSound(JNIEnv *env, jclass type) {
    return sound_path ? (*env)->NewStringUTF(env, sound_path) : NULL;
}
