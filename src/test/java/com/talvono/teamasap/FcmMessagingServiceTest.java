/*
 * Checks that pushed messages raise one counted notification while this app is not on top, and
 * that opening WebViewActivity clears it. onTop fakes the running-task list through the
 * ActivityManager shadow. push starts the service with one message's extras, which
 * FirebaseMessagingService's onStartCommand hands to onMessageReceived. The assertions then read
 * the notification shadow and the saved NOTIFICATION_COUNT.
 */
package com.talvono.teamasap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvono.teamasap.activity.WebViewActivity;
import com.talvono.teamasap.fcm.FcmMessagingService;
import com.talvono.teamasap.taserver.TAServerInfo;
import com.talvono.teamasap.taserver.TAServerManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Pushed messages become notifications while another app is on top
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created once for each test; every push reuses this service through a new start command.
     */
    private final ServiceController<FcmMessagingService> service =
            Robolectric.buildService(FcmMessagingService.class).create();

    private void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Main");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private void push(String fromName, String body) {
        service.withIntent(new Intent().putExtra("fromName", fromName).putExtra("body", body)).startCommand(0, 1);
    }

    @Test
    public void messagesNotifyOnlyInTheBackgroundAndOpeningTheAppClearsThem() {
        // no task at all, as after the app was swiped away
        push("Ann", "hello");
        onTop("com.other.app");
        push("Bob", "hi");
        // Notification id 1 holds the latest counted push, Bob's, with number 2 covering Ann's and
        // Bob's.
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("From: Bob", shadowOf(n).getContentTitle());
        assertEquals("hi", shadowOf(n).getContentText());
        assertEquals(2, n.number);
        // Tapping it opens WebViewActivity.
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(2, prefs.getInt(FcmMessagingService.NOTIFICATION_COUNT, 0));

        // Cy's push has no body, and Dee's comes while this app is on top; after both, the count
        // is still 2.
        push("Cy", null);
        onTop(context.getPackageName());
        push("Dee", "on top");
        assertEquals(2, shadowOf(notifications).getNotification(1).number);

        // WebViewActivity reads the server info when it opens, so the legacy server is set first,
        // as in WebViewActivityTest.
        TAServerManager.setServerInfo(new TAServerInfo(false));
        Robolectric.buildActivity(WebViewActivity.class).setup();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The saved count is 0, not just absent, since the -1 default would show a removed key.
        assertEquals(0, prefs.getInt(FcmMessagingService.NOTIFICATION_COUNT, -1));
    }
}
