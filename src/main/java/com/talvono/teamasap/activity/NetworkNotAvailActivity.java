/*
 * Shows a no-network screen whose retry button opens WebViewActivity and closes this screen.
 */
package com.talvono.teamasap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvono.teamasap.R;

public class NetworkNotAvailActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.network_not_avail);

        Button retryBtn = findViewById (R.id.retry);
        retryBtn.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v) {
                // The application context only supplies the package for the target component; the
                // launch itself goes through this activity's startActivity.
                Intent intent = new Intent (NetworkNotAvailActivity.this.getApplicationContext (), WebViewActivity.class);
                NetworkNotAvailActivity.this.startActivity (intent);
                // Finishing removes this screen from the back stack, so leaving the web view does
                // not return here.
                NetworkNotAvailActivity.this.finish ();
            }
        });
    }
}
