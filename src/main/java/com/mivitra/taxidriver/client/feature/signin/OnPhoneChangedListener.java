/*
 * Single-method callback that receives a phone number as a string.
 */
package com.mivitra.taxidriver.client.feature.signin;

public interface OnPhoneChangedListener {
    void onPhoneChanged(String phone);
}
