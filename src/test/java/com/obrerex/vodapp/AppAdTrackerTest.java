/*
 * Checks that AppAdTracker sends ad_event requests to the backend stub carrying the uuid and user
 * name kept in the "vod" preferences, by matching the lines the stub prints. Reports run
 * asynchronously and never throw, so the test waits on the printed count rather than on a return
 * value.
 */
package com.obrerex.vodapp;

import static com.obrerex.vodapp.Backend.printed;
import static com.obrerex.vodapp.Backend.until;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAdTrackerTest {
    @BeforeClass public static void up() throws Exception { Backend.start(); }
    @AfterClass public static void down() { Backend.stop(); }
    @Before public void direct() throws Exception { Backend.direct(); }

    @Test
    public void reportsCarryTheStoredUuidAndUserAndNeverThrow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences sp = ctx.getSharedPreferences("vod", Context.MODE_PRIVATE);
        sp.edit().putString("user_name", "演示用户").commit();
        Vod.Banner banner = new Vod.Banner();
        banner.img = "banner.png";
        banner.type = "2";
        banner.data = "m02";
        AppAdTracker.reportBanner(ctx, "click", banner, "home");
        // The report is asynchronous, so the uuid is read only after the stub has printed it.
        until(() -> printed("ad_event").size() == 1);
        String uuid = sp.getString("uuid", "");
        // The uuid is generated on the first report and stored; 36 characters is the length of a
        // standard UUID string.
        assertEquals(36, uuid.length());
        // A banner report goes out under the key "swiper", with the banner's type, img and data.
        assertEquals("ad_event key=swiper event=click type=2 img=banner.png data=m02 position=home extra= uuid=" + uuid + " user_name=演示用户", printed("ad_event").get(0));

        // Missing parts send nothing; a missing ad, position or extra is sent empty.
        AppAdTracker.report(null, "k", "e", null, "", "");
        AppAdTracker.report(ctx, "", "e", null, "", "");
        AppAdTracker.report(ctx, "k", null, null, "", "");
        AppAdTracker.reportBanner(ctx, "click", null, "home");
        AppAdTracker.report(ctx, "info_tab", "impress", null, null, null);
        // Of these five calls only the last is sent, so the count rises from one to two.
        until(() -> printed("ad_event").size() == 2);
        assertEquals("ad_event key=info_tab event=impress type= img= data= position= extra= uuid=" + uuid + " user_name=演示用户", printed("ad_event").get(1));

        // Binding port 0 and closing the socket yields a port nothing listens on, so the next
        // request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) { Api.TCP_PORT = closed.getLocalPort(); }
        AppAdTracker.report(ctx, "info_tab", "click", null, "detail", "m01");
        Thread.sleep(300);
        // After the pause the count is unchanged and nothing was thrown, showing the failure is
        // swallowed.
        assertEquals(2, printed("ad_event").size());
    }
}
