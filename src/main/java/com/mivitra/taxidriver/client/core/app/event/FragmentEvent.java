package com.mivitra.taxidriver.client.core.app.event;

import java.io.Serializable;

/**
 * Asks the main screen for a fragment: 1 current job, 2 inbox (model: the Inbox), 3 a booking
 * (model: the Book), 4 my trips.
 */
public class FragmentEvent implements Serializable {

    private int action;
    private Object model;

    public FragmentEvent(int action) {
        this.action = action;
    }

    public FragmentEvent(int action, Object model) {
        this.action = action;
        this.model = model;
    }

    public int getAction() {
        return action;
    }

    public Object getModel() {
        return model;
    }
}
