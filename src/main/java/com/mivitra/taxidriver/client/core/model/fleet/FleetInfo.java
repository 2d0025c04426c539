/*
 * Describes one fleet as the driver client sees it: id, name, distance unit, phone numbers,
 * currency, accepted payment methods, a driver-app alert setting, and flags for license plate and
 * car hailing. The accessors only copy values in and out, with no validation or conversion. A new
 * instance has null references, zero and false everywhere except carHailing.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import com.mivitra.taxidriver.client.core.model.Currency;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.util.List;

public class FleetInfo {
    private String fleetId;
    private String name;
    private String unitDistance;
    private String phone;
    private boolean licensePlate;
    private Currency currency;
    /**
     * The setter stores the caller's list reference itself, so later changes to that list show
     * through getPaymentClearanceHouses.
     */
    private List<PaymentMethod> paymentClearanceHouses;
    private int driverAppAlert;
    private String maskedPhoneNumber;
    /**
     * Defaults to true, so a fleet built without a call to setCarHailing counts as car-hailing
     * enabled, while licensePlate starts false.
     */
    private boolean carHailing = true;

    /**
     * The no-argument constructor leaves every field at its default.
     */
    public FleetInfo() {
    }

    public List<PaymentMethod> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }

    public void setPaymentClearanceHouses(List<PaymentMethod> paymentClearanceHouses) {
        this.paymentClearanceHouses = paymentClearanceHouses;
    }

    public boolean isLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(boolean licensePlate) {
        this.licensePlate = licensePlate;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitDistance() {
        return unitDistance;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public void setUnitDistance(String unitDistance) {
        this.unitDistance = unitDistance;
    }

    public String getPhone() {
        return phone;
    }

    public int getDriverAppAlert() {
        return driverAppAlert;
    }

    public void setDriverAppAlert(int driverAppAlert) {
        this.driverAppAlert = driverAppAlert;
    }

    public String getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    public void setMaskedPhoneNumber(String maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    public boolean isCarHailing() {
        return carHailing;
    }

    public void setCarHailing(boolean carHailing) {
        this.carHailing = carHailing;
    }
}
