/*
 * Stand-in for the product's native library "title_jni", which is not in the repository: the JNI
 * methods that com.torletro.cesar.title.TitleManager and TitlePath declare. The path manager reads
 * title path files from the app's assets, TitlePath/<name>.txt (through the engine's
 * AssetTextReader with the application's resources), and keeps them by name. A path places each
 * character of one title along one path of its file at a progress from 0 to 1.
 *
 * Path file, one item a line, '#' starts a comment:
 *   path                 starts a path (a file holds one or more; their count is the path number)
 *   stagger s            optional, 0..1: the characters start one after another over that share
 *                        of the progress, the first at 0, the last at s
 *   p dx dy sx sy r o    a keyframe, p ascending from 0 to 1: the character moved by dx, dy (in
 *                        fractions of the width and height given to nativeInitialize) from its
 *                        place in the title, scaled by sx, sy, turned r degrees, drawn at
 *                        opacity o (0..255)
 * Between keyframes the values are interpolated linearly. Progress 1 is the title at rest; the
 * exit phase plays its path from 1 back to 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NV 6   /* keyframe values: dx dy sx sy r o */

typedef struct {
    float p;
    float v[NV];
} Key;

typedef struct {
    int nkeys;
    Key *keys;
    float stagger;
} Path;

typedef struct PathFile {
    char *name;
    int npaths;
    Path *paths;
    struct PathFile *next;
} PathFile;

typedef struct {
    pthread_mutex_t lock;
    PathFile *files;
} Manager;

typedef struct {
    const PathFile *file;
    int width, height;
    float rect[4];
    float rotation;
    int nchars;
    float *chars;          /* 6 a character: left, baseline y, width, line height, left, y */
} Title;

#define MGR(h) ((Manager *) (intptr_t) (h))
#define TTL(h) ((Title *) (intptr_t) (h))
#define NAME_M(n) Java_com_torletro_cesar_title_TitleManager_##n
#define NAME_P(n) Java_com_torletro_cesar_title_TitlePath_##n

static char *copyText(const char *s) {
    size_t n = strlen(s);
    char *c = malloc(n + 1);
    memcpy(c, s, n + 1);
    return c;
}

