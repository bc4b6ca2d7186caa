/*
 * Handles push messages: it sets up Firebase, fetches and caches the device token, turns a message
 * Bundle into a system notification, and later acts on a cached link. initFirebase should run
 * before initPush, which saves the context in a static field and reads the token through
 * FirebaseInstanceId. sendNotification reads the Bundle keys, then posts either a silent
 * badge-only notification or a normal one with text, style, sound and tap or dismiss broadcasts.
 * receiveNotification reads JSON cached under Config.CACHE_KEY_PUSH_EXTRAS, opens web links in a
 * browser and clears the cache.
 */
package com.calsatra.gapps.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.calsatra.common.FCMDismissReceiver;
import com.calsatra.common.FCMReceiver;
import com.calsatra.common.GPBitmapUrl;
import com.calsatra.gapps.util.GPLog;
import com.calsatra.gapps.util.Util;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class Push {
    /**
     * Same string as Context.NOTIFICATION_SERVICE, so getSystemService returns the
     * NotificationManager.
     */
    private static final String NOTIFICATION_SERVICE = "notification";

    public static final String REG_ID = "registration_id";

    /**
     * Every normal notification is posted under this one id, so each new one replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Set only by initPush; until then receiveNotification leaves any cached link unhandled.
     */
    private static Context mContext = null;

    /**
     * Last token read by registerPushToken; it is empty before that call and can be null
     * afterward.
     */
    public static String pushToken = "";
    
    /**
     * A null context returns before anything is stored. The cached id that getRegistrationId reads
     * is discarded, and registerPushToken then overwrites the cache with the current token.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public static void initPush(Context context) {
        if (context == null) {
            return;
        }

        mContext = context;

        getRegistrationId(context);

        GPLog.pushLog("[GPPush] initPush");
        
        registerPushToken();
    }
    
    /**
     * Initializes the default FirebaseApp from just an application id and API key.
     * FirebaseInstanceId.getInstance in registerPushToken uses that default app, so call this
     * before initPush. A second call in the same process throws, because FirebaseApp allows only
     * one default app.
     */
    public static void initFirebase(Context context, String applicationId, String apiKey) {
        if (context == null) {
            return;
        }

        GPLog.pushLog("[GPPush] initFirebase");
        GPLog.pushLog("[GPPush] context : " + context + " appId : " + applicationId);

        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(apiKey);

        FirebaseApp.initializeApp(context, builder.build());
    }
    
    public static void registerPushToken() {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        GPLog.pushLog("[registerPushToken] FirebaseInstanceId instance : " + instance);

        if (instance == null) {
            GPLog.pushLog("[registerPushToken] FirebaseInstanceId instance is null");
        } else {
            // getToken returns at once and can be null while a token is still being generated; in
            // that case null is both cached and kept in pushToken.
            String pushToken = FirebaseInstanceId.getInstance().getToken();

            GPLog.pushLog("[registerPushToken] pushToken : " + pushToken);

            Push.pushToken = pushToken;
            
            storeRegistrationId(pushToken);
        }
    }

    private static void storeRegistrationId(String regId) {
        Util.setCacheDataString(REG_ID, regId);
    }

    private static String getRegistrationId(Context context) {
        String registrationId = Util.getCacheDataString(REG_ID);

        return registrationId;
    }

    private static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";

                return result;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    private static void sendRegistrationIdToBackend() {
    }

    public static void receiveNotification(Activity activity) {
        GPLog.pushLog("[GPPush] receiveNotification - activity : " + activity);

        String json = Util.getCacheDataString(Config.CACHE_KEY_PUSH_EXTRAS);
        GPLog.pushLog("[GPPush] receiveNotification - json : "+json);

        // A null activity returns before parsing, which leaves the cached payload in place for a
        // later call.
        if (activity == null) {
            GPLog.pushLog("[receiveNotification] activity is null.");
            return;
        }

        if (json.length() > 0) {
            try {
                JSONObject array = new JSONObject(json);

                if (array != null) {
                    // getString throws JSONException when either key is missing. The exception is
                    // caught below without clearing the cache, so the same payload is tried again
                    // on the next call.
                    String linktype = array.getString("linktype");
                    String linkurl  = array.getString("linkurl");

                    // startActivity uses the context saved by initPush, not the activity passed
                    // in.
                    Context context = mContext;

                    if (context != null) {
                        GPLog.pushLog("[receiveNotification] linktype : " + linktype);
                        GPLog.pushLog("[receiveNotification] linkurl : " + linkurl);

                        if (linktype.equals("web")) {
                            // This is a substring test, so the scheme may appear anywhere in
                            // linkurl. A web link without either scheme is ignored but is still
                            // cleared from the cache.
                            if ((linkurl.contains("http://")) || (linkurl.contains("https://"))) {
                                GPLog.pushLog("receiveNotification - web : " + linkurl);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkurl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                context.startActivity(intent);
                                activity.finish();
                            }
                        } else {
                            GPLog.pushLog("receiveNotification - app : " + linkurl);
                        }

                        // Cleared after any link type once it has been handled, so each cached
                        // payload is acted on only once.
                        Util.setCacheDataString(Config.CACHE_KEY_PUSH_EXTRAS, "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void sendNotification(int delay, String jsonString) {
    }
    
    /**
     * Reads each known key from the Bundle, keeping "", 0 or false for any key that is absent,
     * then builds and posts the notification. Null extras or a null context return without posting
     * anything.
     */
    public static void sendNotification(Context context, Bundle parameters, int iconId) {
        GPLog.pushLog("[sendNotification] sendNotification is started.");

        Bundle extras = parameters;

        if (extras == null) {
            GPLog.pushLog("[sendNotification] extras is null.");
            return;
        }

        if (context == null) {
            GPLog.pushLog("[sendNotification] context is null.");
            return;
        }

        String PACKAGE_NAME = context.getPackageName();

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        notificationIntent.putExtra("extras", extras);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        String title       = "";
        String msg         = "";
        String ticker      = "";
        String bigmsg      = "";
        String bigimg      = "";
        String linktype    = "";
        String linkurl     = "";
        String sound       = "";
        String buildtype   = "";
        String pid         = "";
        int badgeCount     = 0;
        boolean isNotiSilent = false;

        JSONObject jsonObj = new JSONObject();

        if (extras.containsKey("title")) {
            title = extras.getString("title");
        }

        if (extras.containsKey("msg")) {
            msg = extras.getString("msg");
        }

        if (extras.containsKey("ticker")) {
            ticker = extras.getString("ticker");
        }

        if (extras.containsKey("bigmsg")) {
            bigmsg = extras.getString("bigmsg");
        }

        if (extras.containsKey("bigimage")) {
            bigimg = extras.getString("bigimage");
        }

        if (extras.containsKey("linktype")) {
            linktype = extras.getString("linktype");
        }

        if (extras.containsKey("linkurl")) {
            linkurl = extras.getString("linkurl");
        }

        if (extras.containsKey("sound")) {
            sound = extras.getString("sound");
        }

        if (extras.containsKey("buildtype")) {
            buildtype = extras.getString("buildtype");
        }

        if (extras.containsKey("pushidx")) {
            pid = extras.getString("pushidx");
        }

        if (extras.containsKey("badge")) {
            badgeCount = extras.getInt("badge");
        }

        if (extras.containsKey("silent")) {
            isNotiSilent = extras.getBoolean("silent");
        }

        // A silent push shows only a badge. On API 26 and later it clears all notifications and
        // posts a blank, minimum-priority notification with id 0 on its own channel, carrying the
        // badge count. Below API 26 it returns without posting.
        if (isNotiSilent) {
            int mNotificationId = 0;
            String mChannelId = "notification_channel";
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                notificationManager.cancelAll();
                Notification.Builder builder =
                        new Notification.Builder(context)
                                .setContentTitle(" ") // required
                                .setContentText("") // required
                                .setAutoCancel(false);

                builder.setNumber(badgeCount);
                builder.setVisibility(Notification.VISIBILITY_PRIVATE);
                builder.setSmallIcon(iconId);
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
                builder.setChannelId(mChannelId);

                notification = builder.build();

                // The channel must exist before notify, because on API 26 and later a notification
                // on a missing channel is not shown. A null sound keeps this channel silent.
                NotificationChannel mChannel = new NotificationChannel(
                        mChannelId, "notify", NotificationManager.IMPORTANCE_MIN);

                mChannel.setShowBadge(true);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);

                notificationManager.notify(mNotificationId, notification);

                GPLog.pushLog("[sendNotification] This push is silent push notification. - badge count : " + badgeCount);
            }

            return;
        } else {
            Util.putStringToJSON(jsonObj, "title", title);
            Util.putStringToJSON(jsonObj, "msg", msg);
            Util.putStringToJSON(jsonObj, "ticker", ticker);
            Util.putStringToJSON(jsonObj, "bigmsg", bigmsg);
            Util.putStringToJSON(jsonObj, "bigimage", bigimg);
            Util.putStringToJSON(jsonObj, "linktype", linktype);
            Util.putStringToJSON(jsonObj, "linkurl", linkurl);
            Util.putStringToJSON(jsonObj, "sound", sound);
            Util.putStringToJSON(jsonObj, "pushidx", pid);

            // Setup Push Notification.
            NotificationCompat.Builder mBuilder = null;

            // Without bigmsg the notification shows a single line of text; with bigmsg, a
            // BigTextStyle shows the full message when the notification is expanded.
            if (bigmsg.length() <= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel_id";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);

                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.cancelAll();

                    notificationChannel.setShowBadge(true);

                    mBuilder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(iconId)
                            .setContentTitle(title)
                            .setTicker(ticker)
                            .setContentText(msg)
                            .setNumber(badgeCount)
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

                } else {
                    mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setTicker(ticker)
                        .setContentText(msg);
                }
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "channel_id";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);

                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationManager.cancelAll();

                    notificationChannel.setShowBadge(true);
                    
                    mBuilder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(iconId)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bigmsg))
                            .setTicker(ticker)
                            .setContentText(msg)
                            .setNumber(badgeCount)
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                } else {

                    mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(iconId)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bigmsg))
                            .setTicker(ticker)
                            .setContentText(msg);
                }
            }

            if (sound.length() <= 0) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                String soundUriPath = "android.resource://" + context.getPackageName() + "/raw/" + sound;

                mBuilder.setSound(Uri.parse(soundUriPath));
            }

            mBuilder.setAutoCancel(true);
            // Tapping sends a broadcast to FCMReceiver and swiping away sends one to
            // FCMDismissReceiver, each with notification id 1 in its extras. Auto-cancel removes
            // the notification after a tap.
            mBuilder.setContentIntent(createTouchNotificationIntent(context, 1));
            mBuilder.setDeleteIntent(createDismissNotificationIntent(context, 1));

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            // On API 21 and later, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on
            // when the notification is posted.
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");

                wl.acquire(0);
            }

            // A bigimage URL switches the notification to BigPictureStyle, which replaces any
            // BigTextStyle set above. It uses the bitmap from GPBitmapUrl, with the title as the
            // expanded title and msg as the summary.
            if (bigimg.length() <= 0) {
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } else {
                Bitmap bp = GPBitmapUrl.getBitmapFromURL(bigimg);

                NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(mBuilder);
                bigPicture.bigPicture(bp).setBigContentTitle(title).setSummaryText(msg);

                notificationManager.notify(NOTIFICATION_ID, bigPicture.build());
            }

            GPLog.pushLog("[sendNotification] finished to send notification.");
        }
    }
    
    /**
     * The request code is the notification id. The two helpers target different receiver classes,
     * so their PendingIntents stay distinct even though they share the same code.
     */
    private static PendingIntent createDismissNotificationIntent(Context context, int notificationId) {
        Intent dismissNotificationIntent = new Intent(context, FCMDismissReceiver.class);
        dismissNotificationIntent.putExtra("com.gongames.notificationId", notificationId);

        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                notificationId,
                dismissNotificationIntent,
                0);

        return pendingDismissIntent;
    }
    
    private static PendingIntent createTouchNotificationIntent(Context context, int notificationId) {
        Intent touchNotificationIntent = new Intent(context, FCMReceiver.class);
        touchNotificationIntent.putExtra("com.gongames.notificationId", notificationId);

        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                notificationId,
                touchNotificationIntent,
                0);

        return pendingDismissIntent;
    }
}
