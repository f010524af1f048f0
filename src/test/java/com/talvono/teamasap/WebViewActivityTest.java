/*
 * Drives WebViewActivity as its page and user would, calling its WebViewClient, WebChromeClient,
 * download listener, key handler and lifecycle directly. Robolectric shadows then report what it
 * loaded, evaluated or started. Each test starts on the legacy server. open builds a new screen
 * and repoints webView and shadowWeb at it, so after a second open all calls go to the new screen.
 * page fires one load, idle advances the looper clock so delayed steps run, and started names the
 * next started activity.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvono.teamasap.activity.NetworkNotAvailActivity;
import com.talvono.teamasap.activity.WebViewActivity;
import com.talvono.teamasap.taserver.TAServerInfo;
import com.talvono.teamasap.taserver.TAServerManager;
import com.talvono.teamasap.teaminfo.TeamInfoDbManager;
import com.talvono.teamasap.teaminfo.TeamInfoParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

// The web view screen, driven as the page and the user drive it
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Domain under which the store keeps the legacy server's teams.
     */
    private static final String LEGACY = "legacy.example";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<WebViewActivity> controller;
    private WebView webView;
    private ShadowWebView shadowWeb;

    @Before
    public void legacyServer() {
        // TAServerInfo(false) is the legacy server; tests that need another set it after this.
        TAServerManager.setServerInfo(new TAServerInfo(false));
    }

    private WebViewActivity open(Intent intent) {
        // setup runs create through resume, so any first URL is already loaded when open returns.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        webView = controller.get().findViewById(R.id.webview);
        shadowWeb = shadowOf(webView);
        return controller.get();
    }

    private WebViewActivity open() {
        return open(new Intent(context, WebViewActivity.class));
    }

    private void page(String url) {
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private void idle(long millis) {
        // Runs every task due within millis of looper time; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent with no component, such as a link handed to another app, shows as its action
        // and data.
        return intent == null ? null : intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void firstUrlFollowsTeamServerAndLaunchPage() {
        // The saved team becomes the subdomain of the legacy host.
        prefs.edit().putString(WebViewActivity.TEAM, "team1").commit();
        open();
        assertEquals("https://team1.legacy.example", shadowWeb.getLastLoadedUrl());

        // A launchPage extra takes the team's place as the subdomain.
        open(new Intent(context, WebViewActivity.class).putExtra("launchPage", "signup"));
        assertEquals("https://signup.legacy.example", shadowWeb.getLastLoadedUrl());

        // An IP server is loaded as given, with no team prefix.
        TAServerManager.setServerInfo(new TAServerInfo("http://127.0.0.1:9100"));
        open();
        assertEquals("http://127.0.0.1:9100", shadowWeb.getLastLoadedUrl());

        // A named host with a port gets the launch page as its subdomain and keeps its scheme and
        // port.
        TAServerManager.setServerInfo(new TAServerInfo("http://dev.example:9100"));
        open(new Intent(context, WebViewActivity.class).putExtra("launchPage", "signup"));
        assertEquals("http://signup.dev.example:9100", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void noNetworkOpensTheLostNetworkScreen() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With neither mobile nor wifi network info, the screen counts as offline and loads
        // nothing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        WebViewActivity activity = open();
        assertEquals(NetworkNotAvailActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
        assertNull(shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void linksOpenOutsideInsideOrAfterTheTargetProbe() throws Exception {
        WebViewActivity activity = open();
        WebViewClient client = shadowWeb.getWebViewClient();

        // The ideas subdomain of the target domain opens in another app; true keeps it out of the
        // web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ideas.target.example/x"));
        assertEquals(Intent.ACTION_VIEW + " https://ideas.target.example/x", started(activity));

        client.shouldOverrideUrlLoading(webView, "https://team1.legacy.example/#/conversations");
        assertEquals("https://team1.legacy.example/#/conversations", shadowWeb.getLastLoadedUrl());

        // A link to a host outside both servers goes to another app, while a legacy team link
        // loads inside.
        client.shouldOverrideUrlLoading(webView, "https://other.example/");
        assertEquals(Intent.ACTION_VIEW + " https://other.example/", started(activity));

        // probed first; its host does not resolve here, so the link goes nowhere
        client.shouldOverrideUrlLoading(webView, "https://login.target.example/");
        // Twenty real 50 ms sleeps give the probe's network thread about 1 s, and each idle(0)
        // runs any answer it posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertNull(started(activity));
        // The web view still shows the previous page.
        assertEquals("https://team1.legacy.example/#/conversations", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void loadingCoverAndLoadError() throws Exception {
        WebViewActivity activity = open();
        View loading = activity.findViewById(R.id.loading);
        WebViewClient client = shadowWeb.getWebViewClient();

        client.onPageStarted(webView, "https://login.legacy.example/", null);
        // mTimeCheck holds the timer that onPageStarted starts for a load.
        Field timeCheck = WebViewActivity.class.getDeclaredField("mTimeCheck");
        timeCheck.setAccessible(true);
        Timer firstTimer = (Timer) timeCheck.get(activity);
        // a second load starts before the first finishes: the first load's 50 s timer is cancelled
        client.onPageStarted(webView, "https://login.legacy.example/", null);
        // A new task on a cancelled Timer makes schedule throw IllegalStateException, which shows
        // the first timer was stopped.
        assertThrows(IllegalStateException.class, () -> firstTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
        idle(0);
        // While the page loads, the cover shows and the web view is hidden.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onPageFinished(webView, "https://login.legacy.example/");
        // The cover goes away between 3.9 s and 4 s after the finish.
        idle(3900);
        assertEquals(View.VISIBLE, loading.getVisibility());
        idle(100);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A failed host lookup opens the lost-network screen and closes this one.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://login.legacy.example/");
        assertEquals(NetworkNotAvailActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushIdReachesThePageOncePerScreenAndOnSignIn() {
        // A "token" extra reaches the service's onNewToken, and the page later receives tok1.
        Robolectric.buildService(com.talvono.teamasap.fcm.FcmMessagingService.class).create()
                .withIntent(new Intent().putExtra("token", "tok1")).startCommand(0, 1);
        open();
        page("https://login.legacy.example/");
        // The first page of a screen gets the push id set in window.pushid.
        assertTrue(shadowWeb.getLastEvaluatedJavascript().startsWith("window.pushid=\"tok1\";"));

        webView.evaluateJavascript("marker", null);
        page("https://login.legacy.example/#/help");
        assertEquals("marker", shadowWeb.getLastEvaluatedJavascript());
        // A marker script shows that the help page got nothing; the sign-in page gets the push id
        // again, as does a new screen's first page.
        page("https://login.legacy.example/#/signin");
        assertTrue(shadowWeb.getLastEvaluatedJavascript().startsWith("window.pushid=\"tok1\";"));

        open();
        page("https://login.legacy.example/");
        assertTrue(shadowWeb.getLastEvaluatedJavascript().startsWith("window.pushid=\"tok1\";"));
    }

    @Test
    public void conversationsPageSyncsTheTeamsAndSignOutRemovesOne() {
        TeamInfoDbManager store = TeamInfoDbManager.initializeInstance(context);
        open();
        // The team1 subdomain of a conversations page is saved as TEAM, and window.checkTeamInfo()
        // is evaluated at once.
        page("https://team1.legacy.example/#/conversations");
        assertEquals("team1", prefs.getString(WebViewActivity.TEAM, ""));
        assertEquals("window.checkTeamInfo();", shadowWeb.getLastEvaluatedJavascript());
        // After TIMER_AFTER_CHECKING, the page is asked for its teams.
        idle(WebViewActivity.TIMER_AFTER_CHECKING);
        assertEquals("window.getTeams();", shadowWeb.getLastEvaluatedJavascript());

        ValueCallback<String> answer = shadowWeb.getLastEvaluatedJavascriptCallback();
        // Two teams in the answer give two rows for LEGACY.
        answer.onReceiveValue("{\"1\":{\"name\":\"team1\"},\"2\":{\"name\":\"team2\"}}");
        assertEquals(2, store.teamCount(LEGACY));
        // A later answer without team2 removes its row, so the store follows the page's list.
        answer.onReceiveValue("{\"1\":{\"name\":\"team1\"}}");
        assertEquals(1, store.teamCount(LEGACY));

        // Signing out sets TEAM to an empty string and removes the legacy team rows.
        page("https://team1.legacy.example/#/signout");
        assertEquals("", prefs.getString(WebViewActivity.TEAM, null));
        assertEquals(0, store.teamCount(LEGACY));
    }

    @Test
    public void targetDomainRestoresTheLegacyTeams() throws Exception {
        // Seeds one legacy team whose thumbnail is on a legacy host.
        TeamInfoParser.initializeInstance(context).parse("{\"7\":{\"name\":\"team7\","
                + "\"thumbnail_url\":\"https://team7.legacy.example/t.png\"}}", LEGACY);
        prefs.edit().putBoolean(TAServerManager.TARGET_DOMAIN_AVAILABLE, true).commit();
        // The target server, with TARGET_DOMAIN_AVAILABLE saved as true.
        TAServerManager.setServerInfo(new TAServerInfo(true));
        open();
        page("https://login.target.example/");
        // The restore is evaluated within 2 s of the login page.
        idle(2000);

        String js = shadowWeb.getLastEvaluatedJavascript();
        // The page gets a 'restore' event with team 7, its legacy host rewritten to the target
        // host.
        assertTrue(js.startsWith("window.wwevent('restore',{\"7\":"));
        assertTrue(js.contains("team7.target.example") && !js.contains(LEGACY));
        // The team list is also written to teamList.txt in the app's files directory, and
        // TEAMLIST_RESTORED is saved as true.
        String saved = new String(Files.readAllBytes(
                new File(context.getFilesDir(), "teamList.txt").toPath()));
        assertTrue(saved.contains("\"name\":\"team7\""));
        assertTrue(prefs.getBoolean(TAServerManager.TEAMLIST_RESTORED, false));
    }

    @Test
    public void pickedFileOrNothingReachesThePage() {
        WebViewActivity activity = open();
        // A one-slot array lets the lambda store what the page receives.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        Uri picked = Uri.parse("content://files/report.pdf");

        shadowWeb.getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Delivers the chooser's result to the activity as an OK pick of one file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // After TIMER_UPLOAD_FILE of looper time, the page's callback holds the picked Uri.
        idle(WebViewActivity.TIMER_UPLOAD_FILE);
        assertEquals(picked, received[0][0]);

        shadowWeb.getWebChromeClient().onShowFileChooser(webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick sends null to the page, not an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle(WebViewActivity.TIMER_UPLOAD_FILE);
        assertNull(received[0]);
    }

    @Test
    public void downloadGoesToDownloadManagerWithTheServersScheme() {
        open();
        CookieManager.getInstance().setCookie("https://team1.legacy.example/f/report.pdf", "sid=42");
        // The download is offered as http on a legacy host, while the cookie is set only on the
        // https address.
        shadowWeb.getDownloadListener().onDownloadStart("http://team1.legacy.example/f/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 10);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse("https://team1.legacy.example/f/report.pdf"), shadowOf(request).getUri());
        // The request uses the server's https scheme, and its title and file name come from the
        // Content-Disposition filename.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        // The https cookie is sent as a Cookie header.
        assertEquals(Pair.create("Cookie", "sid=42"), shadowOf(request).getRequestHeaders().get(0));
    }

    @Test
    public void backPauseAndResumeReachThePage() {
        WebViewActivity activity = open();
        // With history to go back to, the back key goes back in the web view and is consumed.
        shadowWeb.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWeb.getGoBackInvocations());

        // Pausing tells the page to disconnect; resuming tells it to resume.
        controller.pause();
        assertEquals("window.disconnectWeb();", shadowWeb.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.wwresume();", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void missingPlayServicesShowTheirDialogAndTheAppGoesOn() {
        WebViewActivity activity = open();
        // No Play services package is installed here, so GoogleApiAvailability reports
        // SERVICE_MISSING, a resolvable error, and shows its dialog while the screen stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
