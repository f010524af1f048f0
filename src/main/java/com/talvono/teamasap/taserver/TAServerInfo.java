/*
 * Splits a server URL into scheme, host, port and host-with-port, and flags whether the first
 * dot-separated label of the host is all digits. One constructor parses any URL, and the other
 * picks one of two fixed hosts with the https scheme. All fields are public and are set by parse
 * during construction.
 */
package com.talvono.teamasap.taserver;

import android.net.Uri;
import android.util.Log;

import java.util.regex.Pattern;

public class TAServerInfo {
    final public static String TAG = TAServerInfo.class.getSimpleName();
    public static final String DEFAULT_SCHEME = "https";
    /**
     * TAServerManager compares this value against the title of the fetched login page.
     */
    public static final String TARGET_TITLE = "target.example";
    public static final String TARGET_URL = "target.example";
    public static final String TARGET_HOME_URL = "www.target.example";
    public static final String TARGET_IDEAS_URL = "ideas.target.example";
    public static final String LEGACY_URL = "legacy.example";
    public static final String LEGACY_HOME_URL = "www.legacy.example";
    public static final String LEGACY_IDEAS_URL = "ideas.legacy.example";

    public String scheme;
    public String domain;
    public String port;
    // host with optional port
    public String serverUrl;
    public boolean isIpAddr;

    public TAServerInfo(String url){
        parse(url);
    }

    public TAServerInfo(boolean targetAvail){
        Log.d(TAG, "targetDomainAvail:" + targetAvail);
        if (targetAvail) {
            parse(DEFAULT_SCHEME + "://" + TARGET_URL);
        } else {
            parse(DEFAULT_SCHEME + "://" + LEGACY_URL);
        }
    }

    // check is digit for IP address
    private boolean isNumeric(String str) {
        // The pattern must match the whole string, so an empty label is not numeric.
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    public String getSchemeString(){
        return this.scheme + "://";
    }

    // parse url to scheme, domain, port, serverUrl and IP address flag
    private void parse(String url){
        Uri uri = Uri.parse(url);
        this.scheme = uri.getScheme();

        // authority is host[:port]
        String authority = uri.getAuthority();
        this.serverUrl = authority.trim();
        int firstDotIdx = authority.indexOf(".");
        String firstLabel = firstDotIdx < 0 ? authority : authority.substring(0, firstDotIdx);
        int colonIdx = authority.indexOf(":");
        this.isIpAddr = isNumeric(firstLabel);
        // A colon at index 0 is treated as no port. For example, host:8443 gives port 8443 and
        // domain host.
        if (colonIdx > 0) {
            // port after the colon
            this.port = authority.substring(colonIdx+1).trim();
            // host before the colon
            this.domain = authority.substring(0, colonIdx).trim();
        } else {
            // When the authority has no port, port is the empty string rather than null.
            this.port = "";
            this.domain = authority.trim();
        }
        Log.d(TAG, "TAServerInfo:" + scheme + "://" + domain + " server:" + serverUrl + " port:" + port
        + " isIpAddr:" + isIpAddr);
    }
}
