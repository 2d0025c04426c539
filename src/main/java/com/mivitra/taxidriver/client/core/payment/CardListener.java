package com.mivitra.taxidriver.client.core.payment;

/**
 * Told when a card field is full, with the field's position: 0 card number, 1 expiry date,
 * 2 security code.
 */
public interface CardListener {
    void onFullTextChange(int pos);
}
