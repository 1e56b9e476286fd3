/*
 * Answers discovery requests: a 0x0405 packet from a device gets this device's own 0x0305 packet
 * back over UDP. Packets with other commands are ignored.
 */
package com.calsalio.core.core.biz.device;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.utils.Logc;

public class DeviceDiscoverLogic extends BaseLogic {
    @Override
    public void startLogic(Object obj) {

    }

    /**
     * Builds the empty-body 0x0305 packet, or returns null when the base class gives no template.
     */
    public PacketBuffer getSelfData() {
        PacketModel p = getPacket();
        if (p != null) {
            p.setBody(null);
            p.setCommand((short) 0x0305);
            p.setProtocolType((byte) 1);
            return new PacketBuffer(PacketUtils.out(p));
        }
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null) return;
        if (data instanceof PacketModel) {
            PacketModel pModel = (PacketModel) data;
            if (pModel.getCommand() == 0x0405) {
                //来自设备端的请求信息
                try {
                    // A send failure is logged, not thrown out of update.
                    HeTCoreServiceManager.getInstance().sendUdp(getSelfData());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logc.e("send self error:" + e.getMessage());
                }
            } else if (pModel.getCommand() == 0x0200) {
            } else if (pModel.getCommand() == 0x0100) {
            }
        }
    }

}
