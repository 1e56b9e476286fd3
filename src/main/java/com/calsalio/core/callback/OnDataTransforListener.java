/*
 * Listener with two hooks taking a sent object: before and after sending.
 */
package com.calsalio.core.callback;

/**
 * -数据发送前后处理监听
 *
 */
public interface OnDataTransforListener {
    void onSendBefore(Object obi);
    void onSendAfter(Object obi);
}
