/*
 * Holds an optional payload object and an int action code, such as FROM_INPUT or FROM_RESULT, for
 * a receiver to read back through the two getters.
 */
package com.mivitra.taxidriver.client.feature.receipt.event;

public class PaymentCompleteEvent {
    private Object object;
    private int action;

    public static final int FROM_INPUT = 1;
    public static final int FROM_RESULT = 2;

    public PaymentCompleteEvent() {
    }

    public PaymentCompleteEvent(Object obj, int action) {
        this.object = obj;
        this.action = action;
    }

    /**
     * Leaves object null, so getObject returns null for events built this way.
     */
    public PaymentCompleteEvent(int action) {
        this.action = action;
    }

    public Object getObject() {
        return object;
    }

    public int getAction() {
        return action;
    }
}
