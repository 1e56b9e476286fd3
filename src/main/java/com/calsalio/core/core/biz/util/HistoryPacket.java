package com.calsalio.core.core.biz.util;

/**
 * HistoryPacket 历史打包工具类
 */
public class HistoryPacket {
    /**
     * Upper bound on the packed item bytes in one batch.
     */
    static final int maxLen = 65500;
    /**
     * 当前写入位置
     */
    private int index = 0;
    /**
     * Layout: byte 0 is the item count, then items back to back, padded to a multiple of 16.
     */
    private byte[] body = null;
    private int canSize = 0;
    private int countSize = 0;

    public static void main(String[] args) {
    }

    /**
     * 获取最终merge字段
     *
     * @return
     */
    public byte[] getBody() {
        return body;
    }

    public void setBodyNull() {
        this.countSize = 0;
        this.canSize = 0;
        this.index = 0;
        this.body = null;
    }

    /**
     * 核心merge工具方法 需要保证的参数 pBuffer 每一个协议字段获取算法一样 singleSize 实例 : 一个int取四个字节,
     * packetCount int取12个字节..以此类推
     *
     * @param pBuffer
     * @param total
     * @return
     * @throws Exception
     */
    public boolean mergePacket(byte[] pBuffer, int total) throws Exception {
        if (pBuffer == null) {
            return false;
        }
        if (body == null) {
            // The first item's length sizes the whole batch, so every item must be the same length
            // or arraycopy goes out of bounds.
            int singleLen = pBuffer.length;
            // 必须知道单个包长度
            this.canSize = calcPacketCount(singleLen, total);
            // 第一字段为canSize
            this.body = new byte[this.canSize * singleLen + 1];
            body[0] = (byte) canSize;
            index += 1;
        }
        // 每一个复制算法相同.. 瞬间打包
        System.arraycopy(pBuffer, 0, body, index, pBuffer.length);
        index += pBuffer.length;
        countSize += 1;

        // Completes when countSize reaches total, the records still to pack, or the batch
        // capacity.
        if (total == countSize || countSize == canSize) {
            // Padding always adds 1 to 16 bytes: index 37 becomes 48, and index 32 also becomes
            // 48.
            int remainder = index % 16;
            byte[] data = new byte[index + 16 - remainder];
            System.arraycopy(body, 0, data, 0, index);
            this.body = data; // 按16字节补齐
            // 第一字段为实际打包数量
            this.body[0] = (byte) countSize;
            this.countSize = 0;
            this.canSize = 0;
            this.index = 0;
            return true;
        }
        return false;
    }

    /**
     * 最重要的分包逻辑.. 相当于要知道包的数量..
     * <p>
     * package count
     *
     * @param singleLength 单个打包长度
     * @param total        记录总数
     * @return
     */
    private int calcPacketCount(int singleLength, int total) {
        if (singleLength <= 0) { // 先检查包长度算法
            return 1;
        }
        // 如果总的数量 大于最大加载数 要实例化为最大加载数.
        if (total > 10) {
            // Never more than 10 items per batch, and fewer when 10 would pass maxLen.
            total = 10;
        }
        int canSize = total; // 临时安排满数量个数包
        int listTotalSize = total * singleLength; // 总的单一包长度
        if (listTotalSize <= maxLen) {
            // Padding adds a full 16 when the remainder is 0. With 4 items of 30 bytes, 120
            // becomes 128, which fits, so it returns 4.
            int remainder = listTotalSize % 16; // 余数
            listTotalSize += (16 - remainder);
            if (listTotalSize <= maxLen) // 补齐16字节后还没有越界
            {
                if (canSize <= 0xff)
                // 一个字节 最大255
                {
                    return canSize;
                } else {
                    return 0xff;
                }
            } else { // 数量--
                canSize -= 1;
                if (canSize <= 0xff) {
                    return canSize;
                } else
                // 一个字节 最大255
                {
                    return 0xff;
                }
            }
        } else { // 总包长度 超出最大值.. 就需要从最大的地方自动归
            // With 10 items of 7000 bytes (70000 bytes), 65500 / 7000 = 9; 63000 is padded to
            // 63008, which still fits, so it returns 9.
            canSize = maxLen / singleLength;
            int totalBytes = canSize * singleLength; // 总的字节数
            if (totalBytes <= maxLen) {
                int remainder = totalBytes % 16; // 余数
                totalBytes += (16 - remainder);
                if (totalBytes <= maxLen) // 补齐16字节后还没有越界
                {
                    if (canSize <= 0xff) // 一个字节 最大255
                    {
                        return canSize;
                    } else {
                        return 0xff;
                    }
                } else { // 数量--
                    canSize -= 1;
                    if (canSize <= 0xff) {
                        return canSize;
                    } else {
                        return 0xff;
                    }
                }
            } else {
                canSize -= 1;
                if (canSize <= 0xff) {
                    return canSize;
                } else {
                    return 0xff;
                }
            }

        }
    }
}
