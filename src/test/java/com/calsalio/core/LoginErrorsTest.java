/*
 * Checks that a login the cloud refuses is retried: the SDK starts with a wrong secret, the secret
 * is corrected while the SDK runs, and the test then waits for the auth and business logins.
 */
package com.calsalio.core;

import com.calsalio.core.core.base.Logic;
import com.calsalio.core.core.https.HetHttpApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.StandInCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The login's error paths against the stand-in cloud, whose clock runs ten minutes ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {
    static final long WAIT = 15000;

    @Test
    public void wrongSecretAndTimestampAreRetriedUntilTheLoginSucceeds() throws Exception {
        // Port 0 for each server lets the cloud pick free ports, which getHttpPort reads back.
        StandInCloud cloud = new StandInCloud("--http", "0", "--auth", "0", "--biz", "0", "--udp", "0",
                "--clock-offset", "600000");
        cloud.start();
        // AppInfo's fields are static, so these settings stay in force for any later test in the
        // same JVM.
        AppInfo.APPID = "demo-app";
        AppInfo.APP_SECRET = "not-the-secret";
        AppInfo.host = "http://127.0.0.1:" + cloud.getHttpPort();
        AppInfo.udpPort = 0;
        HeTCoreServiceManager.getInstance().start(RuntimeEnvironment.getApplication(), SdkJobsTest.device());

        assertTrue(cloud.await(0, "getSDKBindConfig", WAIT).endsWith("code 100010101"));
        // A zero wait: no auth login may have been seen after the refused request.
        assertNull(cloud.await(0, "auth 0x0402", 0));
        AppInfo.APP_SECRET = "demo-secret";
        // Lines before this mark are not searched, so the awaits below see only what follows the
        // corrected secret.
        int from = cloud.mark();
        // After the correction, one more refusal with code 100010104 is expected before the auth
        // and business logins.
        assertNotNull(cloud.await(from, "-> code 100010104", WAIT));
        assertNotNull(cloud.await(from, "auth 0x0402", WAIT));
        assertNotNull(cloud.await(from, "biz 0x0402", WAIT));
        // A null reading must be refused with false.
        assertFalse(Logic.getInstance().pushRunData(null, new SdkJobsTest.Result()));
    }

    @Test
    public void anEmptyMacIsRefused() {
        try {
            // The empty string must be rejected, with the message "mac is null".
            HetHttpApi.getInstance().getAuthServer("", "d-100", "1");
            fail();
        } catch (Exception e) {
            assertEquals("mac is null", e.getMessage());
        }
    }
}
