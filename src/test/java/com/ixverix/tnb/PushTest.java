/*
 * Drives MyFirebaseMessagingService with the intents the Firebase messaging library delivers, then
 * checks what came out: the shadow notification manager for shown notifications, Localytics'
 * static PUSHES and PROFILE captures for its payloads and token, and a recording job scheduler for
 * token registration work. Each push runs one full create, start and destroy cycle of the service.
 * The notification setting is written into the account returned by IxverixAccount.getInstance
 * before pushing, so the service reads it. For a new token, the work the service enqueues is
 * replayed into the job service's onHandleWork by hand, and the test then polls the test server
 * until the token arrives.
 */
package com.ixverix.tnb;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.notification.FcmRegistrationJobIntentService;
import com.ixverix.notification.MyFirebaseMessagingService;
import com.localytics.android.Localytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes reach MyFirebaseMessagingService as the push service delivers them; a message is
 * shown only when the user allowed notifications, Localytics payloads go to Localytics, others
 * become the app's own notification that opens WLMainActivity; a new token goes through
 * FcmRegistrationJobIntentService to the server (PUT device.json).
 */
@Config(shadows = PushTest.WorkKeepingJobScheduler.class)
public class PushTest extends AppTest {

    /** The job scheduler as Android has it, keeping the work enqueued for a job service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives each test; the token test clears it before pushing, and items
         * stay in the order they were enqueued.
         */
        static final List<JobWorkItem> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before delegating so the shadow's own scheduling bookkeeping still runs and
            // its result is returned unchanged.
            WORK.add(work);
            return super.enqueue(job, work);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Extras come as key, value pairs: ("from", "sender", "gcm.notification.body", "X") gives two
     * extras; an odd count throws at extras[i + 1].
     */
    private void push(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // A fresh service instance handles each push, with start flags 0 and start id 1, and is
        // destroyed afterwards.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    private static void allowNotifications(boolean allowed) {
        // Marks a choice as recorded and then sets its value, so both are in place before the next
        // push is handled.
        IxverixAccount account = IxverixAccount.getInstance(RuntimeEnvironment.getApplication());
        account.setHasNotificationPermissionRecord(true);
        account.setNotificationAllowed(allowed);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageShowsNotificationThatOpensMain() throws Exception {
        allowNotifications(true);
        push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "from", "sender", "gcm.notification.body", "Your order has shipped");

        // Id 1 is where the service posts its message notification; the Localytics checks below
        // also look there.
        Notification shown = shadowOf(notifications()).getNotification(1);
        assertNotNull(shown);
        assertEquals("Your order has shipped", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", shown.getChannelId());

        // Firing the content intent starts the activity, which the shadow application records for
        // getNextStartedActivity.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WLMainActivity.class.getName(), opened.getComponent().getClassName());
        // Checks the flag by bitmask, because other flags may be set as well.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void notificationsOffShowNothingAndLocalyticsPayloadsGoToLocalytics() throws Exception {
        // PUSHES is static, so it is cleared for the size checks below to count only this test's
        // pushes.
        Localytics.PUSHES.clear();
        allowNotifications(false);
        push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "gcm.notification.body", "Not for you",
                "ll", "{\"ca\":1}", "ll_deep_link_url", "ixverix://cart", "message", "Your bag misses you");
        // With notifications off, neither the app notification nor the Localytics path runs, even
        // for a Localytics payload.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(Localytics.PUSHES.isEmpty());

        allowNotifications(true);
        push(FirebaseMessagingService.ACTION_MESSAGING_EVENT,
                "ll", "{\"ca\":1}", "ll_deep_link_url", "ixverix://cart", "message", "Your bag misses you");
        assertEquals(1, Localytics.PUSHES.size());
        assertEquals("ixverix://cart", Localytics.PUSHES.get(0).getString("ll_deep_link_url"));
        // A Localytics payload is handed over, not turned into the app's own notification.
        assertEquals(null, shadowOf(notifications()).getNotification(1));

        // A data-only push that is not Localytics' has no body to show.
        push(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "from", "sender", "message", "Your bag misses you");
        // Still one, because a push without the ll key is not passed to Localytics.
        assertEquals(1, Localytics.PUSHES.size());
        assertEquals(null, shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // The device id is the key under which the test server stores the token.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "push-token-device");
        WorkKeepingJobScheduler.WORK.clear();
        push(FirebaseMessagingService.ACTION_NEW_TOKEN, "token", "fcm-token-1");

        // The system hands each enqueued work item to the job service's onHandleWork.
        assertEquals(1, WorkKeepingJobScheduler.WORK.size());
        // create() gives the job service its context; onHandleWork is not public, so it is reached
        // by reflection.
        FcmRegistrationJobIntentService job = Robolectric.buildService(FcmRegistrationJobIntentService.class).create().get();
        Method onHandleWork = FcmRegistrationJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(job, WorkKeepingJobScheduler.WORK.get(0).getIntent());

        // Registration reaches the server off this thread, so the server is polled rather than
        // read once.
        waitFor(() -> "fcm-token-1".equals(server.pushToken("push-token-device")));
        // The same token is also set on the Localytics profile.
        assertEquals("fcm-token-1", Localytics.PROFILE.get("push_registration_id"));
    }
}
