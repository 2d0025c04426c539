/*
 * Carries a status string plus either a data string or a force-update flag, depending on the
 * constructor used; unset fields keep Java defaults.
 */
package com.mivitra.taxidriver.client.core.service.event;

public class SocketEvent {
	public String status;
	public String data;
    public boolean isForceUpdateApp;

    public SocketEvent(String status){
		this.status = status;
	}
	
	public SocketEvent(String status, String data){
		this.status = status;
		this.data = data;
	}

    public SocketEvent(String status, boolean isForceUpdateApp){
        this.status = status;
        this.isForceUpdateApp = isForceUpdateApp;
    }
}
