/*
 * Holds one trip's receipt: fare parts, surcharges with their active flags, fee and commission
 * settings, people, places and times, and turns them into payment totals and display string
 * resources. Most members are plain accessors; the computing methods take percentages of the
 * stored subTotal, so that field must be set, by setSubTotal or the three-argument getSubTotal,
 * before tax, tip, tech fee, commission or promo values are read. getTotalReceiptWithOutPromo
 * recomputes subTotal first, while getTotal adds its argument but still bases every percentage on
 * the stored field.
 */
package com.mivitra.taxidriver.client.core.model;

import android.text.TextUtils;

import com.mivitra.taxidriver.R;

import java.io.Serializable;

public class Receipt implements Serializable {


    /**
     * PAY_BY_INPUT and INCIDENT both equal 2, so one switch cannot use constants from both groups
     * as case labels.
     */
    public static final int PAY_BY_CASH = 0;
    public static final int PAY_BY_PASSENGER = 1;
    public static final int PAY_BY_INPUT = 2;

    /**
     * Status codes read by getTransactionStatusString; with COMPLETE = 1 below they cover 1 to 7.
     */
    public static final int INCIDENT = 2;
    public static final int CANCELED_BY_DRIVER = 3;
    public static final int CANCELED_BY_PASSENGER = 4;
    public static final int CANCELED_BY_CC = 5;
    public static final int NO_SHOW = 6;
    public static final int CANCELED_BY_PARTNER = 7;

    private String bookId;
    public static final String CAB_HAILING = "Car-hailing";

    private String token;
    /**
     * Base for every percentage calculation; overwritten as a side effect by getSubTotal(boolean,
     * boolean, double).
     */
    private double subTotal;
    private double otherFees;
    /**
     * Treated as a percentage by getTipValue: tip 10 on subTotal 50 gives 5, while getTip returns
     * the raw 10.
     */
    private double tip;
    private double tax;
    private double fare;
    private double total;
    private double minimum;
    private double airportSurcharge;
    private double rushHour;
    private double heavyTraffic;
    private double promoAmount;
    private String promoCode;
    private String couponType;
    private double couponValue;

    /**
     * Only reachable through accessors; the subtotal calculation takes its own booleans and does
     * not read these.
     */
    private boolean airportActive, taxActive, heavyTrafficActive, rushHourActive, otherFeeActive;

    private String bookFrom;
    private String vehicleType;
    private String platform;
    private String canceller;
    private String psgEmail;

    private String createdTime, completedTime;

    public static final int COMPLETE = 1;
    private int transactionStatus;

    private String customerName, driverName;
    private String paidBy;
    private String receiptComment;
    private String receiptNumber;
    private String currencySymbol;

    private double partnerCommission;
    private double techFee;
    private String fleetId;
    private int isMinimum;
    private String pickup, destination;
    private double distanceTour;

    /**
     * For both types "amount" means a flat value and null is treated the same; any other text
     * means a percentage of subTotal.
     */
    private String commissionType;
    private String techFeeType;
    private double techFeeValue;
    private double commissionValue;
    private double taxValue;
    private boolean techFeeActive;

