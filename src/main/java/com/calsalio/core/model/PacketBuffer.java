package com.calsalio.core.model;

import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.utils.ByteUtils;

/**
 * Raw bytes read from or written to a socket, with the peer address and the listener of the send.
 */
public class PacketBuffer {
    private byte[] data;
    private int length;
    private String ip;
    private int port;
    private OnTransListener listener;

    public PacketBuffer() {
    }

    public PacketBuffer(byte[] data) {
        setData(data);
    }

    public PacketBuffer(byte[] data, OnTransListener listener) {
        this(data);
        this.listener = listener;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Also sets the length to the whole array; setLength narrows it afterwards.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.length = data == null ? 0 : data.length;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public OnTransListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "PacketBuffer{" + ip + ":" + port + ", length=" + length + ", data=" + ByteUtils.toHexString(data) + '}';
    }
}
