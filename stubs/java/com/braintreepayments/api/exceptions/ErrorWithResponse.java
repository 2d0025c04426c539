/*
 * Stand-in for Braintree ErrorWithResponse: the recoverable error Braintree.tokenize reports
 * when the card is refused.
 */
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {

    public ErrorWithResponse(String message) {
        super(message);
    }
}
