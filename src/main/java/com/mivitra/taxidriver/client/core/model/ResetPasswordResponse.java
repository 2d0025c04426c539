/*
 * Wraps a single integer code with a getter and setter, defaulting to 0.
 */
package com.mivitra.taxidriver.client.core.model;

public class ResetPasswordResponse {
    
    int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
