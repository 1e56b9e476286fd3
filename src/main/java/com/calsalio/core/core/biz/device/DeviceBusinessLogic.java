/*
 * Keeps the device talking to its business server after authentication and moves data both ways. A
 * key-request loop, guarded by lock and driven by step, asks that server for a key every 10
 * seconds until a 0x0202 reply switches step to OVER. A second sender thread blocks on dataQueue
 * and writes each queued packet over TCP. The push methods build 0x0105 run-data and 0x0104 config
 * packets, register any listener in replyMapper under the frame number, and queue them. The update
 * callback handles the business-server event, TCP drops and server packets, answering control
 * requests and reporting results for 0x0204 and 0x0205 replies.
 */
package com.calsalio.core.core.biz.device;

import android.text.TextUtils;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.model.EventData;
import com.calsalio.core.model.HistoryModel;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.model.ServerModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.utils.ByteUtils;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.GsonUtils;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;

public class DeviceBusinessLogic extends BaseLogic {

    enum BizStep {
        REQUESTAUTHKEY,
        OVER
    }

    /**
     * Read by the key-request loop and written only by switchStep. REQUESTAUTHKEY keeps the loop
     * asking for a key, and OVER ends it.
     */
    private BizStep step = BizStep.REQUESTAUTHKEY;

    /**
     * The key-request loop holds this monitor while it runs and releases it only inside wait.
     * switchStep notifies through it.
     */
    private byte[] lock = new byte[0];
    /**
     * Null whenever no key-request loop runs, so the next createDeamonThread call starts one.
     */
    private Thread deamonThread = null;
    /**
     * The sender thread. Its own finally block and release set the field back to null.
     */
    private Thread bizThread = null;

