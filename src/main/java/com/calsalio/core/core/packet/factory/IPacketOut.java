/*
 * Turns a packet object into the raw bytes returned by packetOut.
 */
package com.calsalio.core.core.packet.factory;

import java.io.Serializable;

public interface IPacketOut extends Serializable
{
    
    byte[] packetOut();
    
}
