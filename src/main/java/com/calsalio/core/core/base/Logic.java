/*
 * Singleton hub that the BaseLogic instances observe. dispatch forwards each received PacketModel
 * to all observers, and post wraps an event code and payload in EventData for them. It lazily
 * creates one each of the auth, device-business, heartbeat and discovery logics. release tears
 * these down, clears pending reply listeners and resets both ready flags. isReady needs both flags
 * set. A TCP-disconnect event fails all pending replies and clears authReady. Upload calls are
 * forwarded to the device-business logic, and return false or do nothing until that logic exists.
 */
package com.calsalio.core.core.base;

import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.callback.OnUpdateListener;
import com.calsalio.core.core.biz.auth.AuthServerLogic;
import com.calsalio.core.core.biz.device.DeviceBusinessLogic;
import com.calsalio.core.core.biz.device.DeviceDiscoverLogic;
import com.calsalio.core.core.biz.device.HeartBeatLogic;
import com.calsalio.core.model.EventData;
import com.calsalio.core.model.HistoryModel;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.Logc;

import java.util.List;

/**
 * -业务逻辑处理中心
 */
public class Logic extends Observable {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile Logic instance = null;
    private AuthServerLogic authServerLogic;
    private DeviceBusinessLogic deviceBusinessLogic;
    private HeartBeatLogic heartBeatLogic;
    private DeviceDiscoverLogic deviceDiscoverLogic;
    /**
     * 协议就绪状态
     */
    private boolean protocolReady = false;
    /**
     * 认证就绪状态
     */
    private boolean authReady = false;

    /**
     * 配置更新监听
     */
    private OnUpdateListener onUpdateListener = null;

    /**
     * The constructor is public, but BaseLogic registers only with the instance from getInstance.
     */
    public Logic() {
        Logc.w("****************Logic init");
    }

    public static Logic getInstance() {
        if (instance == null) {
            synchronized (Logic.class) {
                if (instance == null) {
                    instance = new Logic();
                }
            }
        }

        return instance;
    }

    /**
     * 设定认证通过后的处理结果，做逻辑依据
     *
     * @param authReady 是否认证就绪
     */
    public void setAuthReady(boolean authReady) {
        // Cleared again by release and by a TCP-disconnect post.
        this.authReady = authReady;
    }

    /**
     * 激活协议就绪状态的设置
     *
     * @param protocolReady 协议是否就绪
     */
    public void setProtocolReady(boolean protocolReady) {
        // Reset to false by release.
        this.protocolReady = protocolReady;
    }


    /**
     * 判断数据发送，认证是否是就绪状态
     *
     * @return true：两者均就位
     */
    public boolean isReady() {
        if (protocolReady && authReady)
            return true;
        return false;
    }

    /**
     * 释放所有观察者与业务逻辑
     */
    public void release() {
        // With the observers removed first, packets dispatched during teardown reach no logic.
        deleteObservers();

        if (authServerLogic != null) {
            authServerLogic.release();
            authServerLogic = null;
        }

        if (deviceBusinessLogic != null) {
            deviceBusinessLogic.release();
            deviceBusinessLogic = null;
        }

        if (heartBeatLogic != null) {
            heartBeatLogic.release();
            heartBeatLogic = null;
        }

        if (deviceDiscoverLogic != null) {
            deviceDiscoverLogic.release();
            deviceDiscoverLogic = null;
        }

        //清楚等待发送队列
        if (BaseLogic.replyMapper != null) {
            // Pending listeners are dropped here without onFailed, unlike allError.
            BaseLogic.replyMapper.clear();
        }
        protocolReady = false;
        authReady = false;
    }

    /**
     * 释放掉心跳
     */
    public void releaseHeadtBeat() {
        // Removes only the heartbeat; the other logics and the ready flags stay as they are. The
        // field is cleared before the release, so a login answered meanwhile creates a new
        // heartbeat rather than finding the one that is being released.
        HeartBeatLogic released = heartBeatLogic;
        if (released != null) {
            heartBeatLogic = null;
            released.release();
        }
    }


