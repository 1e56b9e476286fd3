/*
 * Packs lists of history records into timestamped, batched frames and sends them over TCP one at a
 * time, each waiting for a reply. A background thread packs each list with HistoryPacket into
 * command-4356 packets on an unbounded queue. A lazily started sender thread passes each packet
 * through a one-slot queue that stays full until a command-4612 reply arrives in update. It also
 * spaces sends at least 70 ms apart and calls the listener's success callback when the queue runs
 * empty. A TCP disconnect calls onFailed instead, and release stops the sender.
 */
package com.calsalio.core.core.biz.device;

import android.text.TextUtils;

import com.calsalio.core.HeTCoreServiceManager;
import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.biz.util.HistoryPacket;
import com.calsalio.core.core.packet.PacketUtils;
import com.calsalio.core.core.protocol.ProtocolManager;
import com.calsalio.core.model.EventData;
import com.calsalio.core.model.HistoryModel;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.model.PacketModel;
import com.calsalio.core.observer.Observable;
import com.calsalio.core.observer.Observer;
import com.calsalio.core.utils.ByteUtils;
import com.calsalio.core.utils.EventCmd;
import com.calsalio.core.utils.GsonUtils;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HistoryDataUpload 历史数据上报类
 */
public class HistoryDataUpload<T> implements Observer {
    private Thread uploadThread = null;
    private PacketModel mPacketModel;
    private volatile boolean working = true;
    private BlockingQueue<PacketBuffer> queue = new LinkedBlockingQueue<PacketBuffer>();
    /**
     * One-slot queue holding the packet sent and not yet answered; the sender's put blocks while
     * it is full, so at most one packet is in flight until notifyUpload empties it.
     */
    private BlockingQueue<PacketBuffer> blockingIt = new LinkedBlockingQueue<PacketBuffer>(
            1);

    private OnTransListener listener;


    public HistoryDataUpload(PacketModel packetModel) {
        this.mPacketModel = packetModel;
        // Registered at once so that command-4612 replies and disconnect events reach update.
        Logic.getInstance().addObserver(this);
    }

    public void setHistorListData(List<HistoryModel<T>> listData, OnTransListener l) {
        // A null list is ignored; an empty list stores the listener but add starts nothing, so no
        // callback follows.
        if (listData != null) {
            this.listener = l;
            add(listData);
        }
    }

