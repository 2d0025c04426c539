package com.mivitra.taxidriver.client.core.model.setting;

/**
 * The car the driver works with: its vehicle type name, its id (the id of the chosen plate) and
 * its plate number.
 */
public class Vehicle {
    private String type;
    private String vehicleId;
    private String plateNumber;

    public Vehicle() {
    }

    public Vehicle(String type, String vehicleId, String plateNumber) {
        this.type = type;
        this.vehicleId = vehicleId;
        this.plateNumber = plateNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }
}
