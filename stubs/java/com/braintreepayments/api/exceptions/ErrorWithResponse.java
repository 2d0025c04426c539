/*
 * Stand-in for Braintree ErrorWithResponse: the recoverable error Braintree.tokenize reports,
 * with the HTTP status of the refusal.
 */
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {

    private final int statusCode;

    public ErrorWithResponse(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
