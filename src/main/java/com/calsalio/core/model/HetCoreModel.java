/*
 * Holds the device's identity as plain mutable fields, one getter and setter each, with no checks;
 * the tests fill one through the setters and hand it to HeTCoreServiceManager.start.
 */
package com.calsalio.core.model;

/**
 * The device's identity, filled by the app before the start. deviceMacAddr is 12 hex digits; body
 * is the configuration sent to the auth server in 0x0401.
 */
public class HetCoreModel {
    private int brandId;
    private int deviceType;
    private int deviceSubType;
    private int deviceNumber;
    /**
     * SdkJobsTest expects this text unchanged in the mac= field of the cloud's log lines, and the
     * setter stores it exactly as given.
     */
    private String deviceMacAddr;
    private String deviceCode;
    private int moduleType;
    /**
     * Kept as bytes here, while ServerModel carries a user key as a String.
     */
    private byte[] userKey;
    private byte[] body;

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(int deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getDeviceMacAddr() {
        return deviceMacAddr;
    }

    public void setDeviceMacAddr(String deviceMacAddr) {
        this.deviceMacAddr = deviceMacAddr;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    public byte[] getUserKey() {
        return userKey;
    }

    public void setUserKey(byte[] userKey) {
        this.userKey = userKey;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Stores the caller's array itself, as setUserKey does, so later changes to that array show
     * through getBody.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }
}
