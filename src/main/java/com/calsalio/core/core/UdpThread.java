/*
 * Binds a UDP socket with broadcast enabled, then reads datagrams in a loop on its own thread and
 * hands each one to dispatch, tagged with the sender's address and port. send uses the same
 * socket, so answers leave from the listening port.
 */
package com.calsalio.core.core;

import com.calsalio.core.AppInfo;
import com.calsalio.core.core.base.BaseThread;
import com.calsalio.core.model.PacketBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Listens for discovery on a UDP port and sends the answers from it.
 */
public class UdpThread extends BaseThread {

    public UdpThread(int port) throws SocketException {
        datagramSocket = new DatagramSocket(port);
        datagramSocket.setBroadcast(true);
        setName("UdpThread-" + port);
    }

    /**
     * Sends to the buffer's address, or to AppInfo's discovery reply address when it has none.
     */
    public void send(PacketBuffer pb) throws IOException {
        // The host and port fall back separately. A buffer with an IP but port 0 goes to that IP
        // at udpReplyPort.
        String ip = pb.getIp() != null ? pb.getIp() : AppInfo.udpReplyHost;
        int port = pb.getPort() > 0 ? pb.getPort() : AppInfo.udpReplyPort;
        datagramSocket.send(new DatagramPacket(pb.getData(), pb.getData().length, InetAddress.getByName(ip), port));
    }

    @Override
    public void run() {
        while (runnable && !datagramSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                datagramSocket.receive(packet);
            } catch (IOException e) {
                // A failed receive is skipped. The loop ends once the socket is closed or runnable
                // is cleared.
                continue;
            }
            // Copied to the datagram's length because the next receive writes into the same
            // buffer.
            PacketBuffer pb = new PacketBuffer(Arrays.copyOf(buffer, packet.getLength()));
            pb.setIp(packet.getAddress().getHostAddress());
            pb.setPort(packet.getPort());
            dispatch(pb);
        }
    }
}