    /**
     * 数据分发
     *
     * @param packet
     */
    public synchronized void dispatch(PacketModel packet) {
        // synchronized, so packets reach observers one at a time; post takes no such lock.
        if (packet != null) {
            notifyObservers(packet);//通知所有监听类型
        }
    }

    /**
     * -传递事件
     *
     * @param obj 传递的类型
     */
    public <T> void post(int event, T obj) {
        // A null payload posts nothing, and the disconnect handling is skipped too.
        if (obj != null) {
            //断开连接事件：通知所有等待回复失败，认证需重新进行
            if (event == EventCmd.EVENT_MSG_TCP_DISCONNECTED) {
                BaseLogic.allError((obj == null ? "tcp disconnect" : obj.toString()));
                authReady = false;
            }
            EventData<T> data = new EventData<>(event, obj);
            notifyObservers(data);//通知所有监听类型
        }
    }

    /**
     * 获取处理类
     *
     * @param isAuth ture：设备业务 false:认证业务
     */
    public synchronized BaseLogic getLogic(boolean isAuth) {
        // true creates the device-business logic once and returns it; false does the same for the
        // auth logic. Repeat calls return the same object until release sets it to null.
        Logc.w("***getLogic()" + isAuth);
        BaseLogic baseLogic = null;

        if (isAuth) {
            createDeviceBusinessLogic();
            baseLogic = deviceBusinessLogic;
        } else {
            if (authServerLogic == null) {
                authServerLogic = new AuthServerLogic();
            }
            baseLogic = authServerLogic;
        }

        return baseLogic;
    }

    public void launchDiscoverserve() {
        // A second call keeps the existing instance.
        if (deviceDiscoverLogic == null) {
            deviceDiscoverLogic = new DeviceDiscoverLogic();
        }
    }

    public void createDeviceBusinessLogic() {
        if (deviceBusinessLogic == null) {
            deviceBusinessLogic = new DeviceBusinessLogic();
        }
    }


    /**
     * Creates the heartbeat once. releaseHeadtBeat or release sets the field to null, so a later
     * call builds a new one.
     */
    public void createHeartBeatLogic() {
        if (heartBeatLogic == null) {
            heartBeatLogic = new HeartBeatLogic();
        }
    }

    /**
     * 上报运行数据
     *
     * @param data
     */
    public boolean pushRunData(byte[] data) {
        // false while no device-business logic exists, that is, before getLogic(true) or
        // createDeviceBusinessLogic, or after release.
        if (deviceBusinessLogic != null) {
            return deviceBusinessLogic.pushRunData(data);
        }
        return false;
    }

    public boolean pushRunData(Object json, OnTransListener onTransListener) {
        if (deviceBusinessLogic != null) {
            return deviceBusinessLogic.pushRunData(json, onTransListener);
        }
        return false;
    }

    /**
     * 上报配置数据
     *
     * @param data
     */
    public boolean pushConfigData(byte[] data) {
        if (deviceBusinessLogic != null) {
            return deviceBusinessLogic.pushConfigData(data);
        }
        return false;
    }

    public boolean pushConfigData(Object json, OnTransListener onTransListener) {
        if (deviceBusinessLogic != null) {
            return deviceBusinessLogic.pushConfigData(json, onTransListener);
        }
        return false;
    }

    /**
     * 历史数据上报
     *
     * @param data
     */
    public <T> void uploadHistoryData(List<HistoryModel<T>> data, OnTransListener onTransListener) {
        // With no device-business logic, the call is ignored and the listener is never called.
        if (deviceBusinessLogic != null) {
            deviceBusinessLogic.uploadHistoryData(data, onTransListener);
        }
    }

    /**
     * Raw type, so any configuration type may be passed to the listener.
     */
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.onUpdateListener = listener;
    }

    public OnUpdateListener getListener() {
        return onUpdateListener;
    }
}
