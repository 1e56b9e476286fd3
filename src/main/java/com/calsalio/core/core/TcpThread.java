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
 * without close() is reported to HeTCoreServiceManager.
 */
public class TcpThread extends BaseThread {
    private static final int CONNECT_TIMEOUT = 5000;
    private final String ip;
    private final int port;
    private final Socket socket = new Socket();
    private final OutputStream out;
    private volatile boolean closed = false;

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
            while (runnable && !closed && (n = in.read(buffer)) > 0) {
                PacketBuffer pb = new PacketBuffer(Arrays.copyOf(buffer, n));
                pb.setIp(ip);
                pb.setPort(port);
                dispatch(pb);
            }
        } catch (IOException e) {
            reason = reason + ": " + e.getMessage();
        }
        if (!closed) {
            close();
            HeTCoreServiceManager.getInstance().onTcpLost(this, reason);
        }
    }

    /**
     * Closes this link alone and does not wait for its reader.
     */
    @Override
    public void close() {
        closed = true;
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
