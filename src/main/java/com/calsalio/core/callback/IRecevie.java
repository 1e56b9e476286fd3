/*
 * Receives each packet buffer the dispatch thread hands up after unpacking.
 */
package com.calsalio.core.callback;

import com.calsalio.core.model.PacketBuffer;

/**
 * @desc 获取数据回调
 */
public interface IRecevie {
    void onRecevie(PacketBuffer packetBuffer);
}
