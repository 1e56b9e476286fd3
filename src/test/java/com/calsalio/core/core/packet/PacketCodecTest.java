/*
 * Checks the frame codec from both ends: GenerateOpenPacket.encode builds a frame that
 * PacketUtils.in parses back, a reply goes out through PacketUtils.out and in again, and broken
 * frames must throw PacketParseException.
 */
package com.calsalio.core.core.packet;

import com.calsalio.core.core.packet.factory.vopen.GenerateOpenPacket;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    @Test
    public void encodedFrameDecodesToTheSameFields() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        // A negative frame SN and a brand id above 65535 check that sign and width survive the
        // round trip, and the MAC goes in upper case but comes back lower case.
        byte[] frame = GenerateOpenPacket.encode((short) 0x0105, 1, "ACCF2356BDC8", (short) -2, 70000, 11, 3, 9, body);

        // 33 header bytes plus 2 CRC bytes wrap the body, so 5 body bytes give 40, and the length
        // field at bytes 1 and 2 holds 39.
        assertEquals(35 + body.length, frame.length);
        assertEquals(frame.length - 1, ByteUtils.getDataLength(frame[1], frame[2]));
        assertTrue(ByteUtils.checkCRC16(frame));
        PacketModel p = PacketUtils.in(frame);
        assertEquals((short) 0x0105, p.getCommand());
        assertEquals(1, p.getProtocolType());
        assertEquals(-2, p.getFrameSN());
        assertEquals(-2, p.getDeviceInfo().getFrameSN());
        assertEquals(70000, p.getBrandId());
        assertEquals("accf2356bdc8", p.getDeviceMac());
        assertEquals(11, p.getDeviceType());
        assertEquals(3, p.getDeviceSubType());
        assertEquals(9, p.getDeviceNumber());
        assertArrayEquals(body, p.getBody());
    }

    @Test
    public void frameOfAReplyCarriesTheDeviceInfosFrameSN() throws Exception {
        PacketModel request = PacketUtils.in(GenerateOpenPacket.encode((short) 0x0104, 1, "accf2356bdc8", (short) 77, 2, 11, 3, 9, null));
        PacketModel reply = new PacketModel();
        reply.setCommand((short) 0x0204);
        reply.setFrameSN(5);
        // The reply's own frame SN is 5, yet the frame carries 77 from the request's device info.
        reply.setDeviceInfo(request.getDeviceInfo());

        assertEquals(77, PacketUtils.in(PacketUtils.out(reply)).getFrameSN());
    }

    @Test
    public void damagedFramesAreRejected() {
        byte[] frame = GenerateOpenPacket.encode((short) 0x0105, 1, "accf2356bdc8", (short) 1, 2, 11, 3, 9, new byte[]{7});
        byte[] badCrc = frame.clone();
        // Byte 33 is the only body byte, so flipping its low bit leaves the CRC wrong.
        badCrc[33] ^= 1;
        byte[] notStart = frame.clone();
        notStart[0] = 0x5B;
        // A frame one byte short and an empty array must fail as well.
        for (byte[] bad : Arrays.asList(badCrc, notStart, Arrays.copyOf(frame, frame.length - 1), new byte[0])) {
            try {
                PacketUtils.in(bad);
                fail("decoded " + ByteUtils.toHexString(bad));
            } catch (PacketParseException expected) {
            }
        }
    }
}
