/*
 * Turns each incoming Firebase data message into a launcher badge update and, when allowed, a
 * notification. onMessageReceived logs the payload and passes it through processMessage to
 * parseAndShowNotification. That method reads the silent flag and badge count through a JSONObject
 * view of the data map and copies the known text fields from the map. It then calls
 * updateBadgeCount and only afterwards decides whether to build an extras Bundle for
 * PushNotifier.sendNotification. A badge of zero or below clears the badge and shows nothing.
 */
package com.calsatra.common;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.calsatra.gapps.R;
import com.calsatra.gapps.service.PushNotifier;
import com.calsatra.gapps.util.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMListener extends FirebaseMessagingService {

    private void processMessage(RemoteMessage push) {
        parseAndShowNotification(push);
    }

    /**
     * True from API 26 (Oreo); parseAndShowNotification uses it to drop silent pushes on older
     * devices.
     */
    private boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void parseAndShowNotification(RemoteMessage push) {
        if(push == null) {
            return;
        }

        push.getFrom();
        Boolean isSilent = false;
        int pushCount = 0;
        String title = "", msg = "", ticker = "", bigmsg = "", bigimage = "", linktype = "", linkurl = "", sound = "";
        JSONObject jPush = new JSONObject(push.getData());
        if(jPush != null) {
            try {
                // A missing "silent" key throws JSONException, which is caught here and leaves
                // isSilent false.
                isSilent = jPush.getBoolean("silent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(jPush != null) {
            try {
                // A missing or non-numeric "badge" throws and leaves pushCount at 0, which
                // suppresses the notification below.
                pushCount = jPush.getInt("badge");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.logMessage("[parseNotification] isSilent : " + isSilent);
        Logger.logMessage("[parseNotification] pushCount : " + pushCount);

        Map<String, String> map = push.getData();
        if(map.get("title") != null && !map.get("title").isEmpty()) { title = map.get("title"); }
        if(map.get("msg") != null && !map.get("msg").isEmpty()) { msg = map.get("msg"); }
        if(map.get("ticker") != null && !map.get("ticker").isEmpty()) { ticker = map.get("ticker"); }
        if(map.get("bigmsg") != null && !map.get("bigmsg").isEmpty()) { bigmsg = map.get("bigmsg"); }
        if(map.get("bigimage") != null && !map.get("bigimage").isEmpty()) { bigimage = map.get("bigimage"); }
        if(map.get("linktype") != null && !map.get("linktype").isEmpty()) { linktype = map.get("linktype"); }
        if(map.get("linkurl") != null && !map.get("linkurl").isEmpty()) { linkurl = map.get("linkurl"); }
        if(map.get("sound") != null && !map.get("sound").isEmpty()) { sound = map.get("sound"); }

        // The badge is updated before the early returns, so even a message that shows nothing
        // still sets or clears the badge.
        updateBadgeCount(pushCount);

        // No notification unless the badge is positive; for example badge "3" with no silent key
        // gives pushCount 3 and isSilent false, and the message goes on to be shown with badge 3.
        if(pushCount <= 0) {
            return;
        }
        // Silent pushes continue only on API 26 and later, where they still reach PushNotifier
        // with silent=true in the extras.
        if(isSilent && !supportsChannels()) {
            return;
        }

        Bundle extras = new Bundle();
        if(title.length() > 0) {
            extras.putString("title", title);
        }
        if(msg.length() > 0) {
            extras.putString("msg", msg);
        }
        if(ticker.length() > 0) {
            extras.putString("ticker", ticker);
        }
        if(bigmsg.length() > 0) {
            extras.putString("bigmsg", bigmsg);
        }
        if(bigimage.length() > 0) {
            extras.putString("bigimage", bigimage);
        }
        if(linktype.length() > 0) {
            extras.putString("linktype", linktype);
        }
        if(linkurl.length() > 0) {
            extras.putString("linkurl", linkurl);
        }
        if(sound.length() > 0) {
            extras.putString("sound", sound);
        }
        extras.putInt("badge", pushCount);
        extras.putBoolean("silent", isSilent);
        Logger.logMessage("[parseNotification] extras : " + extras);
        PushNotifier.sendNotification(this, extras, R.mipmap.ic_launcher);
    }

    /**
     * A count of zero or less removes the launcher badge and, on API 26 and later, also cancels
     * every notification this app has posted; a positive count is written to the badge as is.
     */
    public void updateBadgeCount(int count) {
        if(count <= 0) {
            NotificationManager notificationManager;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
            ShortcutBadger.removeCount(this);
            Logger.logMessage("[updateBadgeCount] remove count.");
        } else {
            ShortcutBadger.applyCount(this, count);
            Logger.logMessage("[updateBadgeCount] count : " + count);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage push) {
        Logger.logMessage("[onMessageReceived] Received Message : " + push.getData());

        this.processMessage(push);
    }
}
