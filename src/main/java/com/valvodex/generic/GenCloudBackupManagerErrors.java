package com.valvodex.generic;

/** Outcome of a cloud backup operation. */
public enum GenCloudBackupManagerErrors {
    Success,
    /** Drive could not be read or written. */
    GeneralError,
    /** The backup could not be put together. */
    InternalError,
    NoNetwork,
    /** No account is signed in. */
    CloudNotReady,
    /** The account has not granted Drive access. */
    InsufficientPermissions,
    /** The backup's data cannot be read. */
    InvalidData
}
