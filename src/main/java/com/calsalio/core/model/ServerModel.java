package com.calsalio.core.model;

/**
 * A server address; the bind-config reply also carries the device's user key.
 */
public class ServerModel {
    private String ip;
    private int port;
    private String userKey;

    public ServerModel(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserKey() {
        return userKey;
    }

    @Override
    public String toString() {
        return "ServerModel{" + ip + ":" + port + ", userKey=" + userKey + '}';
    }
}
