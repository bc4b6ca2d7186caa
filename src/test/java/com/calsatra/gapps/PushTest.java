/*
 * Feeds Firebase messages, notification taps, dismissals and token refreshes into the app's push
 * receivers, then checks what they post to the NotificationManager and store in AppHelper's cache.
 * setUp boots the phone and initializes AppHelper before any receiver runs. receive builds a
 * message bundle and hands it to a newly created FCMListener. Notifications are read back by id
 * from the NotificationManager shadow, and broadcastOf unwraps their tap and delete
 * PendingIntents.
 */
package com.calsatra.gapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.calsatra.common.FCMDismissReceiver;
import com.calsatra.common.FCMInstanceID;
import com.calsatra.common.FCMListener;
import com.calsatra.common.FCMReceiver;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.calsatra.gapps.view.SplashView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = Phone.boot();
        AppHelper.init(app); // as SplashView does at start
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as Firebase hands it to the app: its data keys, from the sender. */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Every message carries a sender under from, and the arguments follow as key/value pairs;
        // an odd number of arguments throws ArrayIndexOutOfBoundsException.
        bundle.putString("from", "1000000000");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new FCMListener is built and created for each message.
        FCMListener listener = Robolectric.buildService(FCMListener.class).create().get();
        listener.onMessageReceived(new RemoteMessage(bundle));
    }

    private static Intent broadcastOf(android.app.PendingIntent pending) {
        ShadowPendingIntent shadow = shadowOf(pending);
        // Fails the test unless the PendingIntent sends a broadcast, then returns the intent it
        // wraps.
        assertTrue(shadow.isBroadcast());
        return shadow.getSavedIntent();
    }

    @Test
    public void messageWithABadgeUpdatesItAndPostsTheNotification() {
        // badge 3 sets both the badge count and the notification's number, and the message shows
        // under id 1.
        receive("badge", "3", "title", "Sale", "msg", "Half price today", "ticker", "Sale!");

        assertTrue(Logger.getLogText().contains("[updateBadgeCount] count : 3"));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("channel_id", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sale!", notification.tickerText.toString());
        assertEquals(3, notification.number);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Both the tap and the dismissal go to the app's broadcast receivers rather than straight
        // to an activity.
        assertEquals(FCMReceiver.class.getName(), broadcastOf(notification.contentIntent).getComponent().getClassName());
        assertEquals(FCMDismissReceiver.class.getName(), broadcastOf(notification.deleteIntent).getComponent().getClassName());
    }

    @Test
    public void bigTextIsUsedWhenGiven() {
        // On Android 8 and later the channel's sound is the one played: NotificationCompat drops the
        // notification's own sound, so the "sound" key can't be seen here.
        receive("badge", "1", "title", "News", "msg", "short", "bigmsg", "the whole story", "sound", "chime");

        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("the whole story", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("short", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void bigImageIsFetchedFromItsUrl() throws Exception {
        // A 40 by 20 PNG in a temporary folder, passed as a file URI so that fetching it needs no
        // network.
        File image = folder.newFile("big.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        receive("badge", "2", "title", "Look", "msg", "a picture", "bigimage", image.toURI().toString());

        Notification notification = shadowOf(notifications).getNotification(1);
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(40, picture.getWidth());
        // When there is a big picture, title and msg become the big title and the summary.
        assertEquals("Look", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("a picture", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void badgeOfZeroClearsEverythingAndShowsNothing() {
        receive("badge", "2", "title", "first", "msg", "one");
        // badge 0 also removes the first message's notification, which leaves none at all.
        receive("badge", "0", "title", "second", "msg", "two");

        assertTrue(Logger.getLogText().contains("[updateBadgeCount] remove count."));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void silentMessageLeavesOnlyTheBadgeCarrier() {
        receive("badge", "2", "title", "first", "msg", "one");
        // silent replaces the shown notification with a carrier under id 0, on its own channel,
        // that holds the count 5.
        receive("badge", "5", "silent", "true", "title", "hidden", "msg", "hidden");

        assertEquals(1, shadowOf(notifications).size());
        Notification carrier = shadowOf(notifications).getNotification(0);
        assertEquals("notification_channel", carrier.getChannelId());
        assertEquals(5, carrier.number);
        // The carrier's channel is created with minimum importance.
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel("notification_channel").getImportance());
    }

    @Test
    public void tappedNotificationMarksThePushOpenedAndBringsUpTheApp() {
        // The tap delivers notification id 1 to FCMReceiver, which marks push_open and starts the
        // splash screen.
        new FCMReceiver().onReceive(app, new Intent(app, FCMReceiver.class).putExtra("com.gongames.notificationId", 1));

        assertEquals("1", AppHelper.getCacheDataString("push_open"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashView.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void dismissedNotificationEmptiesThePushKeys() {
        AppHelper.setCacheDataString("push_open", "1");
        AppHelper.setCacheDataString("push_extras", "{\"title\":\"Sale\"}");
        // Dismissal clears push_open and push_extras, and both read back as empty strings.
        new FCMDismissReceiver().onReceive(app, new Intent(app, FCMDismissReceiver.class).putExtra("com.gongames.notificationId", 1));

        assertEquals("", AppHelper.getCacheDataString("push_open"));
        assertEquals("", AppHelper.getCacheDataString("push_extras"));
    }

    @Test
    public void tokenRefreshStoresWhatFirebaseHandsOut() {
        PushNotifier.pushToken = "old-token";
        AppHelper.setCacheDataString("registration_id", "old-token");

        // The refresh intent is handled as a start command, and it must replace the old token set
        // above.
        Robolectric.buildService(FCMInstanceID.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // Firebase hands out no token here (no Play services): what it gave, null, is what is stored.
        assertNull(PushNotifier.pushToken);
        // The null token is what gets stored, and it reads back from the cache as an empty string.
        assertEquals("", AppHelper.getCacheDataString("registration_id"));
        assertTrue(Logger.getLogText().contains("[FCMInstanceID] onTokenRefresh"));
        assertNotNull(com.google.firebase.iid.FirebaseInstanceId.getInstance());
    }
}
