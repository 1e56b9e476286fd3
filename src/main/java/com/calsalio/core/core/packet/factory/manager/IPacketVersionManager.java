/*
 * Chooses an IPacketManager implementation for a given packet model.
 */
package com.calsalio.core.core.packet.factory.manager;

import com.calsalio.core.model.PacketModel;

/**
 * protocoltype -> version -> PacketManager
 * 
 */
public interface IPacketVersionManager
{
    IPacketManager createVersion(PacketModel packets);
}
