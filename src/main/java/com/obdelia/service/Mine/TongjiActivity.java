/*
 * Shows how many of the signed-in user's orders fall into each status between a start date and an
 * end date, and lets the user change the dates and search again. onCreate registers a receiver for
 * date results, binds views and listeners, then base_set_method fills in today and tomorrow and
 * runs a first query. Tapping either date opens TimeSquareActivity tagged "start" or "end"; the
 * receiver writes a returned date into the matching label as yyyy-MM-dd, and the search button
 * sends whatever the two labels show to the OrdersTongJi endpoint. A type 1 reply fills the six
 * count labels.
 */
package com.obdelia.service.Mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdelia.service.BaseActivity;
import com.obdelia.service.R;
import com.obdelia.service.TimeSquareActivity;
import com.obdelia.service.common.MyCommon;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TongjiActivity extends BaseActivity {

    /**
     * Created once with the activity, so the same instance goes to both registerReceiver and
     * unregisterReceiver.
     */
    private TimeBackReceiver m_timeBackReceiver = new TimeBackReceiver();
    private TextView tv_weijiedan_count;
    private TextView tv_yijiedan_count;
    private TextView tv_startService_count;
    private TextView tv_wancheng_count;
    private TextView tv_pingjia_count;
    private TextView tv_quxiao_count;


    private TextView tv_startTime;
    private TextView tv_endTime;
    private TextView tv_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tongji);

        final IntentFilter intentFilter = new IntentFilter(); // 创建对象
        intentFilter.addAction("start_time_back");
        intentFilter.addAction("end_time_back");
        // Date picks come back only as these two broadcasts, sent by this app alone: the receiver is
        // not exported. It is registered here and unregistered in onDestroy, and the two calls must
        // stay paired.
        registerReceiver(m_timeBackReceiver, intentFilter, RECEIVER_NOT_EXPORTED); // 注册广播
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));
        bind_var();
        bind_event();
        base_set_method();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps date results from reaching the views of an activity that is
        // being destroyed.
        unregisterReceiver(m_timeBackReceiver);
    }

    class TimeBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "time" extra is parsed as decimal epoch milliseconds, and only the day, in the
            // device's default time zone, is written to the label; that label text is what a later
            // search sends.
            if (action.equals("start_time_back")) {
                String time=intent.getStringExtra("time");
                Date date =new Date(Long.parseLong(time));
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
                tv_startTime.setText(simpleDateFormat.format(date));
            }
            if (action.equals("end_time_back")) {
                String time=intent.getStringExtra("time");
                Date date =new Date(Long.parseLong(time));
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
                tv_endTime.setText(simpleDateFormat.format(date));
            }
        }

    }

    private void bind_var() {
        tv_weijiedan_count = findViewById(R.id.tv_weijiedan_count);
        tv_yijiedan_count = findViewById(R.id.tv_yijiedan_count);
        tv_startService_count = findViewById(R.id.tv_startService_count);
        tv_wancheng_count = findViewById(R.id.tv_wancheng_count);
        tv_pingjia_count = findViewById(R.id.tv_pingjia_count);
        tv_quxiao_count = findViewById(R.id.tv_quxiao_count);

        tv_startTime = findViewById(R.id.tv_startTime);
        tv_endTime = findViewById(R.id.tv_endTime);
        tv_search = findViewById(R.id.tv_search);

    }

    private void bind_event() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TongjiActivity.this, TimeSquareActivity.class);
                intent.putExtra("FromTag", "start");
                startActivity(intent);
            }
        });

        tv_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TongjiActivity.this, TimeSquareActivity.class);
                intent.putExtra("FromTag", "end");
                startActivity(intent);
            }
        });

        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is sent as it is, so both dates reach the server in the
                // yyyy-MM-dd form written by base_set_method or by the receiver.
                String startTime = tv_startTime.getText().toString();
                String endTime = tv_endTime.getText().toString();

                init_data(startTime, endTime);
            }
        });
    }

    private void base_set_method() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        String startTime = simpleDateFormat.format(date);
        tv_startTime.setText(startTime);

        // Moving the day forward through Date rolls over month ends; for example, day 31 of a
        // 31-day month becomes day 1 of the next, so the default range runs from today to
        // tomorrow.
        date.setDate(date.getDate() + 1);
        tv_endTime.setText(simpleDateFormat.format(date));

        // The first query runs with these defaults before any tap.
        init_data(startTime, simpleDateFormat.format(date));
    }

    private void init_data(String startTime, String endTime) {
        String data_str = MyCommon.get_sp(mContext, "FrontUser", "data_str");
        // Userid stays empty if the saved login JSON cannot be read, and the request is still
        // posted.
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

            mRequest_json.put("startTime", startTime);
            mRequest_json.put("endTime", endTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable is cleared for this request and set again at the start of the type 1 reply
        // handler, which matches the type passed on the next line.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/OrdersTongJi"), mRequest_json, 1);
    }

    @Override
    protected void receive_data_json(JSONArray receive_data_json, int type) {
        if (type == 1) {
            try {
                clickEnable = true;
                // All six getString calls run before any label is set, so a reply that lacks any
                // key changes none of the counts and only logs the error.
                JSONObject receive_data_json_one = receive_data_json.getJSONObject(0);
                String weiJieDan = receive_data_json_one.getString("weiJieDan");
                String yiJieDan = receive_data_json_one.getString("yiJieDan");
                String start = receive_data_json_one.getString("start");
                String end = receive_data_json_one.getString("end");
                String pingjia = receive_data_json_one.getString("pingjia");
                String cancel = receive_data_json_one.getString("cancel");

                tv_weijiedan_count.setText(weiJieDan);
                tv_yijiedan_count.setText(yiJieDan);
                tv_startService_count.setText(start);
                tv_wancheng_count.setText(end);
                tv_pingjia_count.setText(pingjia);
                tv_quxiao_count.setText(cancel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
