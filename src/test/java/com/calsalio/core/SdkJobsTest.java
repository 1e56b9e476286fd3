/*
 * Drives the whole SDK against a StandInCloud on loopback and judges it by the log lines the cloud
 * prints. The first @Before call starts the cloud and the SDK and waits for readiness. Every later
 * job reuses that static cloud and the static sessions and updates queues, which the listeners
 * fill from other threads. Most jobs take cloud.mark() before acting and await lines from it, so
 * lines from earlier jobs cannot satisfy them.
 */
package com.calsalio.core;

import com.calsalio.core.callback.OnSessionListener;
import com.calsalio.core.callback.OnTransListener;
import com.calsalio.core.callback.OnUpdateListener;
import com.calsalio.core.core.base.BaseLogic;
import com.calsalio.core.core.base.Logic;
import com.calsalio.core.model.HetCoreModel;
import com.calsalio.core.model.HistoryModel;
import com.calsalio.core.model.YuanDaDataModel;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloud.StandInCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every job of the SDK, from its start, against the stand-in cloud on loopback. One SDK runs for
 * the whole class, so the jobs run in name order and the release comes last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkJobsTest {
    /**
     * Must equal device()'s MAC, because the awaited cloud lines carry it as mac=.
     */
    static final String MAC = "accf2356bdc8";
    static final long WAIT = 15000;
    static StandInCloud cloud;
    /**
     * Bounded: add throws IllegalStateException once 100 entries pile up unread.
     */
    static final BlockingQueue<String> sessions = new ArrayBlockingQueue<String>(100);
    static final BlockingQueue<Object> updates = new ArrayBlockingQueue<Object>(100);

    /**
     * Records what a listener is told: "ok" or "failed: reason".
     */
    static class Result implements OnTransListener {
        /**
         * Passes outcomes from whichever thread reports them to the test thread; add throws once
         * ten pile up unread.
         */
        final BlockingQueue<String> results = new ArrayBlockingQueue<String>(10);

        @Override
        public void onSucessfull() {
            results.add("ok");
        }

        @Override
        public void onFailed(Object msg) {
            results.add("failed: " + msg);
        }

        /**
         * Returns null when nothing arrives within WAIT, so assertEquals("ok", ...) fails instead
         * of hanging.
         */
        String await() throws InterruptedException {
            return results.poll(WAIT, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The identity used by every start in these tests; its body 0x10 0x20 0x30 is what job1
     * expects to see as "config 102030" in the auth login.
     */
    static HetCoreModel device() {
        HetCoreModel model = new HetCoreModel();
        model.setDeviceMacAddr(MAC);
        model.setDeviceCode("d-100");
        model.setBrandId(2);
        model.setDeviceType(11);
        model.setDeviceSubType(3);
        model.setDeviceNumber(9);
        model.setModuleType(1);
        model.setBody(new byte[]{0x10, 0x20, 0x30});
        return model;
    }

    static int freeUdpPort() throws Exception {
        // Binding port 0 lets the system pick a free port; the port number is read and the socket
        // released so that the SDK can bind it.
        DatagramSocket socket = new DatagramSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Before
    public void startOnce() throws Exception {
        // JUnit builds a new instance for each test and runs @Before each time, so the static
        // cloud limits the setup to once per class.
        if (cloud != null) return;
        int deviceUdp = freeUdpPort();
        cloud = new StandInCloud("--http", "0", "--auth", "0", "--biz", "0", "--udp", "0",
                "--device-udp", String.valueOf(deviceUdp), "--cycles", "25,25,1");
        cloud.start();
        AppInfo.APPID = "demo-app";
        AppInfo.APP_SECRET = "demo-secret";
        AppInfo.host = "http://127.0.0.1:" + cloud.getHttpPort();
        // The SDK's UDP side listens on the port the cloud was given with --device-udp, and UDP
        // replies go to the cloud's own UDP port.
        AppInfo.udpPort = deviceUdp;
        AppInfo.udpReplyHost = "127.0.0.1";
        AppInfo.udpReplyPort = cloud.getUdpPort();
        HeTCoreServiceManager.getInstance().setOnSessionListener(new OnSessionListener() {
            @Override
            public void connected() {
                sessions.add("connected");
            }

            @Override
            public void disconnect(String msg) {
                sessions.add("disconnect " + msg);
            }
        });
        Logic.getInstance().setOnUpdateListener(new OnUpdateListener<YuanDaDataModel>() {
            @Override
            public void onUpdateConfig(YuanDaDataModel data) {
                updates.add(data);
            }
        });
        HeTCoreServiceManager.getInstance().start(RuntimeEnvironment.getApplication(), device());
        // Polls isReady every 100 ms for up to WAIT; it does not fail when time runs out, because
        // job2 asserts readiness instead.
        for (long end = System.currentTimeMillis() + WAIT; !Logic.getInstance().isReady() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
    }

    private static String await(int from, String text) throws InterruptedException {
        String line = cloud.await(from, text, WAIT);
        // Fails with a message naming the text, rather than handing null to the caller.
        assertNotNull("the cloud printed no line with " + text, line);
        return line;
    }

    @Test
    public void job1_startLogsInThroughAuthToBusinessAndBeats() throws Exception {
        // Searches from 0, the start of the cloud's output, because this login happened in
        // startOnce before any mark.
        assertTrue(await(0, "http /v1/device/init/getSDKBindConfig").endsWith("code 0"));
        await(0, "auth 0x0402 sn=0 mac=" + MAC);
        await(0, "auth 0x0401 sn=0 mac=" + MAC + " config 102030");
        await(0, "biz 0x0402");
        await(0, "biz 0x0408 sn=0 mac=" + MAC + " heartbeat");
        assertEquals(6000, HeTCoreServiceManager.getInstance().getHeartBeatCycle());
        // A poll without a wait: connected must already be queued by the time the heartbeat line
        // has been seen.
        assertEquals("connected", sessions.poll());
    }

    @Test
    public void job1b_startingAgainLogsInAgain() throws Exception {
        // Calling start again while the SDK runs must log in anew.
        int from = cloud.mark();
        HeTCoreServiceManager.getInstance().start(RuntimeEnvironment.getApplication(), device());
        await(from, "auth 0x0401");
        // Marked after the new auth login, so the business login and the heartbeat must follow it.
        int login = cloud.mark();
        await(login, "biz 0x0402");
        await(login, "biz 0x0408");
    }

    @Test
    public void job2_protocolDownloadsAndTheSdkIsReady() throws Exception {
        assertTrue(await(0, "http /v1/device/init/getProtocol").endsWith("code 0"));
        assertTrue(Logic.getInstance().isReady());
    }

    @Test
    public void job3_pushRunDataIsDecodedAndAnswered() throws Exception {
        YuanDaDataModel data = new YuanDaDataModel();
        data.setPm25(35);
        data.setPmLng("113.95");
        Result result = new Result();
        int from = cloud.mark();

        // true means the data was taken; the listener's "ok" arrives later.
        assertTrue(Logic.getInstance().pushRunData(data, result));
        String line = await(from, "biz 0x0105");
        assertTrue(line, line.contains("\"pm25\":35") && line.contains("\"pmLng\":\"113.95\""));
        assertEquals("ok", result.await());

        // The raw-bytes overload, without a listener; the cloud must print the three bytes as body
        // 00077f.
        assertTrue(Logic.getInstance().pushRunData(new byte[]{0x00, 0x07, 0x7f}));
        await(from, " body 00077f");
    }

    @Test
    public void job4_pushConfigDataIsAnswered() throws Exception {
        YuanDaDataModel data = new YuanDaDataModel();
        data.setPattern(4);
        data.setUpdateFlag("auto");
        Result result = new Result();
        int from = cloud.mark();

        assertTrue(Logic.getInstance().pushConfigData(data, result));
        String line = await(from, "biz 0x0104");
        assertTrue(line, line.contains("\"pattern\":4") && line.contains("\"updateFlag\":\"auto\""));
        assertEquals("ok", result.await());
    }

    @Test
    public void job5_controlReachesTheAppAndIsAnswered() throws Exception {
        int from = cloud.mark();
        cloud.command("control {\"pattern\":2,\"updateFlag\":\"eco\"}");
        // The device's answer awaited below must carry the frame number of the control frame the
        // cloud sent.
        Matcher sent = Pattern.compile("sn=(\\d+)").matcher(await(from, "sent 0x0104"));
        assertTrue(sent.find());

        // The listener from startOnce is typed with YuanDaDataModel, so the update arrives as that
        // class.
        YuanDaDataModel update = (YuanDaDataModel) updates.poll(WAIT, TimeUnit.MILLISECONDS);
        assertEquals(2, update.getPattern());
        assertEquals("eco", update.getUpdateFlag());
        String answer = await(from, "biz 0x0204 sn=" + sent.group(1));
        assertTrue(answer, answer.contains("\"pattern\":2"));

        // Replaced by a raw listener, after which the update is expected as JSON text, as the
        // String cast below assumes.
        Logic.getInstance().setOnUpdateListener(new OnUpdateListener() {
            @Override
            public void onUpdateConfig(Object obi) {
                updates.add(obi);
            }
        });
        cloud.command("control {\"type\":5}");
        String json = (String) updates.poll(WAIT, TimeUnit.MILLISECONDS);
        assertTrue(json, json.contains("\"type\":5"));
    }

    @Test
    public void job6_historyOfTwelveGoesAsTenThenTwo() throws Exception {
        List<HistoryModel<YuanDaDataModel>> list = new ArrayList<HistoryModel<YuanDaDataModel>>();
        for (int i = 0; i < 12; i++) {
            YuanDaDataModel data = new YuanDaDataModel();
            data.setPm10(100 + i);
            // Record i has pm10 100 + i and a time ending in second i, so each cloud line can be
            // matched to its record.
            list.add(new HistoryModel<YuanDaDataModel>(data, String.format("2026-12-16 10:00:%02d", i)));
        }
        Result result = new Result();
        int from = cloud.mark();

        Logic.getInstance().uploadHistoryData(list, result);
        assertEquals("ok", result.await());
        await(from, "history of 10");
        // Marked once the batch of 10 has been seen; the zero-wait check at the end then requires
        // that no second batch of 10 follows it.
        int second = cloud.mark();
        await(from, "history of 2");
        for (int i = 0; i < 12; i++) {
            String record = await(from, String.format("history record 2026-12-16 10:00:%02d", i));
            assertTrue(record, record.contains("\"pm10\":" + (100 + i)));
        }
        assertNull(cloud.await(second, "history of 10", 0));
    }

    @Test
    public void job7_discoveryIsAnsweredOverUdp() throws Exception {
        int from = cloud.mark();
        // After the cloud's discover command, a UDP 0x0305 carrying this MAC must reach the cloud.
        cloud.command("discover");
        await(from, "udp 0x0305 mac=" + MAC);
    }

    @Test
    public void job8_lostLinkFailsPendingSendsAndLogsBackIn() throws Exception {
        Result pending = new Result();
        // Puts a listener into the static replyMapper under -999; the assert below expects the
        // drop to fail it.
        BaseLogic.replyMapper.put(-999, pending);
        // Cleared so that the poll below sees the disconnect rather than an earlier connected
        // entry.
        sessions.clear();
        int from = cloud.mark();

        cloud.command("drop");
        assertTrue(pending.await().startsWith("failed: "));
        assertTrue(sessions.poll(WAIT, TimeUnit.MILLISECONDS).startsWith("disconnect "));
        // The business login may print before this mark, so it is awaited from the earlier mark;
        // the heartbeat must come after this one.
        int login = cloud.mark();
        await(from, "biz 0x0402");
        await(login, "biz 0x0408");
        assertTrue(Logic.getInstance().isReady());
    }

    /**
     * A reply of the last login can still be on its way when the link drops: it must not stop the
     * login that the drop starts.
     */
    @Test
    public void job8b_dropsRightAfterALoginLogBackIn() throws Exception {
        for (int i = 0; i < 20; i++) {
            int from = cloud.mark();
            cloud.command("drop");
            await(from, "biz 0x0402");
            // The mark is taken only after the login line is seen, so the awaited heartbeat
            // belongs to this round's login.
            await(cloud.mark(), "biz 0x0408");
        }
    }

    @Test
    public void job9_releaseStopsTheHeartbeats() throws Exception {
        Logic.getInstance().release();
        assertFalse(Logic.getInstance().isReady());
        // The pause lets a heartbeat already under way print before the mark, so it does not
        // count; after that, no 0x0408 may appear for 8000 ms, more than the 6000 cycle that job1
        // checks.
        Thread.sleep(500);
        assertNull(cloud.await(cloud.mark(), "0x0408", 8000));
    }
}
