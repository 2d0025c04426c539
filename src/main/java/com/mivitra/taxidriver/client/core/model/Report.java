/*
 * Keeps one trip's money figures, times, payer and currency for reporting, exposed almost entirely
 * through getters, with techFeeActive the only settable field. ReportModelTypeAdapter turns the
 * element back into JSON text and parses it with a plain Gson, so fields fill by matching key
 * names to field names, missing keys leave the defaults 0, false or null, and no nested adapter is
 * applied.
 */
package com.mivitra.taxidriver.client.core.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Report implements Serializable {
	private String bookId;
	private String createdTime;
	private String completedTime;
	private String paidBy;
	/**
	 * No "$" fallback here, unlike Receipt; stays null when the key is absent.
	 */
	private String currencySymbol;
	private double fare;
	private double total;
	private double partnerCommission;
	private double subTotal;
	private double airportSurcharge;
	private double rushHour;
	private double heavyTraffic;
	private double tip;
	private double tax;
	private double techFee;
	private double otherFees;
	private double promoAmount;
	private boolean techFeeActive;

	public boolean isTechFeeActive() {
		return techFeeActive;
	}

	public void setTechFeeActive(boolean techFeeActive) {
		this.techFeeActive = techFeeActive;
	}

	/**
	 * Reads the otherFees field, so the JSON key must be otherFees even though the getter is
	 * singular.
	 */
	public double getOtherFee() {
		return otherFees;
	}

	public double getTax() {
		return tax;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public double getTotal() {
		return total;
	}

	public double getPartnerCommission() {
		return partnerCommission;
	}

	public double getAirportSurcharge() {
		return airportSurcharge;
	}

	public double getFare() {
		return fare;
	}

	public String getBookId() {
		return bookId;
	}

	public double getTip() {
		return tip;
	}

	public String getPaidBy() {
		return paidBy;
	}

	public double getRushHour() {
		return rushHour;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public double getPromoAmount() {
		return promoAmount;
	}

	public double getHeavyTraffic() {
		return heavyTraffic;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getCompletedTime() {
		return completedTime;
	}

	public double getTechFee() {
		return techFee;
	}

	public static class ReportModelTypeAdapter implements JsonDeserializer<Report> {

		@Override
		public Report deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// Non-object input such as an array makes getAsJsonObject throw, and nothing here
			// catches it.
			JsonObject object = json.getAsJsonObject();
			// Calling context.deserialize with Report.class would route back into this adapter
			// when it is registered for Report; a separate plain Gson avoids that loop.
			return new Gson().fromJson(object.toString(), Report.class);
		}
	}
}
