/*
 * Chooses which server the app talks to and keeps the result in static fields shared across the
 * process. initServerUrl tries three sources in order: a URL read from a file in the app's files
 * directory, then a remembered flag saying the target host answered before, then a network check
 * of a fixed login page whose HTML title must equal TAServerInfo.TARGET_TITLE. A successful check
 * stores the flag so later starts skip the request. A failed or mismatched check falls back to the
 * legacy host. The network path is asynchronous, so until its callback runs, getServerInfo returns
 * whatever was assigned earlier, or null.
 */
package com.talvono.teamasap.taserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

// Holds the current server info
public class TAServerManager {
    final public static String TAG = TAServerManager.class.getSimpleName();
    private static TAServerInfo mServerInfo;
    public static final String TARGET_DOMAIN_AVAILABLE = "target_domain_available";
    public static final String TEAMLIST_RESTORED = "teamlist_restored";
    public static final String TARGET_INDEX_HTML = "https://login.target.example/index.html";
    public static final String LEGACY_TITLE = "LegacyApp";
    /**
     * Assigned at the start of initServerUrl, before the check callback that writes through it.
     */
    private static SharedPreferences mSharedPreferences;

    // init server url with logic.
    public static void initServerUrl(final Context context){
        Log.d(TAG, "initServerUrl");
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a first start goes to the network check unless the file exists.
        final boolean targetDomainAvail = mSharedPreferences.getBoolean(TARGET_DOMAIN_AVAILABLE, false);

        // defined server name in file path
        String filePath = context.getFilesDir() + "/hack_file";
        File txtFile = new File(filePath);

        // The file wins even when the flag is set; in that case the flag only chooses the fallback
        // used if reading or parsing the file fails.
        if (txtFile.exists()) {
            // take priority to file defined server name
            mServerInfo = getServerInfoFromFile(filePath, targetDomainAvail);
        } else if (targetDomainAvail) {
            // check previous checked result, then go to the next
            mServerInfo = new TAServerInfo(true);
        } else {
            // The callback runs later, so this method returns before mServerInfo is set on this
            // path.
            checkTargetDomain(context, new ResponseListener() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);
                    // the target site is alive only if its page title matches
                    if (response.equals(TAServerInfo.TARGET_TITLE)) {
                        Log.d(TAG, "target domain alive");
                        // This class only ever writes true to this key, so once a check succeeds,
                        // every later start skips the check.
                        mSharedPreferences.edit().putBoolean(TARGET_DOMAIN_AVAILABLE, true).apply();
                        mServerInfo = new TAServerInfo(true);
                    } else {
                        mServerInfo = new TAServerInfo(false);
                    }
                }

                @Override
                public void onError() {
                    // Any request failure, including the 2.5 second timeout, falls back to the
                    // legacy host without storing anything, so the next start checks again.
                    mServerInfo = new TAServerInfo(false);
                }
            });
        }
    }

    private static TAServerInfo getServerInfoFromFile(String filePath, boolean isTargetAvail){
        // Built first from the flag and returned whenever opening, reading or parsing the file
        // throws.
        TAServerInfo defaultInfo = new TAServerInfo(isTargetAvail);
        try{
            FileInputStream fin = new FileInputStream(filePath);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Reads the whole file in 1024-byte chunks; read returns -1 at end of file.
            while((length=fin.read(buffer))!=-1)
            {
                bao.write(buffer, 0, length);
            }
            bao.close();
            fin.close();

            return new TAServerInfo(bao.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return defaultInfo;
    }

    public static void checkTargetDomain(Context context, final ResponseListener listener){
        Log.d(TAG, "checkWebsite restfulAPI");

        // Runs first so that the new default factory is in place before this check opens a
        // connection.
        sslVerification();
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, TARGET_INDEX_HTML,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //get page title
                        Document htmlDocument = Jsoup.parse(response);
                        // Jsoup returns an empty title when the page has none, and an empty title
                        // never equals the expected one.
                        String pageTitle = htmlDocument.title();
                        Log.d(TAG, "checkWebsite pageTitle:" + pageTitle);
                        listener.onResponse(pageTitle);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error: " + error.getMessage());
                listener.onError();
            }
        });

        // replace DefaultRetryPolicy
        int socketTimeout = 2500;//2.5 seconds
        // A timeout of 2500 ms with 0 retries means exactly one attempt, and the error listener
        // fires if no response arrives in time.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Passing null key and trust managers to init makes the context use the platform defaults.
     */
    private static void sslVerification(){
        // Install an SSL context that validates certificates against the system trust store
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sc.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Replaces the default factory for every HttpsURLConnection created afterwards in the
        // process, not only for this check.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * May return null or an older value while an asynchronous check is still pending.
     */
    public static TAServerInfo getServerInfo(){
        return mServerInfo;
    }

    public static void setServerInfo(TAServerInfo info){
        mServerInfo = info;
    }
}
