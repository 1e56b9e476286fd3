package com.calsalio.core.core;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.core.base.BaseThread;
import com.calsalio.core.model.PacketBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One TCP link to a server: it connects when made, then hands each read to dispatch. A link lost
 * without close() is reported to HeTCoreServiceManager through DataIssue.
 */
public class TcpThread extends BaseThread {
    private static final int CONNECT_TIMEOUT = 5000;
    private final String ip;
    private final int port;
    private final Socket socket = new Socket();
    private final OutputStream out;

    public TcpThread(String ip, int port) throws IOException {
        this.ip = ip;
        this.port = port;
        socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
        out = socket.getOutputStream();
        setName("TcpThread-" + ip + ":" + port);
    }

    public void send(byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    @Override
    public void run() {
        String reason = "tcp disconnect " + ip + ":" + port;
        try {
            InputStream in = socket.getInputStream();
            int n;
            while (runnable && (n = in.read(buffer)) > 0) {
                PacketBuffer pb = new PacketBuffer(Arrays.copyOf(buffer, n));
                pb.setIp(ip);
                pb.setPort(port);
                synchronized (socket) {
                    if (runnable) dispatch(pb);
                }
            }
        } catch (IOException e) {
            reason = reason + ": " + e.getMessage();
        }
        if (runnable) {
            closeSocket();
            inQueue.offer(new Lost(reason));
        }
    }

    /**
     * The loss of this link, queued behind the frames it read, so that DataIssue hands it on after
     * them: a reply read before the loss can't undo the login that the loss starts.
     */
    public class Lost extends PacketBuffer {
        private final String reason;

        Lost(String reason) {
            super(reason.getBytes());
            this.reason = reason;
        }

        public void report() {
            HeTCoreServiceManager.getInstance().onTcpLost(TcpThread.this, reason);
        }
    }

    /**
     * Closes this link alone and does not wait for its reader. The frames it read that DataIssue
     * has not handed on yet are dropped: they answer requests given up with the link.
     */
    @Override
    public void close() {
        synchronized (socket) {
            runnable = false;
            inQueue.removeIf(frame -> ip.equals(frame.getIp()) && frame.getPort() == port);
        }
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
