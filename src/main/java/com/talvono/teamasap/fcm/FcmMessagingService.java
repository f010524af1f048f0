/*
 * Turns Firebase Cloud Messaging callbacks into stored state and system notifications. A refreshed
 * token is written to the default shared preferences together with a false flag. A data message
 * that carries both a sender and a body is shown only when isAppForeground returns false. When it
 * is shown, the running count is read from shared preferences, incremented, displayed as the
 * notification number and written back. Tapping the notification opens WebViewActivity.
 */
package com.talvono.teamasap.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talvono.teamasap.R;
import com.talvono.teamasap.activity.WebViewActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = FcmMessagingService.class.getSimpleName();
    /**
     * Preference key for the running notification count; it is read back on every message, so the
     * count survives a restart of the process.
     */
    public static final String NOTIFICATION_COUNT = "notification_count";
    /**
     * Static copy of the count that onMessageReceived overwrites from preferences before each
     * increment, so preferences hold the value that counts.
     */
    public static int notificationCount = 0;
    /**
     * Prefix for the notification title, so sender X gives the title "From: X".
     */
    private static final String FROM = "From: ";
    // json object keys
    private static final String KEY_BODY = "body";
    private static final String KEY_SENDER = "fromName";
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application context used by isAppForeground; the service lifecycle runs onCreate before
        // any message callback, so it is set by then.
        this.mContext = getApplicationContext();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM token: " + token);
        // WebViewActivity hands the new token to the page once, on the next finished page
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("FCM_TOKEN", token).putBoolean("FCM_TOKEN_FLAG", false).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());

        // Adding the condition so that only when the app is in the background, then the notification appears.
        if (!isAppForeground() && remoteMessage.getData() != null) {

            String sender = remoteMessage.getData().get(KEY_SENDER);
            String body = remoteMessage.getData().get(KEY_BODY);

            // A message missing either key produces no notification and leaves the stored count
            // unchanged.
            if (sender != null && body != null) {
                // Reads the stored count before incrementing: a stored 2 gives a notification
                // numbered 3, and 3 is written back after it is shown.
                notificationCount = getNotificationCount();
                String textTitle = FROM + sender;
                ++notificationCount;
                showNotification(notificationCount, textTitle, body);
                updateNotificationCount(notificationCount);
            }
        }
    }

    public void showNotification(int notificationCount, String textTitle, String textContent) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With SINGLE_TOP, a WebViewActivity that is already on top receives the intent instead of
        // another instance being stacked on it.
        Intent resultIntent = new Intent(this, WebViewActivity.class);
        // Because clicking the notification opens a new ("special") activity, there's
        // no need to create an artificial back stack.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates it in place.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification when it is tapped, setNumber shows the running
        // count, and the default notification sound plays.
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.d2_logo)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setContentTitle(textTitle)
                .setContentText(textContent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setNumber(notificationCount)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent);

        // The fixed id 1 passed to notify makes each new message replace the previous
        // notification, so only the number shows how many arrived.
        final Notification notification = notifyBuilder.build();

        // Register the notification with the notification manager.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Asks for one running task and compares the package of its top activity with this app's
     * package. A different package or an empty list yields false, and only a matching package
     * yields true.
     */
    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
                return false;
            }
        }
        // no task of the app: it isn't on screen
        return !tasks.isEmpty();
    }

    /**
     * Persists the count asynchronously with apply; the next message reads it back through
     * getNotificationCount.
     */
    public void updateNotificationCount(int cnt) {
        Log.d(TAG, "updateNotification count:" + cnt);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putInt(NOTIFICATION_COUNT, cnt).apply();
    }

    /**
     * Returns 0 when nothing has been stored yet, so the first message is numbered 1.
     */
    private int getNotificationCount(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getInt(NOTIFICATION_COUNT, 0);
    }

}
