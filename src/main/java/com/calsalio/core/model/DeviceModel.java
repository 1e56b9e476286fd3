package com.calsalio.core.model;

/**
 * The device fields of a received frame. A packet that carries one is encoded with its frame SN,
 * which is how a reply repeats the SN of its request.
 */
public class DeviceModel {
    private int frameSN;
    private String deviceMac;

    public int getFrameSN() {
        return frameSN;
    }

    public void setFrameSN(int frameSN) {
        this.frameSN = frameSN;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
