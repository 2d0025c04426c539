/*
 * Carries one fleet's revision numbers, keyed by fleetId, with one int for each part of its data:
 * info, normal, flat and location fares, fleet fare and vehicle types.
 * RVSSetting.isFleetInfoChanged matches two of these by fleetId and reports a change when any of
 * the six numbers differ.
 */
package com.mivitra.taxidriver.client.core.model.fleet;

public class FleetRevision {
	/**
	 * Matching compares this field with equals on the receiving side, so it must not be null in
	 * lists passed to that check.
	 */
	private String fleetId;
	private int fleetInfo;
	private int fareNormal;
	private int fareFlat;
	private int fareLocation;
	private int fleetFare;
	private int vehicleType;

	public int getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(int vehicleType) {
		this.vehicleType = vehicleType;
	}

	public int getFareFlat() {
		return fareFlat;
	}
	public void setFareFlat(int fareFlat) {
		this.fareFlat = fareFlat;
	}
	public int getFleetFare() {
		return fleetFare;
	}
	public void setFleetFare(int fleetFare) {
		this.fleetFare = fleetFare;
	}
	public int getFleetInfo() {
		return fleetInfo;
	}
	public void setFleetInfo(int fleetInfo) {
		this.fleetInfo = fleetInfo;
	}
	public int getFareLocation() {
		return fareLocation;
	}
	public void setFareLocation(int fareLocation) {
		this.fareLocation = fareLocation;
	}
	public String getFleetId() {
		return fleetId;
	}
	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}
	public int getFareNormal() {
		return fareNormal;
	}
	public void setFareNormal(int fareNormal) {
		this.fareNormal = fareNormal;
	}
}
