/*
 * Checks the application's start and four outcomes of SplashActivity against the stub server: the
 * ad settings are stored and MainActivity opens, a status other than 1 keeps the splash, a stopped
 * server, and no network.
 */
package com.ralnodor.foodstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralnodor.foodstickers.activity.MainActivity;
import com.ralnodor.foodstickers.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AdsPreferences;

/** Jobs 1 and 2: the application's start and the splash screen. */
public class AppStartTest extends AppTestCase {

    @Test
    public void applicationStartsTheNotificationService() {
        // Robolectric creates the application before the test runs, so the log is already there to
        // find.
        assertTrue(ShadowLog.getLogsForTag("ServiceConfig").stream()
                .anyMatch(log -> log.msg.startsWith("Notification service started")));
    }

    @Test
    public void splashStoresTheAdSettingsAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        nextStarted(MainActivity.class);
        assertTrue(splash.isFinishing());
        AdsPreferences ads = new AdsPreferences(app);
        // Each value comes from the ads.properties that AppTestCase writes, key by key: banner,
        // interstrial, fb_interstrial, native, g_app_id and ads_status.
        assertEquals("b1", ads.getBannerId());
        assertEquals("i1", ads.getInterstitialId());
        assertEquals("fbi1", ads.getFbInterstitialId());
        assertEquals("n1", ads.getFbNativeId());
        assertEquals("app1", ads.getAppId());
        assertEquals("1", ads.getAdsStatus());
    }

    @Test
    public void splashStaysWhenTheStatusIsNotOne() throws Exception {
        // The same settings AppTestCase writes, with status=0 added in front.
        write("ads.properties", "status=0\nbanner=b1\ninterstrial=i1\nfb_banner=fb1\nfb_interstrial=fbi1\nnative=n1\ng_app_id=app1\nads_status=1\n");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The condition never holds, so this only runs the main looper for the full 3000 ms.
        Loopers.idleMainUntil(() -> false, 3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // Nothing is stored when the status is not 1, so the ads status reads back as empty.
        assertEquals("", new AdsPreferences(app).getAdsStatus());
    }

    @Test
    public void splashSaysSoWhenTheAdSettingsCannotBeFetched() {
        // With the server stopped the fetch fails, and the splash shows the connection toast and
        // stays open.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> "Please Check Your Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void splashWithoutNetworkAsksForIt() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // After 1500 ms of main-looper time the toast has shown and no activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Please Check Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
