/*
 * Sends a heartbeat packet over TCP at a fixed period on a background thread that stays paused
 * until started and stops on disconnect or release. The constructor creates the thread, which
 * blocks on the shared monitor until startLogic clears startRun. It then sends a packet, waits
 * HeartBeatCycle on the same monitor, and repeats while running is true. Start and stop only
 * change the two flags and wake the thread through notifyAll from short-lived helper threads. When
 * the loop ends, the thread clears its own reference so a later start creates a new one.
 */
package com.calsalio.core.core.biz.device;

import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.model.EventData;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

/**
 * HeartBeatLogic 心跳逻辑
 */
public class HeartBeatLogic extends BaseLogic {
    /**
     * Holds the current loop thread; the loop sets it back to null when it ends, which is what
     * lets createHeartBeatThread start a fresh one.
     */
    private Thread keepalivethread = null;// 心跳线程
    /**
     * Loop condition, checked after each timed wait; false ends the loop.
     */
    private volatile boolean running = true;
    /**
     * Empty array used only as the monitor shared by the heartbeat thread and the threads that
     * notify it.
     */
    private byte[] lock = new byte[0];
    /**
     * While true, the loop waits with no timeout before sending. startRunBeat and closeHeat both
     * set it false and nothing here sets it true again, so after the first wake only the timed
     * wait between packets remains.
     */
    private volatile boolean startRun = true;

    public HeartBeatLogic() {
        createHeartBeatThread();
    }

    /***************************************************************
     * func:获取心跳包
     * @return
     ***************************************************************/
    public PacketBuffer getHeartPacket() {
        // getPacket comes from the base class; when it yields null, no heartbeat is built and null
        // is returned.
        PacketModel packet = getPacket();
        if (packet != null) {
            // The heartbeat is a body of 16 zero bytes with command 1032 and protocol type 1,
            // serialized by PacketUtils.out.
            packet.setBody(new byte[16]);
            packet.setCommand((short) 1032);
            packet.setProtocolType((byte) 1);
            return new PacketBuffer(PacketUtils.out(packet));
        }
        return null;
    }

    /**
     * @param param 入参
     */
    @Override
    public void startLogic(Object param) {
        Logic.getInstance().setAuthReady(true);
        // The flags are set at once, so a start and a stop take effect in the order they come;
        // only the notify, which waits for the monitor held by the heartbeat loop, runs on a
        // separate thread.
        startRunBeat();
        // Does nothing while a loop thread still exists; once a stop has let the loop finish, this
        // starts a new one.
        createHeartBeatThread();

    }

    private void startRunBeat() {
        running = true;
        startRun = false;
        new Thread(new Runnable() {
            public void run() {
                // Blocks until the heartbeat loop gives up the monitor, which it does only inside
                // wait.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }, "startRunBeat").start();
    }

    private void closeHeat() {
        startRun = false;
        // Cleared before the notify, so the woken loop sees running false and exits after at
        // most one more packet.
        running = false;
        new Thread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }, "startRunBeat").start();
    }

    /***************************************************************
     * func:创建心跳包维护线程
     ***************************************************************/
    private void createHeartBeatThread() {
        if (keepalivethread == null) {
            keepalivethread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop holds the monitor for its whole life and releases it only while
                    // waiting, so notifiers can wake it only between packets.
                    synchronized (lock) {
                        while (running) {
                            if (startRun) {
                                try {
                                    // Whether woken by a notify or an interrupt, execution falls
                                    // through to sending a packet; only running ends the loop.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Logc.i("uu HeartBeatLogic.keepalivethread."
                                    + "HeartBeatCycle:" + HeartBeatCycle);
                            sendTcp(getHeartPacket());
                            try {
                                // Object.wait takes milliseconds, and a HeartBeatCycle of 0 would
                                // wait until notified; a notify from start or stop cuts the wait
                                // short and the next packet follows at once.
                                lock.wait(HeartBeatCycle);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared while still holding the monitor, just before releaseHeadtBeat is
                        // called.
                        keepalivethread = null;
                        Logic.getInstance().releaseHeadtBeat();
                    }
                }
            });
            keepalivethread
                    .setName("HeartBeatLogic.keepalivethread" + Utils.getCurTime());
            keepalivethread.start();
        }
    }

    /**
     * 事件观察
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof EventData) {
            EventData eventData = (EventData) data;
            int cmd = eventData.getCmd();
            if (cmd == EventCmd.EVENT_MSG_AUTH_DEVICE_SERVER) {// 开始心跳
                Logc.i("recv event for start heart beat.");
                startLogic(null);
            } else if (cmd == EventCmd.EVENT_MSG_TCP_CONNECTED) {// TCP连接成功
                Logc.i("in HeartBeatLogic tcp connected:" + eventData.getData());
            } else if (cmd == EventCmd.EVENT_MSG_TCP_DISCONNECTED) {// TCP断开
                Logc.i("in HeartBeatLogic tcp disconnect:" + eventData.getData());
                // A disconnect stops the loop; a later auth event restarts it through startLogic.
                interruptThread();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        interruptThread();
    }

    /**
     * 释放心跳包服务线程
     */
    public void interruptThread() {
        closeHeat();
    }

}
