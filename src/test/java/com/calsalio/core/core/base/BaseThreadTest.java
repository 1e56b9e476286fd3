/*
 * Tests how BaseThread.checkData cuts a byte stream into frames. Reads that are split, joined,
 * preceded by junk or carrying a bad CRC or length are fed in, and the frames posted to the static
 * inQueue are compared with those GenerateOpenPacket built. The last test checks that closing one
 * thread leaves a UDP thread started afterwards running.
 */
package com.calsalio.core.core.base;

import com.calsalio.core.core.DataIssue;
import com.calsalio.core.core.UdpThread;
import com.calsalio.core.core.packet.factory.vopen.GenerateOpenPacket;
import com.calsalio.core.model.PacketBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BaseThreadTest {
    /**
     * An empty anonymous subclass is enough to reach checkData.
     */
    private final BaseThread reader = new BaseThread() {
    };
    private final byte[] one = frame(1, new byte[]{1, 2, 3});
    /**
     * Two frames that differ in frame number and in body size, three bytes against forty zero
     * bytes, so that a mix-up shows in the comparisons.
     */
    private final byte[] two = frame(2, new byte[40]);

    /**
     * inQueue is static and shared by every BaseThread, so without this frames from an earlier
     * test would be counted.
     */
    @Before
    public void emptyQueue() {
        BaseThread.inQueue.clear();
    }

    private static byte[] frame(int sn, byte[] body) {
        return GenerateOpenPacket.encode((short) 0x0105, 1, "accf2356bdc8", (short) sn, 2, 11, 3, 9, body);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    /**
     * Copies only getLength bytes, because a PacketBuffer's length can be narrower than its array.
     */
    private List<byte[]> received() {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (PacketBuffer pb : BaseThread.inQueue) {
            frames.add(Arrays.copyOf(pb.getData(), pb.getLength()));
        }
        return frames;
    }

    @Test
    public void frameSplitOverTwoReadsIsRebuilt() {
        // The first ten bytes hold no whole frame, so nothing is posted; the rest must then be
        // joined to them, which requires checkData to keep partial bytes between calls.
        reader.checkData(new PacketBuffer(Arrays.copyOf(one, 10)));
        assertEquals(0, received().size());
        reader.checkData(new PacketBuffer(Arrays.copyOfRange(one, 10, one.length)));
        assertEquals(1, received().size());
        assertArrayEquals(one, received().get(0));
    }

    @Test
    public void twoFramesInOneReadAreBothPosted() {
        reader.checkData(new PacketBuffer(concat(one, two)));
        List<byte[]> frames = received();
        assertEquals(2, frames.size());
        assertArrayEquals(one, frames.get(0));
        assertArrayEquals(two, frames.get(1));
    }

    @Test
    public void bytesBeforeTheStartAreSkipped() {
        // The three bytes before the 0x5A start byte must be skipped.
        reader.checkData(new PacketBuffer(concat(new byte[]{0, 0x11, 0x22}, one)));
        assertEquals(1, received().size());
        assertArrayEquals(one, received().get(0));
    }

    @Test
    public void frameWithAWrongCrcIsDroppedAndTheNextKept() {
        byte[] bad = one.clone();
        // Flipping the low bit of the last byte breaks the trailing CRC, which checkCRC16 reads
        // big-endian from the last two bytes.
        bad[bad.length - 1] ^= 1;
        reader.checkData(new PacketBuffer(concat(bad, two)));
        List<byte[]> frames = received();
        assertEquals(1, frames.size());
        assertArrayEquals(two, frames.get(0));
    }

    @Test
    public void frameWithALengthBelowTheHeaderIsDroppedAndTheNextReadKept() {
        byte[] bad = one.clone();
        // Bytes 1 and 2 now read as the length 10, combined big-endian as getDataLength does; the
        // frame must be dropped without swallowing the next read.
        bad[1] = 0;
        bad[2] = 10;
        reader.checkData(new PacketBuffer(bad));
        reader.checkData(new PacketBuffer(two));
        List<byte[]> frames = received();
        assertEquals(1, frames.size());
        assertArrayEquals(two, frames.get(0));
    }

    @Test
    public void closingOneThreadLeavesAThreadStartedLaterRunning() throws Exception {
        // A DataIssue is closed first; the UdpThread created after it, on a system-chosen port,
        // must still receive and post a datagram.
        new DataIssue().close();
        UdpThread udp = new UdpThread(0);
        udp.start();
        DatagramSocket sender = new DatagramSocket();
        sender.send(new DatagramPacket(one, one.length, InetAddress.getLoopbackAddress(), udp.datagramSocket.getLocalPort()));
        PacketBuffer got = BaseThread.inQueue.poll(5, TimeUnit.SECONDS);
        sender.close();
        udp.close();
        assertNotNull(got);
        // The whole data array, not only its first getLength bytes, must equal the sent frame.
        assertArrayEquals(one, got.getData());
    }
}