/* The asset's text, or NULL when the application or the asset is not there. */
static char *readAsset(JNIEnv *env, const char *path) {
    char *result = NULL;
    jclass threadCls = (*env)->FindClass(env, "android/app/ActivityThread");
    jclass contextCls = (*env)->FindClass(env, "android/content/Context");
    jclass readerCls = (*env)->FindClass(env, "com/torletro/cesar/effects/AssetTextReader");
    if (threadCls == NULL || contextCls == NULL || readerCls == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID current = (*env)->GetStaticMethodID(env, threadCls, "currentApplication", "()Landroid/app/Application;");
    jmethodID getResources = (*env)->GetMethodID(env, contextCls, "getResources", "()Landroid/content/res/Resources;");
    jmethodID read = (*env)->GetStaticMethodID(env, readerCls, "readAsset",
            "(Landroid/content/res/Resources;Ljava/lang/String;)Ljava/lang/String;");
    jobject app = (*env)->CallStaticObjectMethod(env, threadCls, current);
    if (app != NULL && !(*env)->ExceptionCheck(env)) {
        jobject res = (*env)->CallObjectMethod(env, app, getResources);
        jstring jpath = (*env)->NewStringUTF(env, path);
        jstring text = (jstring) (*env)->CallStaticObjectMethod(env, readerCls, read, res, jpath);
        if (text != NULL && !(*env)->ExceptionCheck(env)) {
            const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
            result = copyText(utf);
            (*env)->ReleaseStringUTFChars(env, text, utf);
        }
    }
    (*env)->ExceptionClear(env);
    return result;
}

static void addKey(Path *path, const Key *key) {
    path->keys = realloc(path->keys, sizeof(Key) * (path->nkeys + 1));
    path->keys[path->nkeys++] = *key;
}

/* Parses a path file; NULL when it holds no path with a keyframe. */
static PathFile *parseFile(const char *name, char *text) {
    PathFile *file = calloc(1, sizeof(PathFile));
    Path *current = NULL;
    char *line = text;
    while (line != NULL && *line != '\0') {
        char *end = strchr(line, '\n');
        if (end != NULL) *end = '\0';
        char *hash = strchr(line, '#');
        if (hash != NULL) *hash = '\0';
        while (*line == ' ' || *line == '\t' || *line == '\r') line++;
        if (strncmp(line, "path", 4) == 0) {
            file->paths = realloc(file->paths, sizeof(Path) * (file->npaths + 1));
            current = &file->paths[file->npaths++];
            memset(current, 0, sizeof(Path));
        } else if (strncmp(line, "stagger", 7) == 0 && current != NULL) {
            current->stagger = strtof(line + 7, NULL);
        } else if (*line != '\0' && current != NULL) {
            Key key;
            char *p = line;
            char *q;
            int i;
            key.p = strtof(p, &q);
            for (i = 0; i < NV && q != p; i++) {
                p = q;
                key.v[i] = strtof(p, &q);
            }
            if (i == NV && q != p) addKey(current, &key);
        }
        line = end == NULL ? NULL : end + 1;
    }
    int usable = file->npaths > 0;
    for (int i = 0; i < file->npaths; i++) {
        if (file->paths[i].nkeys == 0) usable = 0;
    }
    if (!usable) {
        for (int i = 0; i < file->npaths; i++) free(file->paths[i].keys);
        free(file->paths);
        free(file);
        return NULL;
    }
    file->name = copyText(name);
    return file;
}

/* The manager's file of that name, read on first use; NULL when there is none. */
static const PathFile *findFile(JNIEnv *env, Manager *m, jstring jname) {
    if (m == NULL || jname == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    pthread_mutex_lock(&m->lock);
    PathFile *file = m->files;
    while (file != NULL && strcmp(file->name, name) != 0) file = file->next;
    if (file == NULL) {
        char *asset = malloc(strlen(name) + 16);
        strcpy(asset, "TitlePath/");
        strcat(asset, name);
        strcat(asset, ".txt");
        char *text = readAsset(env, asset);
        if (text != NULL) {
            file = parseFile(name, text);
            free(text);
        }
        free(asset);
        if (file != NULL) {
            file->next = m->files;
            m->files = file;
        }
    }
    pthread_mutex_unlock(&m->lock);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return file;
}

JNIEXPORT jboolean JNICALL NAME_M(nativeInit)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL NAME_M(nativeCreatePathManager)(JNIEnv *env, jobject self) {
    Manager *m = calloc(1, sizeof(Manager));
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jlong JNICALL NAME_M(nativeCreatePath)(JNIEnv *env, jobject self, jlong manager, jstring name) {
    const PathFile *file = findFile(env, MGR(manager), name);
    if (file == NULL) return 0;
    Title *t = calloc(1, sizeof(Title));
    t->file = file;
    return (jlong) (intptr_t) t;
}

JNIEXPORT jint JNICALL NAME_M(nativeGetPathNumber)(JNIEnv *env, jobject self, jlong manager, jstring name) {
    const PathFile *file = findFile(env, MGR(manager), name);
    return file == NULL ? 0 : file->npaths;
}

JNIEXPORT jboolean JNICALL NAME_P(nativeInitialize)(JNIEnv *env, jobject self, jlong h, jint width, jint height) {
    if (h == 0) return JNI_FALSE;
    TTL(h)->width = width;
    TTL(h)->height = height;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL NAME_P(nativeRelease)(JNIEnv *env, jobject self, jlong h) {
    if (h == 0) return;
    free(TTL(h)->chars);
    free(TTL(h));
}

JNIEXPORT jboolean JNICALL NAME_P(nativeSetCharNum)(JNIEnv *env, jobject self, jlong h, jint count) {
    if (h == 0 || count < 0) return JNI_FALSE;
    Title *t = TTL(h);
    free(t->chars);
    t->chars = calloc(count > 0 ? count : 1, sizeof(float) * 6);
    t->nchars = count;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NAME_P(nativeSetCharInfo)(JNIEnv *env, jobject self, jlong h, jint index, jfloatArray info) {
    if (h == 0 || index < 0 || index >= TTL(h)->nchars || (*env)->GetArrayLength(env, info) < 6) return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, info, 0, 6, TTL(h)->chars + index * 6);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NAME_P(nativeSetTitleRect)(JNIEnv *env, jobject self, jlong h, jfloatArray rect, jfloat rotation) {
    if (h == 0 || (*env)->GetArrayLength(env, rect) < 4) return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, TTL(h)->rect);
    TTL(h)->rotation = rotation;
    return JNI_TRUE;
}

/* out: x and baseline y of the character, scale x and y, rotation, opacity. */
JNIEXPORT jboolean JNICALL NAME_P(nativeGetCharPathInfo)(JNIEnv *env, jobject self, jlong h, jint pathIndex,
        jint charIndex, jfloat progress, jfloatArray out) {
    if (h == 0) return JNI_FALSE;
    Title *t = TTL(h);
    if (charIndex < 0 || charIndex >= t->nchars || (*env)->GetArrayLength(env, out) < 6) return JNI_FALSE;
    /* An index past the file's paths takes its last one. */
    const Path *path = &t->file->paths[pathIndex < 0 ? 0 : (pathIndex >= t->file->npaths ? t->file->npaths - 1 : pathIndex)];
    float s = path->stagger > 0.0f && path->stagger < 1.0f ? path->stagger : 0.0f;
    float delay = t->nchars > 1 ? s * charIndex / (t->nchars - 1) : 0.0f;
    float p = (progress - delay) / (1.0f - s);
    p = p < 0.0f ? 0.0f : (p > 1.0f ? 1.0f : p);
    float v[NV];
    const Key *keys = path->keys;
    int n = path->nkeys;
    if (p <= keys[0].p) {
        memcpy(v, keys[0].v, sizeof v);
    } else if (p >= keys[n - 1].p) {
        memcpy(v, keys[n - 1].v, sizeof v);
    } else {
        int k = 1;
        while (keys[k].p < p) k++;
        float span = keys[k].p - keys[k - 1].p;
        float f = span > 0.0f ? (p - keys[k - 1].p) / span : 1.0f;
        for (int i = 0; i < NV; i++) v[i] = keys[k - 1].v[i] + (keys[k].v[i] - keys[k - 1].v[i]) * f;
    }
    const float *c = t->chars + charIndex * 6;
    jfloat result[6] = {
        c[0] + v[0] * t->width, c[1] + v[1] * t->height, v[2], v[3], v[4], v[5]
    };
    (*env)->SetFloatArrayRegion(env, out, 0, 6, result);
    return JNI_TRUE;
}
