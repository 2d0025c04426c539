/*
 * Holds revision numbers for the driver's settings areas and decides whether a freshly received
 * set differs from a stored one. isChanged is called on the new setting with the old one as its
 * argument. It compares the user info, operation and masked-phone numbers directly and delegates
 * the per-fleet comparison to isFleetInfoChanged on the old setting.
 */
package com.mivitra.taxidriver.client.core.model.setting;

import com.mivitra.taxidriver.client.core.model.fleet.FleetRevision;

import java.util.List;

public class RVSSetting {
	private int userInfo;
	private int operation;
	private int inbox;
	private List<FleetRevision> fleetInfo;
	private int maskedPhoneNumber;

	public int getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(int userInfo) {
		this.userInfo = userInfo;
	}
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public int getInbox() {
		return inbox;
	}
	public void setInbox(int inbox) {
		this.inbox = inbox;
	}
	public List<FleetRevision> getFleetInfo() {
		return fleetInfo;
	}
	public void setFleetInfo(List<FleetRevision> fleetInfo) {
		this.fleetInfo = fleetInfo;
	}

	public int getMaskedPhoneNumber() {
		return maskedPhoneNumber;
	}

	public void setMaskedPhoneNumber(int maskedPhoneNumber) {
		this.maskedPhoneNumber = maskedPhoneNumber;
	}

	/**
	 * Pairs each fleet in this object's list with the entry that has the same fleetId in the given
	 * list, and returns true at the first pair that differs in any of the six revision numbers.
	 * Fleets found in only one list are never paired, so adding or dropping a fleet alone yields
	 * false. Both lists must be non-null. Example: old {A, info 3} against new {A, info 4} gives
	 * true, while old {A} against new {B} gives false.
	 */
	public boolean isFleetInfoChanged(List<FleetRevision> fleetRevisions) {
		boolean isChangeFleet = false;
		loop:
		for (FleetRevision fleetRevision1: fleetInfo) {
			for (FleetRevision fleetRevision2 : fleetRevisions) {
				if (fleetRevision1.getFleetId().equals(fleetRevision2.getFleetId()) &&
						(fleetRevision1.getFleetInfo() != fleetRevision2.getFleetInfo() ||
								fleetRevision1.getFareFlat() != fleetRevision2.getFareFlat() ||
								fleetRevision1.getFareLocation() != fleetRevision2.getFareLocation() ||
								fleetRevision1.getFareNormal() != fleetRevision2.getFareNormal() ||
								fleetRevision1.getFleetFare() != fleetRevision2.getFleetFare() ||
								fleetRevision1.getVehicleType() != fleetRevision2.getVehicleType())) {
					isChangeFleet = true;
					// The label ends both loops at once, since one differing fleet settles the
					// result.
					break loop;
				}
			}
		}
		return isChangeFleet;
	}

	public boolean isChanged(RVSSetting oldSetting) {
		boolean isChanged = false;
		boolean isChangeUser = oldSetting.getUserInfo() != userInfo;
		// Called on oldSetting, so the old list drives the outer loop and this setting's list is
		// the one searched.
		boolean isChangeFleet = oldSetting.isFleetInfoChanged(fleetInfo);
		boolean isChangeOperation = oldSetting.getOperation() != operation;
		boolean isChangeMaskedPhone = oldSetting.getMaskedPhoneNumber() != maskedPhoneNumber;
		// The inbox revision takes no part here, so a difference there alone leaves the result
		// false.
		if (isChangeUser || isChangeFleet || isChangeOperation || isChangeMaskedPhone) {
			isChanged = true;
		}
		return isChanged;
	}
}
