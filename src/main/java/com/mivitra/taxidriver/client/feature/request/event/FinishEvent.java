/*
 * Carries the DriverActivity classes whose screens should finish; the list is stored as given and
 * handed back by getClassList.
 */
package com.mivitra.taxidriver.client.feature.request.event;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import java.util.List;

/**
 * Asks the screens of the listed classes to finish.
 */
public class FinishEvent {

    private List<Class<? extends DriverActivity>> classList;

    public FinishEvent(List<Class<? extends DriverActivity>> classList) {
        this.classList = classList;
    }

    public List<Class<? extends DriverActivity>> getClassList() {
        return classList;
    }
}
