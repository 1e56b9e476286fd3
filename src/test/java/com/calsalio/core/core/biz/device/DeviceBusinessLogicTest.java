package com.calsalio.core.core.biz.device;

import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.ServerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceBusinessLogicTest {

    /**
     * The threads alive whose names start with name.
     */
    private static int live(String name) {
        int live = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(name)) live++;
        }
        return live;
    }

    /**
     * A release and a start on the same logic: the released sender must not clear the new one's
     * field, or the next release misses it and another sender is started beside it.
     */
    @Test
    public void eachReleaseEndsTheSenderAndEachStartLeavesOne() throws Exception {
        ServerSocket server = new ServerSocket(0);
        BaseLogic.hetCoreModel = new HetCoreModel();
        BaseLogic.hetCoreModel.setDeviceMacAddr("accf2356bdc8");
        ServerModel business = new ServerModel("127.0.0.1", server.getLocalPort());
        DeviceBusinessLogic logic = new DeviceBusinessLogic();
        logic.startLogic(business);
        for (int i = 0; i < 20; i++) {
            logic.release();
            logic.startLogic(business);
        }
        Thread.sleep(500);
        assertEquals(1, live("DeviceBusinessLogic.bizThread"));
        server.close();
    }
}