    /**
     * Synchronized on this object, so two calls cannot both see a null field and start two threads
     * of one kind. A thread is created only when its field is null.
     */
    private synchronized void createDeamonThread() {
        if (deamonThread == null) {
            this.deamonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while (true) {
                            switch (step) {
                                case REQUESTAUTHKEY:
                                    // A key is only requested once a business server is known.
                                    if (deviceServer != null) {
                                        System.out.println("uuu.开始业务服务器请求加密 " + deviceServer.getIp() + ":" + deviceServer.getPort());
                                        requestAuthKey(deviceServer.getIp(), deviceServer.getPort());
                                        try {
                                            // Waits up to 10 seconds between requests.
                                            // switchStep's notify ends the wait early, so a new
                                            // server or OVER is acted on at once.
                                            lock.wait(10000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case OVER:
                                    // Clearing the field lets createDeamonThread start a fresh
                                    // loop later. It is cleared under createDeamonThread's lock
                                    // and only while step is still OVER; a step switched since
                                    // keeps this loop running.
                                    synchronized (DeviceBusinessLogic.this) {
                                        if (step != BizStep.OVER) break;
                                        deamonThread = null;
                                    }
                                    return;
                            }
                        }
                    }
                }
            }, "DeviceBusinessLogic.requestKey-" + Utils.getCurTime());
            this.deamonThread.start();
        }
        if (bizThread == null) {
            // The sender runs until interrupted and sends the packets one at a time as take
            // returns them.
            bizThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            // take blocks until a packet is queued. An interrupt during the block
                            // throws InterruptedException, which ends the loop.
                            PacketBuffer packet = dataQueue.take();
                            if (packet != null) {
                                sendTcp(packet);
                            }
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the exception cleared, so the thread
                        // stays marked as interrupted while it exits.
                        Thread.currentThread().interrupt();
                    } finally {
                        // Cleared only while it still names this sender, not one started since.
                        synchronized (DeviceBusinessLogic.this) {
                            if (bizThread == Thread.currentThread()) {
                                bizThread = null;
                            }
                        }
                    }
                }
            });
            bizThread.setName("DeviceBusinessLogic.bizThread" + Utils.getCurTime());
            bizThread.start();
        }
    }

    /**
     * Sets the step, makes sure both threads exist, and wakes the loop from a separate thread.
     * That thread can only get lock while the loop waits. Switching to OVER when no loop runs
     * starts one, which sees OVER and returns at once. The name only labels the notifier thread.
     */
    private void switchStep(BizStep s, String name) {
        this.step = s;
        createDeamonThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }, "switchStep-" + name + Utils.getCurTime()).start();
    }

    /**
     * Both threads start as soon as the object is built. Key requests begin once startLogic or the
     * business-server event sets a server.
     */
    public DeviceBusinessLogic() {
        super();
        createDeamonThread();
    }

    @Override
    public void startLogic(Object obj) {
        createDeamonThread();
        // Only a ServerModel sets the server and restarts the key request. Any other argument only
        // makes sure the threads run.
        if (obj != null && obj instanceof ServerModel) {
            ServerModel serverModel = (ServerModel) obj;
            if (serverModel != null) {
                this.deviceServer = serverModel;
                switchStep(BizStep.REQUESTAUTHKEY, "startLogic");
            }
        }
    }

    private void requestBusinessServerKeyBak(String ip, int port) {
    }

    /**
     * Wraps an object as a 0x0105 run-data packet. The listener is stored in replyMapper under the
     * frame number, and the int cast keeps the short's value, negative ones included. Returns
     * false for null data, a missing packet or any exception; otherwise returns the queue's offer
     * result.
     */
    public boolean pushRunData(Object data,final OnTransListener transListener) {
        if (data != null) {
            try {
                Logc.i("YunLog.pushRunData.原始运行数据:" + data.toString());
                PacketModel p = getPacket(data,(short) 0x0105);
                if (p == null) return false;
                p.setProtocolType((byte) 1);
                short frameNo = ByteUtils.calcFrameNumber();
                p.setFrameSN(frameNo);
                System.out.println("uuuuuupushRunData:"+frameNo);
                replyMapper.put((int) frameNo, transListener);
                byte[] pData = PacketUtils.out(p);
                Logc.i("YunLog.pushRunData.封装运行数据:"+ByteUtils.toHexString(pData));
                // The listener is passed to the packet buffer too. The actual send happens later,
                // on the sender thread.
                return dataQueue.offer(new PacketBuffer(pData,transListener));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Raw-body form of the run-data push. No listener is stored in replyMapper. Returns false for
     * null data or a missing packet template.
     */
    public boolean pushRunData(byte[] data) {
        if (data != null) {
            PacketModel p = getPacket();
            if (p != null) {
                p.setBody(data);
                p.setCommand((short) 0x0105);
                p.setProtocolType((byte) 1);
                p.setFrameSN(ByteUtils.calcFrameNumber());
                return dataQueue.offer(new PacketBuffer(PacketUtils.out(p)));
            }
        }
        return false;
    }

    /**
     * Same flow as the object run-data push, but as a 0x0104 config packet; the server answers it
     * with 0x0204.
     */
    public boolean pushConfigData(Object data,final OnTransListener listener) {
        if (data != null) {
            try {
                Logc.i("YunLog.pushConfigData.原始控制数据:" + data.toString());
                PacketModel p = getPacket(data,(short) 0x0104);
                if (p == null) return false;
                p.setProtocolType((byte) 1);
                short frameNo = ByteUtils.calcFrameNumber();
                p.setFrameSN(frameNo);
                replyMapper.put((int) frameNo, listener);
                byte[] pData = PacketUtils.out(p);
                Logc.i("YunLog.pushConfigData.封装控制数据:"+ByteUtils.toHexString(pData));
                return dataQueue.offer(new PacketBuffer(pData,listener));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Raw-body 0x0104 push with no listener registered.
     */
    public boolean pushConfigData(byte[] data) {
        if (data != null) {
            PacketModel p = getPacket();
            if (p != null) {
                p.setBody(data);
                p.setCommand((short) 0x0104);
                p.setProtocolType((byte) 1);
                p.setFrameSN(ByteUtils.calcFrameNumber());
                return dataQueue.offer(new PacketBuffer(PacketUtils.out(p)));
            }
        }
        return false;
    }

    private HistoryDataUpload historyDataUpload = null;

    /**
     * The uploader is created once, with the packet template from the first call. It is kept for
     * every later call, whatever that call's element type, and release releases it.
     */
    public  <T> void uploadHistoryData(List<HistoryModel<T>> list, OnTransListener listener) {
        if (historyDataUpload == null) {
            historyDataUpload = new HistoryDataUpload<T>(getPacket());
        }
        historyDataUpload.setHistorListData(list, listener);
    }

    private OnTransListener runListener;
    private OnTransListener configListener;

    /**
     * Sends one queued packet, blocking until one is available; this is the same step the sender
     * thread repeats.
     */
    private void uploadDeviceRunData() throws InterruptedException {
        PacketBuffer data = dataQueue.take();
        if (data != null) {
            sendTcp(data);
        }
    }

    /**
     * Delivers a server config to the registered listener. If the JSON is non-empty and a type is
     * found from the listener's class, Gson parses it into that type. A null parse result, or no
     * type, passes the raw JSON string instead. With no listener or empty JSON, nothing is
     * delivered.
     */
    private void processConfigData(PacketModel pModel) {
        if (pModel == null) return;
        if (Logic.getInstance().getListener() != null) {
            Type type = Utils.getType(Logic.getInstance().getListener().getClass());
            if (!TextUtils.isEmpty(pModel.getJson())) {
                if (type != null) {
                    Object data = GsonUtils.getGson().fromJson(pModel.getJson(), type);
                    if (data != null) {
                        Logic.getInstance().getListener().onUpdateConfig(data);
                    } else {
                        Logic.getInstance().getListener().onUpdateConfig(pModel.getJson());
                    }
                } else {
                    Logic.getInstance().getListener().onUpdateConfig(pModel.getJson());
                }
            } else {
                if (pModel.getBody() != null) {
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events control the connection, while packets carry the server's replies and requests.
        if (data == null) return;
        if (data instanceof EventData) {
            EventData eventData = (EventData) data;
            int cmd = eventData.getCmd();
            if (cmd == EventCmd.EVENT_MSG_GET_BIZ_SERVER && eventData.getData() != null) {
                if (eventData.getData() instanceof ServerModel) {
                    this.deviceServer = (ServerModel) eventData.getData();
                    try {
                        // The open TCP link is closed before the key is requested from the new
                        // server. A failure to close is only logged, and the switch goes ahead.
                        HeTCoreServiceManager.getInstance().closeTcp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("uuu.绑定成功，开始切换到业务服务器" + this.deviceServer.getIp() + ":" + this.deviceServer.getPort());
                    switchStep(BizStep.REQUESTAUTHKEY, "requestBusinessServerKey");
                }
            } else if (cmd == EventCmd.EVENT_MSG_TCP_CONNECTED) {
                Logc.i("uuu in DevbiceBuscinessLogci tcp connected:" + eventData.getData());
            } else if (cmd == EventCmd.EVENT_MSG_TCP_DISCONNECTED) {
                Logc.e("uuu in DevbiceBuscinessLogic tcp DISCONNECT:" + eventData.getData());
                // After a drop, the key request restarts only if a business server is known.
                if (this.deviceServer != null) {
                    switchStep(BizStep.REQUESTAUTHKEY, "disconnect");
                }
            }
        } else if (data instanceof PacketModel) {
            PacketModel pModel = (PacketModel) data;
            if (pModel == null) return;
            if (pModel.getCommand() == 0x0202) {
                //业务服务器认证成功
                System.out.println("uuu.业务服务器授权成功，开始开始上传设备数据和心跳包了");
                // 0x0202 from the business server ends the key loop. The heartbeat cycle saved by
                // AuthServerLogic.parse is loaded before the heartbeat logic is created, and
                // others learn of the success through EVENT_MSG_AUTH_DEVICE_SERVER.
                switchStep(BizStep.OVER, "0202");
                HeartBeatCycle = HeTCoreServiceManager.getInstance().getHeartBeatCycle();
                Logic.getInstance().createHeartBeatLogic();
                Logic.getInstance().post(EventCmd.EVENT_MSG_AUTH_DEVICE_SERVER, pModel);
            } else if (pModel.getCommand() == 0x0104) {
                //控制数据
                Logc.i("收到服务器的控制请求 " + pModel.getFrameSN());
                //上报一次控制数据回复已经收到
                sendTcp(getReply0104(pModel));
                // Runs after the acknowledgement is sent, so the reply goes out before the
                // listener sees the request.
                processConfigData(pModel);
                System.out.println("uuu.收到服务器的控制请求");
            } else if (pModel.getCommand() == 0x0204) {
                //控制数据下发回复
                Logc.i("收到服务器的控制回复");
                if (pModel.getDeviceInfo() != null) {
                    // The frame number comes from the reply's device info, the same kind of number
                    // pushConfigData used as its replyMapper key. Without device info nothing is
                    // reported.
                    sendSucess(pModel.getDeviceInfo().getFrameSN());
                }
                System.out.println("uuu.收到服务器的控制回复");
            } else if (pModel.getCommand() == 0x0205) {
                //运行数据下发回复
                System.out.println("uuuuuu运行数据回复:" + pModel.getFrameSN());
                // Run-data replies are reported the same way, for frame numbers that pushRunData
                // stored.
                if (pModel.getDeviceInfo() != null) {
                    sendSucess(pModel.getDeviceInfo().getFrameSN());
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
        if (historyDataUpload != null) {
            historyDataUpload.release();
        }
        // Ends the key loop through OVER. Interrupting the sender makes its blocked take throw, so
        // the sender exits.
        switchStep(BizStep.OVER, "over");
        if (bizThread != null) {
            bizThread.interrupt();
            bizThread = null;
        }
    }


}
