/*
 * Immutable pair of code and message; isFailure treats every non-zero code, negative or positive,
 * as a failure, so callers need not know the individual codes to branch on success.
 */
package com.mirevex.app.util;

/**
 * Outcome of a billing call: the store's response code (0 is success) or one of BillingHelper's
 * own negative codes, with a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFailure() {
        return response != 0;
    }
}
