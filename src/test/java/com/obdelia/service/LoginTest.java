/*
 * Tests login and logout through the launcher activity against the server that AppTest starts.
 * Each test opens denglu_ac with the manifest's launch intent and drives its views. It then uses
 * waitFor to pump the main looper until the Volley reply has been handled, and checks the stored
 * preferences, toasts, dialogs and the next started activity. The last test stores a second user's
 * record and expects the tabs to show a forced-logout dialog whose button clears the record and
 * returns to the login form.
 */
package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdelia.service.RegisterLogin.denglu_ac;
import com.obdelia.service.common.MyCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /** Opens the manifest's launcher activity. */
    private denglu_ac launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Also checks that the manifest makes denglu_ac the launcher.
        assertEquals(denglu_ac.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(denglu_ac.class, intent).setup().get();
    }

    private denglu_ac login(String phone, String password) {
        denglu_ac login = launch();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // The post is only queued here, and its reply comes later on the main looper.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginStoresTheRecordAndOpensTheTabs() throws Exception {
        login("13800000001", "123456");
        // A started activity shows the reply was handled; peek leaves it in place for next to
        // take.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // data_str holds the first element of the reply's Data.
        JSONObject record = new JSONObject(MyCommon.get_sp(app, "FrontUser", "data_str"));
        assertEquals("U001", record.getJSONObject("ERPUser").getString("Userid"));

        BaseTabActivity tabs = next(BaseTabActivity.class);
        // The name and phone on the tabs come from the stored record.
        assertEquals("张师傅", text(tabs, R.id.tv_name));
        assertEquals("13800000001", text(tabs, R.id.tv_phone));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        denglu_ac login = login("13800000001", "000000");
        // The toast carries the Message that the server sent with a nonzero Error.
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login neither finishes the screen nor stores a record.
        assertFalse(login.isFinishing());
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
    }

    @Test
    public void emptyFieldSendsNothing() {
        // The empty phone stops denglu before the request is built, so no loading dialog is
        // created.
        login("", "123456");
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedRecordOpensTheOrdersTabAndTheMineTabSwapsIn() {
        storeRecord(RECORD);
        denglu_ac login = launch();
        // The stored record makes onCreate finish the activity before any layout is set.
        assertTrue(login.isFinishing());
        BaseTabActivity tabs = next(BaseTabActivity.class);
        View orders = tabs.findViewById(R.id.pull_refresh_list);
        View mine = tabs.findViewById(R.id.tv_out);
        assertTrue(orders.isShown());
        assertFalse(mine.isShown());

        // Clicking the second tab swaps the fragments, and idle runs the pending fragment
        // transaction.
        tabs.findViewById(R.id.two_layout).performClick();
        shadowOf(tabs.getMainLooper()).idle();
        assertFalse(orders.isShown());
        assertTrue(mine.isShown());
    }

    @Test
    public void loginOnAnotherDeviceForcesLogout() throws Exception {
        // Record of user U002; unlike U001's, the tabs are expected to meet it with the
        // forced-logout dialog.
        storeRecord("{\"AppUsers\":{\"Phone\":\"13800000002\"},\"ERPUser\":{\"Userid\":\"U002\",\"UserName\":\"李师傅\"},\"RegId\":\"\"}");
        BaseTabActivity tabs = Robolectric.buildActivity(BaseTabActivity.class).setup().get();
        // The dialog appears only after the tabs' request gets its reply, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("账户已在其它设备登录，您被迫下线", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

        dialog.findViewById(R.id.btn_positive).performClick();
        // The button finishes the tabs, clears the record and then opens the login form, whose
        // fields show because no record is left.
        assertTrue(tabs.isFinishing());
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
        assertTrue(next(denglu_ac.class).findViewById(R.id.et_phone).isShown());
    }
}
