package com.obletec.howler;

/**
 * Kinds of errors found on the device, before any request is made.
 */
public enum AppErrorCode {
    PHONE_NUMBER_PARSE_FAILED,
    PHONE_EXISTS
}
