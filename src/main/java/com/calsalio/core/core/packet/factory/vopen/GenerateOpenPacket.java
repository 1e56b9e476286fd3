/*
 * Builds outgoing packet byte arrays by filling a PacketModel and passing it to PacketUtils.out.
 * encode takes every header field from its arguments. The monitor methods fill fixed sample values
 * or values from a HetCoreModel. The package methods stamp the start byte, command and protocol
 * type onto a caller's model and wrap the bytes in a PacketBuffer. Each packet filled here gets
 * start byte 0x5A, and commands are given in decimal that match the hex in the method names, for
 * example 1024 is 0x0400 and 261 is 0x0105.
 */
package com.calsalio.core.core.packet.factory.vopen;

import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.utils.ByteUtils;

/**
 * 用于SDK生成控制包
 */
public class GenerateOpenPacket
{
    
    /**
     * Prints the hex text of the fixed 0x0400 sample via ByteUtils.toHexString.
     */
    public static void main(String[] args)
    {
        System.out.println("0400:" + ByteUtils.toHexString(monitor0400()));
    }

    /**
     * protocolType is narrowed to a byte, so values above 127 turn negative and values above 255
     * wrap, for example 257 becomes 1. cmd and frameSN already arrive as shorts. A null body is
     * passed on unchanged, and how it is written is left to PacketUtils.out.
     */
    public static byte[] encode(short cmd, int protocolType, String mac, short frameSN, int brandId, int deviceType,
            int deviceSubType, int deviceNumber, byte[] body)
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setProtocolType((byte) protocolType);
        packet.setCommand(cmd);
        packet.setDeviceMac(mac);
        packet.setFrameSN(frameSN);
        packet.setBrandId(brandId);
        packet.setDeviceType(deviceType);
        packet.setDeviceSubType(deviceSubType);
        packet.setDeviceNumber(deviceNumber);
        packet.setBody(body);
        
