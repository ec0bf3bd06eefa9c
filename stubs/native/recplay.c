/*
 * Stand-in for the native screen recorder librecplay.so (a device library that no registry
 * serves). It implements the native methods of com.ZaldaTo.rec.Recorder for this machine and
 * records what it is told: setParam keeps filePath, videoDefinition and audioEnable; startRecord
 * creates the file at filePath and, until stopRecord, a writer thread appends one frame every
 * 100 ms while not paused, with the audio that writeAudioData hands in; the time recorded leaves
 * the pauses out. support asks the Java side for the white lists (getConfigPath, getNetConfig),
 * and start and stop call startAudioRecord and stopAudioRecord when audioEnable is "1".
 * The methods are bound with RegisterNatives when the library loads, so a host that loads it again
 * from another path (Robolectric does, once per test) gets every method from the copy it loaded last.
 * The file is a plain MP4-shaped container (an ftyp box, then an mdat box of frames): no screen
 * is captured and nothing is encoded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FRAME_SIZE 4096
#define FRAME_INTERVAL_US 100000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char file_path[1024];
static char video_definition[16] = "sd";
static int audio_enable;
static FILE *out;
static volatile int recording;
static volatile int paused;
static long long start_ms;
static long long paused_total_ms;
static long long pause_start_ms;
static unsigned int frame_no;
static pthread_t writer;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void call_void(JNIEnv *env, jobject thiz, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, thiz, method);
    }
}

static void *write_frames(void *arg) {
    unsigned char frame[FRAME_SIZE];
    while (recording) {
        usleep(FRAME_INTERVAL_US);
        pthread_mutex_lock(&lock);
        if (recording && !paused && out != NULL) {
            /* each frame differs: its number and the time, so no two recordings are alike */
            long long stamp = now_ms();
            memset(frame, (int) (frame_no & 0xff), sizeof(frame));
            snprintf((char *) frame, 64, "frame %u at %lld %s", frame_no, stamp, video_definition);
            fwrite(frame, 1, sizeof(frame), out);
            fflush(out);
            frame_no++;
        }
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static jint support(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID config_path = (*env)->GetStaticMethodID(env, cls, "getConfigPath", "()Ljava/lang/String;");
    jmethodID net_config = (*env)->GetStaticMethodID(env, cls, "getNetConfig",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (config_path == NULL || net_config == NULL) {
        return -1;
    }
    (*env)->CallStaticObjectMethod(env, cls, config_path);

    jclass build = (*env)->FindClass(env, "android/os/Build");
    jclass version = (*env)->FindClass(env, "android/os/Build$VERSION");
    jstring model = (jstring) (*env)->GetStaticObjectField(env, build,
            (*env)->GetStaticFieldID(env, build, "MODEL", "Ljava/lang/String;"));
    jint sdk = (*env)->GetStaticIntField(env, version, (*env)->GetStaticFieldID(env, version, "SDK_INT", "I"));
    char sdk_text[16];
    snprintf(sdk_text, sizeof(sdk_text), "%d", sdk);
    (*env)->CallStaticObjectMethod(env, cls, net_config, (*env)->NewStringUTF(env, sdk_text), model);
    return 1;
}

static jboolean supportUHD(JNIEnv *env, jobject thiz) {
    return JNI_TRUE;
}

static void setParam(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    pthread_mutex_lock(&lock);
    if (strcmp(k, "filePath") == 0) {
        snprintf(file_path, sizeof(file_path), "%s", v);
    } else if (strcmp(k, "videoDefinition") == 0) {
        snprintf(video_definition, sizeof(video_definition), "%s", v);
    } else if (strcmp(k, "audioEnable") == 0) {
        audio_enable = strcmp(v, "1") == 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

static jboolean startRecord(JNIEnv *env, jobject thiz) {
    static const unsigned char ftyp[] = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
    static const unsigned char mdat[] = { 0, 0, 0, 0, 'm', 'd', 'a', 't' };
    pthread_mutex_lock(&lock);
    if (recording || file_path[0] == '\0') {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    out = fopen(file_path, "wb");
    if (out == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    fwrite(ftyp, 1, sizeof(ftyp), out);
    fwrite(mdat, 1, sizeof(mdat), out);
    fflush(out);
    recording = 1;
    paused = 0;
    frame_no = 0;
    start_ms = now_ms();
    paused_total_ms = 0;
    pthread_create(&writer, NULL, write_frames, NULL);
    pthread_mutex_unlock(&lock);
    if (audio_enable) {
        call_void(env, thiz, "startAudioRecord");
    }
    return JNI_TRUE;
}

static void pauseRecord(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (recording && !paused) {
        paused = 1;
        pause_start_ms = now_ms();
    }
    pthread_mutex_unlock(&lock);
}

static void resumeRecord(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (recording && paused) {
        paused = 0;
        paused_total_ms += now_ms() - pause_start_ms;
    }
    pthread_mutex_unlock(&lock);
}

static jboolean isRecording(JNIEnv *env, jobject thiz) {
    return recording ? JNI_TRUE : JNI_FALSE;
}

static jboolean isPaused(JNIEnv *env, jobject thiz) {
    return recording && paused ? JNI_TRUE : JNI_FALSE;
}

static jint getRecordTimeMS(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    long long elapsed = 0;
    if (recording) {
        elapsed = (paused ? pause_start_ms : now_ms()) - start_ms - paused_total_ms;
    }
    pthread_mutex_unlock(&lock);
    return (jint) elapsed;
}

static jint writeAudioData(JNIEnv *env, jobject thiz, jbyteArray data, jint size) {
    jint written = 0;
    pthread_mutex_lock(&lock);
    if (recording && !paused && out != NULL && size > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        written = (jint) fwrite(bytes, 1, (size_t) size, out);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    return written;
}

static jboolean stopRecord(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (!recording) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    recording = 0;
    pthread_mutex_unlock(&lock);
    pthread_join(writer, NULL);
    if (audio_enable) {
        call_void(env, thiz, "stopAudioRecord");
    }
    pthread_mutex_lock(&lock);
    /* the mdat box's size: everything after the ftyp box */
    long end = ftell(out);
    unsigned int mdat_size = (unsigned int) (end - 24);
    unsigned char size_bytes[4] = { mdat_size >> 24, mdat_size >> 16, mdat_size >> 8, mdat_size };
    fseek(out, 24, SEEK_SET);
    fwrite(size_bytes, 1, sizeof(size_bytes), out);
    int closed = fclose(out) == 0;
    out = NULL;
    pthread_mutex_unlock(&lock);
    return closed ? JNI_TRUE : JNI_FALSE;
}

static const JNINativeMethod methods[] = {
    { "support", "()I", (void *) support },
    { "supportUHD", "()Z", (void *) supportUHD },
    { "setParam", "(Ljava/lang/String;Ljava/lang/String;)V", (void *) setParam },
    { "startRecord", "()Z", (void *) startRecord },
    { "pauseRecord", "()V", (void *) pauseRecord },
    { "resumeRecord", "()V", (void *) resumeRecord },
    { "isRecording", "()Z", (void *) isRecording },
    { "isPaused", "()Z", (void *) isPaused },
    { "getRecordTimeMS", "()I", (void *) getRecordTimeMS },
    { "writeAudioData", "([BI)I", (void *) writeAudioData },
    { "stopRecord", "()Z", (void *) stopRecord },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass recorder = (*env)->FindClass(env, "com/ZaldaTo/rec/Recorder");
    if (recorder == NULL
            || (*env)->RegisterNatives(env, recorder, methods, sizeof(methods) / sizeof(methods[0])) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
