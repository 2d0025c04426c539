package com.mivitra.taxidriver.client.core.model.book;

/**
 * One chat message of a booking. Status of a sent message: 2 sending, 1 delivered, 0 failed.
 * Two messages are equal when their ids are, so a status update built from the id alone finds
 * the row already listed.
 */
public class Message {

    private String id;
    private boolean isSender;
    private String message;
    private String time;
    private int status;

    public Message(String id, boolean isSender, String message, String time, int status) {
        this.id = id;
        this.isSender = isSender;
        this.message = message;
        this.time = time;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public boolean isSender() {
        return isSender;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
