/*
 * Runs the device's authentication handshake as a state machine on one background loop: an HTTP
 * lookup of an auth server, a key request to it, repeated 0x0401 config uploads, then stop. The
 * loop, startLogic, release and the update callback share the step field and the lock monitor.
 * step() changes the state and wakes the loop; otherwise the loop re-runs the current step every
 * 10 seconds. Server replies arriving through update drive the transitions: 0x0202 moves to the
 * config upload and stores the server's cycles, and 0x0201 ends the loop, hands on the business
 * server and marks authentication ready.
 */
package com.calsalio.core.core.biz.auth;

import android.content.Context;
import android.text.TextUtils;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.https.HetHttpApi;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.model.EventData;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.model.ServerModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.utils.ByteUtils;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

public class AuthServerLogic extends BaseLogic {
    /**
     * Zero-length array used only as a monitor. The loop holds it for its whole run except while
     * waiting, and step() notifies through it.
     */
    private byte[] lock = new byte[0];
    /**
     * Non-null while a loop runs. The OVER case and release both set it back to null so that
     * startThread can build a new loop.
     */
    private Thread authThread = null;
    private AuthStep step = AuthStep.GETAUTHSERVER;

    /**
     * Only one loop exists per instance. While it runs, a later call only resets step to
     * GETAUTHSERVER and wakes it; once it has ended, a later call subscribes again and starts a
     * new loop.
     */
    private void startThread() {
        if (authThread == null) {
            Logic.getInstance().addObserver(this);
            this.authThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while (true) {
                            // Each pass runs the action for the current step once. An action that
                            // fails leaves step unchanged, so it is retried after the wait below.
                            switch (step) {
                                case GETAUTHSERVER:
                                    httpsGetAuthServer();
                                    break;
                                case REQUESTAUTHKEY:
                                    Logc.i("uuu.发送认证帧:0402");
                                    Logc.i("uuu.开始认证服务器请求加密 " + authServer.getIp() + ":" + authServer.getPort());
                                    requestAuthKey(authServer.getIp(), authServer.getPort());
                                    break;
                                case UPLOADCONFIG:
                                    System.out.println("uuu.上传配置参数:0401");
                                    uploadThreadStart();
                                    break;
                                case OVER:
                                    authThread = null;
                                    return;
                            }
                            try {
                                // Returns after 10 seconds, or earlier when step() notifies. A
                                // step changed without step(), as in uploadThreadStart, is only
                                // acted on after the full timeout.
                                lock.wait(10000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "authThread" + Utils.getCurTime());
            this.authThread.start();
        } else {
            step(AuthStep.GETAUTHSERVER);
        }
    }

    /**
     * The notify runs on a new thread because the caller may be the loop itself. While a loop
     * runs, that thread only gets lock once the loop waits, so the loop wakes at once on the new
     * step. For example, httpsGetAuthServer calls step(REQUESTAUTHKEY) from inside the loop, and
     * the key request follows as soon as the loop reaches its wait.
     */
    private void step(AuthStep step) {
        this.step = step;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }, "step" + Utils.getCurTime()).start();
    }


