/*
 * Factory that creates an outgoing packet writer and an incoming packet reader on request.
 */
package com.calsalio.core.core.packet.factory.manager;

import com.calsalio.core.core.packet.factory.IPacketIn;
import com.calsalio.core.core.packet.factory.IPacketOut;

import java.io.Serializable;

public interface IPacketManager extends Serializable
{
    IPacketOut createOut();
    
    IPacketIn createIn();
}
