/*
 * Lists the signed-in user's service orders page by page in a pull-to-refresh list and opens an
 * order's detail screen when its row is tapped. The first load in onCreate and every pull-down
 * reset paging and post a type 1 request whose reply replaces the rows; a pull-up posts a type 2
 * request whose reply is appended. pageIndex, pageSize and haveornot are shared by both paths: a
 * full page advances pageIndex, a short page sets haveornot to 0, and later pull-ups then only end
 * the spinner. Adapter_One reads the JSON rows directly and binds each one to a single item
 * layout.
 */
package com.obdelia.service.Mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obdelia.service.BaseActivity;
import com.obdelia.service.Order.OrderDetailActivity;
import com.obdelia.service.R;
import com.obdelia.service.common.ImageLoaderConfig;
import com.obdelia.service.common.MyCommon;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity {

    private PullToRefreshListView mPullRefreshListView;
    private Adapter_One adapter_one;

    /**
     * 1-based page number sent with each request; once a full page has arrived it points at the
     * next page to fetch.
     */
    private int pageIndex;
    /**
     * Rows asked for per page, 10 on every path, and also the threshold: a reply shorter than this
     * means there are no further pages.
     */
    private int pageSize;
    /**
     * 1 while more pages may exist, 0 after a short page; only a pull-down or base_set_method sets
     * it back to 1.
     */
    private int haveornot;//是否有更多数据
    /**
     * Empty until the first reply arrives. The adapter holds this same array, so rows appended by
     * a type 2 reply appear after updateListView.
     */
    private JSONArray listERPHealthOrderDTO = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        bind_var();
        bind_event();
        // base_set_method must run before pulldown_data, because it sets pageIndex and pageSize
        // for the first request and creates adapter_one, which the reply handler updates.
        base_set_method();
        pulldown_data();
    }

    private void bind_var() {
        mPullRefreshListView = findViewById(R.id.pull_refresh_list);
    }

    private void bind_event() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A pull-down always restarts from page 1 with more data assumed, so a list that
                // had reached its end can grow again.
                pageIndex = 1;
                pageSize = 10;
                haveornot = 1;
                pulldown_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // 显示最后更新的时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Once a short page has been seen, no request is sent; the spinner is ended 50 ms
                // later instead, so the list leaves its refreshing state.
                if (haveornot == 1) {
                    pullup_data();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 完成上拉刷新
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }
            }
        });
    }

    private void base_set_method() {

        pageIndex = 1;
        pageSize = 10;
        haveornot = 1;

        // BOTH enables the pull-down and pull-up gestures that the OnRefreshListener2 above
        // handles.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // 设置下拉刷新时的文字
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");
        startLabels.setRefreshingLabel("正在玩命加载中...");
        startLabels.setReleaseLabel("放开以刷新");

        // 设置上拉刷新时的文字
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");

        // The adapter starts with the same empty array the field holds, so no rows show until the
        // first reply.
        adapter_one = new Adapter_One(mContext, listERPHealthOrderDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);
    }

    private void pulldown_data() {
        // Userid comes from the ERPUser object in the saved login JSON; if that cannot be read it
        // stays empty and the request is still sent.
        String data_str = MyCommon.get_sp(mContext, "FrontUser", "data_str");
        String Userid = "";
        try {
            JSONObject jsonObject = new JSONObject(data_str);
            Userid = jsonObject.getJSONObject("ERPUser").getString("Userid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject mRequest_json = new JSONObject();
        try {
            mRequest_json.put("timestr", timestr);
            mRequest_json.put("from", "table");
            mRequest_json.put("sign", sign);
            mRequest_json.put("userid", Userid);

            mRequest_json.put("pageIndex", pageIndex);
            mRequest_json.put("pageSize", pageSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row taps check clickEnable, so no order can be opened while this request is outstanding.
        clickEnable = false;
        // Type 1 matches the branch in receive_data_json that replaces the whole list.
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/Orders"), mRequest_json, 1);
    }

    /**
     * Same request as pulldown_data except for type 2, so its rows are appended; pageIndex was
     * already advanced by the last full page.
     */
    private void pullup_data() {
        String data_str = MyCommon.get_sp(mContext, "FrontUser", "data_str");
        String Userid = "";
        try {
            JSONObject jsonObject = new JSONObject(data_str);
            Userid = jsonObject.getJSONObject("ERPUser").getString("Userid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject mRequest_json = new JSONObject();
        try {
            mRequest_json.put("timestr", timestr);
            mRequest_json.put("from", "table");
            mRequest_json.put("sign", sign);
            mRequest_json.put("userid", Userid);

            mRequest_json.put("pageIndex", pageIndex);
            mRequest_json.put("pageSize", pageSize);

        } catch (Exception e) {
            e.printStackTrace();
        }
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/Orders"), mRequest_json, 2);
    }

    @Override
    protected void receive_data_json(JSONArray receive_data_json, int type) {
        if (type == 1) {
            try {
                clickEnable = true;
                JSONObject receive_data_json_one = receive_data_json.getJSONObject(0);

                // The field is replaced by the reply's own array, which is then handed to the
                // adapter, so both again hold one array for type 2 replies to append to.
                listERPHealthOrderDTO = receive_data_json_one.getJSONArray("ListERPHealthOrderDTO");

                // Worked paging: with pageSize 10, a first reply of 10 rows moves pageIndex to 2
                // and keeps haveornot at 1; a following type 2 reply of 4 rows sets haveornot to 0
                // and leaves pageIndex at 2.
                if (listERPHealthOrderDTO.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // The spinner is stopped here and also in the catch, so a failed or malformed
                // reply never leaves the list refreshing.
                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listERPHealthOrderDTO);

            } catch (Exception e) {
                // A reply with no element 0 or no ListERPHealthOrderDTO array leaves the rows and
                // the paging state as they were.
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }

        if (type == 2) {
            try {
                clickEnable = true;
                JSONObject receive_data_json_one = receive_data_json.getJSONObject(0);

                JSONArray dataArr = receive_data_json_one.getJSONArray("ListERPHealthOrderDTO");

                if (dataArr.length() < pageSize) {
                    haveornot = 0;
                } else {
                    pageIndex++;
                }

                // Rows are copied one by one into the existing array, so earlier pages stay in
                // place and the new rows follow them in reply order.
                for (int i = 0; i < dataArr.length(); i++) {
                    listERPHealthOrderDTO.put(dataArr.get(i));
                }

                mPullRefreshListView.onRefreshComplete();
                adapter_one.updateListView(listERPHealthOrderDTO);

            } catch (Exception e) {
                e.printStackTrace();
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /*订单状态码转为显示文字*/
    private String getStatusTitle(String Status){
        // Codes 0 to 5 and 9 each have their own label; any other code, such as 6 or 8, falls
        // through to the last label.
        if (Status.equals("0")){
            return "未接单";
        }else if (Status.equals("1")){
            return "已接单";
        }else if (Status.equals("2")){
            return "开始服务";
        }else if (Status.equals("3")){
            return "结束服务";
        }else if (Status.equals("4")){
            return "完成";
        }else if (Status.equals("5")){
            return "已评价";
        }else if (Status.equals("9")){
            return "取消";
        }else {
            return "其它";
        }
    }

    /**
     * Adapter over a JSONArray of order rows: it reads each row's fields at bind time instead of
     * building model objects, and updateListView swaps the array and redraws.
     */
    public class Adapter_One extends BaseAdapter {

        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;

        public Adapter_One(Context context, JSONArray jsonArray) {
            this.mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            int count = 0;
            // A null array shows as an empty list.
            if (null == jsonArray) {
                return count;
            }
            count = jsonArray.length();
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            // An index outside the array makes JSONArray.get throw; that is logged and null is
            // returned.
            try {
                if (null != jsonArray) {
                    object = jsonArray.get(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, not order ids.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        /**
         * 所有条目都使用同一种布局类型
         */
        @Override
        public int getItemViewType(int position) {
            return TYPE_1;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder viewHolder = null;
            ViewHolder_right viewHolder_right = null;
            // A recycled convertView already carries its ViewHolder as its tag, so findViewById
            // runs only when a row layout is first inflated.
            if (convertView == null) {
                switch (type) {
                    case TYPE_1:
                        viewHolder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);

                        viewHolder.tv_time = convertView.findViewById(R.id.tv_time);
                        viewHolder.tv_status = convertView.findViewById(R.id.tv_status);

                        viewHolder.ll_out = convertView.findViewById(R.id.ll_out);

                        viewHolder.iv_goodsimg = convertView.findViewById(R.id.iv_goodsimg);
                        viewHolder.tv_goodsname = convertView.findViewById(R.id.tv_goodsname);
                        viewHolder.tv_num_price = convertView.findViewById(R.id.tv_num_price);
                        viewHolder.tv_xiaoji = convertView.findViewById(R.id.tv_xiaoji);

                        convertView.setTag(viewHolder);
                        break;

                    case TYPE_2:
                        viewHolder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                        convertView.setTag(viewHolder_right);
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_1:
                        viewHolder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_2:
                        viewHolder_right = (ViewHolder_right) convertView.getTag();
                        break;
                }
            }

            switch (type) {
                case TYPE_1:
                    try {
                        // Each row needs Orderid, TimeOrder, OrderStatus, OrderCount, SumMoney and
                        // a nested eRPHealthGoodsDTO with ImgZhutu, Goodsname and Price. A missing
                        // key or an unparsable TimeOrder stops the bind at that point, is logged,
                        // and leaves the row taking no taps.
                        final JSONObject jsonObject = (JSONObject) jsonArray.get(position);
                        final JSONObject eRPHealthGoodsDTO = jsonObject.getJSONObject("eRPHealthGoodsDTO");

                        final String Orderid = jsonObject.getString("Orderid");
                        String TimeOrder = jsonObject.getString("TimeOrder");
                        String OrderStatus = jsonObject.getString("OrderStatus");
                        String OrderCount = jsonObject.getString("OrderCount");
                        String SumMoney = jsonObject.getString("SumMoney");

                        String ImgZhutu = eRPHealthGoodsDTO.getString("ImgZhutu");
                        String Goodsname = eRPHealthGoodsDTO.getString("Goodsname");
                        String Price = eRPHealthGoodsDTO.getString("Price");

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:ss");
                        Date date = formatter.parse(TimeOrder);
                        viewHolder.tv_time.setText(formatter.format(date));

                        viewHolder.tv_status.setText(getStatusTitle(OrderStatus));

                        // Universal Image Loader fetches the picture asynchronously into the
                        // recycled ImageView, using the shared options from ImageLoaderConfig.
                        ImageLoader.getInstance().displayImage(ImgZhutu, viewHolder.iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);
                        viewHolder.tv_goodsname.setText(Goodsname);
                        // Shows count, then unit price; for example, OrderCount 2 and Price 30
                        // give "2 x 30".
                        viewHolder.tv_num_price.setText(OrderCount + " x " + Price);

                        viewHolder.tv_xiaoji.setText("合计:" + SumMoney);

                        // The listener is set on every bind and replaces the one from the row this
                        // view showed before, so a tap opens the order now bound to it.
                        viewHolder.ll_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (clickEnable) {
                                    Intent intent = new Intent(mContext, OrderDetailActivity.class);
                                    intent.putExtra("orderid", Orderid);
                                    startActivity(intent);
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Recycled views need this step: otherwise a row whose bind failed would
                        // still open the order from its previous row.
                        viewHolder.ll_out.setOnClickListener(null);
                    }
                    break;

                case TYPE_2:
                    break;
            }
            return convertView;
        }

        public class ViewHolder {

            public TextView tv_time;
            public TextView tv_status;
            public LinearLayout ll_out;
            public ImageView iv_goodsimg;
            public TextView tv_goodsname;
            public TextView tv_num_price;
            public TextView tv_xiaoji;
        }

        public class ViewHolder_right {

        }

        public void updateListView(JSONArray jsonArray) { //更新数据
            // The given array replaces the one held, and notifyDataSetChanged makes the ListView
            // ask getCount and getView again.
            this.jsonArray = jsonArray;
            notifyDataSetChanged();
        }
    }
}
