/*
 * Base for the receive and dispatch threads. Incoming chunks enter through dispatch, which drops
 * empty chunks and chunks from the local IP. checkData then rebuilds frames that begin with 0x5A
 * in a 1 MiB buffer owned by each instance. Each whole frame is checked with CRC16 and offered to
 * inQueue. inQueue and outQueue are static, so every instance shares them, and DataIssue takes
 * packets from inQueue. The reassembly buffer and its fill count are unsynchronized fields of each
 * instance, so calls to one instance's checkData must not overlap.
 */
package com.calsalio.core.core.base;

import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.utils.ByteUtils;
import com.calsalio.core.utils.Logc;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * -基础数据收发线程
 */
public abstract class BaseThread extends Thread {
    /**
     * Per thread, so a close() ends only that thread's loop; volatile, so a running loop sees it.
     */
    protected volatile boolean runnable = true;
    /**
     * Static, so frames posted by any instance land in the one queue that DataIssue drains.
     */
    protected static BlockingQueue<PacketBuffer> inQueue = new LinkedBlockingQueue<PacketBuffer>();//接收到的数据包
    protected static BlockingQueue<PacketBuffer> outQueue = new LinkedBlockingQueue<PacketBuffer>();//发送的数据包
    protected DatagramSocket datagramSocket;//发送与接收数据的数据管道
    /**
     * An 8 KiB scratch buffer for each instance, separate from the 1 MiB reassembly buffer.
     */
    protected byte[] buffer = new byte[8 * 1024];//发送与接收数据的数据缓冲区
    /**
     * Once set, dispatch drops packets whose source IP equals this value.
     */
    private String localIp;//本端的ip地址

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    /**
     * 关闭并释放资源
     */
    public void close() {
        // Clearing the flag first means that, when the socket is closed and the thread
        // interrupted, a loop woken from a blocked receive or queue wait sees runnable false and
        // ends.
        runnable = false;
        if (datagramSocket != null && datagramSocket.isBound() && !datagramSocket.isClosed()) {
            datagramSocket.close();
        }
        interrupt();
    }


    /**
     * 将收到的数据包压入缓存队列
     *
     * @param pb 数据包
     */
    public void dispatch(PacketBuffer pb) {
        if (pb == null) return;
        byte[] tData = pb.getData();
        if (tData == null || tData.length == 0) return;
        String tIp = pb.getIp();
        if (localIp != null && localIp.equals(tIp)) {//是本端的ip地址就不管它
            return;
        }
        checkData(pb);
    }

    private void postData(PacketBuffer pb) {
        if (pb == null || pb.getData() == null)
            return;
        // An unbounded LinkedBlockingQueue rejects an offer only at Integer.MAX_VALUE elements, so
        // a loss here means the queue is full.
        boolean b = inQueue.offer(pb);
        if (!b) {
            Logc.e("this packet is loss:" + pb.toString());
        }
    }

    /**
     * Count of valid bytes in cashBufferNew. Zero means the next chunk must be searched for a
     * start byte.
     */
    private int currentSizeNew = 0;
    /**
     * 1 MiB limit both for the leftover of a single chunk and for what can be buffered in total.
     */
    static final int BUFFER_SIZE = 1024 * 1024 * 1;
    private byte[] cashBufferNew = new byte[BUFFER_SIZE];
    static final byte HEAD_5A = 0x5A;

