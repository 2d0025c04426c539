/*
 * Holds the driver's operation state. Gson builds it from getDriverInfo's "operation" through
 * OperationTypeAdapter, which turns the status text into 1 or 2 and hands vehicle and shift to the
 * context's own deserialisation. The setters let callers change the status, time zone and like
 * counts afterwards.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * The driver's operation: status (1 booked in, 2 booked off), time zone, like counters, vehicle
 * and shift. Posted on the bus when the status changes.
 */
public class Operation {
    /**
     * 1 booked in, 2 booked off; the no-argument constructor leaves 0 until a status is set.
     */
    private int status;
    private String timezone;
    private int liked;
    private int disLiked;
    private Vehicle vehicle;
    private Shift shift;

    public Operation() {
    }

    public Operation(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Takes the server's status text: "bookIn" gives 1, anything else 2.
     */
    public void setStatus(String status) {
        // Any text but "bookIn", including "bookOff" or an unknown value, gives 2; null also gives
        // 2, since equals is called on the constant.
        this.status = "bookIn".equals(status) ? 1 : 2;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getDisLiked() {
        return disLiked;
    }

    public void setDisLiked(int disLiked) {
        this.disLiked = disLiked;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Shift getShift() {
        return shift;
    }

    /**
     * Reads getDriverInfo's "operation": status as text ("bookIn" / "bookOff"), timezone, liked,
     * disLiked, vehicle {type, vehicleId, plateNumber} and shift. Missing keys keep their
     * defaults.
     */
    public static class OperationTypeAdapter implements JsonDeserializer<Operation> {

        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Starts from the no-argument constructor, so a missing key leaves status 0, the
            // counters 0 and the rest null.
            Operation operation = new Operation();
            JsonObject operationObject = json.getAsJsonObject();

            if (operationObject.has("status")) {
                // Example: "bookIn" gives 1, "bookOff" gives 2.
                operation.setStatus(operationObject.get("status").getAsString());
            }
            if (operationObject.has("timezone")) {
                operation.setTimezone(operationObject.get("timezone").getAsString());
            }
            if (operationObject.has("liked")) {
                operation.setLiked(operationObject.get("liked").getAsInt());
            }
            if (operationObject.has("disLiked")) {
                operation.setDisLiked(operationObject.get("disLiked").getAsInt());
            }
            if (operationObject.has("vehicle")) {
                // Vehicle and shift go through the context, so Gson maps their fields by name,
                // which honours Shift's weekday key annotations.
                operation.vehicle = context.deserialize(operationObject.get("vehicle"), Vehicle.class);
            }
            if (operationObject.has("shift")) {
                operation.shift = context.deserialize(operationObject.get("shift"), Shift.class);
            }
            return operation;
        }
    }
}
