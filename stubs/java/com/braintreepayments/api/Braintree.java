/*
 * Stand-in for Braintree v1: a billing service, so no card is ever charged here. tokenize()
 * answers unpaid, reporting an ErrorWithResponse to the ErrorListeners on the main
 * thread. Only a test's own call to setTestNonce makes it succeed: then the nonce set is handed
 * to the PaymentMethodNonceListeners instead.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Braintree {

    public interface PaymentMethodNonceListener {

        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface ErrorListener {

        void onUnrecoverableError(Throwable throwable);

        void onRecoverableError(ErrorWithResponse error);
    }

    private static volatile String testNonce;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PaymentMethodNonceListener> nonceListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    private Braintree() {
    }

    /**
     * A new client for each call, so listeners added for one payment never hear another's.
     */
    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree();
    }

    /**
     * For tests only: a non-null nonce makes every later tokenize succeed with it; null restores
     * the unpaid answer.
     */
    public static void setTestNonce(String nonce) {
        testNonce = nonce;
    }

    public void addListener(PaymentMethodNonceListener listener) {
        nonceListeners.add(listener);
    }

    public void addListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void tokenize(CardBuilder cardBuilder) {
        final String nonce = testNonce;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (nonce != null) {
                    for (PaymentMethodNonceListener listener : nonceListeners) {
                        listener.onPaymentMethodNonce(nonce);
                    }
                } else {
                    ErrorWithResponse error = new ErrorWithResponse(
                            "Card not tokenized: this billing stand-in takes no payments");
                    for (ErrorListener listener : errorListeners) {
                        listener.onRecoverableError(error);
                    }
                }
            }
        });
    }
}
