/*
 * Robolectric tests of the push path. The tests play the push service's part by calling
 * HmsPushService's callbacks directly. They check that a new token reaches the server with the
 * next login, and that a message opens the ringing VideoCallActivity and posts a notification.
 * Further tests set the phone's maker through ShadowBuild to check which services the tabs start
 * and what OSUtils.getOSName reports.
 */
package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.EditText;

import com.huawei.hms.push.RemoteMessage;
import com.obdelia.service.RegisterLogin.denglu_ac;
import com.obdelia.service.Service.ServiceMain;
import com.obdelia.service.common.MyCommon;
import com.obdelia.service.common.OSUtils;
import com.xiaomi.push.service.XMPushService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTest {

    private HmsPushService push() {
        // Only create runs on the built service, so each call gives a fresh instance whose
        // callbacks the test calls itself.
        return Robolectric.buildService(HmsPushService.class).create().get();
    }

    @Test
    public void newTokenIsSentWithTheLogin() throws Exception {
        denglu_ac login = Robolectric.buildActivity(denglu_ac.class).setup().get();
        push().onNewToken("token-1");
        // Idling runs anything the token queued on the main thread before the form is sent.
        shadowOf(login.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !MyCommon.get_sp(app, "FrontUser", "data_str").equals(""));
        // Login stores the regId it is sent and returns it as RegId, so token-1 in the saved
        // record shows that the login carried the token.
        assertEquals("token-1", new JSONObject(MyCommon.get_sp(app, "FrontUser", "data_str")).getString("RegId"));
    }

    @Test
    public void messageOpensTheAlertAndNotifiesOnChannelChat() throws Exception {
        // Robolectric's player needs media info for a source before it can prepare it. This
        // registers the default ringtone with a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The data is a JSON string; its title and content become the notification's title and
        // text.
        push().onMessageReceived(new RemoteMessage("{\"title\":\"新订单\",\"content\":\"有一个新订单待接\"}"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VideoCallActivity> alert = Robolectric.buildActivity(VideoCallActivity.class, started).setup();
        MediaPlayer ring = ReflectionHelpers.getField(alert.get(), "player");
        assertTrue(ring.isPlaying());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("chat", notification.getChannelId());
        assertTrue(manager.getNotificationChannel("chat") != null);
        assertEquals("新订单", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有一个新订单待接", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.noti, notification.getSmallIcon().getResId());
        // The notification's tap opens the tabs, as does the alert's look button below.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BaseTabActivity.class.getName(), tapped.getComponent().getClassName());

        alert.get().findViewById(R.id.btn_look).performClick();
        assertEquals(BaseTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        alert.pause().stop();
        // Pausing and stopping the alert stops the ring.
        assertFalse(ring.isPlaying());
    }

    @Test
    public void messageWithoutDataDoesNothing() {
        // An empty data string opens no screen, posts no notification and throws nothing.
        push().onMessageReceived(new RemoteMessage(""));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void tabsStartTheServicesOfThePhonesMaker() {
        ShadowBuild.setManufacturer("samsung");
        tabs();
        // A samsung phone gets ServiceMain and then Xiaomi's push service, in that start order.
        assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(XMPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowBuild.setManufacturer("HUAWEI");
        // Clearing the started services keeps the first round's starts out of the second round's
        // checks.
        shadowOf(app).clearStartedServices();
        tabs();
        assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // On HUAWEI, ServiceMain is the only service started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void osNameFollowsTheMaker() {
        ShadowBuild.setManufacturer("HUAWEI");
        // The name comes back in lower case whatever case the maker string uses. HONOR also maps
        // to huawei, and samsung, matching neither maker, gives other.
        assertEquals("huawei", OSUtils.getOSName());
        ShadowBuild.setManufacturer("HONOR");
        assertEquals("huawei", OSUtils.getOSName());
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("xiaomi", OSUtils.getOSName());
        ShadowBuild.setManufacturer("samsung");
        assertEquals("other", OSUtils.getOSName());
    }
}
