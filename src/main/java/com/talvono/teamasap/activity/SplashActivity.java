/*
 * Shows a full-screen splash layout, then after a fixed delay opens WelcomeActivity and finishes
 * itself. One Runnable on a Handler carries the switch: onCreate posts it, onStop cancels it and
 * onRestart posts it anew, so the wait restarts in full after the user leaves and returns.
 */
package com.talvono.teamasap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.talvono.teamasap.R;
import com.talvono.teamasap.taserver.TAServerManager;

public class SplashActivity extends Activity {
    public static final String TAG = SplashActivity.class.getSimpleName ();
    private Handler mHandler = new Handler ();
    private Runnable mRunnable;

    /**
     * Delay in milliseconds, so 3000 gives a three-second wait.
     */
    private static final long DELAY_TIME = 3000;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView (R.layout.splash_view);
        mRunnable = new Runnable () {
            @Override
            public void run () {
                SplashActivity.this.startActivity (new Intent ().setClass (SplashActivity.this, WelcomeActivity.class));
                SplashActivity.this.finish ();
            }
        };
        mHandler.postDelayed (mRunnable, DELAY_TIME);

        TAServerManager.initServerUrl (this);
    }

    @Override
    protected void onStop () {
        super.onStop ();
        // Cancelling here keeps WelcomeActivity from opening while the splash is not visible.
        mHandler.removeCallbacks (mRunnable);
    }

    @Override
    protected void onRestart () {
        super.onRestart ();
        // The user is back: the switch fires DELAY_TIME later again.
        mHandler.postDelayed (mRunnable, DELAY_TIME);
    }
}
