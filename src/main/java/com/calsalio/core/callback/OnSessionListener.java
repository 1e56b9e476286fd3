/*
 * Serializable listener told when the gateway link connects, or disconnects with a message.
 */
package com.calsalio.core.callback;

import java.io.Serializable;

/**
 * -网关链接与断开通知
 */
public interface OnSessionListener extends Serializable {
    void connected();

    void disconnect(String msg);
}
