package com.mivitra.taxidriver.client.core.model.user;

/**
 * One way the fleet takes payment: type "cash" or "credit", and for cards the gateway that
 * charges them.
 */
public class PaymentMethod {
    private String type;
    private String gateway;
    private boolean isActive;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
