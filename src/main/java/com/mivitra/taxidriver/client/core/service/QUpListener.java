package com.mivitra.taxidriver.client.core.service;

/**
 * Receives the reply to a socket request, or the news that it could not be sent.
 */
public interface QUpListener {

    void onSocketResponse(String action, Object data);

    void onRequestNetworkError();
}
