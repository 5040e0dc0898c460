/*
 * Stand-in for the native library "storagenativefilesystemadapter" behind
 * com.mathworks.storage.filesystemadapter.NativeFileSystemAdapter (its 12 native methods) and
 * com.mathworks.storage.provider.NativePublisher.nativePublish.
 *
 * A small working replacement on libfuse3: every mount is a real FUSE mount served by its own
 * loop thread, and each file-system call becomes a call on the mount's Provider (or on the
 * ProviderChannel of an open file). A ProviderException's code becomes an errno; any other
 * throwable becomes EIO.
 */
#define FUSE_USE_VERSION 312
#define _GNU_SOURCE

#include <jni.h>
#include <fuse.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PKG "com/mathworks/storage/provider/"
#define SU "L" PKG "StorageURI;"
#define BLOCK_SIZE 4096             /* statfs block size */
#define XATTR_PREFIX "user."        /* Linux namespace the provider's extended attributes show in */

typedef struct adapter adapter;

typedef struct mount {
    jlong id;                       /* handle given to this mount's NativePublisher */
    adapter *owner;
    char *path;                     /* mount point, as given */
    char *uri;                      /* mount root URI */
    char *rootPath;                 /* path part of the mount root URI */
    jobject provider;               /* global refs; provider may be NULL */
    jobject root;
    jstring scheme;
    jstring authority;
    struct fuse *fuse;
    pthread_t thread;
    int readOnly;
    struct mount *next;             /* in the owner's list, newest first */
    struct mount *nextLive;         /* in the list of all live mounts */
} mount;

struct adapter {
    pthread_mutex_t lock;
    pthread_cond_t stopped;
    int stopRequested;
    int debug;
    long threadCount;
    mount *mounts;
    FILE *log;                      /* operation log, if enabled */
};

/* an open file */
typedef struct handle {
    pthread_mutex_t lock;           /* the channel's position is shared: one call at a time */
    jobject channel;
    int writable;
} handle;

static JavaVM *gVM;
static pthread_key_t gDetachKey;
static pthread_mutex_t gLiveLock = PTHREAD_MUTEX_INITIALIZER;
static mount *gLive;
static jlong gNextId = 1;

static jclass cStorageURI, cURI, cProviderException, cNativePublisher, cHashMap, cIOException,
    cIllegalArgument;
static jmethodID mStorageURIFromURI, mStorageURIFromString, mGetScheme, mGetAuthority, mGetPath,
    mURI5, mNativePublisher, mHashMap, mPut, mErrorCode,
    mFileExists, mFolderExists, mCreateFolder, mRemoveFile, mRemoveFolder, mGetFileAttributes,
    mGetFolderAttributes, mSetLastModified, mGetChannel, mGetReadOnlyChannel, mMoveFile,
    mMoveFolder, mListFolder, mPublishEventsFor, mStopPublishingEventsFor, mDispose, mConfigure,
    mGetExtendedAttributes, mGetProviderStorageInfo, mAttributeNames, mAttribute, mStorageCapacity,
    mSpaceOccupied, mFileSize, mFileLastModified, mFileWritable, mFolderLastModified, mFolderWritable,
    mEntryName, mEntryIsFolder,
    mChannelRead, mChannelWrite, mChannelPosition, mChannelSize, mChannelClose;

/* ProviderErrorCode ordinals, in order, as errno values */
static const int kErrno[] = {
    ENOTEMPTY,  /* FolderNotEmpty */
    EINVAL,     /* InvalidLocation */
    EACCES,     /* PermissionDenied */
    EEXIST,     /* ResourceAlreadyExists */
    ENOENT,     /* ResourceNotFound */
    EFBIG,      /* FileTooLarge */
    EBUSY,      /* ResourceInUse */
    ENOSPC,     /* NoSpaceLeft */
    EIO,        /* IOError */
    EIO,        /* InternalError */
    ENOTSUP,    /* UnsupportedOperation */
    EIO,        /* Unknown */
};

/* ------------------------------------------------------------------------------------------ */
/* JNI set-up                                                                                 */

