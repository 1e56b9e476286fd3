/*
 * Binds one PacketModel to a fresh encoder or decoder on each call. Both work on that same model:
 * decoding writes into it, and encoding reads from it.
 */
package com.calsalio.core.core.packet.factory.manager;

import com.calsalio.core.core.packet.factory.IPacketIn;
import com.calsalio.core.core.packet.factory.IPacketOut;
import com.calsalio.core.core.packet.factory.vopen.OpenPacketIn;
import com.calsalio.core.core.packet.factory.vopen.OpenPacketOut;
import com.calsalio.core.model.PacketModel;

/**
 * Encoder and decoder of the 0x5A frames, version 0, for one packet.
 */
public class OpenPacketManager implements IPacketManager {
    private final PacketModel packet;

    public OpenPacketManager(PacketModel packet) {
        this.packet = packet;
    }

    @Override
    public IPacketOut createOut() {
        return new OpenPacketOut(packet);
    }

    @Override
    public IPacketIn createIn() {
        return new OpenPacketIn(packet);
    }
}
