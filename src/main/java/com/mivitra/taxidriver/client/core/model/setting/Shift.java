/*
 * Holds a driver's shift. Gson fills it by field name, with the weekday hours under the keys "Mon"
 * to "Sun"; the setters fill it field by field instead, and setFull takes the stored integer form.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.google.gson.annotations.SerializedName;

/**
 * The driver's shift: its name, whether it is a full shift, and the working hours text of each
 * weekday (JSON keys "Mon" to "Sun").
 */
public class Shift {
    private String shiftId;
    private String name;
    /**
     * False unless the JSON has true or setFull receives 1.
     */
    private boolean full;
    /**
     * Without the annotation Gson would look for "mon"; each of the seven days needs its
     * capitalised key.
     */
    @SerializedName("Mon")
    private String mon;
    @SerializedName("Tue")
    private String tue;
    @SerializedName("Wed")
    private String wed;
    @SerializedName("Thu")
    private String thu;
    @SerializedName("Fri")
    private String fri;
    @SerializedName("Sat")
    private String sat;
    @SerializedName("Sun")
    private String sun;

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFull() {
        return full;
    }

    /**
     * Takes the stored form, 1 for a full shift and 0 otherwise.
     */
    public void setFull(int full) {
        // Only 1 gives true: 0, 2 or -1 all give false.
        this.full = full == 1;
    }

    /**
     * Null when the JSON has no "Mon" key.
     */
    public String getMon() {
        return mon;
    }

    public void setMon(String mon) {
        this.mon = mon;
    }

    public String getTue() {
        return tue;
    }

    public void setTue(String tue) {
        this.tue = tue;
    }

    public String getWed() {
        return wed;
    }

    public void setWed(String wed) {
        this.wed = wed;
    }

    public String getThu() {
        return thu;
    }

    public void setThu(String thu) {
        this.thu = thu;
    }

    public String getFri() {
        return fri;
    }

    public void setFri(String fri) {
        this.fri = fri;
    }

    public String getSat() {
        return sat;
    }

    public void setSat(String sat) {
        this.sat = sat;
    }

    public String getSun() {
        return sun;
    }

    public void setSun(String sun) {
        this.sun = sun;
    }
}