static jclass globalClass(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void detachThread(void *unused)
{
    (void) unused;
    (*gVM)->DetachCurrentThread(gVM);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass provider, channel, fileAttributes, folderAttributes, entry, extendedAttributes, storageInfo;
    (void) reserved;
    gVM = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    pthread_key_create(&gDetachKey, detachThread);

    cStorageURI = globalClass(env, PKG "StorageURI");
    cURI = globalClass(env, "java/net/URI");
    cProviderException = globalClass(env, PKG "ProviderException");
    cNativePublisher = globalClass(env, PKG "NativePublisher");
    cHashMap = globalClass(env, "java/util/HashMap");
    cIOException = globalClass(env, "java/io/IOException");
    cIllegalArgument = globalClass(env, "java/lang/IllegalArgumentException");
    provider = (*env)->FindClass(env, PKG "Provider");
    channel = (*env)->FindClass(env, PKG "ProviderChannel");
    fileAttributes = (*env)->FindClass(env, PKG "FileAttributes");
    folderAttributes = (*env)->FindClass(env, PKG "FolderAttributes");
    entry = (*env)->FindClass(env, PKG "FolderListEntry");
    extendedAttributes = (*env)->FindClass(env, PKG "ExtendedAttributes");
    storageInfo = (*env)->FindClass(env, PKG "ProviderStorageInfo");
    if ((*env)->ExceptionCheck(env)) {
        return JNI_ERR;
    }

    mStorageURIFromURI = (*env)->GetMethodID(env, cStorageURI, "<init>", "(Ljava/net/URI;)V");
    mStorageURIFromString = (*env)->GetMethodID(env, cStorageURI, "<init>", "(Ljava/lang/String;)V");
    mGetScheme = (*env)->GetMethodID(env, cStorageURI, "getScheme", "()Ljava/lang/String;");
    mGetAuthority = (*env)->GetMethodID(env, cStorageURI, "getAuthority", "()Ljava/lang/String;");
    mGetPath = (*env)->GetMethodID(env, cStorageURI, "getPath", "()Ljava/lang/String;");
    mURI5 = (*env)->GetMethodID(env, cURI, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    mNativePublisher = (*env)->GetMethodID(env, cNativePublisher, "<init>", "(J)V");
    mHashMap = (*env)->GetMethodID(env, cHashMap, "<init>", "()V");
    mPut = (*env)->GetMethodID(env, cHashMap, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    mErrorCode = (*env)->GetMethodID(env, cProviderException, "getErrorCodeNumber", "()I");

    mFileExists = (*env)->GetMethodID(env, provider, "fileExists", "(" SU ")Z");
    mFolderExists = (*env)->GetMethodID(env, provider, "folderExists", "(" SU ")Z");
    mCreateFolder = (*env)->GetMethodID(env, provider, "createFolder", "(" SU ")V");
    mRemoveFile = (*env)->GetMethodID(env, provider, "removeFile", "(" SU ")V");
    mRemoveFolder = (*env)->GetMethodID(env, provider, "removeFolder", "(" SU ")V");
    mGetFileAttributes = (*env)->GetMethodID(env, provider, "getFileAttributes", "(" SU ")L" PKG "FileAttributes;");
    mGetFolderAttributes = (*env)->GetMethodID(env, provider, "getFolderAttributes", "(" SU ")L" PKG "FolderAttributes;");
    mSetLastModified = (*env)->GetMethodID(env, provider, "setLastModified", "(" SU "J)V");
    mGetChannel = (*env)->GetMethodID(env, provider, "getChannel", "(" SU "ZZZ)L" PKG "ProviderChannel;");
    mGetReadOnlyChannel = (*env)->GetMethodID(env, provider, "getReadOnlyChannel", "(" SU ")L" PKG "ProviderChannel;");
    mMoveFile = (*env)->GetMethodID(env, provider, "moveFile", "(" SU SU "Z)V");
    mMoveFolder = (*env)->GetMethodID(env, provider, "moveFolder", "(" SU SU "Z)V");
    mListFolder = (*env)->GetMethodID(env, provider, "listFolder", "(" SU ")[L" PKG "FolderListEntry;");
    mPublishEventsFor = (*env)->GetMethodID(env, provider, "publishEventsFor", "(" SU "L" PKG "EventPublisher;)V");
    mStopPublishingEventsFor = (*env)->GetMethodID(env, provider, "stopPublishingEventsFor", "(" SU ")V");
    mDispose = (*env)->GetMethodID(env, provider, "dispose", "()V");
    mConfigure = (*env)->GetMethodID(env, provider, "configure", "(Ljava/util/HashMap;)V");
    mGetExtendedAttributes = (*env)->GetMethodID(env, provider, "getExtendedAttributes", "(" SU ")L" PKG "ExtendedAttributes;");
    mGetProviderStorageInfo = (*env)->GetMethodID(env, provider, "getProviderStorageInfo", "(" SU ")L" PKG "ProviderStorageInfo;");

    mFileSize = (*env)->GetMethodID(env, fileAttributes, "getSize", "()J");
    mFileLastModified = (*env)->GetMethodID(env, fileAttributes, "getLastModified", "()J");
    mFileWritable = (*env)->GetMethodID(env, fileAttributes, "isWritable", "()Z");
    mFolderLastModified = (*env)->GetMethodID(env, folderAttributes, "getLastModified", "()J");
    mFolderWritable = (*env)->GetMethodID(env, folderAttributes, "isWritable", "()Z");
    mEntryName = (*env)->GetMethodID(env, entry, "getName", "()Ljava/lang/String;");
    mEntryIsFolder = (*env)->GetMethodID(env, entry, "isFolder", "()Z");
    mAttributeNames = (*env)->GetMethodID(env, extendedAttributes, "getAttributeNames", "()[Ljava/lang/String;");
    mAttribute = (*env)->GetMethodID(env, extendedAttributes, "getAttribute", "(Ljava/lang/String;)Ljava/lang/String;");
    mStorageCapacity = (*env)->GetMethodID(env, storageInfo, "getStorageCapacity", "()J");
    mSpaceOccupied = (*env)->GetMethodID(env, storageInfo, "getSpaceOccupied", "()J");

    mChannelRead = (*env)->GetMethodID(env, channel, "read", "(Ljava/nio/ByteBuffer;)I");
    mChannelWrite = (*env)->GetMethodID(env, channel, "write", "(Ljava/nio/ByteBuffer;)I");
    mChannelPosition = (*env)->GetMethodID(env, channel, "position", "(J)V");
    mChannelSize = (*env)->GetMethodID(env, channel, "size", "()J");
    mChannelClose = (*env)->GetMethodID(env, channel, "close", "()V");
    if ((*env)->ExceptionCheck(env)) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}

/* The JNIEnv of a FUSE thread: attached as a daemon on first use, detached when the thread ends. */
static JNIEnv *threadEnv(void)
{
    JNIEnv *env;
    if ((*gVM)->GetEnv(gVM, (void **) &env, JNI_VERSION_1_8) == JNI_EDETACHED) {
        JavaVMAttachArgs args = { JNI_VERSION_1_8, "FUSE", NULL };
        if ((*gVM)->AttachCurrentThreadAsDaemon(gVM, (void **) &env, &args) != JNI_OK) {
            return NULL;
        }
        pthread_setspecific(gDetachKey, env);
    }
    return env;
}

/* 0 if no exception is pending, else the matching negative errno (the exception is cleared) */
static int caught(JNIEnv *env, adapter *a)
{
    jthrowable t = (*env)->ExceptionOccurred(env);
    int code = -1;
    if (!t) {
        return 0;
    }
    if (a->debug) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->ExceptionClear(env);
    if ((*env)->IsInstanceOf(env, t, cProviderException)) {
        code = (*env)->CallIntMethod(env, t, mErrorCode);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, t);
    return -(code >= 0 && code < (int) (sizeof kErrno / sizeof kErrno[0]) ? kErrno[code] : EIO);
}

static void throwNew(JNIEnv *env, jclass c, const char *format, const char *arg)
{
    char message[4096];
    snprintf(message, sizeof message, format, arg);
    (*env)->ThrowNew(env, c, message);
}

static char *copyString(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (!s) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ------------------------------------------------------------------------------------------ */
/* Operation log                                                                              */

static void logLine(adapter *a, const char *format, ...)
{
    struct timespec now;
    struct tm utc;
    va_list args;
    pthread_mutex_lock(&a->lock);
    if (a->log) {
        clock_gettime(CLOCK_REALTIME, &now);
        gmtime_r(&now.tv_sec, &utc);
        fprintf(a->log, "%04d-%02d-%02dT%02d:%02d:%02d.%03ldZ ", utc.tm_year + 1900, utc.tm_mon + 1,
                utc.tm_mday, utc.tm_hour, utc.tm_min, utc.tm_sec, now.tv_nsec / 1000000);
        va_start(args, format);
        vfprintf(a->log, format, args);
        va_end(args);
        fputc('\n', a->log);
        fflush(a->log);
    }
    pthread_mutex_unlock(&a->lock);
}

/* one line per file-system call: mount point, operation, path(s) and result */
static int logged(mount *m, const char *op, const char *path, const char *path2, int result)
{
    logLine(m->owner, "%s %s %s%s%s -> %d%s%s", m->path, op, path, path2 ? " " : "", path2 ? path2 : "",
            result, result < 0 ? " " : "", result < 0 ? strerror(-result) : "");
    return result;
}

/* ------------------------------------------------------------------------------------------ */
/* File-system calls                                                                          */

static mount *currentMount(void)
{
    return fuse_get_context()->private_data;
}

/* The StorageURI of a path inside the mount: the mount URI's scheme and authority, with the
 * mount's path followed by the path inside the mount. */
static jobject location(JNIEnv *env, mount *m, const char *path)
{
    size_t rootLength = strlen(m->rootPath);
    char *full = malloc(rootLength + strlen(path) + 1);
    jstring fullPath;
    jobject uri, result = NULL;
    strcpy(full, m->rootPath);
    if (strcmp(path, "/") != 0) {
        if (rootLength > 0 && full[rootLength - 1] == '/') {
            full[rootLength - 1] = 0;
        }
        strcat(full, path);
    }
    fullPath = (*env)->NewStringUTF(env, full);
    free(full);
    uri = (*env)->NewObject(env, cURI, mURI5, m->scheme, m->authority, fullPath, NULL, NULL);
    if (uri) {
        result = (*env)->NewObject(env, cStorageURI, mStorageURIFromURI, uri);
    }
    return result;
}

/* Each call runs in its own local frame on an attached thread; a mount without a provider gives EIO */
#define ENTER(m, env)                                            \
    mount *m = currentMount();                                   \
    JNIEnv *env = threadEnv();                                   \
    if (!env || !m->provider) {                                  \
        return -EIO;                                             \
    }                                                            \
    (*env)->PushLocalFrame(env, 64)
#define LEAVE(env, result) ((*env)->PopLocalFrame(env, NULL), (result))

static void fillTimes(struct stat *st, jlong millis)
{
    st->st_mtim.tv_sec = millis / 1000;
    st->st_mtim.tv_nsec = (millis % 1000) * 1000000;
    st->st_atim = st->st_mtim;
    st->st_ctim = st->st_mtim;
}

static int fsGetattr(const char *path, struct stat *st, struct fuse_file_info *fi)
{
    int result = 0;
    jobject loc, attributes;
    ENTER(m, env);
    memset(st, 0, sizeof *st);
    st->st_uid = getuid();
    st->st_gid = getgid();
    loc = location(env, m, path);
    if ((result = caught(env, m->owner)) != 0) {
        return LEAVE(env, logged(m, "getattr", path, NULL, result));
    }
    if (fi && fi->fh) {
        /* an open file: the size is its channel's, which may be ahead of the stored file */
        handle *h = (handle *) (uintptr_t) fi->fh;
        jlong size;
        pthread_mutex_lock(&h->lock);
        size = (*env)->CallLongMethod(env, h->channel, mChannelSize);
        pthread_mutex_unlock(&h->lock);
        if ((result = caught(env, m->owner)) == 0) {
            st->st_mode = S_IFREG | (m->readOnly ? 0444 : 0644);
            st->st_nlink = 1;
            st->st_size = size;
            attributes = (*env)->CallObjectMethod(env, m->provider, mGetFileAttributes, loc);
            if (caught(env, m->owner) == 0) {
                fillTimes(st, (*env)->CallLongMethod(env, attributes, mFileLastModified));
            } else {
                fillTimes(st, (jlong) time(NULL) * 1000);
            }
        }
    } else if ((*env)->CallBooleanMethod(env, m->provider, mFolderExists, loc)) {
        attributes = (*env)->CallObjectMethod(env, m->provider, mGetFolderAttributes, loc);
        if ((result = caught(env, m->owner)) == 0) {
            int writable = (*env)->CallBooleanMethod(env, attributes, mFolderWritable) && !m->readOnly;
            st->st_mode = S_IFDIR | (writable ? 0755 : 0555);
            st->st_nlink = 2;
            fillTimes(st, (*env)->CallLongMethod(env, attributes, mFolderLastModified));
            result = caught(env, m->owner);
        }
    } else if ((result = caught(env, m->owner)) == 0) {
        if (!(*env)->CallBooleanMethod(env, m->provider, mFileExists, loc)) {
            result = caught(env, m->owner);
            result = result ? result : -ENOENT;
        } else {
            attributes = (*env)->CallObjectMethod(env, m->provider, mGetFileAttributes, loc);
            if ((result = caught(env, m->owner)) == 0) {
                int writable = (*env)->CallBooleanMethod(env, attributes, mFileWritable) && !m->readOnly;
                st->st_mode = S_IFREG | (writable ? 0644 : 0444);
                st->st_nlink = 1;
                st->st_size = (*env)->CallLongMethod(env, attributes, mFileSize);
                fillTimes(st, (*env)->CallLongMethod(env, attributes, mFileLastModified));
                result = caught(env, m->owner);
            }
        }
    }
    st->st_blocks = (st->st_size + 511) / 512;
    return LEAVE(env, logged(m, "getattr", path, NULL, result));
}

static int fsReaddir(const char *path, void *buf, fuse_fill_dir_t filler, off_t offset,
                     struct fuse_file_info *fi, enum fuse_readdir_flags flags)
{
    int result;
    jobjectArray entries;
    (void) offset; (void) fi; (void) flags;
    jobject loc;
    ENTER(m, env);
    loc = location(env, m, path);
    if ((result = caught(env, m->owner)) == 0) {
        entries = (*env)->CallObjectMethod(env, m->provider, mListFolder, loc);
        result = caught(env, m->owner);
    }
    if (result == 0) {
        jsize count = (*env)->GetArrayLength(env, entries), i;
        filler(buf, ".", NULL, 0, 0);
        filler(buf, "..", NULL, 0, 0);
        for (i = 0; i < count && result == 0; i++) {
            jobject entry = (*env)->GetObjectArrayElement(env, entries, i);
            jstring name = (*env)->CallObjectMethod(env, entry, mEntryName);
            struct stat st;
            memset(&st, 0, sizeof st);
            st.st_mode = (*env)->CallBooleanMethod(env, entry, mEntryIsFolder) ? S_IFDIR : S_IFREG;
            if ((result = caught(env, m->owner)) == 0) {
                const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
                filler(buf, chars, &st, 0, 0);
                (*env)->ReleaseStringUTFChars(env, name, chars);
            }
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, entry);
        }
    }
    return LEAVE(env, logged(m, "readdir", path, NULL, result));
}

/* a Provider call taking one location and returning nothing */
static int simpleCall(const char *op, jmethodID method, const char *path)
{
    int result;
    jobject loc;
    ENTER(m, env);
    if (m->readOnly) {
        return LEAVE(env, logged(m, op, path, NULL, -EROFS));
    }
    loc = location(env, m, path);
    if ((result = caught(env, m->owner)) == 0) {
        (*env)->CallVoidMethod(env, m->provider, method, loc);
        result = caught(env, m->owner);
    }
    return LEAVE(env, logged(m, op, path, NULL, result));
}

static int fsMkdir(const char *path, mode_t mode)
{
    (void) mode;
    return simpleCall("mkdir", mCreateFolder, path);
}

static int fsRmdir(const char *path)
{
    return simpleCall("rmdir", mRemoveFolder, path);
}

static int fsUnlink(const char *path)
{
    return simpleCall("unlink", mRemoveFile, path);
}

static int fsRename(const char *from, const char *to, unsigned int flags)
{
    int result;
    jobject source, destination;
    jboolean isFolder;
    ENTER(m, env);
    if (m->readOnly) {
        return LEAVE(env, logged(m, "rename", from, to, -EROFS));
    }
    if (flags & RENAME_EXCHANGE) {
        return LEAVE(env, logged(m, "rename", from, to, -EINVAL));
    }
    source = location(env, m, from);
    destination = source ? location(env, m, to) : NULL;
    if ((result = caught(env, m->owner)) == 0) {
        isFolder = (*env)->CallBooleanMethod(env, m->provider, mFolderExists, source);
        result = caught(env, m->owner);
    }
    if (result == 0) {
        /* overwrite unless the caller asked for no replacement */
        (*env)->CallVoidMethod(env, m->provider, isFolder ? mMoveFolder : mMoveFile, source, destination,
                               (jboolean) !(flags & RENAME_NOREPLACE));
        result = caught(env, m->owner);
    }
    return LEAVE(env, logged(m, "rename", from, to, result));
}

static int fsUtimens(const char *path, const struct timespec tv[2], struct fuse_file_info *fi)
{
    int result = 0;
    jlong millis;
    (void) fi;
    ENTER(m, env);
    if (m->readOnly) {
        return LEAVE(env, logged(m, "utimens", path, NULL, -EROFS));
    }
    if (!tv || tv[1].tv_nsec != UTIME_OMIT) {
        if (!tv || tv[1].tv_nsec == UTIME_NOW) {
            struct timespec now;
            clock_gettime(CLOCK_REALTIME, &now);
            millis = (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
        } else {
            millis = (jlong) tv[1].tv_sec * 1000 + tv[1].tv_nsec / 1000000;
        }
        jobject loc = location(env, m, path);
        if ((result = caught(env, m->owner)) == 0) {
            (*env)->CallVoidMethod(env, m->provider, mSetLastModified, loc, millis);
            result = caught(env, m->owner);
        }
    }
    return LEAVE(env, logged(m, "utimens", path, NULL, result));
}

/* opens a channel for fi->flags: read-only, or (create, truncate, append) */
static int openChannel(JNIEnv *env, mount *m, const char *path, struct fuse_file_info *fi, int create)
{
    int result;
    jobject channel, loc = location(env, m, path);
    int writable = (fi->flags & O_ACCMODE) != O_RDONLY;
    handle *h;
    if ((result = caught(env, m->owner)) != 0) {
        return result;
    }
    if (writable || create) {
        if (m->readOnly) {
            return -EROFS;
        }
        channel = (*env)->CallObjectMethod(env, m->provider, mGetChannel, loc, (jboolean) create,
                                           (jboolean) ((fi->flags & O_TRUNC) != 0),
                                           (jboolean) ((fi->flags & O_APPEND) != 0));
    } else {
        channel = (*env)->CallObjectMethod(env, m->provider, mGetReadOnlyChannel, loc);
    }
    if ((result = caught(env, m->owner)) != 0) {
        return result;
    }
    h = calloc(1, sizeof *h);
    pthread_mutex_init(&h->lock, NULL);
    h->channel = (*env)->NewGlobalRef(env, channel);
    h->writable = writable || create;
    fi->fh = (uint64_t) (uintptr_t) h;
    return 0;
}

static int fsCreate(const char *path, mode_t mode, struct fuse_file_info *fi)
{
    int result;
    (void) mode;
    ENTER(m, env);
    result = openChannel(env, m, path, fi, 1);
    return LEAVE(env, logged(m, "create", path, NULL, result));
}

static int fsOpen(const char *path, struct fuse_file_info *fi)
{
    int result;
    ENTER(m, env);
    result = openChannel(env, m, path, fi, 0);
    return LEAVE(env, logged(m, "open", path, NULL, result));
}

/* reads or writes size bytes at offset through the handle's channel */
static int transfer(JNIEnv *env, mount *m, handle *h, char *buf, size_t size, off_t offset, int write)
{
    int result;
    size_t done = 0;
    pthread_mutex_lock(&h->lock);
    (*env)->CallVoidMethod(env, h->channel, mChannelPosition, (jlong) offset);
    result = caught(env, m->owner);
    while (result == 0 && done < size) {
        jobject buffer = (*env)->NewDirectByteBuffer(env, buf + done, (jlong) (size - done));
        jint count = (*env)->CallIntMethod(env, h->channel, write ? mChannelWrite : mChannelRead, buffer);
        (*env)->DeleteLocalRef(env, buffer);
        if ((result = caught(env, m->owner)) != 0 || count <= 0) {
            /* -1 is the end of a read; nothing written means the channel takes no more */
            if (result == 0 && write) {
                result = -EIO;
            }
            break;
        }
        done += (size_t) count;
    }
    pthread_mutex_unlock(&h->lock);
    return result ? result : (int) done;
}

static int fsRead(const char *path, char *buf, size_t size, off_t offset, struct fuse_file_info *fi)
{
    int result;
    ENTER(m, env);
    result = transfer(env, m, (handle *) (uintptr_t) fi->fh, buf, size, offset, 0);
    return LEAVE(env, logged(m, "read", path, NULL, result));
}

static int fsWrite(const char *path, const char *buf, size_t size, off_t offset, struct fuse_file_info *fi)
{
    int result;
    ENTER(m, env);
    result = m->readOnly ? -EROFS : transfer(env, m, (handle *) (uintptr_t) fi->fh, (char *) buf, size, offset, 1);
    return LEAVE(env, logged(m, "write", path, NULL, result));
}

static int fsRelease(const char *path, struct fuse_file_info *fi)
{
    int result;
    handle *h = (handle *) (uintptr_t) fi->fh;
    ENTER(m, env);
    pthread_mutex_lock(&h->lock);
    (*env)->CallVoidMethod(env, h->channel, mChannelClose);
    result = caught(env, m->owner);
    pthread_mutex_unlock(&h->lock);
    (*env)->DeleteGlobalRef(env, h->channel);
    pthread_mutex_destroy(&h->lock);
    free(h);
    return LEAVE(env, logged(m, "release", path, NULL, result));
}

/* Only truncation to zero has a Provider call: a channel opened with truncate. An open writable
 * file gets that channel in place of its own. */
static int fsTruncate(const char *path, off_t size, struct fuse_file_info *fi)
{
    int result;
    jobject loc, channel;
    handle *h = fi ? (handle *) (uintptr_t) fi->fh : NULL;
    ENTER(m, env);
    if (m->readOnly) {
        return LEAVE(env, logged(m, "truncate", path, NULL, -EROFS));
    }
    if (size != 0) {
        return LEAVE(env, logged(m, "truncate", path, NULL, -ENOTSUP));
    }
    if (h && h->writable) {
        pthread_mutex_lock(&h->lock);
    }
    loc = location(env, m, path);
    if ((result = caught(env, m->owner)) == 0) {
        channel = (*env)->CallObjectMethod(env, m->provider, mGetChannel, loc, JNI_FALSE, JNI_TRUE, JNI_FALSE);
        result = caught(env, m->owner);
    }
    if (result == 0) {
        if (h && h->writable) {
            (*env)->CallVoidMethod(env, h->channel, mChannelClose);
            (*env)->ExceptionClear(env);
            (*env)->DeleteGlobalRef(env, h->channel);
            h->channel = (*env)->NewGlobalRef(env, channel);
        } else {
            (*env)->CallVoidMethod(env, channel, mChannelClose);
            result = caught(env, m->owner);
        }
    }
    if (h && h->writable) {
        pthread_mutex_unlock(&h->lock);
    }
    return LEAVE(env, logged(m, "truncate", path, NULL, result));
}

/* Capacity and use from the provider's storage info; a provider without it shows zeros. */
static int fsStatfs(const char *path, struct statvfs *st)
{
    int result;
    jobject info;
    ENTER(m, env);
    memset(st, 0, sizeof *st);
    st->f_bsize = BLOCK_SIZE;
    st->f_frsize = BLOCK_SIZE;
    st->f_namemax = 255;
    info = (*env)->CallObjectMethod(env, m->provider, mGetProviderStorageInfo, m->root);
    if ((result = caught(env, m->owner)) == 0) {
        jlong capacity = (*env)->CallLongMethod(env, info, mStorageCapacity);
        jlong occupied = (*env)->CallLongMethod(env, info, mSpaceOccupied);
        st->f_blocks = (fsblkcnt_t) (capacity / BLOCK_SIZE);
        st->f_bfree = (fsblkcnt_t) (capacity > occupied ? (capacity - occupied) / BLOCK_SIZE : 0);
        st->f_bavail = st->f_bfree;
        result = caught(env, m->owner);
    } else if (result == -ENOTSUP) {
        result = 0;
    }
    return LEAVE(env, logged(m, "statfs", path, NULL, result));
}

/* The provider's extended attributes of a path, or NULL with *result set */
static jobject extendedAttributes(JNIEnv *env, mount *m, const char *path, int *result)
{
    jobject attributes = NULL, loc = location(env, m, path);
    if ((*result = caught(env, m->owner)) == 0) {
        attributes = (*env)->CallObjectMethod(env, m->provider, mGetExtendedAttributes, loc);
        *result = caught(env, m->owner);
    }
    return *result == 0 ? attributes : NULL;
}

/* Copies length bytes to a buffer of size bytes: the length if they fit or size is 0 (a query), else ERANGE */
static int copyOut(char *buffer, size_t size, const char *bytes, size_t length)
{
    if (size == 0 || length == 0) {
        return (int) length;
    }
    if (length > size) {
        return -ERANGE;
    }
    memcpy(buffer, bytes, length);
    return (int) length;
}

/* each attribute name with the "user." prefix, each followed by a 0 byte */
static int fsListxattr(const char *path, char *list, size_t size)
{
    int result;
    jobject attributes;
    ENTER(m, env);
    if ((attributes = extendedAttributes(env, m, path, &result)) != NULL) {
        jobjectArray names = (*env)->CallObjectMethod(env, attributes, mAttributeNames);
        jsize count = (result = caught(env, m->owner)) == 0 ? (*env)->GetArrayLength(env, names) : 0, i;
        size_t length = 0;
        char *all = NULL;
        for (i = 0; i < count; i++) {
            jstring name = (*env)->GetObjectArrayElement(env, names, i);
            const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
            size_t entryLength = strlen(XATTR_PREFIX) + strlen(chars) + 1;
            all = realloc(all, length + entryLength);
            sprintf(all + length, "%s%s", XATTR_PREFIX, chars);
            length += entryLength;
            (*env)->ReleaseStringUTFChars(env, name, chars);
            (*env)->DeleteLocalRef(env, name);
        }
        if (result == 0) {
            result = copyOut(list, size, all, length);
        }
        free(all);
    }
    return LEAVE(env, logged(m, "listxattr", path, NULL, result));
}

/* the value of a "user." attribute, as its bytes; any other name has none */
static int fsGetxattr(const char *path, const char *name, char *value, size_t size)
{
    int result = -ENODATA;
    jobject attributes;
    ENTER(m, env);
    if (strncmp(name, XATTR_PREFIX, strlen(XATTR_PREFIX)) == 0
        && (attributes = extendedAttributes(env, m, path, &result)) != NULL) {
        jstring attribute = (*env)->CallObjectMethod(env, attributes, mAttribute,
                                                     (*env)->NewStringUTF(env, name + strlen(XATTR_PREFIX)));
        if ((result = caught(env, m->owner)) == 0 && !attribute) {
            result = -ENODATA;
        } else if (result == 0) {
            const char *chars = (*env)->GetStringUTFChars(env, attribute, NULL);
            result = copyOut(value, size, chars, strlen(chars));
            (*env)->ReleaseStringUTFChars(env, attribute, chars);
        }
    }
    return LEAVE(env, logged(m, "getxattr", path, name, result));
}

static void *fsInit(struct fuse_conn_info *conn, struct fuse_config *cfg)
{
    (void) conn;
    /* the provider may change under the mount: let the kernel cache no entries or attributes */
    cfg->entry_timeout = 0;
    cfg->negative_timeout = 0;
    cfg->attr_timeout = 0;
    cfg->kernel_cache = 0;
    /* open files hold channels, not paths: unlink the file itself */
    cfg->hard_remove = 1;
    return currentMount();
}

static const struct fuse_operations kOperations = {
    .init = fsInit,
    .getattr = fsGetattr,
    .readdir = fsReaddir,
    .mkdir = fsMkdir,
    .rmdir = fsRmdir,
    .unlink = fsUnlink,
    .rename = fsRename,
    .utimens = fsUtimens,
    .create = fsCreate,
    .open = fsOpen,
    .read = fsRead,
    .write = fsWrite,
    .release = fsRelease,
    .truncate = fsTruncate,
    .statfs = fsStatfs,
    .listxattr = fsListxattr,
    .getxattr = fsGetxattr,
};

/* ------------------------------------------------------------------------------------------ */
/* Mounts                                                                                     */

static void *serveMount(void *arg)
{
    mount *m = arg;
    struct fuse_loop_config *config = fuse_loop_cfg_create();
    if (m->owner->threadCount > 0) {
        fuse_loop_cfg_set_max_threads(config, (unsigned int) m->owner->threadCount);
    }
    fuse_loop_mt(m->fuse, config);
    fuse_loop_cfg_destroy(config);
    fuse_unmount(m->fuse);
    return NULL;
}

static mount *findMount(JNIEnv *env, adapter *a, jstring path, mount ***link)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    mount **p = &a->mounts;
    while (*p && strcmp((*p)->path, chars) != 0) {
        p = &(*p)->next;
    }
    if (!*p) {
        throwNew(env, cIllegalArgument, "No mount at %s", chars);
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (link) {
        *link = p;
    }
    return *p;
}

static void releaseMount(JNIEnv *env, mount *m)
{
    if (m->provider) {
        (*env)->CallVoidMethod(env, m->provider, mStopPublishingEventsFor, m->root);
        (*env)->ExceptionClear(env);
        (*env)->CallVoidMethod(env, m->provider, mDispose);
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, m->provider);
    }
    (*env)->DeleteGlobalRef(env, m->root);
    (*env)->DeleteGlobalRef(env, m->scheme);
    if (m->authority) {
        (*env)->DeleteGlobalRef(env, m->authority);
    }
    free(m->path);
    free(m->uri);
    free(m->rootPath);
    free(m);
}

/* Ends the loop of a mount already taken off its adapter's list and unmounts it: mark the session
 * exited, wake a worker with a request, and let the loop thread unmount. Then the provider is
 * disposed. */
static void removeMount(JNIEnv *env, adapter *a, mount *m)
{
    mount **p;
    struct stat st;
    pthread_mutex_lock(&gLiveLock);
    for (p = &gLive; *p != m; p = &(*p)->nextLive) {
    }
    *p = m->nextLive;
    pthread_mutex_unlock(&gLiveLock);

    fuse_exit(m->fuse);
    stat(m->path, &st);
    pthread_join(m->thread, NULL);
    fuse_destroy(m->fuse);
    logLine(a, "%s unmounted %s", m->path, m->uri);
    releaseMount(env, m);
}

/* "name=value,name=value" into a HashMap for Provider.configure */
static void configure(JNIEnv *env, mount *m, const char *options)
{
    char *copy = strdup(options), *item, *rest = NULL;
    jobject map = (*env)->NewObject(env, cHashMap, mHashMap);
    for (item = strtok_r(copy, ",", &rest); item; item = strtok_r(NULL, ",", &rest)) {
        char *equals = strchr(item, '=');
        jstring name, value;
        if (equals) {
            *equals = 0;
        }
        name = (*env)->NewStringUTF(env, item);
        value = (*env)->NewStringUTF(env, equals ? equals + 1 : "");
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, mPut, name, value));
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, value);
    }
    free(copy);
    (*env)->CallVoidMethod(env, m->provider, mConfigure, map);
}

