/*
 * Checks GCMIntentService and the activity's notification calls under Robolectric by running the
 * service directly on intents. One test follows registration: the token is empty before,
 * RegisterNotifyToken starts the REGISTRATION service intent, and running that intent makes
 * GetNotifyToken return the id it carries. The other test runs a RECEIVE intent and inspects the
 * posted notification's text and the activity its tap opens.
 */
package com.torretix.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final UnityPlayerNativeActivity activity =
            Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

    private static void run(Intent intent) {
        // create followed by handleIntent runs the intent service's work synchronously on the test
        // thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void tokenIsEmptyUntilRegisteredThenTheNewId() {
        assertEquals("", activity.GetNotifyToken());
        activity.RegisterNotifyToken("1234567890");
        // The intent the activity started is taken from the application and fed straight to the
        // service.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        run(registration);
        // The id is the started intent's own registration_id extra; after handling, GetNotifyToken
        // must return that same non-empty value.
        String id = registration.getStringExtra("registration_id");
        assertFalse(id.isEmpty());
        assertEquals(id, activity.GetNotifyToken());
    }

    @Test
    public void messageShowsNotificationThatOpensTheGame() {
        run(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the one onMessage posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent must target UnityPlayerNativeActivity, so tapping the notification
        // opens the game.
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
