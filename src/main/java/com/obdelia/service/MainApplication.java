/*
 * Creates the high-importance "chat" notification channel once, at application startup, before any
 * activity or service of the app runs.
 */
package com.obdelia.service;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // HmsPushService posts its notifications on this channel.
        NotificationChannel channel = new NotificationChannel("chat", "消息", NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

}
