package com.calsalio.core.core.packet;

import com.calsalio.core.core.packet.factory.IPacketIn;
import com.calsalio.core.core.packet.factory.manager.IPacketManager;
import com.calsalio.core.core.packet.factory.manager.IPacketVersionManager;
import com.calsalio.core.core.packet.factory.manager.OpenPacketVersionManager;
import com.calsalio.core.model.PacketModel;

/**
 * Frames to and from PacketModels, through the manager of the packet's version.
 */
public class PacketUtils {
    private static final IPacketVersionManager versionManager = new OpenPacketVersionManager();

    /**
     * The frame bytes of packet; null when no manager knows its start byte.
     */
    public static byte[] out(PacketModel packet) {
        IPacketManager manager = versionManager.createVersion(packet);
        return manager == null ? null : manager.createOut().packetOut();
    }

    /**
     * The PacketModel of one whole, received frame.
     */
    public static PacketModel in(byte[] frame) throws PacketParseException {
        if (frame == null || frame.length == 0) {
            throw new PacketParseException("empty frame");
        }
        PacketModel packet = new PacketModel();
        packet.setPacketStart(frame[0]);
        packet.setBody(frame);
        IPacketManager manager = versionManager.createVersion(packet);
        if (manager == null) {
            throw new PacketParseException("no codec for start byte " + (frame[0] & 0xff));
        }
        IPacketIn in = manager.createIn();
        in.packetIn();
        return packet;
    }
}
