/*
 * Base for the business-logic classes: each instance registers itself with the Logic singleton as
 * an observer when built and unregisters on release. Outgoing packets are built by filling a
 * PacketModel with identity fields from a HetCoreModel, setting command, protocol type and body,
 * and serializing through PacketUtils.out into a PacketBuffer, which is then sent through
 * HeTCoreServiceManager. All subclasses share static state: the device model, server models, cycle
 * timings, and replyMapper, which maps a code to the listener waiting for that reply. sendSucess,
 * sendFailed and allError each remove listeners from that map and notify them on a new thread.
 */
package com.calsalio.core.core.base;

import android.text.TextUtils;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.core.protocol.ProtocolManager;
import com.calsalio.core.model.DeviceModel;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.model.ServerModel;
import com.calsalio.core.observer.Observer;
import com.calsalio.core.utils.GsonUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * --业务逻辑
 */
public abstract class BaseLogic implements Observer {

    /**
     * Shared device identity read by the no-argument getPacket, getAuthPacket() and getReply0104;
     * while it is null those return null.
     */
    public static HetCoreModel hetCoreModel;
    public static ServerModel authServer;
    protected static ServerModel deviceServer;
    /**
     * A listener is removed from this map at the moment it is notified, so each stored entry is
     * notified at most once, whether by success, failure or allError.
     */
    public static ConcurrentHashMap<Integer, OnTransListener> replyMapper = new ConcurrentHashMap<Integer, OnTransListener>();
    protected static int HeartBeatCycle = 5000;//心跳心跳间隔
    protected static int DataUploadCycle = 5000;//表示上一次心跳成功之后，运行数据上报的间隔
    protected static int DataCollectCycle = 5000;//数据采集器采集的周期

    public static BlockingQueue<PacketBuffer> dataQueue = new LinkedBlockingQueue<PacketBuffer>();

    /**
     * Each subclass defines its own start step; the argument's type is up to the subclass.
     */
    public abstract void startLogic(Object info);

    /**
     * Registering here means Logic.dispatch and Logic.post reach this object until release is
     * called.
     */
    public BaseLogic() {
        Logic.getInstance().addObserver(this);
    }

    public void release() {
        Logic.getInstance().deleteObserver(this);

    }

    /**
     * 登录请求
     */
    public PacketBuffer getAuthPacket(HetCoreModel hetCoreModel) {
        // Yields null when the given model is null, because getPacket(HetCoreModel) returns null
        // for it.
        PacketModel packetModel = getPacket(hetCoreModel);
        if (packetModel != null) {
            packetModel.setBody(null);//将body置为空
            packetModel.setCommand((short) 1026);
            packetModel.setProtocolType((byte) 1);//1
            return new PacketBuffer(PacketUtils.out(packetModel));
        }
        return null;
    }

    /**
     * 回复服务器请求的设备信息-命令104
     */
    public PacketBuffer getReply0104(PacketModel response) {
        // Both the shared model and the request's device info are needed; without either no reply
        // is built.
        if (hetCoreModel == null) return null;
        if (response.getDeviceInfo() == null) return null;

        PacketModel packetModel = getPacket(hetCoreModel);
        if (packetModel != null) {
            packetModel.setBody(null);//将body置为空

            if (packetModel.getDeviceInfo() == null) {
                packetModel.setDeviceInfo(response.getDeviceInfo());
            }
            packetModel.setBody(response.getBody());//重新设置body数据

            // The reply echoes the request's frame serial number. The branch above makes sure
            // device info is set before this call.
            packetModel.getDeviceInfo().setFrameSN(response.getDeviceInfo().getFrameSN());

            packetModel.setCommand((short) 516);
            packetModel.setProtocolType((byte) 1);//1
            return new PacketBuffer(PacketUtils.out(packetModel));
        }
        return null;
    }

    /**
     * Same reply built from a device model rather than a received packet; here the body stays
     * null.
     */
    public PacketBuffer getReply0104(DeviceModel dm) {
        if (hetCoreModel == null) return null;
        PacketModel packetModel = getPacket(hetCoreModel);
        if (packetModel != null) {
            packetModel.setBody(null);//将body置为空

            if (packetModel.getDeviceInfo() == null) {
                packetModel.setDeviceInfo(dm);
            }
            packetModel.getDeviceInfo().setFrameSN(dm.getFrameSN());
            packetModel.setCommand((short) 516);
            packetModel.setProtocolType((byte) 1);//1
            return new PacketBuffer(PacketUtils.out(packetModel));
        }
        return null;
    }

    /**
     * 历史数据上报
     */
    public PacketBuffer getHistoryPacket(HetCoreModel hetCoreModel, byte[] data) {
        // Takes its model as a parameter, so it works while the shared field is unset as long as
        // the argument is non-null.
        PacketModel packetModel = getPacket(hetCoreModel);
        if (packetModel != null) {
            packetModel.setBody(data);//重新设置body数据
            packetModel.setCommand((short) 4356);
            packetModel.setProtocolType((byte) 1);//1
            return new PacketBuffer(PacketUtils.out(packetModel));
        }
        return null;
    }

    /**
     * 登录请求
     */
    public PacketBuffer getAuthPacket() {
        if (hetCoreModel == null) return null;
        return getAuthPacket(hetCoreModel);
    }


