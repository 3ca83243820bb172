package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import appserver.AppServer;

import com.obdelia.service.common.MyCommon;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The login record that the server returns for user U001. */
    protected static final String RECORD =
            "{\"AppUsers\":{\"Phone\":\"13800000001\"},\"ERPUser\":{\"Userid\":\"U001\",\"UserName\":\"张师傅\"},\"RegId\":\"\"}";

    protected AppServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(Integer.getInteger("port", 0));
        MyCommon.apiHost = server.url();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void storeRecord(String record) {
        app.getSharedPreferences("FrontUser", 0).edit().putString("data_str", record).commit();
    }

    /** Opens the tabs with the record of user U001 stored, as the launcher would. */
    protected BaseTabActivity tabs() {
        storeRecord(RECORD);
        BaseTabActivity tabs = Robolectric.buildActivity(BaseTabActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        return tabs;
    }

    /** Runs the main looper, where the server's replies arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the activity that the app started last, as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
