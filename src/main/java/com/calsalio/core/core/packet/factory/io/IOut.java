/*
 * Splits writing an outgoing packet into head, body, CRC and fill steps, each writing into a
 * shared ByteBuffer.
 */
package com.calsalio.core.core.packet.factory.io;

import com.calsalio.core.core.packet.factory.IPacketOut;

import java.nio.ByteBuffer;

public interface IOut extends IPacketOut
{

    public void putHead(ByteBuffer bufout);
    
    public void putBody(ByteBuffer bufout);
    
    public void putCRC(ByteBuffer bufout);
    
    public void fill(ByteBuffer bufout);
    
}
