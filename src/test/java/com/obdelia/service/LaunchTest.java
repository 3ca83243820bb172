package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obdelia.service.RegisterLogin.denglu_ac;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsLoginWhenNothingIsStored() {
        denglu_ac login = Robolectric.buildActivity(denglu_ac.class).setup().get();
        assertTrue(login.findViewById(R.id.et_phone).isShown());
        assertTrue(login.findViewById(R.id.et_password).isShown());
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void storedRecordOpensTabsAndTheMineTabSwaps() {
        storeRecord(RECORD);
        denglu_ac login = Robolectric.buildActivity(denglu_ac.class).setup().get();
        assertTrue(login.isFinishing());
        BaseTabActivity tabs = next(BaseTabActivity.class);
        View orders = tabs.findViewById(R.id.pull_refresh_list);
        View mine = tabs.findViewById(R.id.tv_out);
        assertTrue(orders.isShown());
        assertEquals(false, mine.isShown());

        tabs.findViewById(R.id.two_layout).performClick();
        android.os.Looper.getMainLooper();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, orders.isShown());
        assertTrue(mine.isShown());
    }
}
