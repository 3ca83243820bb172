/*
 * Shows the signed-in user's name, phone and app version on a profile tab, and leads to the order
 * list, the statistics screen or a confirmed sign-out. bindLayout inflates the layout, bind_var
 * finds the views and then wires their listeners, and onActivityCreated fills name and phone from
 * the JSON saved under the "FrontUser" preferences. Sign-out posts a logout request with the shown
 * phone, then closes the activities tracked by xj_AM_Base, clears "FrontUser" and opens the login
 * screen. The inherited clickEnable flag is cleared while that request is out and set again when a
 * reply of type 1 arrives.
 */
package com.obdelia.service.Mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdelia.service.BaseFragment;
import com.obdelia.service.R;
import com.obdelia.service.RegisterLogin.denglu_ac;
import com.obdelia.service.common.CustomDialog;
import com.obdelia.service.common.MyCommon;
import com.obdelia.service.common.xj_AM_Base;

import org.json.JSONArray;
import org.json.JSONObject;

public class MineFragment extends BaseFragment {

    private String TAG = MineFragment.class.getSimpleName();

    private TextView tv_name;
    private TextView tv_phone;
    private TextView tv_order;
    private TextView tv_version;
    private TextView tv_out;

    private RelativeLayout rl_tongji;

    @Override
    protected View bindLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mine, null);
    }

    @Override
    protected void bind_var(View view) {
        tv_name = view.findViewById(R.id.tv_name);
        tv_phone = view.findViewById(R.id.tv_phone);
        tv_order = view.findViewById(R.id.tv_order);

        tv_version = view.findViewById(R.id.tv_version);

        tv_out = view.findViewById(R.id.tv_out);

        rl_tongji = view.findViewById(R.id.rl_tongji);

        // The version label is set once, here, when the views are bound, from
        // MyCommon.getVersionName.
        tv_version.setText(MyCommon.getVersionName(mContext));

        // Listeners are attached only after every view above is found, since bind_event uses
        // tv_order, rl_tongji and tv_out.
        bind_event();
    }

    private void bind_event() {
        tv_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OrderActivity.class);
                startActivity(intent);
            }
        });

        rl_tongji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TongjiActivity.class);
                startActivity(intent);
            }
        });

        tv_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tuichu();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated");

        // The saved login reply is a JSON string with an AppUsers object holding Phone and an
        // ERPUser object holding UserName; if the preference cannot be parsed or either key is
        // absent, the exception is logged and both labels keep their layout text.
        String data_str = MyCommon.get_sp(getContext(), "FrontUser", "data_str");
        try {
            JSONObject jsonObject = new JSONObject(data_str);
            String phone = jsonObject.getJSONObject("AppUsers").getString("Phone");
            String UserName = jsonObject.getJSONObject("ERPUser").getString("UserName");

            tv_name.setText(UserName);
            tv_phone.setText(phone);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent or cleared unless the positive button is pressed; the negative button only
     * closes the dialog.
     */
    protected void tuichu(){
        new CustomDialog.Builder(getContext())
                .setTitle("提示")
                .setMessage("确认退出吗?")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The logout request goes out first, while tv_phone still shows the user's
                        // number, and only after that are the screens closed and the saved login
                        // cleared.
                        tuichu_do();

                        // Every activity tracked by xj_AM_Base is popped, the stored "FrontUser"
                        // preferences are wiped and the login screen is started; the host activity
                        // is finished as well.
                        xj_AM_Base.getScreenManager().popAllActivity();
                        MyCommon.clear_sp(getActivity(), "FrontUser");

                        Intent go_denglu = new Intent(getActivity(), denglu_ac.class);
                        startActivity(go_denglu);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void tuichu_do() {
        // The phone sent with the logout is read from the label filled in onActivityCreated, so it
        // is whatever was shown there, including the layout default if that parse failed.
        String phone = tv_phone.getText().toString();

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject mRequest_json = new JSONObject();
        try {
            mRequest_json.put("timestr", timestr);
            mRequest_json.put("from", "table");
            mRequest_json.put("sign", sign);
            mRequest_json.put("phone", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable stays false until receive_data_json handles a reply of type 1, which is the
        // type passed on the next line.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/LoginOut"), mRequest_json, 1);
    }

    @Override
    protected void receive_data_json(JSONArray receive_data_json, int type) {
        if (type == 1) {
            try {
                // Taps are re-enabled as soon as a logout reply arrives, before its body is read,
                // so a malformed body still leaves them enabled.
                clickEnable = true;
                JSONObject receive_data_json_one = receive_data_json.getJSONObject(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
