/*
 * Shows the welcome layout; its start button opens the web view screen and finishes this one, so
 * back from the web view does not return here.
 */
package com.talvono.teamasap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvono.teamasap.R;

public class WelcomeActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.welcome_view);

        Button startBtn = findViewById (R.id.start);
        startBtn.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v) {
                WelcomeActivity.this.startActivity (new Intent (WelcomeActivity.this, WebViewActivity.class));
                WelcomeActivity.this.finish ();
            }
        });
    }
}