/* "<mount point> <what>" in the operation log, for the mount at path (IllegalArgument if none) */
static void logForMount(JNIEnv *env, adapter *a, jstring path, const char *format, ...)
{
    char what[256];
    va_list args;
    mount *m;
    pthread_mutex_lock(&a->lock);
    m = findMount(env, a, path, NULL);
    pthread_mutex_unlock(&a->lock);
    if (m) {
        va_start(args, format);
        vsnprintf(what, sizeof what, format, args);
        va_end(args);
        logLine(a, "%s %s", m->path, what);
    }
}

#define FSA(name) Java_com_mathworks_storage_filesystemadapter_NativeFileSystemAdapter_##name

JNIEXPORT jlong JNICALL FSA(nativeInitialise)(JNIEnv *env, jclass c, jboolean debug, jlong threadCount)
{
    adapter *a = calloc(1, sizeof *a);
    (void) env; (void) c;
    pthread_mutex_init(&a->lock, NULL);
    pthread_cond_init(&a->stopped, NULL);
    a->debug = debug;
    a->threadCount = (long) threadCount;
    return (jlong) (uintptr_t) a;
}

JNIEXPORT void JNICALL FSA(nativeAddMount)(JNIEnv *env, jclass c, jlong ptr, jstring uri, jstring path,
                                           jstring options, jobject provider)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    mount *m = calloc(1, sizeof *m);
    char *argv[] = { "storagenativefilesystemadapter", "-d" };
    struct fuse_args args = FUSE_ARGS_INIT(a->debug ? 2 : 1, argv);
    jobject root, publisher;
    char *optionChars;
    (void) c;

    m->owner = a;
    m->path = copyString(env, path);
    m->uri = copyString(env, uri);
    root = (*env)->NewObject(env, cStorageURI, mStorageURIFromString, uri);
    if (!root) {
        free(m->path); free(m->uri); free(m);
        return;
    }
    m->root = (*env)->NewGlobalRef(env, root);
    m->scheme = (*env)->NewGlobalRef(env, (*env)->CallObjectMethod(env, root, mGetScheme));
    m->authority = (*env)->CallObjectMethod(env, root, mGetAuthority);
    m->authority = m->authority ? (*env)->NewGlobalRef(env, m->authority) : NULL;
    m->rootPath = copyString(env, (*env)->CallObjectMethod(env, root, mGetPath));
    m->provider = provider ? (*env)->NewGlobalRef(env, provider) : NULL;

    optionChars = copyString(env, options);
    if (m->provider && optionChars && *optionChars) {
        configure(env, m, optionChars);
    }
    free(optionChars);

    if (!(*env)->ExceptionCheck(env)) {
        m->fuse = fuse_new(&args, &kOperations, sizeof kOperations, m);
        fuse_opt_free_args(&args);
        if (m->fuse && fuse_mount(m->fuse, m->path) != 0) {
            fuse_destroy(m->fuse);
            m->fuse = NULL;
        }
    }
    if (!m->fuse) {
        /* the provider was made for this mount: nothing else will dispose of it */
        jthrowable pending = (*env)->ExceptionOccurred(env);
        char *where = strdup(m->path);
        (*env)->ExceptionClear(env);
        releaseMount(env, m);
        if (pending) {
            (*env)->Throw(env, pending);
        } else {
            throwNew(env, cIOException, "Could not mount at %s", where);
        }
        free(where);
        return;
    }

    pthread_mutex_lock(&gLiveLock);
    m->id = gNextId++;
    m->nextLive = gLive;
    gLive = m;
    pthread_mutex_unlock(&gLiveLock);
    pthread_mutex_lock(&a->lock);
    m->next = a->mounts;
    a->mounts = m;
    pthread_mutex_unlock(&a->lock);
    pthread_create(&m->thread, NULL, serveMount, m);
    logLine(a, "%s mounted %s", m->path, m->uri);

    /* events on the mount go to this mount's publisher; a provider may not publish any */
    if (m->provider) {
        publisher = (*env)->NewObject(env, cNativePublisher, mNativePublisher, m->id);
        (*env)->CallVoidMethod(env, m->provider, mPublishEventsFor, m->root, publisher);
        if (caught(env, a)) {
            logLine(a, "%s publishes no events", m->path);
        }
    }
}

