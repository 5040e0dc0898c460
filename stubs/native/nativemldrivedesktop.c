/*
 * Stand-in for the native library nativemldrivedesktop, used by NativeMatlabDriveAccess: answers
 * from the local connector's files under the user root the host set through
 * NativeMLDriveTripwireAccess (format in connector.h and the README's "Stand-ins"). Opening the
 * drive on the web is recorded, not done.
 */
#include "connector.h"

#define PREFIX(name) Java_com_mathworks_storage_matlabdrivedesktop_NativeMatlabDriveAccess_##name

/* Reads a file of the connector's user root into buf; false if there is none or it is empty. */
static int read_state(JNIEnv *env, const char *name, char *buf, size_t size)
{
    char *user = host_root(env, "USER");
    int found = read_text(user, name, buf, size);

    free(user);
    return found;
}

static jboolean switched_on(JNIEnv *env, const char *name)
{
    char value[16];

    return !read_state(env, name, value, sizeof value) || strcmp(value, "false") != 0;
}

/* The connector's web interface URL with path appended. */
static void web_url(JNIEnv *env, const char *path, char *url, size_t size)
{
    size_t length;

    if (!read_state(env, "web-url", url, size))
        snprintf(url, size, "%s", DEFAULT_WEB_URL);
    length = strlen(url);
    snprintf(url + length, size - length, "%s", path);
}

JNIEXPORT jstring JNICALL PREFIX(getMATLABDriveLocationNative)(JNIEnv *env, jclass cls, jboolean pollTripwire,
                                                               jint maxPollSeconds)
{
    char *user = host_root(env, "USER");
    char folder[PATH_MAX] = "";
    int tenths;

    /* the running connector reports its drive folder; polling waits for it in tenths of a second */
    for (tenths = 0; user != NULL; tenths++)
    {
        if (has_file(user, "running") && read_text(user, "drive-folder", folder, sizeof folder))
        {
            write_text(user, "last-drive-folder", folder, "w");
            break;
        }
        if (!pollTripwire || tenths >= maxPollSeconds * 10)
            break;
        usleep(100000);
    }
    free(user);
    return (*env)->NewStringUTF(env, folder);
}

JNIEXPORT jstring JNICALL PREFIX(getLKGMATLABDriveLocationNative)(JNIEnv *env, jclass cls)
{
    char folder[PATH_MAX];

    read_state(env, "last-drive-folder", folder, sizeof folder);
    return (*env)->NewStringUTF(env, folder);
}

JNIEXPORT jboolean JNICALL PREFIX(openWebInterfaceNative)(JNIEnv *env, jclass cls)
{
    char *user = host_root(env, "USER");
    char url[PATH_MAX];
    jboolean opened;

    web_url(env, "/drive", url, sizeof url);
    opened = write_text(user, "web-opened", url, "a");
    free(user);
    return opened;
}

JNIEXPORT jstring JNICALL PREFIX(getRecentActivityBaseUrlNative)(JNIEnv *env, jclass cls)
{
    char url[PATH_MAX];

    web_url(env, "/recent", url, sizeof url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL PREFIX(getSharingBaseUrlNative)(JNIEnv *env, jclass cls)
{
    char url[PATH_MAX];

    web_url(env, "/sharing?client=desktop", url, sizeof url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL PREFIX(getSelfSignedCertAsStringNative)(JNIEnv *env, jclass cls)
{
    char cert[16384];

    read_state(env, "cert.pem", cert, sizeof cert);
    return (*env)->NewStringUTF(env, cert);
}

JNIEXPORT jboolean JNICALL PREFIX(isSharingIntegrationEnabledNative)(JNIEnv *env, jclass cls)
{
    return switched_on(env, "sharing-enabled");
}

JNIEXPORT jboolean JNICALL PREFIX(isMATLABDriveEnabledNative)(JNIEnv *env, jclass cls)
{
    return switched_on(env, "drive-enabled");
}
