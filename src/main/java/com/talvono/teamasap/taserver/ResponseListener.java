/*
 * Callback for an asynchronous check: a result string on success, or a bare error signal.
 */
package com.talvono.teamasap.taserver;

public interface ResponseListener{
    void onResponse(String str);
    void onError();
}
