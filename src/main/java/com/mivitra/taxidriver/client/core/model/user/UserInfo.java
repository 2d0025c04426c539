package com.mivitra.taxidriver.client.core.model.user;

/**
 * The driver's account, as the server sends it (register's "info", getDriverInfo's "userInfo")
 * and as UserInfoDB keeps it. The password and device token are the ones the driver signed in
 * with; they are sent again by ServiceUtil.getJSONAuthorise.
 */
public class UserInfo {
    private String userId;
    private String firstName;
    private String lastName;
    private String phone;
    private String password;
    private String email;
    private String avatar;
    private String deviceToken;
    private String fleetId;
    /**
     * Whether the driver has accepted the licence agreement.
     */
    private boolean agreement;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public boolean isAgreement() {
        return agreement;
    }
}