        return PacketUtils.out(packet);
    }

    public static void encode(PacketModel packet){

    }
    
    /**
     * Not final, so code in this package that changes it alters every sample reading it:
     * monitor0400bak, monitor0402, monitor0401, monitor0408 and monitor0105.
     */
    static String defaultMacAddr = "accf2356bdc8";
    
    /**
     * Differs from monitor0400bak only in its MAC of repeated a characters, subtype 1 instead of 3
     * and device number 8 instead of 9.
     */
    public static byte[] monitor0400()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setProtocolType((byte) 0);
        packet.setCommand((short) 1024);
        packet.setDeviceMac("aaaaaaaaaaaa");
        packet.setFrameSN(1);
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x01);
        packet.setDeviceNumber(8);
        packet.setBody(null);
        
        return PacketUtils.out(packet);
        
    }
    /**
     * Same command 0x0400, protocol type 0, frame number 1 and null body as the fixed sample, but
     * with MAC, brand and device fields taken from the model. A null model throws
     * NullPointerException at the first getter.
     */
    public static byte[] monitor0400(HetCoreModel model)
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setProtocolType((byte) 0);
        packet.setCommand((short) 1024);
        packet.setDeviceMac(model.getDeviceMacAddr());
        packet.setFrameSN(1);
        packet.setBrandId(model.getBrandId());
        packet.setDeviceType(model.getDeviceType());
        packet.setDeviceSubType(model.getDeviceSubType());
        packet.setDeviceNumber(model.getDeviceNumber());
        packet.setBody(null);
        
        return PacketUtils.out(packet);
        
    }
    
    /**
     * Uses defaultMacAddr with subtype 3 and device number 9, the device values the later samples
     * share.
     */
    public static byte[] monitor0400bak()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setProtocolType((byte) 0);
        packet.setCommand((short) 1024);
        packet.setDeviceMac(defaultMacAddr);
        packet.setFrameSN(1);
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x03);
        packet.setDeviceNumber(9);
        packet.setBody(null);
        
        return PacketUtils.out(packet);
        
    }
    
    /**
     * Command 1026 is 0x0402; unlike the 0x0400 samples it uses protocol type 1 and frame number
     * 0.
     */
    public static byte[] monitor0402()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setCommand((short) 1026);
        packet.setProtocolType((byte) 0x01);
        packet.setDeviceMac(defaultMacAddr);
        packet.setFrameSN(0);
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x03);
        packet.setDeviceNumber(9);
        packet.setBody(null);
        
        return PacketUtils.out(packet);
    }

    /**
     * Changes the caller's model: the start byte, command 0x0402 and protocol type 1 are
     * overwritten, while all other fields, frame number and body included, are kept. A null model
     * gives null rather than an exception.
     */
    public static PacketBuffer package0402(PacketModel packet){
        if(packet == null){
            return null;
        }
        packet.setPacketStart((byte)0x5A);
        packet.setCommand((short)1026);
        packet.setProtocolType((byte)0x01);
        return new PacketBuffer(PacketUtils.out(packet));
    }

    /**
     * Works like package0402 but writes command 1025, which is 0x0401, and protocol type 0.
     */
    public static PacketBuffer package0401(PacketModel packet){
        if(packet == null){
            return null;
        }
        packet.setPacketStart((byte)0x5A);
        packet.setCommand((short)1025);
        packet.setProtocolType((byte)0x00);
        return new PacketBuffer(PacketUtils.out(packet));
    }


    /**
     * Command 0x0401 with protocol type 0, frame number 0 and a fixed body table.
     */
    public static byte[] monitor0401()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setCommand((short) 1025);
        packet.setProtocolType((byte) 0x00);
        packet.setDeviceMac(defaultMacAddr);
        packet.setFrameSN(0);
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x03);
        packet.setDeviceNumber(9);
        // The builder neither computes nor checks these bytes, so any edit here goes straight into
        // the packet body.
        byte[] body =
            new byte[] {
                0x30,
                0x64,
                0x31,
                0x31,
                0x30,
                0x66,
                0x34,
                0x32,
                0x62,
                0x64,
                0x39,
                0x62,
                0x34,
                0x39,
                0x33,
                0x65,
                0x39,
                0x39,
                0x39,
                0x36,
                0x35,
                0x63,
                0x66,
                0x66,
                0x33,
                0x66,
                0x34,
                0x63,
                0x37,
                0x35,
                0x38,
                0x31,
                0x34,
                0x30,
                0x45,
                0x46,
                0x31,
                0x32,
                0x33,
                0x35,
                0x36,
                0x32,
                0x44,
                0x34,
                0x31,
                0x34,
                0x32,
                0x33,
                0x38,
                0x41,
                0x38,
                0x39,
                0x44,
                0x35,
                0x37,
                0x43,
                0x41,
                0x36,
                0x46,
                0x41,
                0x39,
                0x46,
                0x30,
                0x31,
                0x01,
                0x00,
                0x01,
                0x10,
                0x00,
                0x00,
                0x4C,
                0x50,
                0x42,
                0x31,
                0x30,
                0x30,
                0x2D,
                0x31,
                0x2D,
                0x30,
                0x30,
                0x30,
                0x31,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x01,
                0x00,
                0x00,
                0x00,
                0x01,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x0B,
                0x03,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00};
        packet.setBody(body);
        
        return PacketUtils.out(packet);
        
    }
    
    /**
     * Command 1032 is 0x0408; the body is 16 zero bytes, because a new Java byte array starts
     * zeroed.
     */
    public static byte[] monitor0408()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setCommand((short) 1032);
        packet.setProtocolType((byte) 0x01);
        packet.setDeviceMac(defaultMacAddr);
        packet.setFrameSN(0);
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x03);
        packet.setDeviceNumber(9);
        packet.setBody(new byte[16]);
        
        return PacketUtils.out(packet);
        
    }
    
    /**
     * Command 261 is 0x0105; unlike the other samples, the frame number comes from
     * ByteUtils.calcFrameNumber instead of a constant.
     */
    public static byte[] monitor0105()
    {
        PacketModel packet = new PacketModel();
        packet.setPacketStart((byte) 0x5A);
        packet.setCommand((short) 261);
        packet.setProtocolType((byte) 0x01);
        packet.setDeviceMac(defaultMacAddr);
        packet.setFrameSN(ByteUtils.calcFrameNumber());
        packet.setBrandId(2);
        packet.setDeviceType(11);
        packet.setDeviceSubType(0x03);
        packet.setDeviceNumber(9);
        // Passed on unchanged. The (byte) casts are required because 0xff is the int 255, outside
        // the byte range, and the cast stores it as -1.
        packet.setBody(new byte[] {
            0x00,
            0x02,
            (byte) 0xff,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            (byte) 0xff,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x01,
            0x08,
            0x00,
            0x00,
            0x00,
            0x03,
            0x00,
            0x00,
            0x00,
            0x01,
            0x02,
            0x03,
            0x04,
            0x05,
            0x06,
            0x07,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,});
        
        return PacketUtils.out(packet);
        
    }
    
}
