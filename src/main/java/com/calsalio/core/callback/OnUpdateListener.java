/*
 * Generic listener that receives an updated device configuration of type T.
 */
package com.calsalio.core.callback;

/**
 * Description 更新设备配置
 */
public interface OnUpdateListener<T> {
    void onUpdateConfig(T obi);
}
