package com.calsalio.core.core.packet.factory.manager;

import com.calsalio.core.model.PacketModel;

/**
 * Only the 0x5A frames, version 0, are known; any other start byte has no manager.
 */
public class OpenPacketVersionManager implements IPacketVersionManager {

    @Override
    public IPacketManager createVersion(PacketModel packets) {
        if (packets != null && packets.getPacketStart() == 0x5A) {
            return new OpenPacketManager(packets);
        }
        return null;
    }
}