    /**
     * 添加上传的历史列表
     * @param listData
     */
    private void add(final List<HistoryModel<T>> listData) {
        if (listData != null && listData.size() > 0) {
            // Packing runs off the caller's thread; because merge is synchronized, lists from
            // separate calls are packed one after another.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    merge(listData);
                }
            }).start();
        }
    }

    /**
     * 历史打包
     * @param listData
     */
    private synchronized void merge(List<HistoryModel<T>> listData) {
        HistoryPacket tool = new HistoryPacket();
        // HistoryPacket counts per batch, so it is given the records not yet packed.
        int packed = 0;
        for (HistoryModel data : listData) {
            try {
                byte[] item = getPacketBody(data);
                // Example with 23 equal-size records: the remaining 23 is capped to a batch of 10,
                // which is ready on the 10th item, so packed becomes 10. The next 13 again give a
                // batch of 10, so packed becomes 20. The last 3 form a batch that completes on the
                // third item.
                boolean isReady = tool.mergePacket(item, listData.size() - packed);
                if (isReady) {
                    // The first body byte is the count HistoryPacket placed in this batch, at most
                    // 10.
                    packed += tool.getBody()[0];
                    try {
                        // The shared model is filled only after the batch is complete, overwriting
                        // the command 261 that getPacketBody set for encoding.
                        mPacketModel.setCommand((short) 4356);
                        mPacketModel.setBody(tool.getBody());
                        mPacketModel.setProtocolType((byte) 1);
                        mPacketModel.setFrameSN(ByteUtils.calcFrameNumber());
                        queue.put(new PacketBuffer(PacketUtils.out(mPacketModel)));
                        tool.setBodyNull();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        upload();
    }

    public static void main(String[] args) {
    }


    /**
     * obj转为字符串
     * @param obj
     * @return
     */
    private String toJson(Object obj) {
        return GsonUtils.getGson().toJson(obj);
    }

    /**
     * 发送数据线程
     */
    private void initThread() {
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (working) {
                    // Taken before the take, so time spent waiting for a packet or for the slot
                    // counts toward the 70 ms spacing.
                    long start = System.currentTimeMillis();
                    try {
                        PacketBuffer pBuffer = queue.take();
                        if (pBuffer == null) {
                            Logc.e("历史数据封包错误,可能没有协议...");
                            continue;
                        }
                        // Blocks until the previous packet is answered and notifyUpload removes it
                        // from the slot.
                        blockingIt.put(pBuffer);
                        long end = System.currentTimeMillis();
                        long waitTime = end - start;
                        // Example: if take and put returned after 20 ms, the thread sleeps 50 ms;
                        // after 300 ms it sends at once.
                        if (waitTime < 70) {  //等待机制
                            waitTime = 70 - waitTime;
                            Thread.sleep(waitTime);
                        }
                        HeTCoreServiceManager.getInstance().sendTcp(pBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Success is reported when the queue is empty after a send, not when the last
                    // reply arrives; clearing the listener makes this happen once per list.
                    if (queue.size() == 0) {
                        System.out.println("uuQQ@@@@.onHistory.onSucessfull.initThreadinitThread");
                        if (listener != null) {
                            listener.onSucessfull();
                            listener = null;
                        }
                    }
                }
            }
        }, "HistoryDataUpload" + Utils.getCurTime());
    }


    public byte[] getPacketBody(HistoryModel obi) throws Exception {
        if (obi == null || obi.getData() == null || mPacketModel == null)
            return null;
        String json = toJson(obi.getData());
        if (TextUtils.isEmpty(json))
            return null;
        mPacketModel.setJson(json);
        // ProtocolManager encodes the JSON under command 261 to form the record body.
        mPacketModel.setCommand((short) 261);
        byte[] body = ProtocolManager.getInstance().encode(mPacketModel);
        if (body == null)
            return null;
        // The result is the 6-byte timestamp followed by the encoded record, the item form that
        // HistoryPacket batches.
        return mergeBody(Utils.getCalendar(obi.getUploadTime()), body);

    }
    /**
     * 打包历史数据
     * @param obi
     * @return
     */
    public PacketBuffer getHistoryData(HistoryModel obi) throws Exception {
        // Same encoding as getPacketBody, but a single record is wrapped straight into a
        // command-4356 packet, with no count byte or 16-byte padding.
        if (obi == null || obi.getData() == null || mPacketModel == null)
            return null;
        String json = toJson(obi.getData());
        if (TextUtils.isEmpty(json))
            return null;
        mPacketModel.setJson(json);
        mPacketModel.setCommand((short) 261);
        byte[] body = ProtocolManager.getInstance().encode(mPacketModel);
        if (body == null)
            return null;
        //时间戳封包
        mPacketModel.setCommand((short) 4356);
        mPacketModel.setBody(mergeBody(Utils.getCalendar(obi.getUploadTime()), body));
        mPacketModel.setProtocolType((byte) 1);
        mPacketModel.setFrameSN(ByteUtils.calcFrameNumber());
        return new PacketBuffer(PacketUtils.out(mPacketModel));
    }

    /**
     * 在数据前加上6字节时间戳(年-2000,月,日,时,分,秒)
     * @param date
     * @param body
     * @return
     */
    private byte[] mergeBody(Calendar date, byte[] body) {
        if (body == null)
            return null;
        byte[] megeBodyData = new byte[body.length + 6];
        // With a null date, the first six bytes stay 0.
        if (date != null) {
            //时间装载
            int y = date.get(Calendar.YEAR) - 2000;
            int m = date.get(Calendar.MONTH) + 1;
            int d = date.get(Calendar.DAY_OF_MONTH);
            int h = date.get(Calendar.HOUR_OF_DAY);
            int mi = date.get(Calendar.MINUTE);
            int s = date.get(Calendar.SECOND);
            megeBodyData[0] = (byte) y;
            megeBodyData[1] = (byte) m;
            megeBodyData[2] = (byte) d;
            megeBodyData[3] = (byte) h;
            megeBodyData[4] = (byte) mi;
            megeBodyData[5] = (byte) s;
        }
        System.arraycopy(body, 0, megeBodyData, 6, body.length);
        return megeBodyData;
    }

    private void upload() {
        // The sender thread is made only once per instance, on the first upload with packets
        // queued; uploadThread is never reset.
        if (queue.size() > 0 && uploadThread == null) {
            initThread();
            uploadThread.start();
        }
        // A packet still in the slot, sent but unanswered, moves back to the queue so it is sent
        // again and the slot is freed for the sender.
        PacketBuffer obj = notifyUpload();
        if (obj != null) {
            try {
                queue.put(obj);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private PacketBuffer notifyUpload() {
        if (blockingIt.size() > 0)
            return blockingIt.remove();
        else
            return null;
    }

    /**
     * 释放连接和数据
     */
    public void release() {
        Logic.getInstance().deleteObserver(this);
        working = false;
        // The listener is dropped first, so the interrupted sender reports nothing for a list it
        // did not send. The interrupt ends a take() on an empty queue.
        listener = null;
        if (uploadThread != null) {
            uploadThread.interrupt();
        }
        // Drops any unanswered packet from the slot without re-queuing it.
        notifyUpload();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof EventData) {
            EventData eventData = (EventData) data;
            int cmd = eventData.getCmd();
            // Failure is reported once, and only while a list's listener is set; clearing the
            // listener also prevents a later success callback.
            if (cmd == EventCmd.EVENT_MSG_TCP_DISCONNECTED && listener != null) {
                listener.onFailed(eventData.getData());
                listener = null;
            }
        } else if (data instanceof PacketModel) {
            PacketModel pModel = (PacketModel) data;
            if (pModel == null) {
                return;
            }
            // Command 4612 counts as the reply to the packet in flight; emptying the slot lets the
            // sender go on to the next packet.
            if (pModel.getCommand() == 4612){
                notifyUpload();
                System.out.println("uuuuuu:"+pModel.toString());
            }
        }
    }

}