    public String getCouponType() {
        return couponType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public double getCouponValue() {
        return couponValue;
    }

    public void setCouponValue(double couponValue) {
        this.couponValue = couponValue;
    }

    public boolean isTechFeeActive() {
        return techFeeActive;
    }

    public void setTechFeeActive(boolean techFeeActive) {
        this.techFeeActive = techFeeActive;
    }

    public String getPsgEmail() {
        return psgEmail;
    }

    public void setPsgEmail(String psgEmail) {
        this.psgEmail = psgEmail;
    }

    public int getIsMinimum() {
        return isMinimum;
    }

    public void setIsMinimum(int isMinimum) {
        this.isMinimum = isMinimum;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public void setAirportActive(boolean airportActive) {
        this.airportActive = airportActive;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public void setTaxActive(boolean taxActive) {
        this.taxActive = taxActive;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public void setHeavyTrafficActive(boolean heavyTrafficActive) {
        this.heavyTrafficActive = heavyTrafficActive;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public void setOtherFeeActive(boolean otherFeeActive) {
        this.otherFeeActive = otherFeeActive;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public void setRushHourActive(boolean rushHourActive) {
        this.rushHourActive = rushHourActive;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    /**
     * Stored tax field; the percentage-based tax comes from taxValue via
     * getTaxValueBaseOnSubTotal.
     */
    public double getTax() {
        return tax;
    }


    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public void setAirportSurcharge(double airportSurcharge) {
        this.airportSurcharge = airportSurcharge;
    }

    public double getRushHour() {
        return rushHour;
    }

    public void setRushHour(double rushHour) {
        this.rushHour = rushHour;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public void setHeavyTraffic(double heavyTraffic) {
        this.heavyTraffic = heavyTraffic;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getPaidBy() {
        return paidBy;
    }

    public void setPaidBy(String paidBy) {
        this.paidBy = paidBy;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public void setBookFrom(String bookFrom) {
        this.bookFrom = bookFrom;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getCanceller() {
        return canceller;
    }

    public void setCanceller(String canceller) {
        this.canceller = canceller;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getReceiptComment() {
        return receiptComment;
    }

    public void setReceiptComment(String receiptComment) {
        this.receiptComment = receiptComment;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    /**
     * Falls back to "$" when the symbol is null or empty.
     */
    public String getCurrencySymbol() {
        return TextUtils.isEmpty(currencySymbol) ? "$" : currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(String completedTime) {
        this.completedTime = completedTime;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Maps the numeric status to a string resource; codes outside 1 to 7, such as 0, fall back to
     * R.string.complete, the same as COMPLETE.
     */
    public int getTransactionStatusString(){
        int transactionStatusInt = R.string.complete;
        switch (getTransactionStatus()){
            case INCIDENT:
                transactionStatusInt = R.string.incident;
                break;
            case COMPLETE:
                transactionStatusInt = R.string.complete;
                break;
            case CANCELED_BY_DRIVER:
                transactionStatusInt = R.string.canceled_by_driver;
                break;
            case CANCELED_BY_PASSENGER:
                transactionStatusInt = R.string.canceled_by_passenger;
                break;
            case CANCELED_BY_CC:
                transactionStatusInt = R.string.canceled_by_cc;
                break;
            case NO_SHOW:
                transactionStatusInt = R.string.noshow;
                break;
            case CANCELED_BY_PARTNER:
                transactionStatusInt = R.string.canceled_by_partner;
                break;
        }
        return transactionStatusInt;
    }

    /**
     * Matches paidBy text exactly and case-sensitively; unlisted text falls back to
     * R.string.complete. A null paidBy throws NullPointerException, because a switch on a String
     * calls hashCode on it.
     */
    public int getPaidByString(){
        int paidByString = R.string.complete;
        switch (getPaidBy()){
            case "Incident":
                paidByString = R.string.incident;
                break;
            case "Cash":
                paidByString = R.string.completed_cash;
                break;
            case "Credit":
                paidByString = R.string.completed_credit;
                break;
            case "Canceled by driver":
                paidByString = R.string.canceled_by_driver;
                break;
            case "Canceled by passenger":
                paidByString = R.string.canceled_by_passenger;
                break;
            case "No show":
                paidByString = R.string.noshow;
                break;
            case "Canceled by CC":
                paidByString = R.string.canceled_by_cc;
                break;
            case "Canceled by dispatch":
                paidByString = R.string.cancel_by_dispatch;
                break;
            case "Canceled by partner":
                paidByString = R.string.canceled_by_partner;
                break;
        }
        return paidByString;
    }

    public String getCommissionType() {
        return commissionType;
    }

    public void setCommissionType(String commissionType) {
        this.commissionType = commissionType;
    }

    public String getTechFeeType() {
        return techFeeType;
    }

    public void setTechFeeType(String techFeeType) {
        this.techFeeType = techFeeType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Both return the configured numbers as stored, whatever their type, unlike the derived
     * getters below.
     */
    public double getTechFeeDefaultValue(){
        return techFeeValue;
    }

    public double getCommissionDefaultValue(){
        return commissionValue;
    }

    /**
     * With a type other than "amount", techFeeValue 5 on subTotal 40 gives 2; with "amount" or
     * null it returns 5 unchanged.
     */
    public double getTechFeeValue(){
        if(techFeeType != null && !techFeeType.equals("amount")){
            return (subTotal * techFeeValue) / 100;
        }else{
            return techFeeValue;
        }
    }

    public void setTechFeeValue(double techFeeValue) {
        this.techFeeValue = techFeeValue;
    }

    /**
     * Zero or negative commission returns 0 before the type check; a percentage of 10 on subTotal
     * 80 gives 8.
     */
    public double getCommissionValue(){
        if(commissionValue <= 0){
            return 0;
        }

        if(commissionType != null && !commissionType.equals("amount")){
            return (subTotal * commissionValue) / 100;
        }else{
            return commissionValue;
        }

    }

    public void setCommissionValue(double commissionValue) {
        this.commissionValue = commissionValue;
    }

    public double getTaxValue(){
        return taxValue;
    }

    /**
     * taxValue is a percentage: 8 on subTotal 50 gives 4.
     */
    public double getTaxValueBaseOnSubTotal(){
        return (subTotal * taxValue) / 100;
    }

    public void setTaxValue(double taxValue) {
        this.taxValue = taxValue;
    }

    public double getTipValue() {
        return (subTotal * tip) / 100;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    /**
     * Returns 0 unless both subTotal and couponValue are positive; then a flat couponValue for
     * "amount" or null type, else a percentage, so 20 on subTotal 60 gives 12.
     */
    public double getPromoValueBaseOnSubTotal() {
        if(subTotal <= 0 || couponValue <= 0){
            return 0;
        }

        if(couponType != null && !couponType.equals("amount")){
            return (subTotal * couponValue) / 100;
        }else{
            return couponValue;
        }
    }

    public void setPromoAmount(double promoAmount) {
        this.promoAmount = promoAmount;
    }

    /**
     * Stored techFee field, separate from the techFeeValue used by getTechFeeValue.
     */
    public double getTechFee() {
        return techFee;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    /**
     * Airport and heavy-traffic parts are added only when their flags are passed true, while
     * rushHour is always added; fare 20, airport 5 (true), rush 2, heavy 3 (false), services 1
     * stores and returns 28.
     */
    public double getSubTotal(boolean isAirportSurcharge, boolean isHeavyTraffic, double services){
        subTotal = fare + (isAirportSurcharge ? airportSurcharge : 0) + rushHour + (isHeavyTraffic ? heavyTraffic : 0) + services;
        return subTotal;
    }

    public double getTotalReceiptWithOutPromo(boolean isAirportSurcharge, boolean isHeavyTraffic, double services){
        // Java evaluates operands left to right, so getSubTotal runs first and each fee term sees
        // the new subTotal; with subTotal 28, tax 10, tip 0, flat tech fee 1 and no commission the
        // result is 28 + 2.8 + 0 + 1 + 0 = 31.8.
        return getSubTotal(isAirportSurcharge, isHeavyTraffic,services) + getTaxValueBaseOnSubTotal() + getTipValue() + getTechFeeValue() + getCommissionValue();
    }

    public double getTotal(double subTotal) {
        // The argument is only the base term; tax, tip, tech fee, commission and promo all use the
        // stored subTotal. Stored 50, argument 50, tax 10, tip 0, flat tech fee 1, no commission
        // and flat coupon 5 give 5 + 50 + 0 + 1 + 0 - 5 = 51.
        return getTaxValueBaseOnSubTotal() + subTotal + getTipValue() + getTechFeeValue()+ getCommissionValue() - getPromoValueBaseOnSubTotal();
    }

    public double getDistanceTour() {
        return distanceTour;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }
}
