/*
 * Walks the launcher intent through the splash, welcome and web view screens. It also checks that
 * the splash's delayed switch to the welcome screen is held while the splash is stopped. open
 * builds and fully starts whatever activity an intent names. waitForServerInfo, also used by
 * TAServerManagerTest, pumps the main looper until the server probe has set the info.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.talvono.teamasap.activity.SplashActivity;
import com.talvono.teamasap.activity.WebViewActivity;
import com.talvono.teamasap.activity.WelcomeActivity;
import com.talvono.teamasap.taserver.TAServerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The app as a launcher starts it; this test is also the README's start command
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component; if it is not a T, the unchecked cast fails
        // only where the caller assigns the result.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // Volley's answer to the target probe comes through the main looper
    static void waitForServerInfo() throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && TAServerManager.getServerInfo() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherOpensSplashThenWelcomeThenWebView() throws Exception {
        // Clears info left by another test, so the splash has to probe again.
        TAServerManager.setServerInfo(null);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvono.teamasap");
        SplashActivity splash = open(launch);
        System.out.println("Splash shows: " + splash.getResources().getResourceEntryName(R.layout.splash_view));

        // the target probe fails here, so the legacy server is chosen
        waitForServerInfo();
        // 3 s of looper time runs the splash's delayed switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.isFinishing());

        WelcomeActivity welcome = open(shadowOf(splash).getNextStartedActivity());
        System.out.println("Welcome shows: " + welcome.getClass().getSimpleName());
        welcome.findViewById(R.id.start).performClick();

        WebViewActivity web = open(shadowOf(welcome).getNextStartedActivity());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("Web view loads: " + url);
        assertEquals("https://login.legacy.example", url);
    }

    @Test
    public void stoppingTheSplashCancelsTheSwitchUntilItShowsAgain() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Stopping before the 3 s pass means nothing is started.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Showing the splash again starts a new delay, after which the welcome screen opens.
        splash.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
