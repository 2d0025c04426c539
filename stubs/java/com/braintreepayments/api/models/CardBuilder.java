/*
 * Stand-in for Braintree CardBuilder: keeps the card details the app enters, for
 * Braintree.tokenize.
 */
package com.braintreepayments.api.models;

/**
 * Only stores the four values; nothing in this stub reads or checks them.
 */
public class CardBuilder {

    private String cardNumber;
    private String expirationDate;
    private String cvv;
    private String postalCode;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }
}
