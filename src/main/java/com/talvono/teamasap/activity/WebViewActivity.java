/*
 * Hosts the team web app in a WebView and connects it to native storage, notifications and
 * downloads. onCreate builds a start URL from the server info, the stored team name and an
 * optional launchPage extra, then loads it only if the device is online. MyWebViewClient decides
 * where each link goes, shows a loading overlay and arms a timeout per page. After each page
 * finishes it injects JavaScript to register the push token, sync the team list and restore legacy
 * teams. The client, timer tasks and JavaScript callbacks coordinate through mHandler and through
 * SharedPreferences keys that persist across launches.
 */
package com.talvono.teamasap.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvono.teamasap.R;
import com.talvono.teamasap.TAWebChromeClient;
import com.talvono.teamasap.fcm.FcmMessagingService;
import com.talvono.teamasap.taserver.ResponseListener;
import com.talvono.teamasap.taserver.TAServerInfo;
import com.talvono.teamasap.taserver.TAServerManager;
import com.talvono.teamasap.teaminfo.TeamInfoDbManager;
import com.talvono.teamasap.teaminfo.TeamInfoParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {


    private WebView mWebView;
    private Context mContext;
    /**
     * Replaced on every onPageStarted and cancelled in onPageFinished, so only the newest page
     * load can raise LINKING_TIMEOUT.
     */
    private Timer mTimeCheck;
    private TimerTask mTimerTask;
    /**
     * Together with mFileUploadResult, keeps the file chooser result until the delayed
     * FILE_SELECTED message hands it to the chrome client's upload handler.
     */
    private Intent mFileUploadIntent;
    private int mFileUploadResult;
    private LinearLayout mLoadingLayout;
    private ImageView mLogo;

    private SharedPreferences mSharedPreferences;
    private TAWebChromeClient mWebChromeClient;
    private TAServerInfo mServerInfo;

    private TeamInfoDbManager mDbManager;

    private TeamInfoParser mParser;

    /**
     * Makes syncTeamInfo run once after reaching the conversations page; sign-in and sign-out
     * reset it so the next conversations visit syncs again.
     */
    private boolean mCheckTeamInfoDone;
    /**
     * Read from preferences in init and set to true once the target domain probe succeeds; it
     * gates both the probe in shouldOverrideUrlLoading and the team list restore.
     */
    private boolean mTargetDomainAvail;
    /**
     * Also read from preferences, so the restore is scheduled at most once per activity instance
     * and skipped on later launches once TEAMLIST_RESTORED has been saved.
     */
    private boolean mTeamsRestored;
    /**
     * Reset to false in init, so the push token is pushed to the page at most once per activity
     * instance by the second block in onPageFinished.
     */
    private boolean mWrapperInfoRegistered;

    public static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * These what codes for mHandler have distinct values from 1 to 6, so no two switch cases
     * collide.
     */
    public static final int DISPLAY_LOADING = 1;
    public static final int DISMISS_LOADING = 2;
    public static final int QUERY_TEAM_LIST = 3;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Used both as the request code that onActivityResult matches and as the handler message that
     * delivers the result 2000 ms later.
     */
    public static final int FILE_SELECTED = 4;
    public static final long TIMER_UPLOAD_FILE = 2000;

    public static final int LINKING_TIMEOUT = 5;
    /**
     * 50000 ms, or 50 seconds, for a page to go from onPageStarted to onPageFinished before the
     * network-unavailable screen replaces this activity.
     */
    public static final long TIMER_LINKING = 50000;

    public static final String TEAM = "team";

    public static final long PROGRESS_DIALOG_DELAY = 4000;

    /**
     * URL pieces joined in onCreate; with team "acme" the link is the scheme string + "acme" + "."
     * + serverUrl, and the page suffixes are matched with contains in onPageFinished.
     */
    public final String LOGIN_CONTENT = "login";
    public final String PERIOD = ".";
    public final String ROOT_CONTENT = "/#/";
    public final String CONVERSATION_CONTENT = "/#/conversations";
    public final String SIGN_IN_CONTENT = "/#/signin";
    public final String SIGN_OUT_CONTENT = "/#/signout";
    /**
     * Starts with a space so it can be appended directly to the default user agent string in init.
     */
    public final String USER_AGENT = " EmuWebView";

    // check the team info  when the new created team appears
    public final static long TIMER_AFTER_CHECKING = 5000;
    /**
     * Sent 2000 ms after the first page finishes once the target domain is known to be available.
     */
    public static final int TEAMLIST_RESTORE = 6;

    /**
     * Tags each evaluateJavascript call so the callback knows how to treat the result; only
     * GET_TEAM_LIST results are acted on.
     */
    public enum WekaEventType {
        CHECK_TEAM_INFO,
        DISCONNECT_WEB,
        RESUME_WEB,
        RESTORE_TEAM_LIST,
        REGISTER_WRAP_INFO,
        GET_TEAM_LIST,
        REGISTER_PUSH
    }

    /**
     * Created during activity construction on the main thread, so Timer threads and delayed work
     * reach the views through this handler instead of touching them directly.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case DISPLAY_LOADING:

                    // Delayed messages can arrive after finish() has been called, so the views are
                    // left alone while the activity is finishing.
                    if (!isFinishing()) {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        mWebView.setVisibility(View.INVISIBLE);
                    }
                    break;

                case DISMISS_LOADING:

                    if (!isFinishing()) {
                        mLoadingLayout.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    break;

                case QUERY_TEAM_LIST:
                    triggerJavascript(getTeamList(), WekaEventType.GET_TEAM_LIST);
                    break;

                case FILE_SELECTED:

                    // Null when no upload is pending in the chrome client; the stored result is
                    // then dropped.
                    if (mWebChromeClient.mUploadHandler != null) {
                        mWebChromeClient.mUploadHandler.onResult(mFileUploadResult, mFileUploadIntent);
                    }

                    break;

                case LINKING_TIMEOUT:
                    // Raised by the page load timer: the page did not finish within TIMER_LINKING,
                    // so the network-unavailable screen replaces this activity.
                    Intent intent = new Intent(getApplicationContext(), NetworkNotAvailActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                case TEAMLIST_RESTORE:
                    // TEAMLIST_RESTORED is saved only after the restore call has been made, and
                    // init reads it on the next launch so the restore is not repeated.
                    restoreFromLegacyDomain(TAServerInfo.LEGACY_URL);
                    mSharedPreferences.edit().putBoolean(TAServerManager.TEAMLIST_RESTORED, true).apply();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        init();

        // A failed check may show a resolution dialog or call finish(), but loading continues
        // below either way.
        if (!checkPlayServices()) {
            Log.d(TAG, "Google Play service unavailable.");
        }

        String team = getRecordTeamName();

        Log.d(TAG, "team name:" + team);

        String linkUrl;
        String launchPage = getIntent().getStringExtra("launchPage");

        // Without a launchPage, a hostname server gets a team subdomain (or "login." when no team
        // is stored) and an IP server gets none; with a launchPage, an empty port uses serverUrl,
        // while a non-empty port uses domain plus a fixed ":9100".
        if (launchPage == null) {
            if (!mServerInfo.isIpAddr) {
                if (team.equals("")) {
                    linkUrl = mServerInfo.getSchemeString() + LOGIN_CONTENT + PERIOD + mServerInfo.serverUrl;
                } else {
                    linkUrl = mServerInfo.getSchemeString() + team + PERIOD + mServerInfo.serverUrl;
                }
            } else {
                linkUrl = mServerInfo.getSchemeString() + mServerInfo.serverUrl;
            }
        } else {
            if (mServerInfo.port.isEmpty()) {
                linkUrl = mServerInfo.getSchemeString() + launchPage + PERIOD + mServerInfo.serverUrl;
            } else {
                linkUrl = mServerInfo.getSchemeString() + launchPage + PERIOD + mServerInfo.domain + ":9100";
            }
        }
        Log.d(TAG, "Linked URL:" + linkUrl);

        // The app cache is enabled only for hostname servers and never for IP address servers.
        if (!mServerInfo.isIpAddr) {
            // Enable cache
            WebSettings webSetting = mWebView.getSettings();
            webSetting.setAppCacheEnabled(true);
            String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
            webSetting.setAppCachePath(appCachePath);
            Log.d(TAG, "enable cache , appCachePath:" + appCachePath);
        }

        // When offline, nothing is loaded and the network-unavailable screen is shown instead.
        if (isNetworkOnline()) {
            mWebView.loadUrl(linkUrl);
        } else {
            Intent intent = new Intent(this, NetworkNotAvailActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode" + resultCode);

        // Only the file chooser result is handled; other request codes just go to the superclass.
        if (requestCode == FILE_SELECTED) {

            mFileUploadResult = resultCode;
            mFileUploadIntent = intent;

            // Delay file uploading for 2 seconds,
            mHandler.sendEmptyMessageDelayed(FILE_SELECTED, TIMER_UPLOAD_FILE);

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true for every link and loads allowed URLs itself with view.loadUrl, so the WebView
     * never follows a link on its own.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d(TAG, "shouldOverrideUrlLoading url:" + url + " domain:"
                    + mServerInfo.domain + " mTargetDomainAvail:" + mTargetDomainAvail);

            // Home and ideas pages of both the target and the legacy site always open in an
            // external app, even though they may share a domain with the server.
            if (url.contains(TAServerInfo.TARGET_HOME_URL) || url.contains(TAServerInfo.LEGACY_HOME_URL)
                    || url.contains(TAServerInfo.TARGET_IDEAS_URL) || url.contains(TAServerInfo.LEGACY_IDEAS_URL)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {

                // Links on the current server's domain or its subdomains stay in the WebView; see
                // matchesDomain for how hosts and ports are compared.
                if (matchesDomain(url, mServerInfo.serverUrl)) {
                    view.loadUrl(url);
                } else if (!mTargetDomainAvail && matchesDomain(url, TAServerInfo.TARGET_URL)) {
                    // determine whether the target domain is available
                    TAServerManager.checkTargetDomain(mContext, new ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            // The response is lowercased before the compare, so the title check is
                            // case-insensitive on the response side.
                            if (response.toLowerCase().equals(TAServerInfo.TARGET_TITLE)) {
                                Log.d(TAG, "target domain alive");
                                // Switches the shared server info to the target domain, changes
                                // the logo and saves the flag before loading, so later links match
                                // serverUrl directly and the next launch starts on the target
                                // domain.
                                mServerInfo = new TAServerInfo(true);
                                TAServerManager.setServerInfo(mServerInfo);
                                mLogo.setImageResource(R.drawable.d2_teambiz);
                                mTargetDomainAvail = true;
                                mSharedPreferences.edit().putBoolean(TAServerManager.TARGET_DOMAIN_AVAILABLE, true).apply();
                                view.loadUrl(url);
                            } else {
                                Log.d(TAG, "target domain title not right");
                            }
                        }

                        @Override
                        public void onError() {
                            Log.d(TAG, "target domain not alive");
                        }
                    });
                } else {
                    // Any other domain opens in an external app via ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error ends this activity and shows the network-unavailable screen.
            super.onReceivedError(view, errorCode, description, failingUrl);

            Intent intent = new Intent(WebViewActivity.this, NetworkNotAvailActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d(TAG, "onPageStarted url:" + url);
            // The overlay hides the WebView until DISMISS_LOADING arrives 4 seconds after the page
            // finishes.
            mHandler.sendEmptyMessage(DISPLAY_LOADING);

            // A page may never finish loading due to some error or no network.
            // So we set a timer to go to disconnected page if time out
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(LINKING_TIMEOUT);
                }
            };

            // Set a timer for TIMEOUT, in place of an earlier load's
            if (mTimeCheck != null) {
                mTimeCheck.cancel();
            }
            // A daemon Timer, so its thread does not keep the process alive; cancelling the old
            // Timer above stops a timeout left from an earlier load.
            mTimeCheck = new Timer(true);
            mTimeCheck.schedule(mTimerTask, TIMER_LINKING);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the one-time steps first, namely the push token registration and the team
            // restore, then branches on which app page was reached.
            super.onPageFinished(view, url);

            Log.d(TAG, "onPageFinished url:" + url);
            // Delay for 4s before dismissing the loading screen.
            mHandler.sendEmptyMessageDelayed(DISMISS_LOADING, PROGRESS_DIALOG_DELAY);

            // Page loaded, cancel the timer.
            mTimeCheck.cancel();

            // This is registered only one time when FCM_TOKEN_FLAG is false, then we save it to true
            if (getFcmTokenFlag() == false) {
                // While FCM_TOKEN_FLAG is unset and the token is still empty, nothing is sent and
                // the check repeats on every later page finish.
                String fcmToken = getFcmToken();
                if (fcmToken.length() > 0) {
                    triggerJavascript(populateWrapperFlag(fcmToken), WekaEventType.REGISTER_PUSH);
                    setFcmTokenFlag(true);
                    mWrapperInfoRegistered = true;
                }
            }
            // Register the fcm token to the web side once per activity instance
            if (mWrapperInfoRegistered == false) {
                String fcmToken = getFcmToken();
                if (fcmToken.length() > 0) {
                    triggerJavascript(populateWrapperFlag(fcmToken), WekaEventType.REGISTER_PUSH);
                    mWrapperInfoRegistered = true;
                }
            }

            // This is added for debugging JUST IN CASE.
            if (!mTargetDomainAvail && url.contains(TAServerInfo.TARGET_URL)) {
                // Should not happen!!
                Log.d(TAG, "Error: loaded into target domain before checking it's available");
            }

            // mTeamsRestored is set before the delayed message is queued, so later page finishes
            // cannot queue a second restore.
            if (mTargetDomainAvail && !mTeamsRestored) {
                Log.d(TAG, "restore the teams list");
                mTeamsRestored = true;
                mHandler.sendEmptyMessageDelayed(TEAMLIST_RESTORE, 2000);
            }

            if (url.contains(CONVERSATION_CONTENT)) {

                // The team is the first label of the host, so "acme.server.net" gives "acme"; a
                // changed team is saved so the next launch opens that team.
                String team = getTeam(url);
                if (needUpdateTeamName(team)) {
                    updateTeamName(team);
                    // Clears the history so the back key cannot return to pages of the previously
                    // viewed team.
                    mWebView.clearHistory();
                }

                if (!mCheckTeamInfoDone) {
                    // checkTeamInfo runs now and getTeams follows TIMER_AFTER_CHECKING later, so
                    // the flag makes this happen once per conversations visit rather than on every
                    // page finish.
                    syncTeamInfo();
                    mCheckTeamInfoDone = true;
                }

            } else if (url.contains(SIGN_IN_CONTENT)) {

                // Team info has to be checked again after signing in
                mCheckTeamInfoDone = false;

                // The token is pushed again after every sign-in page load, regardless of the
                // one-time flags above.
                String fcmToken = getFcmToken();
                if (fcmToken.length() > 0) {
                    triggerJavascript(populateWrapperFlag(fcmToken), WekaEventType.REGISTER_PUSH);
                }

            } else if (url.contains(SIGN_OUT_CONTENT)) {

                // Once switching from one team to sign out page,
                // we should reset the team name to empty, otherwise, it will return back to the team, not the login page
                updateTeamName("");

                mWebView.clearHistory();
                mCheckTeamInfoDone = false;

                // Remove the account from database
                String team = getTeam(url);
                // The team is read from the sign-out URL's host, and its record is deleted for the
                // current domain only.
                mDbManager.delete(team, mServerInfo.domain);
            }
        }
    }

    /**
     * Reads preferences and server info first because later steps, and the WebView callbacks set
     * up here, depend on them.
     */
    private void init() {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mContext = this;
        mServerInfo = TAServerManager.getServerInfo();

        mWebView = findViewById(R.id.webview);
        mLoadingLayout = findViewById(R.id.loading);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);

        // The suffix marks requests from this wrapper in the user agent header.
        String userAgent = webSetting.getUserAgentString() + USER_AGENT;
        webSetting.setUserAgentString(userAgent);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {

                Log.d(TAG, "onDownloadStart url:" + url + " contentDisposition:" +
                        contentDisposition + " mimetype: " + mimetype + " contentLength:" + contentLength);

                String requestUrl;
                // If the URL does not start with the server's scheme, only the scheme is replaced;
                // for example an http URL becomes https when the server scheme is https.
                if (!url.startsWith(mServerInfo.scheme)) {
                    Uri.Builder b = Uri.parse(url).buildUpon();
                    requestUrl = b.scheme(mServerInfo.scheme).build().toString();
                } else {
                    requestUrl = url;
                }

                Log.d(TAG, "requestUrl:" + requestUrl);

                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(requestUrl));

                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type, then used both as the notification title and as the file name in the
                // public Downloads folder.
                String fileName = URLUtil.guessFileName(requestUrl, contentDisposition, mimetype);
                request.setTitle(fileName);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // The WebView's cookies for the rewritten URL are copied into the request, so
                // DownloadManager sends the same session as the page.
                String cookie = CookieManager.getInstance().getCookie(requestUrl);
                request.addRequestHeader("Cookie", cookie);

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }

        });

        // The chrome client holds mUploadHandler, which the FILE_SELECTED message later uses.
        mWebChromeClient = new TAWebChromeClient(this);
        mWebView.setWebChromeClient(mWebChromeClient);

        mCheckTeamInfoDone = false;

        mDbManager = TeamInfoDbManager.initializeInstance(this);
        mParser = TeamInfoParser.initializeInstance(this);

        mLogo = findViewById(R.id.imageView);
        // Restores the persisted target domain state, including its logo, before any page loads.
        mTargetDomainAvail = mSharedPreferences.getBoolean(TAServerManager.TARGET_DOMAIN_AVAILABLE, false);

        mTeamsRestored = mSharedPreferences.getBoolean(TAServerManager.TEAMLIST_RESTORED, false);

        if (mTargetDomainAvail) {
            mLogo.setImageResource(R.drawable.d2_teambiz);
        }

        mWrapperInfoRegistered = false;
    }

    // Implement back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;

        // Back first steps through the WebView history; only when there is none does the default
        // handling run, which leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Saves the team under the TEAM key that getRecordTeamName reads in onCreate; an empty string
     * makes the next launch open the login page.
     */
    private void updateTeamName(String team) {
        Log.d(TAG, "updateTeamName team:" + team);
        mSharedPreferences.edit().putString(TEAM, team).apply();
    }

    private String getRecordTeamName() {
        return mSharedPreferences.getString(TEAM, "");
    }

    /**
     * An absent key reads as "", so a first real team name counts as a change.
     */
    private boolean needUpdateTeamName(String team) {
        return !mSharedPreferences.getString(TEAM, "").equals(team);
    }

    /**
     * Once true, the first registration block in onPageFinished is skipped on every later launch.
     */
    private void setFcmTokenFlag(Boolean fcmTokenFlag) {
        mSharedPreferences.edit().putBoolean("FCM_TOKEN_FLAG", fcmTokenFlag).apply();
    }

    private boolean getFcmTokenFlag() {
        return mSharedPreferences.getBoolean("FCM_TOKEN_FLAG", false);
    }

    /**
     * Returns "" when no token has been stored, which the callers treat as nothing to register.
     */
    private String getFcmToken() {
        return mSharedPreferences.getString("FCM_TOKEN", "");
    }

    /**
     * Returns false whenever Play services is not ready: a resolvable problem shows the platform
     * dialog, while an unresolvable one finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean retStatus = true;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            retStatus = false;
        }

        return retStatus;
    }

    private String checkTeamInfo() {
        return "window.checkTeamInfo();";
    }

    private String getTeamList() {
        return "window.getTeams();";
    }

    /**
     * Sets the push id, wrapper type and push type as window globals, then calls
     * forceRegAllTeamsPushID only if the page defines it.
     */
    private String populateWrapperFlag(String token) {
        return "window.pushid=\"" + token + "\";" +
                "window.wwtype=\"emu\";" +
                "window.wwpush=\"fcm\";" +
                "if (window.forceRegAllTeamsPushID) {window.forceRegAllTeamsPushID();}";
    }

    /**
     * Builds the same three values as a JSON object and passes it to the page's wwevent handler as
     * a register event.
     */
    private String registerWrapperInfo(String token) {

        JSONObject jInfo = new JSONObject();
        try {
            jInfo.put("wwtype", "emu");
            jInfo.put("wwpush", "fcm");
            jInfo.put("pushid", token);
        } catch (JSONException jex) {
            Log.e(TAG, "registerWrapperInfo error:" + jex.getMessage());
        }

        return "window.wwevent('register'," + jInfo.toString() + ");";
    }

    private String disconnectWeb() {
        return "window.disconnectWeb();";
    }

    private String resumeWeb() {
        return "window.wwresume();";
    }

    /**
     * evaluateJavascript runs asynchronously, and the callback receives the script result as a
     * JSON-encoded string.
     */
    private void triggerJavascript(String javascript, final WekaEventType type) {

        Log.d(TAG, "triggerJavascript javascript " + javascript);

        mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String response) {
                Log.d(TAG, "onReceiveValue:" + response);
                if (response != null) {
                    switch (type) {
                        case GET_TEAM_LIST:
                            // The team list result is parsed for the current domain, so it
                            // reflects any switch to the target domain made earlier.
                            mParser.parse(response, mServerInfo.domain);
                            break;

                        case CHECK_TEAM_INFO:
                            break;

                        case DISCONNECT_WEB:
                            break;
                        case RESUME_WEB:
                            break;
                    }
                }
            }
        });
    }

    /**
     * The team list query waits TIMER_AFTER_CHECKING, 5 seconds, after checkTeamInfo is triggered.
     */
    private void syncTeamInfo() {
        // Check out the team info after creating a new one.
        triggerJavascript(checkTeamInfo(), WekaEventType.CHECK_TEAM_INFO);
        mHandler.sendEmptyMessageDelayed(QUERY_TEAM_LIST, TIMER_AFTER_CHECKING);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause:");
        // Tells the page to disconnect whenever the activity goes to the background; onResume
        // makes the matching wwresume call.
        triggerJavascript(disconnectWeb(), WekaEventType.DISCONNECT_WEB);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:");
        triggerJavascript(resumeWeb(), WekaEventType.RESUME_WEB);
    }

    private boolean matchesDomain(String url, String domain) {
        // A null URL, a null or empty domain, or a URL without a host never matches.
        if (url == null || domain == null || domain.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        String target = domain.toLowerCase();
        String hostPort = uri.getPort() != -1 ? host + ":" + uri.getPort() : host;
        return host.equals(target) || host.endsWith("." + target)
                || hostPort.equals(target) || hostPort.endsWith("." + target);
    }

    /**
     * Returns the text before the first period of the URL's host.
     */
    private String getTeam(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        int idx = host.indexOf(PERIOD);
        return host.substring(0, idx);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Cancels this app's notifications each time the activity becomes visible, then clears the
        // unread count.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Let's cancel all previous notifications
        notificationManager.cancelAll();
        // Reset the notification count
        resetNotificationCount();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Let's cancel all previous notifications
        notificationManager.cancelAll();
        super.onDestroy();
    }

    private void resetNotificationCount() {

        // Resets both the in-memory counter and its saved copy, so the count also starts from zero
        // after a restart.
        FcmMessagingService.notificationCount = 0;
        mSharedPreferences.edit().putInt(FcmMessagingService.NOTIFICATION_COUNT, 0).apply();
    }

    /**
     * Only mobile and Wi-Fi connections are checked, so other connection types count as offline,
     * and any exception also returns false.
     */
    private boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Replaces every occurrence of the legacy URL in the JSON text with the target URL.
     */
    private String replaceLegacyDomain(String json) {
        return json.replace(TAServerInfo.LEGACY_URL, TAServerInfo.TARGET_URL);
    }

    /**
     * Deletes and recreates teamList.txt in app-private storage, so each call leaves exactly the
     * latest list; write errors are only logged.
     */
    private void writeTeamListToFile(String teamListLegacy) {

        File file = new File(getFilesDir(), "teamList.txt");
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(teamListLegacy);

            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    private String restoreTeamList(String json) {

        // Wraps the team list JSON in a call to the page's wwevent handler as a restore event.
        return "window.wwevent('restore'," + json + ");";
    }

    /**
     * Cuts the domain at its first colon when the colon is not the first character, so
     * "legacy.host:8443" becomes "legacy.host", and builds the stored team list JSON for that
     * server.
     */
    private void restoreFromLegacyDomain(String domain) {

        String serverUrl = domain;
        int start = serverUrl.indexOf(":");
        if (start > 0) {
            serverUrl = serverUrl.substring(0, start).trim();
        }
        String teamListJson = mDbManager.constructTeamlistJson(serverUrl);
        Log.d(TAG, "teamListJson:" + teamListJson);

        // The page receives the list with legacy URLs rewritten to the target, while the file
        // receives the unchanged JSON.
        triggerJavascript(restoreTeamList(replaceLegacyDomain(teamListJson)), WekaEventType.RESTORE_TEAM_LIST);

        writeTeamListToFile(teamListJson);
    }
}
