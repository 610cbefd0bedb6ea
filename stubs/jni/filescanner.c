/*
 * Stand-in for libfilescanner (the native half of com.pp.fcscanner.NativeFileScanner), which the
 * project does not hold. Built by the Maven build with the machine's gcc.
 *
 * nativeScan walks rootDir to maxDepth levels (the root's own entries are level 1), without
 * following symbolic links, and returns a one-slot List<String>[] whose list holds
 * "suffix:#:size:@:path" for each regular file whose name ends with one of the given suffixes
 * (compared case-insensitively; the suffix reported is the one given). registerScanner hands out
 * a handle; nativeStopScan flags that handle so a running walk ends early; clearAllScanners drops
 * every handle.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define MAX_SCANNERS 64

typedef struct {
    int handle;
    int hashcode;
    volatile int stopped;
} scanner_t;

static scanner_t scanners[MAX_SCANNERS];
static int next_handle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static scanner_t *find_scanner(int handle, int hashcode) {
    for (int i = 0; i < MAX_SCANNERS; i++) {
        if (scanners[i].handle == handle && handle != 0 && scanners[i].hashcode == hashcode) {
            return &scanners[i];
        }
    }
    return NULL;
}

typedef struct {
    JNIEnv *env;
    jobject list;
    jmethodID add;
    const char **suffixes;
    size_t *suffix_lens;
    int suffix_count;
    int max_depth;
    scanner_t *scanner;
} walk_t;

static int stopped(walk_t *w) {
    return w->scanner != NULL && w->scanner->stopped;
}

static void report(walk_t *w, const char *suffix, long long size, const char *path) {
    size_t n = strlen(suffix) + strlen(path) + 32;
    char *line = malloc(n);
    if (line == NULL) {
        return;
    }
    snprintf(line, n, "%s:#:%lld:@:%s", suffix, size, path);
    jstring s = (*w->env)->NewStringUTF(w->env, line);
    free(line);
    if (s == NULL) {
        return;
    }
    (*w->env)->CallBooleanMethod(w->env, w->list, w->add, s);
    (*w->env)->DeleteLocalRef(w->env, s);
}

static void walk(walk_t *w, const char *dir, int level) {
    if (level > w->max_depth || stopped(w)) {
        return;
    }
    DIR *d = opendir(dir);
    if (d == NULL) {
        return;
    }
    struct dirent *e;
    while ((e = readdir(d)) != NULL && !stopped(w)) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        size_t n = strlen(dir) + strlen(e->d_name) + 2;
        char *path = malloc(n);
        if (path == NULL) {
            break;
        }
        size_t dl = strlen(dir);
        snprintf(path, n, (dl > 0 && dir[dl - 1] == '/') ? "%s%s" : "%s/%s", dir, e->d_name);
        struct stat st;
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                walk(w, path, level + 1);
            } else if (S_ISREG(st.st_mode)) {
                size_t nl = strlen(e->d_name);
                for (int i = 0; i < w->suffix_count; i++) {
                    size_t sl = w->suffix_lens[i];
                    if (sl > 0 && nl >= sl && strcasecmp(e->d_name + nl - sl, w->suffixes[i]) == 0) {
                        report(w, w->suffixes[i], (long long) st.st_size, path);
                        break;
                    }
                }
            }
        }
        free(path);
    }
    closedir(d);
}

JNIEXPORT jobjectArray JNICALL
Java_com_pp_fcscanner_NativeFileScanner_nativeScan(JNIEnv *env, jobject thiz, jstring rootDir,
        jobjectArray suffixs, jint maxDepth, jint handle, jint hashcode) {
    if (rootDir == NULL || suffixs == NULL) {
        return NULL;
    }
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jclass listIface = (*env)->FindClass(env, "java/util/List");
    if (listClass == NULL || listIface == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jobject list = (*env)->NewObject(env, listClass, init);
    walk_t w;
    w.env = env;
    w.list = list;
    w.add = (*env)->GetMethodID(env, listIface, "add", "(Ljava/lang/Object;)Z");
    w.max_depth = maxDepth;
    pthread_mutex_lock(&lock);
    w.scanner = find_scanner(handle, hashcode);
    pthread_mutex_unlock(&lock);

    int count = (*env)->GetArrayLength(env, suffixs);
    jstring *jsuffixes = calloc(count > 0 ? count : 1, sizeof(jstring));
    w.suffixes = calloc(count > 0 ? count : 1, sizeof(char *));
    w.suffix_lens = calloc(count > 0 ? count : 1, sizeof(size_t));
    w.suffix_count = 0;
    for (int i = 0; i < count; i++) {
        jstring js = (jstring) (*env)->GetObjectArrayElement(env, suffixs, i);
        if (js == NULL) {
            continue;
        }
        jsuffixes[w.suffix_count] = js;
        w.suffixes[w.suffix_count] = (*env)->GetStringUTFChars(env, js, NULL);
        w.suffix_lens[w.suffix_count] = strlen(w.suffixes[w.suffix_count]);
        w.suffix_count++;
    }
    const char *root = (*env)->GetStringUTFChars(env, rootDir, NULL);
    walk(&w, root, 1);
    (*env)->ReleaseStringUTFChars(env, rootDir, root);
    for (int i = 0; i < w.suffix_count; i++) {
        (*env)->ReleaseStringUTFChars(env, jsuffixes[i], w.suffixes[i]);
        (*env)->DeleteLocalRef(env, jsuffixes[i]);
    }
    free(jsuffixes);
    free((void *) w.suffixes);
    free(w.suffix_lens);
    if (stopped(&w)) {
        return NULL;
    }
    jobjectArray result = (*env)->NewObjectArray(env, 1, listIface, NULL);
    (*env)->SetObjectArrayElement(env, result, 0, list);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_pp_fcscanner_NativeFileScanner_registerScanner(JNIEnv *env, jobject thiz, jint hashcode) {
    int handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SCANNERS; i++) {
        if (scanners[i].handle == 0) {
            handle = next_handle++;
            if (next_handle <= 0) {
                next_handle = 1;
            }
            scanners[i].handle = handle;
            scanners[i].hashcode = hashcode;
            scanners[i].stopped = 0;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_pp_fcscanner_NativeFileScanner_clearAllScanners(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SCANNERS; i++) {
        scanners[i].stopped = 1;
        scanners[i].handle = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_pp_fcscanner_NativeFileScanner_nativeStopScan(JNIEnv *env, jobject thiz, jint handle, jint hashcode) {
    pthread_mutex_lock(&lock);
    scanner_t *s = find_scanner(handle, hashcode);
    if (s != NULL) {
        s->stopped = 1;
        s->handle = 0;
    }
    pthread_mutex_unlock(&lock);
}
