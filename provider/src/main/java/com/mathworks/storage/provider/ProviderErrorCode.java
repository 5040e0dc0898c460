package com.mathworks.storage.provider;

/**
 * Error codes that can be thrown from providers.
 *
 * The order of the entries in this list will become integer constants to be stored in JNI layer.
 */
public enum ProviderErrorCode
{
    /**
     * getErrorCodeNumber returns these ordinals, FolderNotEmpty 0 through Unknown 11. Add new
     * codes only at the end so existing numbers stay the same.
     */
    FolderNotEmpty,
    InvalidLocation,
    PermissionDenied,
    ResourceAlreadyExists,
    ResourceNotFound,
    FileTooLarge,
    ResourceInUse,
    NoSpaceLeft,
    IOError,
    InternalError,
    UnsupportedOperation,
    Unknown;
}
