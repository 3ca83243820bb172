/*
 * The login screen and launch point. onCreate first registers for the push token broadcast, then
 * skips the form entirely when the FrontUser preferences already hold a data_str record. Otherwise
 * the button sends phone, password, OS name and the latest token, signed with a time string, to
 * the Login endpoint. On success, the first element of the reply's Data is stored as data_str, the
 * tabs open and this screen finishes. On a server error, the screen stays as it is.
 */
package com.obdelia.service.RegisterLogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdelia.service.BaseActivity;
import com.obdelia.service.BaseTabActivity;
import com.obdelia.service.R;
import com.obdelia.service.common.MyCommon;
import com.obdelia.service.common.OSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. With a stored login record it goes straight to the tabs; else it asks for phone
 * and password and logs in with the push token that HmsPushService broadcasts.
 */
public class denglu_ac extends BaseActivity {

    private EditText et_phone;
    private EditText et_password;
    /**
     * Stays empty until a token broadcast arrives, so a login sent before that carries the empty
     * string.
     */
    private String regId = "";

    private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regId = intent.getStringExtra("token");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early return, so the unregister in onDestroy matches it on both
        // paths.
        registerReceiver(mTokenReceiver, new IntentFilter("huawei_get_token_tag"), RECEIVER_NOT_EXPORTED);
        // get_sp reads a missing key as "", so any non-empty stored record counts as logged in.
        if (!MyCommon.get_sp(mContext, "FrontUser", "data_str").equals("")) {
            go_main();
            return;
        }
        // Only reached without a stored record; on the other path the view fields stay null.
        setContentView(R.layout.activity_denglu);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));

        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denglu();
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mTokenReceiver);
        super.onDestroy();
    }

    private void denglu() {
        String phone = et_phone.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        // Checked after trim, so a field holding only spaces counts as empty and nothing is sent.
        if (phone.equals("") || password.equals("")) {
            Toast.makeText(mContext, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The sign is computed from this very timestr, so both go into the same request.
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject mRequest_json = new JSONObject();
        try {
            mRequest_json.put("timestr", timestr);
            mRequest_json.put("sign", sign);
            mRequest_json.put("phone", phone);
            mRequest_json.put("password", password);
            mRequest_json.put("os", OSUtils.getOSName());
            mRequest_json.put("regId", regId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // which code 1 marks the login reply in receive_data_json; the loading dialog blocks the
        // screen until the reply comes.
        com_post_data_json(MyCommon.getHttpUrl("api/AppService/Login"), mRequest_json, 1);
    }

    @Override
    protected void receive_data_json(JSONArray receive_data_json, int type) {
        if (type == 1) {
            try {
                // Only the first element of Data is kept; an empty array throws, the exception is
                // swallowed, and the user stays on this screen.
                JSONObject record = receive_data_json.getJSONObject(0);
                // commit writes synchronously, so the record is stored before the tabs read it.
                getSharedPreferences("FrontUser", MODE_PRIVATE).edit()
                        .putString("data_str", record.toString()).commit();
                go_main();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void go_main() {
        startActivity(new Intent(mContext, BaseTabActivity.class));
        // Finishing keeps the back key from returning to the login form.
        finish();
    }
}
