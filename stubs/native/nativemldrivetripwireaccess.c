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
    char class_name[128];
    char signature[128];
    jclass enum_class;
    jfieldID id;

    snprintf(class_name, sizeof class_name, PACKAGE "%s", type);
    snprintf(signature, sizeof signature, "L" PACKAGE "%s;", type);
    if ((enum_class = (*env)->FindClass(env, class_name)) == NULL
        || (id = (*env)->GetStaticFieldID(env, enum_class, name, signature)) == NULL)
        return NULL;
    return (*env)->GetStaticObjectField(env, enum_class, id);
}

/* The version of the connector installed for the user root; false if none is. */
static int installed_version(const char *user, char *version, size_t size)
{
    char installation[PATH_MAX];

    return read_text(user, "installation", installation, sizeof installation)
        && read_text(installation, "connector-version", version, size);
}

/* Starts the installed connector: it runs and creates the drive folder it syncs. */
static const char *start(const char *user)
{
    char version[256];
    char folder[PATH_MAX];

    if (!installed_version(user, version, sizeof version))
        return "NOT_FOUND";
    if (!write_text(user, "running", version, "w"))
        return "FAILED_TO_START";
    if (read_text(user, "drive-folder", folder, sizeof folder))
        mkdir(folder, 0777);
    return "STARTED";
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_installAndStartConnectorNative(
    JNIEnv *env, jclass cls, jstring fetchUrl, jstring archiveRoot, jstring installationRoot)
{
    char *archive = copy_string(env, archiveRoot);
    char *installation = copy_string(env, installationRoot);
    char *user = host_root(env, "USER");
    char version[256];
    const char *result;

    /* the stand-in installs from the archive root only; fetchUrl is not used */
    if (!read_text(archive, "connector-version", version, sizeof version)
        || !write_text(installation, "connector-version", version, "w"))
        result = "INSTALL_FAILED";
    else if (!write_text(user, "installation", installation, "w") || strcmp(start(user), "STARTED") != 0)
        result = "FAILED_TO_START";
    else
        result = "INSTALLED_AND_STARTED";
    free(archive);
    free(installation);
    free(user);
    return constant(env, "InstallConnectorResult", result);
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_startConnectorNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copy_string(env, userRoot);
    const char *result = start(user);

    free(user);
    return constant(env, "StartConnectorResult", result);
}

JNIEXPORT jobject JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_isConnectorInstalledNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copy_string(env, userRoot);
    char *archive = host_root(env, "ARCHIVE");
    char installed[256];
    char shipped[256];
    const char *result = "NOT_FOUND";

    /* an installed connector older than the one in the archive needs an update */
    if (installed_version(user, installed, sizeof installed))
        result = read_text(archive, "connector-version", shipped, sizeof shipped)
                 && strverscmp(installed, shipped) < 0 ? "REQUIRES_UPDATE" : "INSTALLED";
    free(user);
    free(archive);
    return constant(env, "DiscoverConnectorResult", result);
}

JNIEXPORT jboolean JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_isConnectorRunningNative(
    JNIEnv *env, jclass cls, jstring userRoot)
{
    char *user = copy_string(env, userRoot);
    jboolean running = has_file(user, "running");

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
    char *user = host_root(env, "USER");
    char setting[16];
    const char *result = "ERROR";

    /* with no user root there is no saved setting to read */
    if (user != NULL && !read_text(user, "tripwire-setting", setting, sizeof setting))
        result = "UNSET";
    else if (user != NULL && (strcmp(setting, "UNSET") == 0 || strcmp(setting, "SET") == 0))
        result = setting;
    free(user);
    return constant(env, "TripwireSetting", result);
}

JNIEXPORT void JNICALL
Java_com_mathworks_storage_mldrivetripwireaccess_NativeMLDriveTripwireAccess_setTripwireSettingNative(
    JNIEnv *env, jclass cls, jobject flag)
{
    char *user = host_root(env, "USER");
    jstring name;
    char *setting;

    if (flag != NULL)
    {
        name = (jstring) (*env)->CallObjectMethod(env, flag,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, flag), "name", "()Ljava/lang/String;"));
        setting = copy_string(env, name);
        if (setting != NULL)
            write_text(user, "tripwire-setting", setting, "w");
        free(setting);
    }
    free(user);
}
