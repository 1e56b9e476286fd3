/*
 * Runs the SDK as an app would: it sets the cloud endpoints and the device identity, registers
 * update and session listeners and starts the service. It then pushes a reading every five seconds
 * once Logic is ready and uploads three history records once; outcomes are only printed, never
 * asserted.
 */
package com.calsalio.core;

import com.calsalio.core.callback.OnSessionListener;
import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.callback.OnUpdateListener;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.HistoryModel;
import com.calsalio.core.model.YuanDaDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's part, as an example: it starts the SDK against the stand-in cloud on this machine and
 * pushes a reading every few seconds. Its name is no test's, so only the README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Returns a listener that prints whether the named send went out or failed, together with the
     * failure message.
     */
    static OnTransListener printer(final String what) {
        return new OnTransListener() {
            @Override
            public void onSucessfull() {
                System.out.println("app: " + what + " sent");
            }

            @Override
            public void onFailed(Object msg) {
                System.out.println("app: " + what + " failed: " + msg);
            }
        };
    }

    @Test
    public void run() throws Exception {
        AppInfo.APPID = "demo-app";
        AppInfo.APP_SECRET = "demo-secret";
        // Fixed ports, so a cloud started by hand must listen on 18080 for HTTP and 18083 for UDP
        // replies, while the device's UDP side uses 18899.
        AppInfo.host = "http://127.0.0.1:18080";
        AppInfo.udpPort = 18899;
        AppInfo.udpReplyHost = "127.0.0.1";
        AppInfo.udpReplyPort = 18083;

        HetCoreModel device = new HetCoreModel();
        device.setDeviceMacAddr("accf2356bdc8");
        device.setDeviceCode("d-100");
        device.setBrandId(2);
        device.setDeviceType(11);
        device.setDeviceSubType(3);
        device.setDeviceNumber(9);
        device.setModuleType(1);
        device.setBody("LPB100-1-0001".getBytes("UTF-8"));

        // The type argument matters: as SdkJobsTest shows, a listener typed with YuanDaDataModel
        // receives decoded objects, while a raw one receives the JSON text.
        Logic.getInstance().setOnUpdateListener(new OnUpdateListener<YuanDaDataModel>() {
            @Override
            public void onUpdateConfig(YuanDaDataModel data) {
                System.out.println("app: the cloud sets " + data);
            }
        });
        HeTCoreServiceManager.getInstance().setOnSessionListener(new OnSessionListener() {
            @Override
            public void connected() {
                System.out.println("app: connected");
            }

            @Override
            public void disconnect(String msg) {
                System.out.println("app: disconnected, " + msg);
            }
        });
        HeTCoreServiceManager.getInstance().start(RuntimeEnvironment.getApplication(), device);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The run lasts example.seconds seconds, 60 unless that system property is set, so end is
        // now plus 60000 ms by default.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("example.seconds", 60);
        boolean historySent = false;
        // The sleep sits in the update clause, so every pass waits five seconds, including passes
        // skipped while not ready; i counts those too, so if Logic first reports ready on the
        // third pass, the first reading has pm25 32 and co2 402.
        for (int i = 0; System.currentTimeMillis() < end; i++, Thread.sleep(5000)) {
            if (!Logic.getInstance().isReady()) continue;
            YuanDaDataModel reading = new YuanDaDataModel();
            reading.setPm25(30 + i);
            reading.setCo2(400 + i);
            reading.setPmLng("113.95");
            reading.setPmLat("22.54");
            reading.setPmDate(format.format(new Date()));
            System.out.println("app: push pm25=" + reading.getPm25() + " co2=" + reading.getCo2()
                    + " -> " + Logic.getInstance().pushRunData(reading, printer("run data")));
            if (!historySent) {
                List<HistoryModel<YuanDaDataModel>> history = new ArrayList<HistoryModel<YuanDaDataModel>>();
                // h runs 3, 2, 1, so the records go oldest first, stamped three, two and one
                // minutes ago, with pm25 23, 22 and 21.
                for (int h = 3; h > 0; h--) {
                    YuanDaDataModel old = new YuanDaDataModel();
                    old.setPm25(20 + h);
                    history.add(new HistoryModel<YuanDaDataModel>(old, format.format(new Date(System.currentTimeMillis() - h * 60000L))));
                }
                Logic.getInstance().uploadHistoryData(history, printer("history"));
                historySent = true;
            }
        }
    }
}
