/*
 * Turns incoming push data messages into one notification, or drops them when they target another
 * city. onMessageReceived logs an analytics event and checks city_id against the stored city. It
 * then copies every data entry into an intent that reopens MainActivity and makes sure the
 * admin_channel channel exists on Android 8 and later. Optional Play Store and link buttons come
 * from the keys play_button, button_name and button_url. onNewToken stores each refreshed token in
 * AppPreferences.
 */
package ua.in.citybus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import resources.DrawableIds;
import resources.StringIds;

import java.util.Map;

import ads.AppPreferences;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Assigned in onMessageReceived just before createAdminChannel runs; createAdminChannel
     * registers nothing while this is still null.
     */
    private NotificationManager notificationManager;

    /**
     * Builds the broadcast that NotificationDismissedReceiver gets when the notification is swiped
     * away. The id is the request code, so calls with the same id resolve to the same
     * PendingIntent. FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
     */
    private PendingIntent createDismissedIntent(Context context, int id) {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, flag);
    }

    /**
     * Creating a channel whose id already exists does not add a second one; it only updates its
     * name and description. That lets this run for every message.
     */
    private void createAdminChannel() {
        CharSequence name = getString(StringIds.adminChannelName);
        String description = getString(StringIds.adminChannelDescription);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel adminChannel = new NotificationChannel("admin_channel", name, importance);
        adminChannel.setDescription(description);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FirebaseAnalytics.getInstance(this)
                .logEvent("notification_received", null);

        Map<String, String> data = remoteMessage.getData();
        String targetCityId = data.get("city_id");

        // Messages addressed to a specific city are shown only when that city is selected
        if (targetCityId != null) {
            // Example: city_id "5" with stored city 7 returns here, while stored city 5 goes on. A
            // value that is not a decimal long makes parseLong throw, so no notification is built.
            long targetCityIdValue = Long.parseLong(targetCityId);
            long selectedCityId = AppPreferences.getCityId();
            if (selectedCityId != targetCityIdValue) {
                return;
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already at the top of the task, which
        // receives the extras through onNewIntent instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();

        // Every data entry, title and message included, reaches MainActivity as a string extra.
        for (String key : data.keySet()) {
            bundle.putString(key, data.get(key));
        }
        intent.putExtras(bundle);

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
        // With request code 0 and FLAG_UPDATE_CURRENT, each message overwrites the extras of the
        // earlier content intent instead of creating a second one. ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "admin_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAdminChannel();
        }
        // Title and text come from the keys title and message; a missing key leaves that field
        // null. Auto-cancel removes the notification when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(createDismissedIntent(this, 1206));

        // Used by both optional buttons: UPDATE_CURRENT, plus IMMUTABLE from API 23.
        int extraFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            extraFlag |= PendingIntent.FLAG_IMMUTABLE;
        }
        if ("true".equals(data.get("play_button"))) {
            PendingIntent playButtonIntent = PendingIntent.getActivity(this, 1206,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                            CityBusApplication.getInstance().getPackageName())),
                    extraFlag);
            builder.addAction(DrawableIds.playStoreIcon, getString(StringIds.playStoreButton), playButtonIntent);
        }

        if (data.get("button_name") != null && data.get("button_url") != null) {
            // Both buttons use request code 1206, but their intents carry different data URIs, so
            // they stay separate PendingIntents.
            PendingIntent buttonIntent = PendingIntent.getActivity(this, 1206,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("button_url"))),
                    extraFlag);
            builder.addAction(DrawableIds.linkIcon, data.get("button_name"), buttonIntent);
        }
        // Because the id is fixed at 1206, a newer message replaces the one still shown rather
        // than adding another.
        notificationManager.notify(1206, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        AppPreferences.setToken(token);
        super.onNewToken(token);
    }
}