    /**
     * -请求认证密钥
     *
     * @param ip   网关ip:
     * @param port port
     */
    protected void requestAuthKey(String ip, int port) {
        // Needs hetCoreModel to be set: with it null, getAuthPacket returns null and setIp throws
        // NullPointerException before anything is sent.
        PacketBuffer pBuffer = getAuthPacket();
        pBuffer.setIp(ip);
        pBuffer.setPort(port);
        openAndSendTcp(pBuffer);
    }

    /**
     * -连接并发送
     */
    protected void openAndSendTcp(PacketBuffer pBuffer) {
        // Exceptions from the manager are printed and swallowed, so the caller gets no sign that
        // the send failed; sendTcp and sendUdp behave the same way.
        try {
            HeTCoreServiceManager.getInstance().openAndSendTcp(pBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TCP 发送数据
     *
     * @param pBuffer
     */
    protected void sendTcp(PacketBuffer pBuffer) {
        try {
            HeTCoreServiceManager.getInstance().sendTcp(pBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UDP 发送数据
     *
     * @param pBuffer
     */
    protected void sendUdp(PacketBuffer pBuffer) {
        try {
            HeTCoreServiceManager.getInstance().sendUdp(pBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header-only model that carries the 0x5A start byte BaseThread.checkData scans for, plus the
     * shared model's identity fields.
     */
    protected PacketModel getPacket() {
        if (hetCoreModel == null) return null;
        PacketModel packetModel = new PacketModel();
        packetModel.setPacketStart((byte) 0x5A);
        packetModel.setBrandId(hetCoreModel.getBrandId());
        packetModel.setDeviceType(hetCoreModel.getDeviceType());
        packetModel.setDeviceSubType(hetCoreModel.getDeviceSubType());
        packetModel.setDeviceNumber(hetCoreModel.getDeviceNumber());
        packetModel.setDeviceMac(hetCoreModel.getDeviceMacAddr());
        return packetModel;
    }

    /**
     * Copies the same identity fields from the argument but sets no start byte.
     */
    protected PacketModel getPacket(HetCoreModel hetCoreModel) {
        if (hetCoreModel == null) return null;
        PacketModel packetModel = new PacketModel();
        packetModel.setBrandId(hetCoreModel.getBrandId());
        packetModel.setDeviceType(hetCoreModel.getDeviceType());
        packetModel.setDeviceSubType(hetCoreModel.getDeviceSubType());
        packetModel.setDeviceNumber(hetCoreModel.getDeviceNumber());
        packetModel.setDeviceMac(hetCoreModel.getDeviceMacAddr());
        return packetModel;
    }

    /**
     * 获取命令的第一个包
     *
     * @param data 数据
     * @param cmd  命令
     * @return 第一个包
     */
    public PacketModel getPacket(Object data, short cmd) throws Exception {
        // The header comes from the no-argument getPacket. The data is then turned into JSON with
        // Gson, and ProtocolManager encodes the packet into the body. A null result at any step,
        // or empty JSON, makes the method return null.
        PacketModel packetModel = getPacket();//获取包的头部信息
        if (data == null || packetModel == null) {
            return null;
        }
        packetModel.setCommand(cmd);//设置命令
        String json = GsonUtils.getGson().toJson(data);//将数据转换为json
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        packetModel.setJson(json);
        byte[] body = ProtocolManager.getInstance().encode(packetModel);//进行编码
        if (body == null) {
            return null;
        }
        packetModel.setBody(body);
        return packetModel;
    }

    /**
     * -发送成功回调
     *
     * @param code 标示
     */
    protected void sendSucess(final int code) {
        // The listener runs on its own thread named after the code, so the caller is not held up.
        // Taking replyMapper's lock serializes this with sendFailed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (replyMapper) {
                    OnTransListener listener = replyMapper.remove(code);
                    if (listener != null) {
                        listener.onSucessfull();
                    }
                }
            }
        }, "sendSucess." + code).start();

    }

    /**
     * -发送失败回调
     *
     * @param code  标示
     * @param error 错误信息
     */
    protected void sendFailed(final int code, final String error) {
        // Mirrors sendSucess, but calls onFailed with the given error text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (replyMapper) {
                    OnTransListener listener = replyMapper.remove(code);
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                }
            }
        }, "sendFailed." + code).start();

    }

    /**
     * -通知所有发送失败 ，通道关闭释放资源时用
     */
    public static void allError(final String error) {
        // Fails every pending listener. The key-set iterator supports remove. Each listener is
        // taken with remove, so one that sendSucess has taken is not failed as well. Entries that
        // arrive after the iterator has passed them are dropped by clear() without being notified.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This pass runs on its own thread and does not take replyMapper's lock.
                Set<Integer> key = replyMapper.keySet();
                if (key != null) {
                    Iterator<Integer> ite = key.iterator();
                    if (ite != null) {
                        while (ite.hasNext()) {
                            Integer item = ite.next();
                            OnTransListener listener = replyMapper.remove(item);
                            if (listener != null) {
                                listener.onFailed(error);
                            }
                            ite.remove();
                        }
                    }
                }
                // Drops anything still left after the pass, without notifying it.
                replyMapper.clear();
            }
        }, "allError").start();
    }
}
