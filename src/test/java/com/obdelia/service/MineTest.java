/*
 * Robolectric tests of the Mine tab and the screens it opens: the profile header, the user's own
 * order list, the statistics screen, and the logout question. Each test starts from tabs() and
 * follows the app's screens and replies with next(), text() and waitFor(). The order list checks
 * reuse the row and pull helpers from OrdersTest. On the statistics screen, the start and end days
 * come back from a date picker by broadcast.
 */
package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.DatePicker;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obdelia.service.Mine.MineFragment;
import com.obdelia.service.Mine.OrderActivity;
import com.obdelia.service.Mine.TongjiActivity;
import com.obdelia.service.Order.OrderDetailActivity;
import com.obdelia.service.RegisterLogin.denglu_ac;
import com.obdelia.service.common.MyCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MineTest extends AppTest {

    @Test
    public void profileShowsTheUserAndTheVersion() {
        BaseTabActivity tabs = tabs();
        assertEquals("张师傅", text(tabs, R.id.tv_name));
        assertEquals("13800000001", text(tabs, R.id.tv_phone));
        assertEquals("1.0.0", text(tabs, R.id.tv_version));
    }

    @Test
    public void myOrdersListTheUsersOrdersAndOpenTheirDetail() throws Exception {
        tabs().findViewById(R.id.tv_order).performClick();
        OrderActivity orders = next(OrderActivity.class);
        PullToRefreshListView list = orders.findViewById(R.id.pull_refresh_list);
        // Eight rows is fewer than a full page of ten, which is why the later pull-up has nothing
        // left to fetch.
        waitFor(() -> OrdersTest.rows(list).getCount() == 8);
        // Row 0 is D0033, as the click below shows, and its status has no name in the app, so it
        // reads 其它.
        assertEquals("其它", OrdersTest.rowText(list, 0, R.id.tv_status));
        assertEquals("已评价", OrdersTest.rowText(list, 1, R.id.tv_status));
        // A short page ended the paging: a pull-up sends nothing.
        OrdersTest.pull(list, true);
        assertTrue(orders.clickEnable);

        OrdersTest.rows(list).getView(0, null, list.getRefreshableView()).performClick();
        assertEquals("D0033", next(OrderDetailActivity.class).getIntent().getStringExtra("orderid"));
        orders.findViewById(R.id.ll_back).performClick();
        assertTrue(orders.isFinishing());
    }

    /**
     * updateDate takes a zero-based month, so 11 is December, as the 2026-12-03 assertions show.
     * The picker is expected to close as soon as the date changes.
     */
    private void pick(TongjiActivity tongji, int label, int day) {
        tongji.findViewById(label).performClick();
        TimeSquareActivity picker = next(TimeSquareActivity.class);
        ((DatePicker) picker.findViewById(R.id.dp_date)).updateDate(2026, 11, day);
        assertTrue(picker.isFinishing());
        // Idling runs what the pick queued on the main thread, so the start_time_back broadcast
        // reaches the statistics screen before its text is read.
        shadowOf(tongji.getMainLooper()).idle();
    }

    @Test
    public void statisticsCountTheStatusesOfThePickedDays() throws Exception {
        tabs().findViewById(R.id.rl_tongji).performClick();
        TongjiActivity tongji = next(TongjiActivity.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(tongji, R.id.tv_startTime));
        // Only this app may send the date picks.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction("start_time_back") && receiver.flags == Context.RECEIVER_NOT_EXPORTED));
        // The screen starts with clickEnable false, and the picks wait until it turns true.
        waitFor(() -> tongji.clickEnable);

        pick(tongji, R.id.tv_startTime, 3);
        pick(tongji, R.id.tv_endTime, 6);
        assertEquals("2026-12-03", text(tongji, R.id.tv_startTime));
        assertEquals("2026-12-06", text(tongji, R.id.tv_endTime));
        tongji.findViewById(R.id.tv_search).performClick();
        // All six counts come in one reply, so once the first shows 7 the rest are read without
        // waiting.
        waitFor(() -> text(tongji, R.id.tv_weijiedan_count).equals("7"));
        assertEquals("2", text(tongji, R.id.tv_yijiedan_count));
        assertEquals("1", text(tongji, R.id.tv_startService_count));
        // AppServer files statuses 3 and 4 under one key, so this 2 covers both statuses.
        assertEquals("2", text(tongji, R.id.tv_wancheng_count));
        assertEquals("0", text(tongji, R.id.tv_pingjia_count));
        assertEquals("1", text(tongji, R.id.tv_quxiao_count));
    }

    @Test
    public void logoutAsksFirstThenClearsTheRecordAndOpensTheLogin() throws Exception {
        BaseTabActivity tabs = tabs();
        // The fragment's clickEnable shows whether its logout request is still pending.
        MineFragment mine = (MineFragment) tabs.getFragmentManager().findFragmentById(R.id.fragement_two);
        tabs.findViewById(R.id.tv_out).performClick();
        // Cancelling sends nothing, leaves the tabs open and keeps the stored record.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertTrue(mine.clickEnable);
        assertFalse(tabs.isFinishing());
        assertEquals(RECORD, MyCommon.get_sp(app, "FrontUser", "data_str"));

        tabs.findViewById(R.id.tv_out).performClick();
        // Confirming clears the record and opens the login screen at once, without waiting for the
        // server's reply.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertFalse(mine.clickEnable);
        assertTrue(tabs.isFinishing());
        assertEquals("", MyCommon.get_sp(app, "FrontUser", "data_str"));
        assertTrue(next(denglu_ac.class).findViewById(R.id.et_phone).isShown());
        // The LoginOut reply arrives.
        waitFor(() -> mine.clickEnable);
    }
}
