/*
 * Stand-in for the native game engine, which is not part of this project. It implements the
 * natives that the Java side declares, plainly: start records what it was given and logs the
 * disc's game code to strikers-log.txt in the game folder, sendState keeps and logs the touch
 * state, no match is ever running, and there are no frame metrics.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char home[4096];
static int state[7];

static FILE *open_log(void)
{
    char path[4200];
    if (!home[0])
        return NULL;
    snprintf(path, sizeof path, "%s/strikers-log.txt", home);
    return fopen(path, "a");
}

/* The game code is the first six bytes of the disc header; a CISO image holds it after its
 * 0x8000-byte block map. */
static void read_game_code(int fd, char code[7])
{
    strcpy(code, "unknown");
    char header[6];
    if (pread(fd, header, 6, 0) != 6)
        return;
    if (memcmp(header, "CISO", 4) == 0 && pread(fd, header, 6, 0x8000) != 6)
        return;
    for (int i = 0; i < 6; i++)
        if (header[i] < 0x20 || header[i] > 0x7e)
            return;
    memcpy(code, header, 6);
    code[6] = 0;
}

JNIEXPORT void JNICALL Java_io_github_quararia_strikers_StrikersActivity_nativeStart(
    JNIEnv *env, jclass type, jstring jhome, jint fd, jstring jpath, jstring jdriver)
{
    const char *value = (*env)->GetStringUTFChars(env, jhome, NULL);
    snprintf(home, sizeof home, "%s", value);
    (*env)->ReleaseStringUTFChars(env, jhome, value);

    char code[8];
    int disc = fd;
    if (jpath) {
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        disc = open(path, O_RDONLY);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    }
    read_game_code(disc, code);
    if (jpath && disc >= 0)
        close(disc);

    const char *driver = jdriver ? (*env)->GetStringUTFChars(env, jdriver, NULL) : NULL;
    FILE *log = open_log();
    if (log) {
        fprintf(log, "engine: start game %s, driver %s\n", code, driver ? driver : "system");
        fclose(log);
    }
    if (driver)
        (*env)->ReleaseStringUTFChars(env, jdriver, driver);
    memset(state, 0, sizeof state);
}

JNIEXPORT void JNICALL Java_io_github_quararia_strikers_TouchGamepad_sendState(
    JNIEnv *env, jclass type, jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry)
{
    int next[7] = {buttons, lt, rt, lx, ly, rx, ry};
    if (memcmp(next, state, sizeof state) == 0)
        return;
    memcpy(state, next, sizeof state);
    FILE *log = open_log();
    if (log) {
        fprintf(log, "engine: input buttons 0x%04x triggers %d %d left %d %d right %d %d\n",
                buttons, lt, rt, lx, ly, rx, ry);
        fclose(log);
    }
}

JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_OverlayView_nativeMatchActive(
    JNIEnv *env, jclass type)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_OverlayView_nativeAttacking(
    JNIEnv *env, jclass type)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_OverlayView_nativeBindings(
    JNIEnv *env, jclass type, jintArray out)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_FrameMetrics_readNative(
    JNIEnv *env, jclass type, jlongArray out)
{
    return JNI_FALSE;
}