    /**
     * Returns true once a server with a user key is known and REQUESTAUTHKEY has been set. An
     * authServer that already has an ip, a port above zero and a user key skips the HTTP call.
     * Otherwise the server is fetched by device MAC address, device code and module type.
     */
    private boolean httpsGetAuthServer() {
        try {
            if (authServer != null) {
                if (!TextUtils.isEmpty(authServer.getIp()) && authServer.getPort() > 0 && !TextUtils.isEmpty(authServer.getUserKey())) {
                    step(AuthStep.REQUESTAUTHKEY);
                    return true;
                }
            }
            // Without a core model no lookup is possible. Step stays GETAUTHSERVER and the loop
            // tries again after its wait.
            if (hetCoreModel == null) return false;
            authServer = HetHttpApi.getInstance().getAuthServer(hetCoreModel.getDeviceMacAddr(), hetCoreModel.getDeviceCode(),String.valueOf(hetCoreModel.getModuleType()));
            if (authServer != null) {
                Logc.i("uuu.获取认证服务器 " + authServer.toString());
                if (!TextUtils.isEmpty(authServer.getUserKey())) {
                    // The key is stored in the core model as bytes in the platform default charset
                    // before moving on.
                    hetCoreModel.setUserKey(authServer.getUserKey().getBytes());
                    step(AuthStep.REQUESTAUTHKEY);
                    return true;
                }
            }
            // A lookup that returns null, or a server without a user key, ends here and leaves
            // step unchanged.
            Logc.e("getAuthServerInfo failed,so wait 10s to request...");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts 0x0401 sends since the last reset.
     */
    private int uploadConfigThreadCount = 0;

    private void uploadThreadStart() {
        sendTcp(getUploadConfigPacket());
        // Sends 1 to 10 leave the step alone. The eleventh send makes the count 11, which resets
        // it to 0 and falls back to the key request. So eleven uploads go out about 10 seconds
        // apart before REQUESTAUTHKEY runs again.
        uploadConfigThreadCount++;
        if (uploadConfigThreadCount > 10) {
            uploadConfigThreadCount = 0;
            // Assigned directly rather than through step(), so nothing wakes the loop. The key
            // request starts after the current 10-second wait.
            step = AuthStep.REQUESTAUTHKEY;
        }
    }

    @Override
    public void startLogic(Object obj) {
        // A Context starts the handshake from the HTTP lookup. A ServerModel skips the lookup and
        // requests the key from that server. Null or any other object does nothing. If a loop
        // already runs, startThread resets step to GETAUTHSERVER, so a given server is then
        // reached only through httpsGetAuthServer's check of its ip, port and user key.
        if (obj != null && obj instanceof Context) {
            Context context = (Context) obj;
            HetHttpApi.getInstance().setContext(context);
            step = AuthStep.GETAUTHSERVER;
            startThread();
        } else if (obj != null && obj instanceof ServerModel) {
            step = AuthStep.REQUESTAUTHKEY;
            authServer = (ServerModel) obj;
            startThread();
        }
    }

    @Override
    public void release() {
        super.release();
        // Waking the loop with OVER makes it return.
        step(AuthStep.OVER);
        authThread = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null) return;
        if (data instanceof PacketModel) {
            PacketModel packets = (PacketModel) data;
            if (packets != null) {
                // 0x0202 answers the key request: move to the config upload and read the server's
                // cycles from the body.
                if (packets.getCommand() == 0x0202) {
                    step(AuthStep.UPLOADCONFIG);
                    parse(packets.getBody());
                    System.out.println("uuu.0402=>0202，准备发送设备配置数据");
                } else if (packets.getCommand() == 0x0201) {
                    // 0x0201 answers the config upload and ends the handshake. The loop stops,
                    // this object unsubscribes from that observable, and the business server from
                    // the body is handed on.
                    step(AuthStep.OVER);
                    parseBizServer(packets);
                    observable.deleteObserver(this);
                    Logic.getInstance().setAuthReady(true);
                    System.out.println("uuu.0401=>0201，认证已经完成");
                }
            }
        } else if (data instanceof EventData) {
            EventData eventData = (EventData) data;
            int cmd = eventData.getCmd();
            if (cmd == EventCmd.EVENT_MSG_TCP_CONNECTED) {
                Logc.i("uuu in AuthServerLogic tcp connected:" + eventData.getData());
            } else if (cmd == EventCmd.EVENT_MSG_TCP_DISCONNECTED) {
                Logc.i("uuu in AuthServerLogic tcp disconnect:" + eventData.getData());
                // A dropped connection repeats the key request to the same auth server.
                step(AuthStep.REQUESTAUTHKEY);
            }
        }
    }

    /**
     * 生成上传配置参数的 0401 数据包
     */
    public PacketBuffer getUploadConfigPacket() {
        // Returns null when the base class gives no packet template. The body is whatever the core
        // model holds at call time.
        PacketModel p = getPacket();
        if (p != null) {
            p.setBody(hetCoreModel.getBody());
            p.setCommand((short) 0x0401);
            p.setProtocolType((byte) 1);
            return new PacketBuffer(PacketUtils.out(p));
        }
        return null;
    }

    enum AuthStep {
        GETAUTHSERVER,
        REQUESTAUTHKEY,
        UPLOADCONFIG,
        OVER
    }

    private void parse(byte[] body) {
        if (body != null && body.length >= 6) {
            // The body holds three 2-byte fields in order: upload cycle, collect cycle, then
            // heartbeat cycle. A body shorter than 6 bytes changes nothing.
            int dataUploadCycle = ByteUtils.getDataLength(body[0], body[1]);
            int dataCollectCycle = ByteUtils.getDataLength(body[2], body[3]);
            int heartbeaetCycle = ByteUtils.getDataLength(body[4], body[5]);
            if (heartbeaetCycle >= 0) {
                // Each field gets 5 added and is scaled by 1000, so a field value of 25 gives
                // 30000. Only the heartbeat cycle is also saved through the service manager.
                HeartBeatCycle = (5 + heartbeaetCycle) * 1000;
                Logc.i("uu auth..HeartBeatCycle:" + HeartBeatCycle);
                HeTCoreServiceManager.getInstance().saveHeartBeatCycle(HeartBeatCycle);
            }
            if (dataCollectCycle >= 0) {
                DataCollectCycle = (5 + dataCollectCycle) * 1000;
            }
            if (dataUploadCycle >= 0) {
                DataUploadCycle = (5 + dataUploadCycle) * 1000;
            }
        }
    }

    private void parseBizServer(PacketModel packets) {
        byte[] body = packets.getBody();
        if (body != null && body.length >= 6) {
            // Bytes 0 to 3 form the dotted IPv4 address. They are masked so that values above 127
            // print unsigned, for example (byte) -56 becomes 200. Bytes 4 and 5 form the port.
            int ip1 = body[0] & 0xff;
            int ip2 = body[1] & 0xff;
            int ip3 = body[2] & 0xff;
            int ip4 = body[3] & 0xff;
            StringBuffer sbIp = new StringBuffer();
            sbIp.append(ip1).append(".").append(ip2).append(".").append(ip3).append(".").append(ip4);
            String businessServerIp = sbIp.toString();
            int businessServerPort = ByteUtils.getDataLength(body[4], body[5]);
            deviceServer = new ServerModel(businessServerIp, businessServerPort);
            // DeviceBusinessLogic.update reacts to this event by closing the TCP link and
            // requesting a key from the new server.
            Logic.getInstance().createDeviceBusinessLogic();
            Logic.getInstance().post(EventCmd.EVENT_MSG_GET_BIZ_SERVER, deviceServer);
        }
    }
}
