/*
 * Handles events from the HMS push library. A new token is rebroadcast as "huawei_get_token_tag"
 * with the token in the "token" extra. A data message opens VideoCallActivity and posts a
 * notification on the "chat" channel that opens BaseTabActivity when tapped. Send results are only
 * logged.
 */
package com.obdelia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Random;

import org.json.JSONObject;

public class HmsPushService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("onNewToken",token);

        Intent intent = new Intent();
        intent.setAction("huawei_get_token_tag");
        intent.putExtra("token",token);
        sendBroadcast(intent);
    }

    // 当Push服务端向本地应用发送消息时，消息的收取方式由消息的组成来决定。其中，携带有通知栏消息且消息未被用户手动清理时，消息默认展示到通知栏上。消息被用户点击后，跳转行为由消息的click_action字段决定。携带有数据消息或未被展示到通知栏的消息会调用本回调接口接收。
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String title ="";
        String msg="";
        super.onMessageReceived(message);
        Log.e("onMessageReceived","11111");
        // Only messages with a non-empty data payload are handled. A missing title or content key
        // throws, which stops the parsing at that key and leaves the value empty, but the
        // notification is still posted.
        if (message.getData().length() > 0) {
            Log.d("pushMsg1", "data payload: " + message.getData());
            try {
                JSONObject json_message = new JSONObject(message.getData());
                title = json_message.getString("title");
                msg = json_message.getString("content");
            }
            catch (Exception e){
                e.printStackTrace();
            }

            Intent intent = new Intent(HmsPushService.this, VideoCallActivity.class);
            // NEW_TASK is required to start an activity from a service context, and
            // EXCLUDE_FROM_RECENTS keeps this screen out of the recent-apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            Random random = new Random();
            int requestCode = 0;
            Intent tabIntent = new Intent(getApplicationContext(), BaseTabActivity.class);
            // The request code is always 0 and FLAG_CANCEL_CURRENT is set, so each message cancels
            // the pending intent created for the previous one.
            PendingIntent pendingintent = PendingIntent.getActivity(getApplicationContext(), requestCode, tabIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "chat");
            notificationBuilder.setSmallIcon(R.mipmap.noti).setContentTitle(title)
                    .setContentText(msg).setContentIntent(pendingintent).setAutoCancel(true);
            // A random id from 0 to 9999 keeps notifications separate, but two messages that draw
            // the same id replace each other.
            notificationManager.notify(random.nextInt(10000), notificationBuilder.build());
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.e("onMessageSent",msgId);
    }

    // 消息发送失败时会触发本回调。本回调会传入消息的唯一标识msgId及异常描述Exception。
    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId,e);
        Log.e("onSendError",msgId);
    }

}
