/*
 * Holds one frame's header fields, body and JSON as mutable fields with plain accessors; nothing
 * here validates values or keeps body and json in step, so whoever fills the model is responsible
 * for that.
 */
package com.calsalio.core.model;

import com.calsalio.core.utils.ByteUtils;

/**
 * One frame as fields. The body is the protocol-encoded data; json is the same data before encoding
 * (sending) or after decoding (receiving).
 */
public class PacketModel {
    /**
     * Starts as 0x5A, the start byte of the frames ByteUtils reads, in which the command sits at
     * offset 5.
     */
    private byte packetStart = 0x5A;
    private byte protocolType;
    /**
     * A short, so commands above 0x7FFF are negative here; toString's %04x still prints them as
     * four unsigned hex digits, e.g. (short) 0x8001 as 8001.
     */
    private short command;
    /**
     * Held as an int although ByteUtils.calcFrameNumber hands out shorts, so a wrapped, negative
     * frame number stays negative here.
     */
    private int frameSN;
    private int brandId;
    private int deviceType;
    private int deviceSubType;
    private int deviceNumber;
    private String deviceMac;
    private byte[] body;
    private String json;
    private DeviceModel deviceInfo;

    public byte getPacketStart() {
        return packetStart;
    }

    public void setPacketStart(byte packetStart) {
        this.packetStart = packetStart;
    }

    public byte getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(byte protocolType) {
        this.protocolType = protocolType;
    }

    public short getCommand() {
        return command;
    }

    public void setCommand(short command) {
        this.command = command;
    }

    public int getFrameSN() {
        return frameSN;
    }

    public void setFrameSN(int frameSN) {
        this.frameSN = frameSN;
    }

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

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Keeps the caller's array itself, without copying.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public DeviceModel getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceModel deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public String toString() {
        // A null body prints as an empty string, because ByteUtils.toHexString returns "" for
        // null; a null json prints as null.
        return "PacketModel{command=0x" + String.format("%04x", command) + ", frameSN=" + frameSN
                + ", mac=" + deviceMac + ", body=" + ByteUtils.toHexString(body) + ", json=" + json + '}';
    }
}
