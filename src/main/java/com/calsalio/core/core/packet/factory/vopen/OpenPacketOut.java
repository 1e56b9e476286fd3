package com.calsalio.core.core.packet.factory.vopen;

import com.calsalio.core.core.packet.factory.io.IOut;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * Writes a PacketModel as a 0x5A frame: a 33-byte head, the body and a CRC-16/MODBUS of all that
 * comes before it. Every integer is big-endian.
 */
public class OpenPacketOut implements IOut {
    /**
     * Bytes before the body; with the two CRC bytes the frame is 35 bytes longer than its body.
     */
    static final int HEAD_LEN = 33;
    static final int RESERVED_LEN = 9;

    private final PacketModel packet;

    public OpenPacketOut(PacketModel packet) {
        this.packet = packet;
    }

    @Override
    public byte[] packetOut() {
        byte[] body = packet.getBody();
        ByteBuffer buf = ByteBuffer.allocate(HEAD_LEN + (body == null ? 0 : body.length) + 2);
        putHead(buf);
        fill(buf);
        putBody(buf);
        putCRC(buf);
        return buf.array();
    }

    /**
     * Start byte, length (frame length less one), version 0, protocol type, command, frame SN,
     * brand id, MAC, device type, sub type and number. The frame SN is the deviceInfo's when the
     * packet has one, so a reply repeats the SN of its request.
     */
    @Override
    public void putHead(ByteBuffer bufout) {
        int frameSN = packet.getDeviceInfo() != null ? packet.getDeviceInfo().getFrameSN() : packet.getFrameSN();
        bufout.put(packet.getPacketStart());
        bufout.putShort((short) (bufout.capacity() - 1));
        bufout.put((byte) 0);
        bufout.put(packet.getProtocolType());
        bufout.putShort(packet.getCommand());
        bufout.putShort((short) frameSN);
        bufout.putInt(packet.getBrandId());
        bufout.put(macBytes(packet.getDeviceMac()));
        bufout.putShort((short) packet.getDeviceType());
        bufout.put((byte) packet.getDeviceSubType());
        bufout.putShort((short) packet.getDeviceNumber());
    }

    @Override
    public void putBody(ByteBuffer bufout) {
        if (packet.getBody() != null) {
            bufout.put(packet.getBody());
        }
    }

    @Override
    public void putCRC(ByteBuffer bufout) {
        bufout.putShort((short) ByteUtils.calcCRC16(bufout.array(), bufout.position()));
    }

    /**
     * The reserved head bytes, all zero.
     */
    @Override
    public void fill(ByteBuffer bufout) {
        bufout.put(new byte[RESERVED_LEN]);
    }

    /**
     * Six bytes from the MAC's hex digits; separators are skipped and missing digits stay zero.
     */
    static byte[] macBytes(String mac) {
        byte[] out = new byte[6];
        if (mac != null) {
            String hex = mac.replaceAll("[^0-9A-Fa-f]", "");
            for (int i = 0; i < out.length && 2 * i + 2 <= hex.length(); i++) {
                out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        }
        return out;
    }
}
