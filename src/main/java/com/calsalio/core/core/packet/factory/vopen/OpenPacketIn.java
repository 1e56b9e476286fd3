/*
 * Decodes one received 0x5A frame in place. packetIn first checks the start byte and the length
 * field. It then reads the head into the packet and a new DeviceModel and swaps the packet's body
 * for the bytes between the head and the CRC. The CRC over the raw frame is checked last. Every
 * failure is thrown as PacketParseException, though by the time the CRC fails the model has
 * already been filled.
 */
package com.calsalio.core.core.packet.factory.vopen;

import com.calsalio.core.core.packet.PacketParseException;
import com.calsalio.core.core.packet.factory.io.IIn;
import com.calsalio.core.model.DeviceModel;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * Reads one whole 0x5A frame into a PacketModel. The raw frame arrives as the model's body and is
 * replaced by the frame's own body.
 */
public class OpenPacketIn implements IIn {
    private final PacketModel packet;
    /**
     * Holds the raw bytes, because packetIn replaces the packet's body with the frame's own body.
     */
    private final byte[] frame;

    public OpenPacketIn(PacketModel packet) {
        this.packet = packet;
        this.frame = packet.getBody();
    }

    @Override
    public void packetIn() throws PacketParseException {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        boolean valid;
        try {
            // An exception thrown while reading the length counts as an invalid frame.
            valid = validateHeader(buf);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw new PacketParseException("not a whole 0x5A frame: " + ByteUtils.toHexString(frame));
        }
        parseHeader(buf);
        // The body is what lies between the 33-byte head and the 2 CRC bytes, so a 40-byte frame
        // has a 5-byte body.
        packet.setBody(calcBody(buf, frame.length - OpenPacketOut.HEAD_LEN - 2));
        parseTail(buf);
    }

    /**
     * True when the buffer starts with 0x5A and its length field covers exactly the buffer.
     */
    @Override
    public boolean validateHeader(ByteBuffer packetBuffer) throws Exception {
        int len = packetBuffer.remaining();
        return len >= OpenPacketOut.HEAD_LEN + 2 && packetBuffer.get(0) == 0x5A
                && ByteUtils.getDataLength(packetBuffer.get(1), packetBuffer.get(2)) + 1 == len;
    }

    @Override
    public Object toPacketModel() {
        return packet;
    }

    /**
     * Fills the model and its DeviceModel from the head; the frame SN is read as a signed short.
     */
    @Override
    public void parseHeader(ByteBuffer packetBuffer) throws PacketParseException {
        packet.setPacketStart(packetBuffer.get());
        // Skips the length field, which validateHeader has already matched, and then the version
        // byte.
        packetBuffer.getShort();
        packetBuffer.get();
        packet.setProtocolType(packetBuffer.get());
        packet.setCommand(packetBuffer.getShort());
        // A frame SN of 0xFFFF is stored as -1, and OpenPacketOut casts it back to the same two
        // bytes.
        packet.setFrameSN(packetBuffer.getShort());
        packet.setBrandId(packetBuffer.getInt());
        // getMacAddr reads from the raw frame at the buffer's position, so the position has to be
        // moved past the six MAC bytes by hand.
        packet.setDeviceMac(ByteUtils.getMacAddr(frame, packetBuffer.position()));
        packetBuffer.position(packetBuffer.position() + 6);
        packet.setDeviceType(packetBuffer.getShort() & 0xffff);
        packet.setDeviceSubType(packetBuffer.get() & 0xff);
        packet.setDeviceNumber(packetBuffer.getShort() & 0xffff);
        // The fields read up to here take 24 bytes, so this jumps over the 9 reserved bytes to the
        // body.
        packetBuffer.position(OpenPacketOut.HEAD_LEN);

        DeviceModel device = new DeviceModel();
        device.setFrameSN(packet.getFrameSN());
        device.setDeviceMac(packet.getDeviceMac());
        packet.setDeviceInfo(device);
    }

    @Override
    public byte[] calcBody(ByteBuffer packetBody, int bodyLen) throws PacketParseException {
        // After the head, the buffer must still hold the body and the two CRC bytes.
        if (bodyLen < 0 || packetBody.remaining() < bodyLen + 2) {
            throw new PacketParseException("body of " + bodyLen + " bytes does not fit the frame");
        }
        byte[] body = new byte[bodyLen];
        packetBody.get(body);
        return body;
    }

    @Override
    public void parseTail(ByteBuffer packetTail) throws PacketParseException {
        if (!ByteUtils.checkCRC16(frame)) {
            throw new PacketParseException("CRC mismatch: " + ByteUtils.toHexString(frame));
        }
    }
}
