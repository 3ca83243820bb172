/*
 * Lists orders from the WaitOrders endpoint for the logged-in user, ten per page, in a
 * pull-to-refresh list, and opens OrderDetailActivity for a tapped row. Pulling down resets paging
 * and posts a request with flag 1, whose reply replaces the rows. Pulling up posts the next page
 * with flag 2, whose reply is appended. page, pagesize and haveornot are shared by the pull
 * callbacks and receive_data_json: a full reply advances page, a short one ends paging. Tapping
 * rlSaoma starts xj_sys_ac.
 */
package com.obdelia.service.Order;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obdelia.service.BaseFragment;
import com.obdelia.service.R;
import com.obdelia.service.SaoYiSao.xj_sys_ac;
import com.obdelia.service.common.ImageLoaderConfig;
import com.obdelia.service.common.MyCommon;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment{


    private PullToRefreshListView mPullRefreshListView;

    private Adapter_One adapter_one;
    /**
     * 1-based index of the next page to request; advanced only after a reply with a full page.
     */
    private int page;
    private int pagesize;
    /**
     * Rows currently shown. The adapter holds this same array; pull-down replies replace it and
     * pull-up replies append to it.
     */
    private JSONArray listERPHealthOrderDTO = new JSONArray();
    /**
     * 1 while more pages may exist, 0 once a reply came back shorter than pagesize; pull-up sends
     * a request only while it is 1.
     */
    private int haveornot;
    private RelativeLayout rlSaoma;
    private ImageView iv_sys;


    @Override
    protected View bindLayout(LayoutInflater inflater) {

        return inflater.inflate(R.layout.fragment_order, null);
    }

    @Override
    protected void bind_var(View view) {

        mPullRefreshListView = view.findViewById(R.id.pull_refresh_list);
        iv_sys = view.findViewById(R.id.iv_sys);
        rlSaoma=view.findViewById(R.id.rlSaoma);
        bind_event();
    }




    /**
     * base_set_method must run before pulldown_data, because it sets page=1 and pagesize=10.
     * Without it both are 0, and the first request asks for pageSize 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bind_event();


        base_set_method();


        pulldown_data();



    }
    private void bind_event() {

        // OnRefreshListener2 gives separate callbacks for the two pull directions enabled by
        // Mode.BOTH in base_set_method.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Resetting paging before the request makes the flag 1 reply restart from the
                // first page, e.g. after three full pages page is 4, a pull-down sends page 1, and
                // a full reply sets it to 2.
                page = 1;
                pagesize = 10;
                haveornot = 1;

                pulldown_data();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // With haveornot 0 no request is sent. The refresh indicator is ended by a
                // Runnable posted 50 ms later instead of inside this callback.
                if (haveornot == 1){
                    pullup_data();
                }else{
                    //没有更多数据，直接结束刷新
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }, 50);
                }

            }
        });


        rlSaoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, xj_sys_ac.class));
            }
        });





    }





    /**
     * Resets paging, sets the pull labels and installs the adapter. listERPHealthOrderDTO is still
     * empty on the first call, so the adapter starts with a count of 0.
     */
    private void base_set_method(){
        page = 1;
        pagesize = 10;
        haveornot = 1;
        // 设置可以下拉，也可以上拉
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置顶部的下拉动作显示的提示文字
        ILoadingLayout startLabels = mPullRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("正在下拉刷新...");//下拉
        startLabels.setRefreshingLabel("正在玩命加载中...");//下拉刷新中
        startLabels.setReleaseLabel("放开以刷新");//松开

        // 设置底部的上拉动作显示的提示文字
        ILoadingLayout endLabels = mPullRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("正在上拉刷新...");
        endLabels.setRefreshingLabel("正在玩命加载中...");
        endLabels.setReleaseLabel("放开以刷新");


        adapter_one = new Adapter_One(mContext, listERPHealthOrderDTO);
        mPullRefreshListView.getRefreshableView().setAdapter(adapter_one);

    }



    /**
     * Requests page number page of size pagesize for the stored user. pullup_data builds the same
     * body and differs only in the flag, which decides whether receive_data_json replaces or
     * appends. A missing or malformed login record leaves Userid as "".
     */
    private void pulldown_data(){

        String ERPUser = MyCommon.get_sp(getContext(),"FrontUser","data_str");
        String Userid = "";
        try {
            JSONObject p = new JSONObject(ERPUser);
            Userid = p.getJSONObject("ERPUser").getString("Userid");


        } catch (Exception e) {
            e.printStackTrace();
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);


        JSONObject p = new JSONObject();

        try {

            p.put("timestr",timestr);
            p.put("from","table");
            p.put("sign",sign);
            p.put("userid",Userid);
            p.put("pageIndex",page);
            p.put("pageSize",pagesize);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter ignores row taps while this is false; both branches of receive_data_json set
        // it back to true.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/WaitOrders"), p, 1);


    }


    /**
     * Same request as pulldown_data but with flag 2; it relies on page having been advanced by the
     * previous full reply.
     */
    private void pullup_data(){

        String ERPUser = MyCommon.get_sp(getContext(),"FrontUser","data_str");
        String Userid = "";
        try {
            JSONObject p = new JSONObject(ERPUser);
            Userid = p.getJSONObject("ERPUser").getString("Userid");


        } catch (Exception e) {
            e.printStackTrace();
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);


        JSONObject p = new JSONObject();

        try {

            p.put("timestr",timestr);
            p.put("from","table");
            p.put("sign",sign);
            p.put("userid",Userid);
            p.put("pageIndex",page);
            p.put("pageSize",pagesize);


        } catch (Exception e) {
            e.printStackTrace();
        }

        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/WaitOrders"), p, 2);


    }






    @Override
    protected void receive_data_json(JSONArray resp, int flag) {

        // Replaces the shown rows. With pagesize 10, a reply of 10 rows moves page from 1 to 2. A
        // reply of 7 rows sets haveornot to 0 and keeps page, so later pull-ups send nothing.
        if (flag == 1){

            try {
                clickEnable = true;
                JSONObject p = resp.getJSONObject(0);

                listERPHealthOrderDTO = p.getJSONArray("ListERPHealthOrderDTO");

                if (listERPHealthOrderDTO.length() < pagesize){
                    haveornot = 0;
                }else {
                    page++;
                }

                mPullRefreshListView.onRefreshComplete();

                // The field now refers to a different array than the one the adapter held, so it
                // has to be handed over here.
                adapter_one.updateListView(listERPHealthOrderDTO);

            } catch (Exception e) {
                e.printStackTrace();
                // The refresh is also ended on the error path, so a bad reply does not leave the
                // list in its refreshing state.
                mPullRefreshListView.onRefreshComplete();
            }

        }

        // Appends the next page to the array the adapter already holds; an empty reply adds
        // nothing and sets haveornot to 0.
        if (flag == 2){
            try {
                clickEnable = true;
                JSONObject p = resp.getJSONObject(0);

                JSONArray dataArr = p.getJSONArray("ListERPHealthOrderDTO");

                if (dataArr.length() < pagesize){
                    haveornot = 0;
                }else{
                    page++;
                }

                for (int i = 0; i < dataArr.length(); i++){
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



    /**
     * Binds each JSON order object to a list row. The array is shared with the fragment and
     * swapped by updateListView. Rows reuse convertView, and the holder is kept in the view's tag.
     */
    public class Adapter_One extends BaseAdapter {
        private LayoutInflater mInflater;
        private JSONArray jsonArray;

        final int VIEW_TYPE = 2;
        final int TYPE_1 = 0;
        final int TYPE_2 = 1;


        public Adapter_One(Context context, JSONArray jsonArray) {
            mInflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }


        @Override
        public int getCount() {
            // A null array counts as empty instead of throwing.
            return jsonArray == null ? 0 : jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // JSONArray.get throws for an index out of range; the exception is caught and null
                // returned.
                return jsonArray != null ? jsonArray.get(position) : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE;
        }

        @Override
        public int getItemViewType(int position) {

            return TYPE_1;

        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            ViewHolder_right holder_right = null;
            int type = getItemViewType(position);
            // A row is inflated only when there is no view to recycle; a recycled view brings its
            // holder back through getTag.
            if (convertView == null) {
                // 根据自定义的Item布局加载布局
                switch (type) {
                    case TYPE_1:
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                        holder.tv_time = convertView.findViewById(R.id.tv_time);
                        holder.tv_status = convertView.findViewById(R.id.tv_status);
                        holder.ll_out = convertView.findViewById(R.id.ll_out);
                        holder.iv_goodsimg = convertView.findViewById(R.id.iv_goodsimg);
                        holder.tv_goodsname = convertView.findViewById(R.id.tv_goodsname);
                        holder.tv_num_price = convertView.findViewById(R.id.tv_num_price);
                        holder.tv_xiaoji = convertView.findViewById(R.id.tv_xiaoji);


                        convertView.setTag(holder);
                        break;

                    case TYPE_2:
                        holder_right = new ViewHolder_right();
                        convertView = mInflater.inflate(R.layout.fragment_order_lv_item, null);
                        convertView.setTag(holder_right);
                        break;
                }

            } else {

                switch (type) {
                    case TYPE_1:
                        holder = (ViewHolder) convertView.getTag();
                        break;
                    case TYPE_2:
                        holder_right = (ViewHolder_right) convertView.getTag();
                        break;
                }
            }

            switch (type) {
                case TYPE_1:

                    try {
                        // Orderid is captured by this bind's own listener below, so a recycled
                        // view opens the order it currently shows.
                        JSONObject p = (JSONObject)jsonArray.get(position);

                        JSONObject eRPHealthGoodsDTO = p.getJSONObject("eRPHealthGoodsDTO");

                        String Orderid = p.getString("Orderid");
                        String TimeOrder = p.getString("TimeOrder");
                        String OrderStatus = p.getString("OrderStatus");
                        String OrderCount = p.getString("OrderCount");
                        String SumMoney = p.getString("SumMoney");

                        String ImgZhutu = eRPHealthGoodsDTO.getString("ImgZhutu");
                        String Goodsname = eRPHealthGoodsDTO.getString("Goodsname");
                        String Price = eRPHealthGoodsDTO.getString("Price");



                        // Same parse and format as the detail screen. On a mismatch, the fields
                        // set after this line keep the values from the recycled view's previous
                        // row, and the row takes no taps.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:ss");
                        Date date = sdf.parse(TimeOrder);
                        holder.tv_time.setText(sdf.format(date));

                        holder.tv_status.setText(getStatusTitle(OrderStatus));

                        ImageLoader.getInstance().displayImage(ImgZhutu,
                                holder.iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);
                        holder.tv_goodsname.setText(Goodsname);
                        holder.tv_num_price.setText(OrderCount + " x " + Price);
                        holder.tv_xiaoji.setText("合计:" + SumMoney);

                        // The listener is replaced on every bind. It opens the detail only when
                        // clickEnable is true, which in this fragment means no list request is
                        // waiting for its reply.
                        holder.ll_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (clickEnable){
                                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                    intent.putExtra("orderid", Orderid);
                                    startActivity(intent);
                                }

                            }
                        });







                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.ll_out.setOnClickListener(null);
                    }


                    break;
                case TYPE_2:



                    break;
            }

            return convertView;
        }


        /**
         * Swaps in the given array and redraws. The append path passes the same array again, which
         * just refreshes the rows.
         */
        public void updateListView(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
            this.notifyDataSetChanged();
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

    }



    /**
     * Same code-to-label mapping as in OrderDetailActivity; a status outside 0–5 and 9 shows 其它.
     */
    private String getStatusTitle(String status){

        if (status.equals("0")){
            return "未接单";
        }

        if (status.equals("1")){
            return "已接单";
        }

        if (status.equals("2")){
            return "开始服务";
        }

        if (status.equals("3")){
            return "结束服务";
        }

        if (status.equals("4")){
            return "完成";
        }

        if (status.equals("5")){
            return "已评价";
        }

        if (status.equals("9")){
            return "取消";
        }

        return "其它";
    }


}
