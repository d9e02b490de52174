/*
 * Stand-in for the app's native core libe2bsc (a Qt/C++ library that is not part of this repo).
 * It implements every native of JNISercom and QShareActivity and appends each call, as one line
 * with its name and arguments, to the file named by E2BSC_STUB_LOG (standard error when unset).
 * The message channel is the folder <data folder>/inbox: each message is one file of key=value
 * lines, read oldest first (by name) and deleted once read. The text tables live in the real core;
 * getTx and getLtx answer a plain text naming their arguments.
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static char data_folder[4096];
static int service_created;
static int channel_created;
static int channel_connected;

static void log_call(const char *format, ...)
{
    const char *path = getenv("E2BSC_STUB_LOG");
    FILE *out = path ? fopen(path, "a") : stderr;
    va_list args;
    if (!out) return;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out == stderr) fflush(out);
    else fclose(out);
}

/* Logs a call with one string argument and copies the argument into buffer when one is given. */
static void log_string_call(JNIEnv *env, const char *name, jstring value, char *buffer, size_t size)
{
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    log_call("%s %s", name, text ? text : "null");
    if (buffer) snprintf(buffer, size, "%s", text ? text : "");
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

/* The oldest message file's name in the inbox, or 0 when there is none. */
static int oldest_message(char *name, size_t size)
{
    char inbox[4200];
    struct dirent **entries;
    int count, found = 0;
    snprintf(inbox, sizeof inbox, "%s/inbox", data_folder);
    count = scandir(inbox, &entries, NULL, alphasort);
    for (int i = 0; i < count; i++) {
        if (!found && entries[i]->d_name[0] != '.') {
            snprintf(name, size, "%s/%s", inbox, entries[i]->d_name);
            found = 1;
        }
        free(entries[i]);
    }
    if (count >= 0) free(entries);
    return found;
}

/* ---- de.lanlavel.e2bsc.network.JNISercom ---- */

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_ServiceCreate(JNIEnv *env, jclass cls)
{
    log_call("ServiceCreate");
    service_created = 1;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_ServiceDestroy(JNIEnv *env, jclass cls)
{
    log_call("ServiceDestroy");
    service_created = 0;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_DBBMSGCreate(JNIEnv *env, jclass cls)
{
    log_call("DBBMSGCreate");
    channel_created = 1;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_DBBMSGConnect(JNIEnv *env, jclass cls)
{
    log_call("DBBMSGConnect");
    channel_connected = channel_created;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_DBBMSGDestroy(JNIEnv *env, jclass cls)
{
    log_call("DBBMSGDestroy");
    channel_created = channel_connected = 0;
}

JNIEXPORT jboolean JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_waitForReadyRead(JNIEnv *env, jclass cls)
{
    char name[4500];
    log_call("waitForReadyRead");
    return channel_connected && oldest_message(name, sizeof name) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_PTRCreate(JNIEnv *env, jclass cls, jstring path)
{
    log_string_call(env, "PTRCreate", path, data_folder, sizeof data_folder);
}

JNIEXPORT jstring JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_getTx(JNIEnv *env, jclass cls, jint id)
{
    char text[32];
    log_call("getTx %d", id);
    snprintf(text, sizeof text, "tx%d", id);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_getLtx(JNIEnv *env, jclass cls, jint id, jbyte line)
{
    char text[32];
    log_call("getLtx %d %d", id, line);
    snprintf(text, sizeof text, "ltx%d.%d", id, line);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jobject JNICALL Java_de_lanlavel_e2bsc_network_JNISercom_getBBmsg(JNIEnv *env, jclass cls)
{
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, map_class, "<init>", "()V");
    jmethodID put = (*env)->GetMethodID(env, map_class, "put",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject map = (*env)->NewObject(env, map_class, init);
    char name[4500], line[4096];
    FILE *file;

    log_call("getBBmsg");
    if (!oldest_message(name, sizeof name) || !(file = fopen(name, "r"))) return map;
    while (fgets(line, sizeof line, file)) {
        char *separator = strchr(line, '=');
        if (!separator) continue;
        *separator = '\0';
        line[strcspn(line, "\r\n")] = '\0';
        separator[1 + strcspn(separator + 1, "\r\n")] = '\0';
        jstring key = (*env)->NewStringUTF(env, line);
        jstring value = (*env)->NewStringUTF(env, separator + 1);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, key, value));
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    fclose(file);
    unlink(name);
    return map;
}

/* ---- de.lanlavel.e2bsc.sharex.QShareActivity ---- */

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_keyDown(JNIEnv *env, jclass cls, jint code)
{
    log_call("keyDown %d", code);
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_fireActivityResult(JNIEnv *env, jclass cls,
                                                                                      jint request, jint result)
{
    log_call("fireActivityResult %d %d", request, result);
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_lifeCycleChange(JNIEnv *env, jclass cls, jint id)
{
    log_call("lifeCycleChange %d", id);
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_networkChange(JNIEnv *env, jclass cls, jint id)
{
    log_call("networkChange %d", id);
}

JNIEXPORT jboolean JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_checkFileExits(JNIEnv *env, jclass cls,
                                                                                      jstring path)
{
    char file[4096];
    log_string_call(env, "checkFileExits", path, file, sizeof file);
    return access(file, F_OK) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_setFileUrlReceived(JNIEnv *env, jclass cls,
                                                                                      jstring path)
{
    log_string_call(env, "setFileUrlReceived", path, NULL, 0);
}

JNIEXPORT void JNICALL Java_de_lanlavel_e2bsc_sharex_QShareActivity_setFileReceivedAndSaved(JNIEnv *env, jclass cls,
                                                                                           jstring path)
{
    log_string_call(env, "setFileReceivedAndSaved", path, NULL, 0);
}
