package com.mivitra.taxidriver.client.core.model;

import java.io.Serializable;

/**
 * One inbox message as the server sends it (getListInbox, the "newInbox" push). Gson fills the
 * fields by name. The content is HTML. Two messages are the same message when their _id matches.
 */
public class Inbox implements Serializable {

    private String _id;
    private String title;
    private String content;
    private boolean read;
    private String createdDate;

    public String get_id() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Inbox && _id != null && _id.equals(((Inbox) o).get_id());
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
