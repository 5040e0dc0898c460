/*
 * Stand-in for the native library nativemldrivetripwireaccess, the access to the local connector
 * program used by NativeMLDriveTripwireAccess: it installs, starts and discovers the connector as
 * files under the roots it is given (format in connector.h and the README's "Stand-ins").
 * It knows no licence type and no staff flag, and reports none.
 */
#include "connector.h"

#define PACKAGE "com/mathworks/storage/mldrivetripwireaccess/"

/* The constant name of the enum type (a class of this package). */
static jobject constant(JNIEnv *env, const char *type, const char *name)
{
    char className[128];
    char signature[128];
    jclass enumClass;
    jfieldID id;

    snprintf(className, sizeof className, PACKAGE "%s", type);
    snprintf(signature, sizeof signature, "L" PACKAGE "%s;", type);
    if ((enumClass = (*env)->FindClass(env, className)) == NULL
        || (id = (*env)->GetStaticFieldID(env, enumClass, name, signature)) == NULL) {
        return NULL;
    }
    return (*env)->GetStaticObjectField(env, enumClass, id);
}

/* The version of the connector installed for the user root; false if none is. */
static int installedVersion(const char *user, char *version, size_t size)
{
    char installation[PATH_MAX];

    return readText(user, "installation", installation, sizeof installation)
        && readText(installation, "connector-version", version, size);
}

/* Starts the installed connector: it runs and creates the drive folder it syncs. */
static const char *start(const char *user)
{
    char version[256];
    char folder[PATH_MAX];

    if (!installedVersion(user, version, sizeof version)) {
        return "NOT_FOUND";
    }
    if (!writeText(user, "running", version, "w")) {
        return "FAILED_TO_START";
    }
    if (readText(user, "drive-folder", folder, sizeof folder)) {
        mkdir(folder, 0777);
    }
    return "STARTED";
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_installAndStartConnectorNative(
    JNIEnv *env, jclass cls, jstring dduxString, jstring archiveRoot, jstring installationRoot)
{
    char *archive = copyString(env, archiveRoot);
    char *installation = copyString(env, installationRoot);
    char *user = hostRoot(env, "USER");
    char version[256];
    const char *result;

    /* the stand-in installs from the archive root only; dduxString is not used */
    if (!readText(archive, "connector-version", version, sizeof version)
        || !writeText(installation, "connector-version", version, "w")) {
        result = "INSTALL_FAILED";
    } else if (!writeText(user, "installation", installation, "w") || strcmp(start(user), "STARTED") != 0) {
        result = "FAILED_TO_START";
    } else {
        result = "INSTALLED_AND_STARTED";
    }
    free(archive);
    free(installation);
    free(user);
    return constant(env, "InstallConnectorResult", result);
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_startConnectorNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copyString(env, userRoot);
    const char *result = start(user);

    free(user);
    return constant(env, "StartConnectorResult", result);
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_isConnectorInstalledNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copyString(env, userRoot);
    char *archive = hostRoot(env, "ARCHIVE");
    char installed[256];
    char shipped[256];
    const char *result = "NOT_FOUND";

    /* an installed connector older than the one in the archive needs an update */
    if (installedVersion(user, installed, sizeof installed)) {
        result = readText(archive, "connector-version", shipped, sizeof shipped)
                 && strverscmp(installed, shipped) < 0 ? "REQUIRES_UPDATE" : "INSTALLED";
    }
    free(user);
    free(archive);
    return constant(env, "DiscoverConnectorResult", result);
}

JNIEXPORT jboolean JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_isConnectorRunningNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copyString(env, userRoot);
    jboolean running = hasFile(user, "running");

    free(user);
    return running;
}

JNIEXPORT jint JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_getUserLicenseTypeNative(
    JNIEnv *env, jclass cls)
{
    return 0; /* no licence type */
}

JNIEXPORT jboolean JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_getIsStaffNative(
    JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_getTripwireSettingNative(
    JNIEnv *env, jclass cls)
{
    char *user = hostRoot(env, "USER");
    char setting[16];
    const char *result = "ERROR";

    /* with no user root there is no saved setting to read */
    if (user != NULL && !readText(user, "tripwire-setting", setting, sizeof setting)) {
        result = "UNSET";
    } else if (user != NULL && (strcmp(setting, "UNSET") == 0 || strcmp(setting, "SET") == 0)) {
        result = setting;
    }
    free(user);
    return constant(env, "TripwireSetting", result);
}

JNIEXPORT void JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_setTripwireSettingNative(
    JNIEnv *env, jclass cls, jobject flag)
{
    char *user = hostRoot(env, "USER");
    jstring name;
    char *setting;

    if (flag != NULL) {
        name = (jstring) (*env)->CallObjectMethod(env, flag,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, flag), "name", "()Ljava/lang/String;"));
        setting = copyString(env, name);
        if (setting != NULL) {
            writeText(user, "tripwire-setting", setting, "w");
        }
        free(setting);
    }
    free(user);
}
