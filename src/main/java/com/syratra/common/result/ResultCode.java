package com.syratra.common.result;

/**
 * Which rule a request broke.
 */
public enum ResultCode {
    PARAM_ERROR,
    PARAM_MISSING,
    FILE_NOT_FOUND,
    FILE_TOO_LARGE,
    FILE_PROCESS_ERROR
}
