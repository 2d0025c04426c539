package com.mivitra.taxidriver.client.core.app.event;

/**
 * Asks the main screen's toolbar for the back arrow (0) or the menu indicator (1).
 */
public class ToolBarNavigationEvent {

    private int action;

    public ToolBarNavigationEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
