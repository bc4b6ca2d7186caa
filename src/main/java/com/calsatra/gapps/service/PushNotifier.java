/*
 * Fetches the Firebase push token and caches it, and turns a push payload Bundle into a posted
 * system notification. initPush stores the context and calls registerPushToken, which keeps the
 * token in pushToken and in the cache under "registration_id". sendNotification reads the payload
 * keys with empty or zero defaults. A silent payload only posts a minimal badge-carrying
 * notification on Android O and later; other payloads get a plain, big-text or big-picture
 * notification. Taps and dismissals go to FCMReceiver and FCMDismissReceiver through broadcast
 * PendingIntents keyed by the notification id.
 */
package com.calsatra.gapps.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.calsatra.common.FCMDismissReceiver;
import com.calsatra.common.FCMReceiver;
import com.calsatra.common.ImageLoadTask;
import com.calsatra.gapps.util.AppHelper;
import com.calsatra.gapps.util.Logger;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

/**
 * Registers the push token and posts push notifications.
 */
public class PushNotifier {

    ///< Push Token
    public static String pushToken = "";

    /**
     * Set by initPush when it is given a non-null context.
     */
    private static Context appContext = null;

    /**
     * Fired when the user clears the notification. The request code equals the notification id, so
     * each id gets its own PendingIntent; with flags 0 an existing matching PendingIntent is
     * returned unchanged.
     */
    private static PendingIntent createDismissIntent(Context context, int requestCode) {
        Intent wearableDismissIntent = new Intent(context, FCMDismissReceiver.class);
        wearableDismissIntent.putExtra("com.gongames.notificationId", requestCode);

        PendingIntent dismissIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, wearableDismissIntent, 0);
        return dismissIntent;
    }

	/**
	 * Stored under the cache key that getRegistrationId reads back.
	 */
	private static void saveRegistrationId(String token) {
		AppHelper.setCacheDataString("registration_id", token);
	}

	private static String getRegistrationId(Context context) {
		return AppHelper.getCacheDataString("registration_id");
	}

    /**
     * Fetches the push token and stores it locally.
     */
	public static void registerPushToken() {
        FirebaseInstanceId instanceId =  FirebaseInstanceId.getInstance();
        Logger.logMessage("[registerPushToken] FirebaseInstanceId instance : " + instanceId);
        if (instanceId == null) {
            Logger.logMessage("[registerPushToken] FirebaseInstanceId instance is null");
            return;
        }

        // getToken can return null while no token has been generated yet; that null is still
        // stored in pushToken and passed to the cache.
        String token = FirebaseInstanceId.getInstance().getToken();

        Logger.logMessage("[registerPushToken] pushToken : " + token);
        pushToken = token;
        saveRegistrationId(pushToken);
	}

    /**
     * Initialize GPPush service
     */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void initPush(Context context) {
        // A null context makes the call do nothing, so no token is fetched.
        if (context != null) {
            appContext = context;
            getRegistrationId(context);
            Logger.logMessage("[GPPush] initPush");

            registerPushToken();
        }
	}

    /**
     * Used as the tap action, so a tap is handled by FCMReceiver. Request code and extra follow
     * the same scheme as createDismissIntent.
     */
    private static PendingIntent createReceiverIntent(Context context, int requestCode) {
        Intent receiverIntent = new Intent(context, FCMReceiver.class);
        receiverIntent.putExtra("com.gongames.notificationId", requestCode);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, receiverIntent, 0);
        return pendingIntent;
    }

    public static void sendNotification(Context context, Bundle extras, int iconResId) {
        Logger.logMessage("[sendNotification] sendNotification is started.");
        if (extras == null) {
            Logger.logMessage("[sendNotification] extras is null.");
            return;
        }

        if (context == null) {
            Logger.logMessage("[sendNotification] context is null.");
            return;
        }

        // Every normal push uses id 1, so a new one replaces the one already shown; the silent
        // path posts under id 0.
        int notificationId = 1;

        String packageName = context.getPackageName();
        // The app needs a launcher activity: getLaunchIntentForPackage returns null otherwise, and
        // putExtra below would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        launch.putExtra("extras", extras);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "", msg = "";

        JSONObject jsonObject = new JSONObject();

        // Each optional key falls back to "" when absent; a key that is present but holds null or
        // a non-string value yields null.
        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }

        if (extras.containsKey("msg")) {
            msg = extras.getString("msg");
        }

        String ticker = "";

        if (extras.containsKey("ticker")) {
            ticker = extras.getString("ticker");
        }

        String bigMsg = "";

        if (extras.containsKey("bigmsg")) {
            bigMsg = extras.getString("bigmsg");
        }

        String bigImage = "";

        if (extras.containsKey("bigimage")) {
            bigImage = extras.getString("bigimage");
        }

        String linkType = "";

        if (extras.containsKey("linktype")) {
            linkType = extras.getString("linktype");
        }

        String linkURL = "";

        if (extras.containsKey("linkurl")) {
            linkURL = extras.getString("linkurl");
        }

        String sound = "";

        if (extras.containsKey("sound")) {
            sound = extras.getString("sound");
        }

        String buildType = "";

        if (extras.containsKey("buildtype")) {
            buildType = extras.getString("buildtype");
        }

        String pushIdx = "";

        if (extras.containsKey("pushidx")) {
            pushIdx = extras.getString("pushidx");
        }

        int badge = 0;

        if (extras.containsKey("badge")) {
            // getInt and getBoolean return 0 and false when the key holds a value of another type,
            // such as a string.
            badge = extras.getInt("badge");
        }

        boolean isSilentMessage = false;

        if (extras.containsKey("silent")) {
            isSilentMessage = extras.getBoolean("silent");
        }

        // Silent push. On Android O and later it clears this app's notifications and posts a
        // near-empty placeholder whose number carries the badge count; on older versions nothing
        // is shown. Either way no sound, wake lock or tap intent is set up.
        if (isSilentMessage == true) {

            NotificationManager silentNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                silentNotificationManager.cancelAll();

                Notification.Builder notificationBuilder = new Notification.Builder(context)
                        .setContentTitle(" ")
                        .setContentText("")
                        .setAutoCancel(false);

                notificationBuilder.setNumber(badge);
                notificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);

                notificationBuilder.setSmallIcon(iconResId);
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                notificationBuilder.setBadgeIconType(Notification.BADGE_ICON_SMALL);

                String NOTIFICATION_CHANNEL_ID = "notification_channel";
                notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

                Notification notification = notificationBuilder.build();

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID
                        , "notify", NotificationManager.IMPORTANCE_MIN);

                // Configure the notification channel.
                notificationChannel.setShowBadge(true);
                notificationChannel.setSound(null, null);

                // The channel is registered before notify because on O and later a notification
                // naming an unregistered channel is not shown. IMPORTANCE_MIN and a null sound
                // keep it quiet.
                silentNotificationManager.createNotificationChannel(notificationChannel);
                // Id 0 keeps the placeholder apart from normal pushes, which use id 1.
                silentNotificationManager.notify(0, notification);

                Logger.logMessage("[sendNotification] This push is silent push notification." + " - badge count : " + badge);
            }

            return;
        }

        AppHelper.putJsonString(jsonObject, "title", title);
        AppHelper.putJsonString(jsonObject, "msg", msg);
        AppHelper.putJsonString(jsonObject, "ticker", ticker);
        AppHelper.putJsonString(jsonObject, "bigmsg", bigMsg);
        AppHelper.putJsonString(jsonObject, "bigimage", bigImage);
        AppHelper.putJsonString(jsonObject, "linktype", linkType);
        AppHelper.putJsonString(jsonObject, "linkurl", linkURL);
        AppHelper.putJsonString(jsonObject, "sound", sound);
        AppHelper.putJsonString(jsonObject, "pushidx", pushIdx);

        NotificationCompat.Builder notificationBuilder;

        // An empty bigmsg gives a one-line notification. Otherwise BigTextStyle shows bigMsg when
        // expanded, with msg as the collapsed text.
        if (bigMsg.length() <= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "channel_id";
                // The channel is named after the push title; creating it again for an existing id
                // keeps its importance and only updates the name. cancelAll then clears this app's
                // earlier notifications before the new one is posted.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.cancelAll();

                // Configure the notification channel.
                notificationChannel.setShowBadge(true);

                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setTicker(ticker)
                        .setContentText(msg)
                        .setNumber(badge)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            } else {
                // Before O there is no channel, and neither number nor badge icon type is set.
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setTicker(ticker)
                        .setContentText(msg);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "channel_id";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.cancelAll();

                // Configure the notification channel.
                notificationChannel.setShowBadge(true);

                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigMsg))
                        .setTicker(ticker)
                        .setContentText(msg)
                        .setNumber(badge)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            } else {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigMsg))
                        .setTicker(ticker)
                        .setContentText(msg);
            }
        }

        if (sound.length() <= 0) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }

        notificationBuilder.setAutoCancel(true);	///< Auto Cancel

        // Tap and dismiss events are delivered to broadcast receivers.
        {
            // Tap and dismiss share request code 1 but target different receivers, so their
            // PendingIntents stay distinct.
            PendingIntent intent = createReceiverIntent(context, notificationId);
            notificationBuilder.setContentIntent(intent);

            PendingIntent dismissIntent = createDismissIntent(context, notificationId);
            notificationBuilder.setDeleteIntent(dismissIntent);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on. The zero timeout has the lock released
            // right away, and ON_AFTER_RELEASE keeps the screen lit briefly after that.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "TAG");
            wakeLock.acquire(0);
        }

        // Without bigimage the builder is posted as it is. With it, BigPictureStyle replaces any
        // BigTextStyle and uses title as the expanded title and msg as the summary.
        if (bigImage.length() <= 0)
        {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        else {
            // notify runs only after fetchBitmap returns, so posting waits for the image fetch.
            Bitmap bigImageBitmap = ImageLoadTask.fetchBitmap(bigImage);
            NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(notificationBuilder)
                    .bigPicture(bigImageBitmap)
                    .setBigContentTitle(title)
                    .setSummaryText(msg);
            notificationManager.notify(notificationId, bigPicture.build());
        }

        Logger.logMessage("[sendNotification] finished to send notification.");
    }
}
