/*
 * Holds one booking (pickup, destination, passenger details, status, estimate and distance) and
 * converts it to and from JSON through the nested Gson adapter. Deserialization reads optional
 * keys one by one and maps the status text through setStatus(String), which may also mark the trip
 * as started. Serialization writes only pickup, destination and a fixed platform tag. Equality and
 * hashing depend only on bookId, which hashCode parses as an int.
 */
package com.mivitra.taxidriver.client.core.model.book;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivitra.taxidriver.R;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Book implements Serializable {

    /**
     * Negative values lie outside the 0..5 status range; no method in this class uses them.
     */
    public static final int REMOVE = -1;
    public static final int REMOVE_ADD = -2;

    /**
     * Status codes produced by setStatus(String). NONE (0) is also the status of a freshly
     * constructed Book.
     */
    public static final int OFFERED = 1;
    public static final int BOOKED = 2;
    public static final int ENGAGED = 3;
    public static final int DROPPED_OFF = 4;
    public static final int CONFIRM = 5;
    public static final int NONE = 0;

    private BookingLocation pickup;
    private String psgName;
    private String note;
    private int status;
    /**
     * Kept apart from status and changed only through setUpdateStatus; the JSON adapter does not
     * touch it.
     */
    private int updateStatus;
    private boolean isReservation;
    private String offerInterval;
    private String bookId;
    private String fleetId;
    private String pickUpTime;
    private BookingLocation destination;
    private String vehicleType;
    private String bookFrom;
    private String psgPhone;
    private float estimate;
    private float distance;
    private long duration;
    private String psgFleetId;
    private String flightNumber;
    private String airline;
    private String psgAvatar;
    private boolean isStartTrip;
    /**
     * Set to 1 by deserialization when drvCancel is an object with a status key; otherwise it
     * stays 0.
     */
    private int canceled = 0;

    public int getCanceled() {
        return canceled;
    }

    public void setCanceled(int canceled) {
        this.canceled = canceled;
    }

    public boolean isStartTrip() {
        return isStartTrip;
    }

    public void setIsStartTrip(boolean isStartTrip) {
        this.isStartTrip = isStartTrip;
    }

    public String getPsgAvatar() {
        return psgAvatar;
    }

    public void setPsgAvatar(String psgAvatar) {
        this.psgAvatar = psgAvatar;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getEstimate() {
        return estimate;
    }

    public void setEstimate(float estimate) {
        this.estimate = estimate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getPsgFleetId() {
        return psgFleetId;
    }

    public void setPsgFleetId(String psgFleetId) {
        this.psgFleetId = psgFleetId;
    }

    public String getPickUpTime() {
        // A stored "Now" is reported as null, so callers see either null or the stored pickup time
        // text.
        return "Now".equals(pickUpTime) ? null : pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public BookingLocation getPickup() {
        return pickup;
    }

    public void setPickup(BookingLocation pickup) {
        this.pickup = pickup;
    }

    public BookingLocation getDestination() {
        return destination;
    }

    public void setDestination(BookingLocation destination) {
        this.destination = destination;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOfferInterval() {
        return offerInterval;
    }

    public void setOfferInterval(String offerInterval) {
        this.offerInterval = offerInterval;
    }

    public String getPsgName() {
        return psgName;
    }

    public void setPsgName(String psgName) {
        this.psgName = psgName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns a string resource id rather than text. OFFERED and NONE both land in the default and
     * map to R.string.pending.
     */
    public int getStatusString() {
        int status;
        switch (this.status) {
            case Book.BOOKED:
                status = R.string.driver_on_way;
                break;
            case Book.ENGAGED:
                status = R.string.psg_on_board;
                break;
            case Book.DROPPED_OFF:
                status = R.string.dropped_off;
                break;
            case Book.CONFIRM:
                status = R.string.confirm_reservation;
                break;
            default:
                status = R.string.pending;
        }
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Matching is exact and case-sensitive, and event must be non-null for the switch. "booked"
     * and "arrived" both give BOOKED, and any unknown text gives NONE.
     */
    public void setStatus(String event) {
        switch (event) {
            case "offered":
                setStatus(Book.OFFERED);
                break;
            case "booked":
            case "arrived":
                setStatus(Book.BOOKED);
                break;
            case "engaged":
                setStatus(Book.ENGAGED);
                break;
            case "droppedOff":
                setStatus(Book.DROPPED_OFF);
                break;
            case "confirmed":
                setStatus(Book.CONFIRM);
                break;
            default:
                setStatus(Book.NONE);
        }

        // Any status other than NONE and CONFIRM sets isStartTrip. Nothing here clears the flag,
        // so it stays true even if a later event maps to NONE.
        if (status != Book.NONE && status != Book.CONFIRM) {
            setIsStartTrip(true);
        }
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getPsgPhone() {
        return psgPhone;
    }

    public void setPsgPhone(String psgPhone) {
        this.psgPhone = psgPhone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int status) {
        updateStatus = status;
    }

    public boolean isReservation() {
        return isReservation;
    }

    public void setIsReservation(boolean isReservation) {
        this.isReservation = isReservation;
    }

    @Override
    public boolean equals(Object o) {
        // Compares bookId only, and this book's bookId must be non-null.
        return o instanceof Book && bookId.equals(((Book) o).getBookId());
    }

    @Override
    public int hashCode() {
        // bookId must be a decimal integer within int range, such as "1024", which hashes to 1024;
        // otherwise Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(bookId);
    }

    public static class BookTypeAdapter implements JsonDeserializer<Book>, JsonSerializer<Book> {

        @Override
        public JsonElement serialize(Book book, Type typeOfSrc, JsonSerializationContext context) {
            // A fresh plain Gson writes the nested locations, so BookingLocation is serialized
            // field by field rather than through this adapter.
            Gson gson = new Gson();
            JsonObject bookObject = new JsonObject();

            // pickup is written unconditionally, while destination is added only when it is set.
            bookObject.add("pickup", gson.toJsonTree(book.pickup));
            if (book.destination != null) {
                bookObject.add("destination", gson.toJsonTree(book.destination));
            }
            // Every serialized book carries platform "Android"; ids, status and passenger details
            // are never sent.
            bookObject.addProperty("platform", "Android");

            return bookObject;
        }

        @Override
        public Book deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Each key is read only if present, so an absent key leaves the Book default (null, 0
            // or false).
            Book book = new Book();
            JsonObject bookObject = json.getAsJsonObject();

            if (bookObject.has("bookId")) {
                book.setBookId(bookObject.get("bookId").getAsString());
            }
            if (bookObject.has("fleetId")) {
                book.setFleetId(bookObject.get("fleetId").getAsString());
            }
            if (bookObject.has("status")) {
                // The status text goes through setStatus(String), so this step can also set
                // isStartTrip.
                book.setStatus(bookObject.get("status").getAsString());
            }
            if (bookObject.has("offerInterval")) {
                book.setOfferInterval(bookObject.get("offerInterval").getAsString());
            }
            if (bookObject.has("bookFrom")) {
                book.setBookFrom(bookObject.get("bookFrom").getAsString());
            }
            if (bookObject.has("request")) {
                JsonObject object = bookObject.getAsJsonObject("request");
                if (object.has("note")) {
                    book.setNote(object.get("note").getAsString());
                }
                if (object.has("psgFleetId")) {
                    book.setPsgFleetId(object.get("psgFleetId").getAsString());
                }
                if (object.has("pickUpTime")) {
                    book.setPickUpTime(object.get("pickUpTime").getAsString());
                }
                if (object.has("pickup")) {
                    // Re-parses the object's JSON text with a plain Gson, so BookingLocation
                    // fields such as address and geo map by name.
                    BookingLocation pickup = new Gson().fromJson(object.get("pickup").getAsJsonObject().toString(), BookingLocation.class);
                    book.setPickup(pickup);
                }
                if (object.has("destination")) {
                    BookingLocation destination = new Gson().fromJson(object.get("destination").getAsJsonObject().toString(), BookingLocation.class);
                    book.setDestination(destination);
                }
                if (object.has("vehicleType")) {
                    // Only the first element of the vehicleType array is kept. If
                    // vehicleTypeRequest is also present, it overwrites this because it is applied
                    // second.
                    book.setVehicleType(object.get("vehicleType").getAsJsonArray().get(0).getAsString());
                }
                if (object.has("vehicleTypeRequest")) {
                    book.setVehicleType(object.get("vehicleTypeRequest").getAsString());
                }
                if (object.has("moreInfo")) {
                    JsonObject moreInfo = object.getAsJsonObject("moreInfo");

                    if (moreInfo.has("flightInfo")) {
                        JsonObject flightInfo = moreInfo.getAsJsonObject("flightInfo");

                        if (flightInfo.has("flightNumber")) {
                            book.setFlightNumber(flightInfo.get("flightNumber").getAsString());
                        }
                        if (flightInfo.has("airline")) {
                            book.setAirline(flightInfo.get("airline").getAsString());
                        }
                    }
                }
            }
            if (bookObject.has("offeredInfo")) {
                JsonObject jsonObject = bookObject.getAsJsonObject("offeredInfo");
                if (jsonObject.has("estimateValue")) {
                    book.setEstimate(jsonObject.get("estimateValue").getAsFloat());
                }
                if (jsonObject.has("distanceValue")) {
                    book.setDistance(jsonObject.get("distanceValue").getAsFloat());
                }
            }
            if (bookObject.has("engagedInfo")) {
                JsonObject object = bookObject.getAsJsonObject("engagedInfo");
                if (object.has("duration")) {
                    book.setDuration(object.get("duration").getAsInt());
                }
            }
            if (bookObject.has("psgInfo")) {
                JsonObject object = bookObject.getAsJsonObject("psgInfo");
                // Unlike the other sections, psgInfo requires firstName, lastName, phone and
                // avatar to be present and non-null. The name is first and last joined by one
                // space.
                book.setPsgName(object.get("firstName").getAsString() + " " + object.get("lastName").getAsString());
                book.setPsgPhone(object.get("phone").getAsString());
                book.setPsgAvatar(object.get("avatar").getAsString());

            }
            if (bookObject.has("drvCancel")) {
                JsonElement jsonObject = bookObject.get("drvCancel");
                // drvCancel may be JSON null; only a non-null object with a status key marks the
                // book canceled.
                if(!jsonObject.isJsonNull() && jsonObject.getAsJsonObject().has("status")){
                    book.setCanceled(1);
                }
            }
            // A missing reservation key yields false; a present one must be readable as a boolean.
            book.setIsReservation(bookObject.has("reservation") && bookObject.get("reservation").getAsBoolean());
            return book;
        }
    }
}
