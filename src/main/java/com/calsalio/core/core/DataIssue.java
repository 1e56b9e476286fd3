package com.calsalio.core.core;

import com.calsalio.core.callback.IRecevie;
import com.calsalio.core.core.base.BaseThread;
import com.calsalio.core.model.PacketBuffer;
import com.calsalio.core.utils.ByteUtils;
import com.calsalio.core.utils.Logc;
import com.calsalio.core.utils.Utils;

/**
 * 功能描述:消息分发中心
 *
 */
public class DataIssue extends BaseThread {
    /**
     * Static, so it is shared by every DataIssue; setCallback replaces the previous receiver.
     */
    private static IRecevie callback;

    public DataIssue() {
        setName("DataIssue-" + Utils.getCurTime());
    }

    /**
     * Clears this thread's flag and interrupts it, so a blocked take() returns and the loop ends.
     */
    @Override
    public void close() {
        runnable = false;
        interrupt();
    }

    @Override
    public void run() {
        super.run();

        while (runnable) {
            try {
                // Consumes the static inQueue that checkData fills, blocking while it is empty.
                PacketBuffer data = inQueue.take();
                recv(data);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only runnable=false does.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解包后的数据上回调
     *
     * @param packet
     */
    private void recv(PacketBuffer packet) throws Exception {
        // Exceptions thrown here are caught in run(), so a bad packet is skipped without stopping
        // the thread.
        if (packet == null) {
            throw new Exception("packet is null...");
        }
        byte[] data = packet.getData();
        if (data == null || data.length == 0) {
            throw new Exception("data is null or length is zero...");
        }
        if (Logc.DEBUG) {
            String cmd;
            // A 0x5A start byte selects open-protocol parsing; anything else is read as
            // passthrough, with the command at offset 3.
            if (data[0] == 0x5A) {
                cmd = ByteUtils.getCmdForOPen(data);
            } else {
                //透传
                cmd = ByteUtils.getCmd(data, 3);
            }

            Logc.d(cmd + "<==>" + ByteUtils.toHexString(data));
        }
        if (callback != null) {
            callback.onRecevie(packet);
        }
    }

    public static void setCallback(IRecevie call) {
        callback = call;
    }
}