JNIEXPORT void JNICALL FSA(nativeRemoveMount)(JNIEnv *env, jclass c, jlong ptr, jstring path)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    mount **link, *m;
    (void) c;
    pthread_mutex_lock(&a->lock);
    if ((m = findMount(env, a, path, &link)) != NULL) {
        *link = m->next;
    }
    pthread_mutex_unlock(&a->lock);
    if (m) {
        removeMount(env, a, m);
    }
}

JNIEXPORT void JNICALL FSA(nativeStart)(JNIEnv *env, jclass c, jlong ptr)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    (void) env; (void) c;
    /* mounts are served from the moment they are added; this only runs until stopped */
    pthread_mutex_lock(&a->lock);
    while (!a->stopRequested) {
        pthread_cond_wait(&a->stopped, &a->lock);
    }
    a->stopRequested = 0;
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL FSA(nativeStop)(JNIEnv *env, jclass c, jlong ptr)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    (void) env; (void) c;
    pthread_mutex_lock(&a->lock);
    a->stopRequested = 1;
    pthread_cond_broadcast(&a->stopped);
    pthread_mutex_unlock(&a->lock);
}

JNIEXPORT void JNICALL FSA(nativeForceContentReadOnly)(JNIEnv *env, jclass c, jlong ptr, jstring path)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    mount *m;
    (void) c;
    pthread_mutex_lock(&a->lock);
    if ((m = findMount(env, a, path, NULL)) != NULL) {
        m->readOnly = 1;
    }
    pthread_mutex_unlock(&a->lock);
    if (m) {
        logLine(a, "%s read-only", m->path);
    }
}

