/*
 * Robolectric tests of the Orders tab and the order detail screen. The tab tests cover paging the
 * waiting list, resetting it with a pull-down, recovering after a failed first load, and refusing
 * row clicks while a list request is pending. The detail tests cover its fields, the accept flow,
 * and opening a detail from a scanned code. The static helpers read rows and fire pulls without
 * touch, and MineTest reuses them. detail() stores the user record and starts the image loader,
 * then builds a detail screen straight from an order id.
 */
package com.obdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obdelia.service.Order.OrderDetailActivity;
import com.obdelia.service.Order.OrderFragment;
import com.obdelia.service.SaoYiSao.xj_sys_ac;
import com.obdelia.service.common.MyCommon;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OrdersTest extends AppTest {

    /**
     * The ListView wraps the app's adapter in a HeaderViewListAdapter for its header and footer
     * views. Unwrapping it makes getCount the number of orders alone, without those views.
     */
    static Adapter rows(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static String rowText(PullToRefreshListView list, int position, int id) {
        // The row is bound into a new view (convertView null), so it shows what the adapter gives
        // that position whether or not the row is on screen.
        View row = rows(list).getView(position, null, list.getRefreshableView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Calls what the list calls when it is pulled down or up. */
    static void pull(PullToRefreshListView list, boolean up) {
        // The two-way listener is read from the library's private field and called directly, so
        // neither a gesture nor the scroll position plays any part.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
        if (up) {
            listener.onPullUpToRefresh(list);
        } else {
            listener.onPullDownToRefresh(list);
        }
    }

    private OrderDetailActivity detail(String orderid) {
        storeRecord(RECORD);
        // Universal Image Loader refuses display calls before init, and a repeated init only logs
        // a warning, so detail can run more than once in a test.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        Intent intent = new Intent(app, OrderDetailActivity.class).putExtra("orderid", orderid);
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void waitingOrdersPageUntilAShortPageAndPullDownStartsAgain() throws Exception {
        BaseTabActivity tabs = tabs();
        PullToRefreshListView list = tabs.findViewById(R.id.pull_refresh_list);
        OrderFragment fragment = (OrderFragment) tabs.getFragmentManager().findFragmentById(R.id.fragement_one);
        waitFor(() -> rows(list).getCount() == 10);
        assertEquals("2026-12-10 17:20", rowText(list, 0, R.id.tv_time));
        assertEquals("未接单", rowText(list, 0, R.id.tv_status));
        assertEquals("管道疏通", rowText(list, 0, R.id.tv_goodsname));
        // The total is worked out as 3 × 120.00 = 360.00 and formatted with two decimals.
        assertEquals("3 x 120.00", rowText(list, 0, R.id.tv_num_price));
        assertEquals("合计:360.00", rowText(list, 0, R.id.tv_xiaoji));

        pull(list, true);
        waitFor(() -> rows(list).getCount() == 20);
        pull(list, true);
        // Pages hold ten rows, and the third page brings only the last 3 waiting orders.
        waitFor(() -> rows(list).getCount() == 23);
        // After the short page a pull-up sends nothing: a request would hold clicks until its reply.
        pull(list, true);
        assertTrue(fragment.clickEnable);

        // A pull-down goes back to page one and replaces the rows rather than adding to them. The
        // count drops to 10, and the next pull-up brings page two again.
        pull(list, false);
        waitFor(() -> rows(list).getCount() == 10);
        pull(list, true);
        waitFor(() -> rows(list).getCount() == 20);
    }

    @Test
    public void aPullUpAfterAFailedFirstLoadListsItsPage() throws Exception {
        String host = MyCommon.apiHost;
        // apiHost is a static field read by every request. Moving it under down/ makes the tab's
        // first requests fail; once their three toasts have shown, the address is put back.
        MyCommon.apiHost = host + "down/";
        BaseTabActivity tabs = tabs();
        PullToRefreshListView list = tabs.findViewById(R.id.pull_refresh_list);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        MyCommon.apiHost = host;
        // The failed load must not count as a page, so this pull-up brings the first ten rows and
        // not page two.
        pull(list, true);
        waitFor(() -> rows(list).getCount() == 10);
    }

    @Test
    public void aRowOpensItsOrderOnlyWhenNoListRequestIsInFlight() throws Exception {
        BaseTabActivity tabs = tabs();
        PullToRefreshListView list = tabs.findViewById(R.id.pull_refresh_list);
        OrderFragment fragment = (OrderFragment) tabs.getFragmentManager().findFragmentById(R.id.fragement_one);
        waitFor(() -> rows(list).getCount() == 10);
        // The pull-down leaves a list request pending, and a row click during it starts no
        // activity.
        pull(list, false);
        rows(list).getView(0, null, list.getRefreshableView()).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        waitFor(() -> fragment.clickEnable);
        rows(list).getView(0, null, list.getRefreshableView()).performClick();
        assertEquals("D0020", next(OrderDetailActivity.class).getIntent().getStringExtra("orderid"));
    }

    @Test
    public void detailShowsTheOrderAndTheAcceptRowOnlyWhileWaiting() throws Exception {
        OrderDetailActivity detail = detail("D0020");
        waitFor(() -> text(detail, R.id.tv_status).equals("未接单"));
        assertEquals("2026-12-10 17:20", text(detail, R.id.tv_time));
        assertEquals("管道疏通", text(detail, R.id.tv_goodsname));
        assertEquals("3 x 120.00", text(detail, R.id.tv_num_price));
        assertEquals("合计:360.00", text(detail, R.id.tv_xiaoji));
        assertEquals("和平街12号", text(detail, R.id.tv_address));
        assertEquals("13900000003", text(detail, R.id.tv_phone));
        assertEquals("孙女士", text(detail, R.id.tv_name));
        // ll_jiedan is the accept row. ll_service names who serves the order and stays hidden
        // while the order waits.
        assertTrue(detail.findViewById(R.id.ll_jiedan).isShown());
        assertFalse(detail.findViewById(R.id.ll_service).isShown());

        OrderDetailActivity unknownStatus = detail("D0033");
        waitFor(() -> text(unknownStatus, R.id.tv_status).equals("其它"));
        assertFalse(unknownStatus.findViewById(R.id.ll_jiedan).isShown());

        // AppServer finds no order under this id and returns an error, whose message the app shows
        // as a toast.
        detail("X0000");
        waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void acceptAsksFirstThenTakesTheOrder() throws Exception {
        OrderDetailActivity detail = detail("D0020");
        waitFor(() -> detail.findViewById(R.id.ll_jiedan).isShown());
        detail.findViewById(R.id.btn_jiedan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertTrue(detail.clickEnable);

        detail.findViewById(R.id.btn_jiedan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Once the question closes, the latest dialog is the loading one, which stays up until the
        // accept reply arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        waitFor(() -> text(detail, R.id.tv_status).equals("已接单"));
        assertFalse(loading.isShowing());
        assertFalse(detail.findViewById(R.id.ll_jiedan).isShown());
        // Jiedan sets the order to status 1 with the accepting user's Userid, so the detail now
        // fills the service row with that user's name.
        assertTrue(detail.findViewById(R.id.ll_service).isShown());
        assertEquals("张师傅", text(detail, R.id.tv_servicename));
    }

    @Test
    public void acceptingAnOrderNoLongerWaitingShowsTheServersMessage() throws Exception {
        OrderDetailActivity first = detail("D0019");
        OrderDetailActivity second = detail("D0019");
        // Both screens load D0019 while it still waits, so the second keeps its accept row after
        // the first accepts.
        waitFor(() -> second.findViewById(R.id.ll_jiedan).isShown());
        first.findViewById(R.id.btn_jiedan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        waitFor(() -> text(first, R.id.tv_status).equals("已接单"));

        // The server already holds D0019 as taken, so it refuses with Error 1, and the app shows
        // its message as a toast.
        second.findViewById(R.id.btn_jiedan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        waitFor(() -> "该订单已被接走".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scannedOrderIdOpensItsDetail() throws Exception {
        BaseTabActivity tabs = tabs();
        tabs.findViewById(R.id.rlSaoma).performClick();
        xj_sys_ac scan = next(xj_sys_ac.class);
        // Only the scanned text, the order id, matters here; the raw bytes and points are null.
        scan.barcodeResult(new BarcodeResult(new Result("D0020", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scan.isFinishing());
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_goodsname).equals("管道疏通"));
    }
}
