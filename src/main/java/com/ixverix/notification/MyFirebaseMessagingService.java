/*
 * Receives FCM token refreshes and messages. On Android O and later the service enters the
 * foreground in onCreate with a minimal, hidden notification, and it leaves the foreground after
 * handing off a token, after handling an allowed message, and in onDestroy. New tokens go to
 * FcmRegistrationJobIntentService through the "EXTRA_TOKEN" extra. Messages are shown only when
 * the account allows notifications: payloads LocalyticsExtra accepts are displayed by Localytics,
 * and others that carry a notification body are posted on the "default" channel and open
 * WLMainActivity when tapped.
 */
package com.ixverix.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.model.LocalyticsExtra;
import com.ixverix.tnb.R;
import com.facebook.login.widget.ProfilePictureView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.Localytics;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(ProfilePictureView.TAG, "Refreshed token: " + refreshedToken);

        // Hand the token to the registration job, which sends it to the server.
        Intent intent = new Intent(this, FcmRegistrationJobIntentService.class);
        // This key must match the one FcmRegistrationJobIntentService.onHandleWork reads.
        intent.putExtra("EXTRA_TOKEN", refreshedToken);
        FcmRegistrationJobIntentService.enqueueWork(this, intent);
        // The token work is queued before the foreground state is dropped and the service stops
        // itself.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        }
    }

    private void startForeground() {
        // The channel uses IMPORTANCE_NONE and secret lockscreen visibility, so the foreground
        // notification required on O and later stays out of sight.
        String NOTIFICATION_CHANNEL_ID = createNotificationChannel("session_service",
                String.format("%s service", getString(R.string.app_name)));

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Id 8 differs from the id 1 used in buildNotification, so the foreground notification and
        // message notifications do not replace each other.
        startForeground(8, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // Creating a channel whose id already exists only updates its name and description, so
        // calling this on every onCreate does not duplicate it.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(service != null) {
            service.createNotificationChannel(chan);
        }
        return channelId;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if user has allowed to receive Ixverix notifications
        if(IxverixAccount.getInstance(getApplicationContext()).isNotificationAllowed()) {
            LocalyticsExtra extra = new LocalyticsExtra(remoteMessage);

            // Payloads LocalyticsExtra recognises are handed to Localytics as a bundle; otherwise
            // only a message carrying a notification block is shown, with its body as the text.
            if (extra.isValidPayload()) {
                Localytics.displayPushNotification(extra.getBundle());
            } else {

                Log.d(ProfilePictureView.TAG, "From: " + remoteMessage.getFrom());

                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    Log.d(ProfilePictureView.TAG, "Notification Message Body: " + notification.getBody());
                    //Calling method to generate notification
                    showCustomNotification(getApplicationContext(), notification.getBody());
                }
            }

            // Sits inside the permission check, so this stop runs only when notifications are
            // allowed; onDestroy repeats it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
                stopSelf();
            }
        }
    }



    private void showCustomNotification(Context context, String msg) {
        Intent intent = new Intent(context, WLMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the activity and
        // refreshes its extras each time.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        buildNotification(context, pIntent, msg);
    }

    private void showLocalyticsNotification(Context context, LocalyticsExtra data) {
        Intent intent = new Intent(context, WLMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The deep link from the payload is attached under the "dryncdirect" extra.
        intent.putExtra("dryncdirect", data.getDeepLink());
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        buildNotification(context, pIntent, data.getMessage());
        // Localytics receives the intent right after the notification is built, before any tap.
        Localytics.handlePushNotificationOpened(intent);
    }

    private void buildNotification(Context context, PendingIntent pendingIntent, String msg) {
        String NOTIFICATION_CHANNEL_ID = "default";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(msg);

        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setAutoCancel(true);

        Notification notification = mBuilder.build();

            // Points the sound at the app's raw notification resource; on O and later the
            // channel's settings govern sound instead.
            notification.sound = Uri.parse("android.resource://"+ getPackageName()+"/"+R.raw.notification);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The "default" channel must exist before notifying on O and later, so it is created on
        // every call; initChannels does nothing on older versions.
        initChannels(notificationManager);

        // Fixed id 1, so each new notification replaces any earlier one still showing.
        if (notificationManager != null)
            notificationManager.notify(1, notification);

    }

    private void initChannels(NotificationManager notificationManager){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    "Default",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Default notification channel");
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also leaves the foreground state during teardown, covering paths that did not stop it
        // earlier.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopSelf();
        }
    }
}
