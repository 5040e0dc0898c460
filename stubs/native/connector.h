/*
 * Stand-in for the local connector program behind the native libraries nativemldrivedesktop and
 * nativemldrivetripwireaccess: the state both of them read and write. The connector keeps it as
 * plain files under its user root (see the README's "Stand-ins"):
 *
 *   <user root>/installation       installation root the connector was installed into
 *   <user root>/running            present while the connector runs
 *   <user root>/drive-folder       the drive folder the connector syncs (set when signed in)
 *   <user root>/last-drive-folder  the last drive folder reported while running
 *   <user root>/tripwire-setting   UNSET, SET or ERROR; absent means UNSET
 *   <user root>/drive-enabled      "false" turns the desktop integration off
 *   <user root>/sharing-enabled    "false" turns the sharing menu off
 *   <user root>/web-url            base URL of the connector's web interface (default below)
 *   <user root>/cert.pem           the connector's self-signed certificate
 *   <user root>/web-opened         one line per drive web page opened
 *   <archive root>/connector-version       version of the connector the archive holds
 *   <installation root>/connector-version  version of the installed connector
 *
 * A root a call is not given is the one the host set through NativeMLDriveTripwireAccess.
 */
#ifndef CONNECTOR_H
#define CONNECTOR_H

#define _GNU_SOURCE
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define ACCESS_CLASS "com/mathworks/storage/mldrivetripwireaccess/NativeMLDriveTripwireAccess"
#define DEFAULT_WEB_URL "https://localhost:31515"

/* Reads the file dir/name into buf without its trailing newlines; true if it holds any text. */
static inline int readText(const char *dir, const char *name, char *buf, size_t size)
{
    char path[PATH_MAX];
    FILE *file;
    size_t length;

    buf[0] = '\0';
    if (dir == NULL) {
        return 0;
    }
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if ((file = fopen(path, "r")) == NULL) {
        return 0;
    }
    length = fread(buf, 1, size - 1, file);
    fclose(file);
    while (length > 0 && (buf[length - 1] == '\n' || buf[length - 1] == '\r')) {
        length--;
    }
    buf[length] = '\0';
    return length > 0;
}

/* Writes text and a newline to dir/name (mode "w" or "a"), creating dir if missing. */
static inline int writeText(const char *dir, const char *name, const char *text, const char *mode)
{
    char path[PATH_MAX];
    FILE *file;
    int ok;

    if (dir == NULL) {
        return 0;
    }
    mkdir(dir, 0777);
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if ((file = fopen(path, mode)) == NULL) {
        return 0;
    }
    ok = fprintf(file, "%s\n", text) >= 0;
    return fclose(file) == 0 && ok;
}

static inline int hasFile(const char *dir, const char *name)
{
    char path[PATH_MAX];

    if (dir == NULL) {
        return 0;
    }
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return access(path, F_OK) == 0;
}

/* A copy of a Java string, or NULL for null; free it. */
static inline char *copyString(JNIEnv *env, jstring string)
{
    const char *chars;
    char *copy;

    if (string == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, string, NULL);
    copy = chars ? strdup(chars) : NULL;
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return copy;
}

/* The root the host set through NativeMLDriveTripwireAccess (field CONNECTOR_<which>_ROOT), or NULL; free it. */
static inline char *hostRoot(JNIEnv *env, const char *which)
{
    char field[64];
    jclass access;
    jfieldID id;
    jobject reference;
    jobject root = NULL;

    snprintf(field, sizeof field, "CONNECTOR_%s_ROOT", which);
    access = (*env)->FindClass(env, ACCESS_CLASS);
    if (access != NULL
        && (id = (*env)->GetStaticFieldID(env, access, field, "Ljava/util/concurrent/atomic/AtomicReference;")) != NULL
        && (reference = (*env)->GetStaticObjectField(env, access, id)) != NULL) {
        jclass type = (*env)->GetObjectClass(env, reference);
        root = (*env)->CallObjectMethod(env, reference,
                                        (*env)->GetMethodID(env, type, "get", "()Ljava/lang/Object;"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return copyString(env, (jstring) root);
}

#endif
