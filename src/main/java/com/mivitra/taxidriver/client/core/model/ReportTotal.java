/*
 * Holds a report's totals: fares, tips, surcharges, fees, commission, deductions, tax and net
 * earning, all kept as Strings, plus flags that say which optional fee lines are switched on. The
 * class stores values and does no arithmetic, parsing or formatting. The amounts have getters
 * only, while the six flags have both getters and setters.
 */
package com.mivitra.taxidriver.client.core.model;

public class ReportTotal {
    /**
     * No method in this class writes the amount fields, so each of their getters returns null
     * unless something other than these methods fills them.
     */
    private String subTotal;
    private String totalReceipts;
    private String total;
    private String comm;
    private String techFee;
    private String deductions;
    /**
     * Every amount is text rather than a number, so summing or comparing two of them needs parsing
     * by the caller first.
     */
    private String partnerCommission;
    private String promoAmount;
    private String airportSurcharge;
    private String otherFees;
    private String fare;
    private String distanceTour;
    private String tip;
    private String heavyTraffic;
    private String totalFare;
    private String tax;
    private String netEarning;
    /**
     * rushHour pairs by name with rushHourActive below, as heavyTraffic does with
     * heavyTrafficActive; the flag and the amount are still stored independently.
     */
    private String rushHour;

    /**
     * Unlike the five boolean flags below, techFeeActive is a String, so callers test its text
     * rather than a true or false value, and it is null until setTechFeeActive runs.
     */
    private String techFeeActive;
    /**
     * Boolean flags default to false, so each fee line counts as off until its setter is called
     * with true.
     */
    private boolean taxActive;
    private boolean airportActive;
    private boolean otherFeeActive;
    private boolean rushHourActive;
    private boolean heavyTrafficActive;

    public boolean isTaxActive() {
        return taxActive;
    }

    public void setTaxActive(boolean taxActive) {
        this.taxActive = taxActive;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public void setAirportActive(boolean airportActive) {
        this.airportActive = airportActive;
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

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public void setHeavyTrafficActive(boolean heavyTrafficActive) {
        this.heavyTrafficActive = heavyTrafficActive;
    }

    public String getTechFeeActive() {
        return techFeeActive;
    }

    public void setTechFeeActive(String techFeeActive) {
        this.techFeeActive = techFeeActive;
    }

    /**
     * Each amount getter returns the stored String unchanged, with no trimming, parsing or default
     * substituted for null.
     */
    public String getSubTotal() {
        return subTotal;
    }

    public String getTotalReceipts() {
        return totalReceipts;
    }

    public String getTotal() {
        return total;
    }

    public String getComm() {
        return comm;
    }

    public String getTechFee() {
        return techFee;
    }

    public String getRushHour() {
        return rushHour;
    }

    public String getDeductions() {
        return deductions;
    }

    public String getPartnerCommission() {
        return partnerCommission;
    }

    public String getPromoAmount() {
        return promoAmount;
    }

    public String getAirportSurcharge() {
        return airportSurcharge;
    }

    public String getOtherFees() {
        return otherFees;
    }

    public String getFare() {
        return fare;
    }

    public String getDistanceTour() {
        return distanceTour;
    }

    public String getTip() {
        return tip;
    }

    public String getHeavyTraffic() {
        return heavyTraffic;
    }

    public String getTotalFare() {
        return totalFare;
    }

    public String getTax() {
        return tax;
    }

    public String getNetEarning() {
        return netEarning;
    }

}
