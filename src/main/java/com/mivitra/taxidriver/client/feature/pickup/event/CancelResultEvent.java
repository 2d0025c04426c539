package com.mivitra.taxidriver.client.feature.pickup.event;

/**
 * The code of a "cancelResult" answer: 1 canceled, 2 canceled by the customer, 3 overtime,
 * -1 any other code.
 */
public class CancelResultEvent {

    private Integer object;

    public CancelResultEvent(int object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
