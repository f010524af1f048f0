/*
 * Clicking retry on the lost-network screen starts WebViewActivity and finishes the screen, so
 * back does not return to it.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talvono.teamasap.activity.NetworkNotAvailActivity;
import com.talvono.teamasap.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The lost-network screen's retry
@RunWith(RobolectricTestRunner.class)
public class NetworkNotAvailActivityTest {
    @Test
    public void retryReopensTheWebView() {
        // setupActivity runs create through resume, so the retry button is laid out and clickable.
        NetworkNotAvailActivity activity = Robolectric.setupActivity(NetworkNotAvailActivity.class);
        activity.findViewById(R.id.retry).performClick();
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
