package com.calsalio.core;

import android.content.Context;

import com.calsalio.core.callback.IRecevie;
import com.calsalio.core.callback.OnDataTransforListener;
import com.calsalio.core.callback.OnSessionListener;
import com.calsalio.core.core.DataIssue;
import com.calsalio.core.core.TcpThread;
import com.calsalio.core.core.UdpThread;
import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.https.HetHttpApi;
import com.calsalio.core.core.packet.PacketParseException;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.core.protocol.ProtocolManager;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

import java.io.IOException;
import java.net.SocketException;

/**
 * The SDK's start and transport. start() wires the received frames into Logic, opens the discovery
 * port, downloads the protocol and begins the login; the logics send through the TCP and UDP
 * methods here.
 */
public class HeTCoreServiceManager implements IRecevie {
    private static final long PROTOCOL_RETRY = 10000L;
    private static volatile HeTCoreServiceManager instance = null;

    private DataIssue dataIssue;
    private UdpThread udpThread;
    private volatile TcpThread tcpThread;
    private Thread protocolThread;
    private OnSessionListener onSessionListener;
    private OnDataTransforListener onDataTransforListener;
    private int heartBeatCycle = 5000;

    public static HeTCoreServiceManager getInstance() {
        if (instance == null) {
            synchronized (HeTCoreServiceManager.class) {
                if (instance == null) {
                    instance = new HeTCoreServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the SDK for the device in model; AppInfo must be set before. Push data through Logic
     * once Logic.getInstance().isReady().
     */
    public synchronized void start(Context context, HetCoreModel model) {
        BaseLogic.hetCoreModel = model;
        HetHttpApi.getInstance().setContext(context);
        DataIssue.setCallback(this);
        if (dataIssue == null) {
            dataIssue = new DataIssue();
            dataIssue.start();
        }
        if (udpThread == null) {
            try {
                udpThread = new UdpThread(AppInfo.udpPort);
                udpThread.start();
            } catch (SocketException e) {
                Logc.e("discovery is off, udp port " + AppInfo.udpPort + ": " + e.getMessage());
            }
        }
        Logic.getInstance().launchDiscoverserve();
        loadProtocol(model.getDeviceCode());
        Logic.getInstance().getLogic(false).startLogic(context);
    }

    /**
     * Downloads the protocol, retrying every 10 s, then marks it ready.
     */
    private void loadProtocol(final String deviceCode) {
        if (protocolThread != null) return;
        protocolThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (HetHttpApi.getInstance().getProtocol(deviceCode)) break;
                    } catch (Exception e) {
                        Logc.e("getProtocol failed: " + e.getMessage());
                    }
                    try {
                        Thread.sleep(PROTOCOL_RETRY);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Logic.getInstance().setProtocolReady(true);
                protocolThread = null;
            }
        }, "protocol" + Utils.getCurTime());
        protocolThread.start();
    }

    public void setOnSessionListener(OnSessionListener listener) {
        this.onSessionListener = listener;
    }

    public void setOnDataTransforListener(OnDataTransforListener listener) {
        this.onDataTransforListener = listener;
    }

    /**
     * A frame from DataIssue: decoded, its body turned into JSON where the protocol knows the
     * command, and handed to the logics. A lost TCP link comes the same way and is reported.
     */
    @Override
    public void onRecevie(PacketBuffer packetBuffer) {
        if (packetBuffer instanceof TcpThread.Lost) {
            ((TcpThread.Lost) packetBuffer).report();
            return;
        }
        try {
            PacketModel packet = PacketUtils.in(packetBuffer.getData());
            String json = ProtocolManager.getInstance().decode(packet);
            if (json != null) {
                packet.setJson(json);
            }
            Logic.getInstance().dispatch(packet);
        } catch (PacketParseException e) {
            Logc.e(e.getMessage());
        }
    }

    /**
     * Replaces the TCP link with one to the buffer's address, then sends the buffer on it.
     */
    public void openAndSendTcp(PacketBuffer pBuffer) throws IOException {
        TcpThread link;
        synchronized (this) {
            closeTcp();
            link = new TcpThread(pBuffer.getIp(), pBuffer.getPort());
            tcpThread = link;
            link.start();
        }
        Logic.getInstance().post(EventCmd.EVENT_MSG_TCP_CONNECTED, link.toString());
        if (onSessionListener != null) {
            onSessionListener.connected();
        }
        sendTcp(pBuffer);
    }

    public void sendTcp(PacketBuffer pBuffer) throws IOException {
        TcpThread link = tcpThread;
        if (link == null) {
            throw new IOException("tcp is not connected");
        }
        OnDataTransforListener listener = onDataTransforListener;
        if (listener != null) {
            listener.onSendBefore(pBuffer);
        }
        link.send(pBuffer.getData());
        if (listener != null) {
            listener.onSendAfter(pBuffer);
        }
    }

    public void sendUdp(PacketBuffer pBuffer) throws IOException {
        if (udpThread == null) {
            throw new IOException("udp is not open");
        }
        udpThread.send(pBuffer);
    }

    /**
     * Closes the TCP link without a disconnect event and without waiting for its reader.
     */
    public synchronized void closeTcp() {
        if (tcpThread != null) {
            tcpThread.close();
            tcpThread = null;
        }
    }

    /**
     * Called through DataIssue for a TCP link that was lost, after the frames it read; a link
     * already replaced is not reported. The app hears of the loss before the logics, which log
     * back in.
     */
    public void onTcpLost(TcpThread link, String msg) {
        synchronized (this) {
            if (tcpThread != link) return;
            tcpThread = null;
        }
        if (onSessionListener != null) {
            onSessionListener.disconnect(msg);
        }
        Logic.getInstance().post(EventCmd.EVENT_MSG_TCP_DISCONNECTED, msg);
    }

    public void saveHeartBeatCycle(int cycle) {
        this.heartBeatCycle = cycle;
    }

    public int getHeartBeatCycle() {
        return heartBeatCycle;
    }
}
