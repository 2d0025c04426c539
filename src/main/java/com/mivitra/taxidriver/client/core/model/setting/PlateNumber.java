package com.mivitra.taxidriver.client.core.model.setting;

/**
 * One plate the driver may choose, as getPlateByType sends it: {_id, plateNumber, isDefault,
 * type {name}}. Two plates are equal when their ids are.
 */
public class PlateNumber {
    private String _id;
    private String plateNumber;
    private boolean isDefault;
    private Type type;

    public PlateNumber() {
    }

    public PlateNumber(String _id) {
        this._id = _id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Type getType() {
        return type;
    }

    /**
     * Takes the stored vehicle type name.
     */
    public void setType(String name) {
        this.type = new Type(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlateNumber)) return false;
        PlateNumber other = (PlateNumber) o;
        return _id != null ? _id.equals(other._id) : other._id == null;
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    /**
     * The vehicle type the plate belongs to.
     */
    public static class Type {
        private String name;

        public Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