    /// <summary>
    /// 校验数据的合法性，去头去尾 ,然后调用postData方法，根据长度来传递数据
    /// </summary>
    public void checkData(PacketBuffer pBuffer) {
        // The packet's length, not its array size, bounds the valid bytes. A length outside 1 to
        // the array length drops the chunk.
        byte[] bb = pBuffer.getData();
        int len = pBuffer.getLength();
        if (bb == null || bb.length <= 0 || len <= 0 || len > bb.length)
            return;
        PacketBuffer squeeze = null;

        /// 如果缓冲区的长度为零，则判断这个数据是否是头
        if (0 == currentSizeNew) {
            // Bytes before the first 0x5A are thrown away. Example: a 10-byte chunk with 0x5A at
            // index 3 copies 7 bytes and sets the count to 7.
            int startPos = -1;
            for (int i = 0; i < len; i++) {
                if (bb[i] == HEAD_5A) {
                    startPos = i;
                    break;
                }
            }
            //如果没有找到，则本次的数据包全部丢弃
            if (startPos == -1) {
                return;
            }

            ///如果本次接收到的数据长度比头大，则移动数据
            // If the chunk from the start byte onward exceeds the 1 MiB buffer, it is dropped.
            if (len - startPos > cashBufferNew.length) {
                return;
            }
            System.arraycopy(bb, startPos, cashBufferNew, 0, len - startPos);
            currentSizeNew += len - startPos;//更新数据量
        } else {
            ///如果当前缓冲区有数据，则直接将数据放入，缓冲区放不下时重置缓冲区并丢弃数据
            if (len > cashBufferNew.length - currentSizeNew) {
                currentSizeNew = 0;
                return;
            }
            System.arraycopy(bb, 0, cashBufferNew, currentSizeNew, len);
            currentSizeNew += len;
        }

        while (true) {
            // The header is 35 bytes. Example: a length field of 50 in bytes 1 and 2 gives a body
            // of 50 − 34 = 16 and a frame of 35 + 16 = 51 bytes.
            int hLen = getHeadLength(cashBufferNew);
            ///判断当前的数据 是否足够长，获取包头
            if (currentSizeNew < hLen) {
                return;
            }

            int bLen = getBodyLength(cashBufferNew);
            ///判断包体的长度是否合理
            // A length field below the header's 34 drops the buffered bytes, as an oversized
            // frame does, so later reads start from a fresh start byte.
            if (bLen < 0) {
                currentSizeNew = 0;
                return;
            }
            int totalLen = hLen + bLen;
            ///如果数据的长度已经大于了最大值，则重置缓冲区，丢弃这个包
            if (totalLen > 65535) {
                currentSizeNew = 0;
                return;
            }

            ///如果接收到的数据没有一个包的长度数据，则继续接收，返回事件处理
            if (totalLen > currentSizeNew)
                return;
            // The frame is copied out before the buffer is compacted below.
            byte[] fullpacket = new byte[totalLen];

            System.arraycopy(cashBufferNew, 0, fullpacket, 0, totalLen);

            ///如果缓冲区的长度已经大于了这个包的长度，则查找第二个头，应该是端口粘包导致的，需要重新查找，然后重新移动
            if (currentSizeNew > totalLen) {
                //没有找到第二个头时丢弃剩余数据
                int startPos = currentSizeNew;
                // The search for the next 0x5A starts just past this frame. If none is found,
                // startPos stays at the count and p ends at 0, which empties the buffer. Example:
                // count 60, frame 51, 0x5A at 55: five bytes move to the front and the count
                // becomes 5.
                for (int i = totalLen; i < currentSizeNew; i++) {

                    if (cashBufferNew[i] == HEAD_5A) {
                        startPos = i;
                        break;
                    }
                }
                int p = 0;
                for (int i = startPos; i < currentSizeNew; i++) {
                    cashBufferNew[p++] = cashBufferNew[i];
                }
                currentSizeNew = p;
            } else {
                currentSizeNew = 0;
            }


            // A good frame replaces pBuffer's data and is queued. Leftover bytes are wrapped in a
            // new PacketBuffer over this same array, the count is zeroed, and they are fed back as
            // a fresh chunk. System.arraycopy handles that overlapping self-copy.
            if (ByteUtils.checkCRC16(fullpacket)) {

                pBuffer.setData(fullpacket);
                postData(pBuffer);
                if (currentSizeNew > 0) {
                    squeeze = new PacketBuffer();
                    squeeze.setData(cashBufferNew);
                    squeeze.setLength(currentSizeNew);
                    currentSizeNew = 0;
                    checkData(squeeze);
                }
                return;
            } else {
                // A frame that fails CRC is dropped, and the loop tries again on whatever the
                // compaction left at the front. With nothing left, the 35-byte header check
                // returns.
                if (Logc.DEBUG) {
                    Logc.i("YYYYY check no pass data:" + ByteUtils.toHexString(fullpacket));
                    Logc.i("YYYYY check no pass All :" + ByteUtils.toHexString(cashBufferNew));
                }

            }
            if (Logc.DEBUG) {
                Logc.i("YYYYY this is good packet");
            }

        }
    }

    /**
     * 获取头的长度
     *
     * @param buffer 数据的缓冲区
     * @return 头的长度
     */
    private int getHeadLength(byte[] buffer) {
        // Returns 35 whatever the first byte is.
        if (buffer != null && buffer.length >= 2) {
            byte head = buffer[0];
            if (head == 0x5A)
                return 35;

        }
        return 35;
    }


    /**
     * 获取包体长度
     *
     * @param buffer 缓冲区
     * @return 包体的长度
     */
    private int getBodyLength(byte[] buffer) {
        // Reads bytes 1 and 2 of cashBufferNew, which is the array every caller passes. Returns -1
        // when byte 0 is not 0x5A.
        if (buffer != null && buffer.length >= 2) {
            byte head = buffer[0];
            if (head == 0x5A) {
                if (buffer.length <= 1)
                    return -1;
                int len = ByteUtils.getDataLength(cashBufferNew[1], cashBufferNew[2]);
                return len - 34;
            }
        }
        return -1;
    }
}
