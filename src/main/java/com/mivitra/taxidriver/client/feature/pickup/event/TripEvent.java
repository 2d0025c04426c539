/*
 * Carries an optional payload object together with an integer action code for a trip. Callers
 * either pass a code directly or pass one of the cancel-source strings, which the string
 * constructors turn into ACTION_CANCEL or ACTION_CANCEL_CC.
 */
package com.mivitra.taxidriver.client.feature.pickup.event;

public class TripEvent {

    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_UPDATE_DESTINATION = 1;
    public static final int ACTION_CANCEL_CC = 2;
    public static final int ACTION_INCIDENT = 3;
    public static final int ACTION_UPDATE_BOOK = 4;
    public static final String PSG_CANCEL = "passenger";
    public static final String PARTNER_CANCEL = "Partner";
    public static final String CC_CANCEL = "CC";

    private int action;
    private Object object;

    public TripEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }

    /**
     * Passenger and partner both map to ACTION_CANCEL and CC maps to ACTION_CANCEL_CC. Any other
     * string leaves action at its default 0, which is also ACTION_CANCEL, and a null string throws
     * NullPointerException in the switch.
     */
    public TripEvent(Object object, String action) {
        this.object = object;
        switch (action) {
            case PSG_CANCEL:
                setAction(ACTION_CANCEL);
                break;
            case PARTNER_CANCEL:
                setAction(ACTION_CANCEL);
                break;
            case CC_CANCEL:
                setAction(ACTION_CANCEL_CC);
                break;
        }
    }

    public TripEvent(int action) {
        this.action = action;
    }

    /**
     * Same mapping without a payload, so getObject returns null. The partner case sets nothing but
     * still ends at 0, which is ACTION_CANCEL.
     */
    public TripEvent(String action) {
        switch (action) {
            case PSG_CANCEL:
                setAction(ACTION_CANCEL);
                break;
            case PARTNER_CANCEL:
                break;
            case CC_CANCEL:
                setAction(ACTION_CANCEL_CC);
                break;
        }
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
