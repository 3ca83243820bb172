/*
 * Shows one service order, fetched by the id passed in the launching Intent, and lets the user
 * accept it. onCreate reads the id, binds the views, wires the back and accept buttons, then posts
 * an OrderDetail request whose reply reaches receive_data_json with flag 1 and fills the views.
 * Confirming the accept dialog posts a Jiedan request with the logged-in user's id. Its flag 2
 * reply calls init_data again, so the status and the accept panel are redrawn from fresh server
 * data. orderid is the state both requests share.
 */
package com.obdelia.service.Order;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdelia.service.BaseActivity;
import com.obdelia.service.R;
import com.obdelia.service.common.CustomDialog;
import com.obdelia.service.common.ImageLoaderConfig;
import com.obdelia.service.common.MyCommon;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Replaced in onCreate by the "orderid" extra, which is null when the Intent lacks it; both
     * requests send this value.
     */
    private String orderid = "";


    public TextView tv_time;
    public TextView tv_status;
    public ImageView iv_goodsimg;
    public TextView tv_goodsname;
    public TextView tv_num_price;
    public TextView tv_xiaoji;
    public TextView tv_address;
    public TextView tv_phone;
    public TextView tv_name;
    public LinearLayout ll_jiedan;
    public Button btn_jiedan;
    public LinearLayout ll_service;
    public TextView tv_servicename;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);


        //状态栏颜色
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));

        orderid = getIntent().getStringExtra("orderid");

        // Views must be bound before bind_event, which sets a listener on btn_jiedan, and before
        // any reply reaches receive_data_json.
        bind_var();

        bind_event();

        init_data();

    }

    private void bind_var(){
        tv_time = findViewById(R.id.tv_time);
        tv_status = findViewById(R.id.tv_status);
        iv_goodsimg = findViewById(R.id.iv_goodsimg);
        tv_goodsname = findViewById(R.id.tv_goodsname);
        tv_num_price = findViewById(R.id.tv_num_price);
        tv_xiaoji = findViewById(R.id.tv_xiaoji);
        tv_address = findViewById(R.id.tv_address);
        tv_phone = findViewById(R.id.tv_phone);
        tv_name = findViewById(R.id.tv_name);
        ll_jiedan = findViewById(R.id.ll_jiedan);
        btn_jiedan = findViewById(R.id.btn_jiedan);
        ll_service = findViewById(R.id.ll_service);
        tv_servicename = findViewById(R.id.tv_servicename);

    }


    private void bind_event(){
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The accept request is sent only from the dialog's positive button; the negative button
        // just closes the dialog.
        btn_jiedan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //提示框

                new CustomDialog.Builder(mContext)
                        .setTitle("提示")
                        .setMessage("确认接单吗?")
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        dialog.dismiss();

                                        jiedan();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();

            }
        });




    }


    /**
     * Builds the detail request from a fresh timestr, the sign derived from that same timestr, and
     * the order id. A failed put only prints a stack trace, so the request still goes out with the
     * keys added so far. Flag 1 routes the reply to the branch of receive_data_json that fills the
     * views.
     */
    private void init_data(){

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject p = new JSONObject();

        try {

            p.put("timestr",timestr);
            p.put("from","table");
            p.put("sign",sign);
            p.put("orderid",orderid);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared while the request is pending; the flag 1 branch of receive_data_json sets it
        // back to true.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/OrderDetail"), p, 1);


    }

    /**
     * Reads the saved login record, expected as {"ERPUser":{"Userid":...}}. If the record is
     * missing or shaped otherwise, the exception is printed and Userid stays "", which is still
     * sent. Flag 2 routes the reply to the reload branch.
     */
    private void jiedan(){

        String ERPUser = MyCommon.get_sp(mContext,"FrontUser","data_str");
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
            p.put("from","android");
            p.put("sign",sign);
            p.put("userid",Userid);
            p.put("orderid",orderid);


        } catch (Exception e) {
            e.printStackTrace();
        }

        clickEnable = false;
        com_post_data_json(MyCommon.getHttpUrl("api/AppService/Jiedan"), p, 2);

    }



    @Override
    protected void receive_data_json(JSONArray resp, int flag) {

        // A missing key or an unparsable TimeOrder aborts the rest of this block. Views set before
        // the failure keep their new text and the rest stay unchanged; clickEnable is already true
        // by then.
        if (flag == 1){

            try {
                clickEnable = true;
                JSONObject p = resp.getJSONObject(0);

                JSONObject ERPHealthOrderDTO = p.getJSONObject("ERPHealthOrderDTO");
                JSONObject eRPHealthGoodsDTO = ERPHealthOrderDTO.getJSONObject("eRPHealthGoodsDTO");

                String TimeOrder = ERPHealthOrderDTO.getString("TimeOrder");
                String OrderStatus = ERPHealthOrderDTO.getString("OrderStatus");
                String OrderCount = ERPHealthOrderDTO.getString("OrderCount");
                String SumMoney = ERPHealthOrderDTO.getString("SumMoney");
                String ReceiveAddress = ERPHealthOrderDTO.getString("ReceiveAddress");
                String ReceiveMobile = ERPHealthOrderDTO.getString("ReceiveMobile");
                String ReceiveName = ERPHealthOrderDTO.getString("ReceiveName");


                String ImgZhutu = eRPHealthGoodsDTO.getString("ImgZhutu");
                String Goodsname = eRPHealthGoodsDTO.getString("Goodsname");
                String Price = eRPHealthGoodsDTO.getString("Price");




                // TimeOrder must match this pattern; otherwise parse throws and none of the fields
                // below are set. It is formatted back with the same pattern.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:ss");
                Date date = sdf.parse(TimeOrder);
                tv_time.setText(sdf.format(date));

                tv_status.setText(getStatusTitle(OrderStatus));

                // The accept panel is shown only for status "0", the code getStatusTitle labels
                // 未接单; every other status, unknown ones included, hides it.
                if (OrderStatus.equals("0")){
                    ll_jiedan.setVisibility(View.VISIBLE);
                }else{
                    ll_jiedan.setVisibility(View.GONE);
                }


                // For a JSON null, getString returns the text "null", and that case hides the
                // service row. An object is read again with getJSONObject to get the assigned
                // user's name.
                String eRPUserDTO = ERPHealthOrderDTO.getString("eRPUserDTO");
                if (eRPUserDTO.equals("null")){
                    ll_service.setVisibility(View.GONE);
                }else{
                    ll_service.setVisibility(View.VISIBLE);
                    JSONObject serviceUser = ERPHealthOrderDTO.getJSONObject("eRPUserDTO");
                    String UserName = serviceUser.getString("UserName");
                    tv_servicename.setText(UserName);
                }


                ImageLoader.getInstance().displayImage(ImgZhutu,
                        iv_goodsimg, ImageLoaderConfig.mHallIconLoaderOptions);
                tv_goodsname.setText(Goodsname);
                // Shows count and unit price, e.g. OrderCount "2" and Price "30" give "2 x 30".
                // SumMoney is shown as received, not computed here.
                tv_num_price.setText(OrderCount + " x " + Price);
                tv_xiaoji.setText("合计:" + SumMoney);
                tv_address.setText(ReceiveAddress);
                tv_phone.setText(ReceiveMobile);
                tv_name.setText(ReceiveName);



            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // After an accept, the whole detail is requested again rather than patched locally. The
        // status text and the panel visibility then follow the server's new OrderStatus.
        if (flag == 2){

            try {
                clickEnable = true;

                JSONObject p = resp.getJSONObject(0);

                //重新刷新数据
                init_data();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Maps status codes to labels by exact string match; a code outside 0–5 and 9, e.g. "7", gives
     * 其它.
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
