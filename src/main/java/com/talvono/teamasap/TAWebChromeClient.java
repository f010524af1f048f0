/*
 * Connects a page's file input to the system chooser. onShowFileChooser keeps the page's callback
 * in a new UploadHandler in mUploadHandler, then starts a chooser for any openable file under
 * WebViewActivity.FILE_SELECTED. Whoever receives that request's result must pass it to
 * mUploadHandler.onResult, which answers the page.
 */
package com.talvono.teamasap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talvono.teamasap.activity.WebViewActivity;

// Opens a chooser for the page's file input and hands the picked file back to the page
public class TAWebChromeClient extends WebChromeClient {
    private Activity mActivity;
    public UploadHandler mUploadHandler;

    public TAWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A new call replaces the handler, so only the latest chooser's callback can still be
        // answered.
        mUploadHandler = new UploadHandler(filePathCallback);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        mActivity.startActivityForResult(Intent.createChooser(intent, null), WebViewActivity.FILE_SELECTED);
        // True tells WebView that this callback will be answered.
        return true;
    }

    public class UploadHandler {
        private ValueCallback<Uri[]> mFilePathCallback;

        UploadHandler(ValueCallback<Uri[]> filePathCallback) {
            mFilePathCallback = filePathCallback;
        }

        // the picked file's Uri, or null when nothing was picked
        public void onResult(int resultCode, Intent intent) {
            Uri result = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
            // A cancelled pick, or one with no data, sends null rather than an empty array.
            mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        }
    }
}
