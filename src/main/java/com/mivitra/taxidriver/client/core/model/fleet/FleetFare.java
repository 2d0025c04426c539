/*
 * Holds a fleet's fare extras as plain doubles (airport and heavy-traffic surcharges, tips, two
 * rush-hour values) together with a cancellation policy. Every field is read and written through a
 * matching getter and setter with no checks, so negative or unset values pass through unchanged.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

import com.mivitra.taxidriver.client.core.model.setting.CancellationPolicy;

public class FleetFare {

	private double airportSurcharge;
	private double heavyTrafficSurcharge;
	private double tips;
	private double rushHour;
	private double rushHourSurcharge;
	/**
	 * Starts as null, so callers that read the policy must handle an unset value.
	 */
	private CancellationPolicy cancellationPolicy;

	public double getAirportSurcharge() {
		return airportSurcharge;
	}
	public void setAirportSurcharge(double airportSurcharge) {
		this.airportSurcharge = airportSurcharge;
	}
	public double getHeavyTrafficSurcharge() {
		return heavyTrafficSurcharge;
	}
	public void setHeavyTrafficSurcharge(double heavyTrafficSurcharge) {
		this.heavyTrafficSurcharge = heavyTrafficSurcharge;
	}

	public double getTips() {
		return tips;
	}
	public void setTips(double tips) {
		this.tips = tips;
	}

	public double getRushHour() {
		return rushHour;
	}
	public void setRushHour(double rushHour) {
		this.rushHour = rushHour;
	}

	public double getRushHourSurcharge() {
		return rushHourSurcharge;
	}
	public void setRushHourSurcharge(double rushHourSurcharge) {
		this.rushHourSurcharge = rushHourSurcharge;
	}

	public CancellationPolicy getCancellationPolicy() {
		return cancellationPolicy;
	}
	public void setCancellationPolicy(CancellationPolicy cancellationPolicy) {
		this.cancellationPolicy = cancellationPolicy;
	}

}
