// Stand-in for Xiaomi's push service (not served here): a plain started service that stays running.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