JNIEXPORT void JNICALL FSA(nativeEnableAggregateDeletions)(JNIEnv *env, jclass c, jlong ptr, jstring path)
{
    (void) c;
    /* every deletion goes to the provider at once: there is nothing to aggregate here */
    logForMount(env, (adapter *) (uintptr_t) ptr, path, "aggregate deletions on");
}

JNIEXPORT void JNICALL FSA(nativeFlushFilesystem)(JNIEnv *env, jclass c, jlong ptr, jstring path)
{
    (void) c;
    /* writes go straight to the channels and the kernel caches no attributes: nothing is pending */
    logForMount(env, (adapter *) (uintptr_t) ptr, path, "flush");
}

JNIEXPORT void JNICALL FSA(nativeSetOverlayMaxQueueWeight)(JNIEnv *env, jclass c, jlong ptr, jstring path,
                                                           jdouble weight)
{
    (void) c;
    /* logged only: this replacement has no overlay queue */
    logForMount(env, (adapter *) (uintptr_t) ptr, path, "overlay max queue weight %g", weight);
}

JNIEXPORT void JNICALL FSA(nativeSetOverlayMinQueueItemWeight)(JNIEnv *env, jclass c, jlong ptr, jstring path,
                                                               jdouble weight)
{
    (void) c;
    logForMount(env, (adapter *) (uintptr_t) ptr, path, "overlay min queue item weight %g", weight);
}

