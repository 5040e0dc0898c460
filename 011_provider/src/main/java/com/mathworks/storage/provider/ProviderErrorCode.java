package com.mathworks.storage.provider;

/**
 * Adding or reordering constants changes their ordinal() values.
 */
public enum ProviderErrorCode {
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
    Unknown
}
