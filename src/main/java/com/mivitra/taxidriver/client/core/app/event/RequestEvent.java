/*
 * Packages one outgoing request with the QUpListener that should hear its outcome. The request is
 * named either by an integer mode from the codes below or by a string action, optionally with a
 * payload object. Each constructor sets only its own fields, leaving the rest null and mode at 0.
 */
package com.mivitra.taxidriver.client.core.app.event;

import com.mivitra.taxidriver.client.core.service.QUpListener;

public class RequestEvent {
	public final static int WITH_OUT_ON = 1;
	public final static int WITH_OUT_AUTHOR = 2;
	public final static int WITH_OUT_ERROR = 3;
	public final static int CONNECT = 4;
	public final static int DISCONNECT = 5;
	public final static int REGISTRATION = 6;
    public final static int LOG_OUT = 7;
	public final static int PICK_UP = 9;
	public final static int AGREEMENT = 10;
    public final static int LOCATION = 11;
    public final static int CALL_QUEUE_BOOK = 12;
	
	private String action;
	/**
	 * 0 matches none of the mode codes, so it marks an event built without a mode.
	 */
	private int mode = 0;
	private QUpListener listener;
	private Object object;
	public RequestEvent() {
	}
	public RequestEvent(int mode, QUpListener listener) {
		super();
		this.mode = mode;
		this.listener = listener;
	}
	public RequestEvent(String action, QUpListener listener) {
		super();
		this.action = action;
		this.listener = listener;
	}
	public RequestEvent(Object object, QUpListener listener) {
		super();
		this.object = object;
		this.listener = listener;
	}
	public RequestEvent(Object object, String action, QUpListener listener) {
		super();
		this.action = action;
		this.object = object;
		this.listener = listener;
	}
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public String getAction() {
		return action;
	}
	/**
	 * Never returns null: a missing payload is replaced by a new Object that is kept, so repeated
	 * calls return the same instance.
	 */
	public Object getObject() {
		if (object == null)
			object = new Object();
		return object;
	}
	public QUpListener getListener() {
		return listener;
	}
}
