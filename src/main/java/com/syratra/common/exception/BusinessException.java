package com.syratra.common.exception;

import com.syratra.common.result.ResultCode;

import lombok.Getter;

/**
 * A broken business rule; code tells which one (null when not given).
 */
@Getter
public class BusinessException extends RuntimeException {

    private final ResultCode code;

    public BusinessException(String message) {
        this(null, message);
    }

    public BusinessException(ResultCode code, String message) {
        super(message);
        this.code = code;
    }
}
