/*
 * Stand-in for the native library nativemldrivedesktop, used by NativeMatlabDriveAccess: answers
 * from the local connector's files under the user root the host set through
 * NativeMLDriveTripwireAccess (format in connector.h and the README's "Stand-ins"). Opening the
 * drive on the web is recorded, not done.
 */
#include "connector.h"

#define PREFIX(name) Java_com_mathworks_storage_matlabdrivedesktop_NativeMatlabDriveAccess_##name

/* Reads a file of the connector's user root into buf; false if there is none or it is empty. */
static int readState(JNIEnv *env, const char *name, char *buf, size_t size)
{
    char *user = hostRoot(env, "USER");
    int found = readText(user, name, buf, size);

    free(user);
    return found;
}

static jboolean switchedOn(JNIEnv *env, const char *name)
{
    char value[16];

    return !readState(env, name, value, sizeof value) || strcmp(value, "false") != 0;
}

/* The connector's web interface URL with path appended. */
static void webUrl(JNIEnv *env, const char *path, char *url, size_t size)
{
    size_t length;

    if (!readState(env, "web-url", url, size)) {
        snprintf(url, size, "%s", DEFAULT_WEB_URL);
    }
    length = strlen(url);
    snprintf(url + length, size - length, "%s", path);
}

JNIEXPORT jstring JNICALL PREFIX(getMATLABDriveLocationNative)(JNIEnv *env, jclass cls, jboolean pollTripwire,
                                                               jint maxPollSeconds)
{
    char *user = hostRoot(env, "USER");
    char folder[PATH_MAX] = "";
    int tenths;

    /* the running connector reports its drive folder; polling waits for it in tenths of a second */
    for (tenths = 0; user != NULL; tenths++) {
        if (hasFile(user, "running") && readText(user, "drive-folder", folder, sizeof folder)) {
            writeText(user, "last-drive-folder", folder, "w");
            break;
        }
        if (!pollTripwire || tenths >= maxPollSeconds * 10) {
            break;
        }
        usleep(100000);
    }
    free(user);
    return (*env)->NewStringUTF(env, folder);
}

JNIEXPORT jstring JNICALL PREFIX(getLKGMATLABDriveLocationNative)(JNIEnv *env, jclass cls)
{
    char folder[PATH_MAX];

    readState(env, "last-drive-folder", folder, sizeof folder);
    return (*env)->NewStringUTF(env, folder);
}

JNIEXPORT jboolean JNICALL PREFIX(openWebInterfaceNative)(JNIEnv *env, jclass cls)
{
    char *user = hostRoot(env, "USER");
    char url[PATH_MAX];
    jboolean opened;

    webUrl(env, "/drive", url, sizeof url);
    opened = writeText(user, "web-opened", url, "a");
    free(user);
    return opened;
}

JNIEXPORT jstring JNICALL PREFIX(getRecentActivityBaseUrlNative)(JNIEnv *env, jclass cls)
{
    char url[PATH_MAX];

    webUrl(env, "/recent", url, sizeof url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL PREFIX(getSharingBaseUrlNative)(JNIEnv *env, jclass cls)
{
    char url[PATH_MAX];

    webUrl(env, "/sharing?client=desktop", url, sizeof url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL PREFIX(getSelfSignedCertAsStringNative)(JNIEnv *env, jclass cls)
{
    char cert[16384];

    readState(env, "cert.pem", cert, sizeof cert);
    return (*env)->NewStringUTF(env, cert);
}

JNIEXPORT jboolean JNICALL PREFIX(isSharingIntegrationEnabledNative)(JNIEnv *env, jclass cls)
{
    return switchedOn(env, "sharing-enabled");
}

JNIEXPORT jboolean JNICALL PREFIX(isMATLABDriveEnabledNative)(JNIEnv *env, jclass cls)
{
    return switchedOn(env, "drive-enabled");
}
