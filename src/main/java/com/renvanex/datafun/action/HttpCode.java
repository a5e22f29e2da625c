package com.renvanex.datafun.action;

/**
 * Codes of the HTTP outcomes besides the HTTP statuses themselves.
 */
public interface HttpCode {
    int HTTP_OK = 200;
    /**
     * The request failed before a status was received (no connection, timeout, ...).
     */
    int IO_ERROR = -1;
    /**
     * The answer was no JSON object with a code.
     */
    int PARSE_ERROR = -2;
}
