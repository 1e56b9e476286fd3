package com.calsalio.core.core.packet.factory;

import com.calsalio.core.core.packet.PacketParseException;

import java.io.Serializable;

/**
 * 把原始报文转成对应的包模版
 */
public interface IPacketIn extends Serializable
{
    /**
     * 报文读取
     * 
     * @throws PacketParseException
     */
    void packetIn() throws PacketParseException;
}
