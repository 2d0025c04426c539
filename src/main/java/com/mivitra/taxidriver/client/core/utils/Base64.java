package com.mivitra.taxidriver.client.core.utils;

/**
 * Base64 text of raw bytes, as the server expects it for uploaded images: one line, no breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
