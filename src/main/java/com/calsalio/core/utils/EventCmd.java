package com.calsalio.core.utils;

/**
 * 事件常量定义
 *
 */

public class EventCmd {
    /**
     * 获取业务服务器地址事件
     */
    public static final int EVENT_MSG_GET_BIZ_SERVER = 0x01;

    /**
     * 验证请求事件
     */
    public static final int EVENT_MSG_AUTH_ID_SERVER_ = 0x02;
    /**
     * 验证设备事件(服务器验证设备)
     */
    public static final int EVENT_MSG_AUTH_DEVICE_SERVER = 0x03;


    /**
     * Tcp连接事件
     */
    public static final int EVENT_MSG_TCP_CONNECTED = 0x04;

    /**
     * Tcp未连接
     */
    public static final int EVENT_MSG_TCP_DISCONNECTED = 0x05;
}