JNIEXPORT void JNICALL FSA(nativeEnableFSALogging)(JNIEnv *env, jclass c, jlong ptr, jstring spec,
                                                   jstring destination)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    char *file = copyString(env, destination);
    FILE *log = fopen(file, "a");
    (void) c;
    if (!log) {
        throwNew(env, cIOException, "Could not open %s", file);
        free(file);
        return;
    }
    free(file);
    pthread_mutex_lock(&a->lock);
    if (a->log) {
        fclose(a->log);
    }
    a->log = log;
    pthread_mutex_unlock(&a->lock);
    {
        char *specChars = copyString(env, spec);
        logLine(a, "logging %s", specChars ? specChars : "");
        free(specChars);
    }
}

JNIEXPORT jlong JNICALL FSA(nativeDispose)(JNIEnv *env, jclass c, jlong ptr)
{
    adapter *a = (adapter *) (uintptr_t) ptr;
    (void) c;
    while (a->mounts) {
        mount *m = a->mounts;
        a->mounts = m->next;
        removeMount(env, a, m);
    }
    if (a->log) {
        fclose(a->log);
    }
    pthread_cond_destroy(&a->stopped);
    pthread_mutex_destroy(&a->lock);
    free(a);
    return 0;
}

/* An event from a provider, for the mount whose publisher sent it: written to the operation log. */
JNIEXPORT void JNICALL Java_com_mathworks_storage_provider_NativePublisher_nativePublish(
    JNIEnv *env, jclass c, jlong ptr, jstring eventName, jstring location, jstring thisLocation,
    jstring entryTypeName)
{
    char *event = copyString(env, eventName), *folder = copyString(env, location),
         *changed = copyString(env, thisLocation), *type = copyString(env, entryTypeName);
    mount *m;
    (void) c;
    pthread_mutex_lock(&gLiveLock);
    for (m = gLive; m && m->id != ptr; m = m->nextLive) {
    }
    if (m) {
        logLine(m->owner, "%s event %s %s %s %s", m->path, event, folder, changed, type);
    }
    pthread_mutex_unlock(&gLiveLock);
    free(event); free(folder); free(changed); free(type);
}
