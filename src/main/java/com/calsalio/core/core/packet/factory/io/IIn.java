/*
 * Adds to packet reading the steps of handling a buffer: checking and parsing the header,
 * extracting the body, parsing the tail, and converting the result to a model object.
 */
package com.calsalio.core.core.packet.factory.io;

import com.calsalio.core.core.packet.PacketParseException;
import com.calsalio.core.core.packet.factory.IPacketIn;

import java.nio.ByteBuffer;

public interface IIn extends IPacketIn
{
    /**
     * 校验head头部包 
     * @param packetBuffer
     * @throws Exception 
     */
    public boolean validateHeader(ByteBuffer packetBuffer) throws Exception ;
    
    /**
     *  把当前Packet buffer转换成Packet 模型
     */
    public Object toPacketModel();
    
    
    /**
     *  解析包头
     */
    public void parseHeader(ByteBuffer packetBuffer) throws PacketParseException; 
    
    /**
     * Receives the body buffer together with a length and returns a byte array, signalling bad
     * input with PacketParseException.
     */
    public byte[] calcBody(ByteBuffer packetBody ,int bodyLen)throws PacketParseException; 

    /**
     *  解析包尾
     */
    public void parseTail(ByteBuffer packetTail) throws PacketParseException; 
}
