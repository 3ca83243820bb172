/*
 * Hosts a two-tab screen in which two fragments declared in the layout are shown one at a time,
 * and the tab icons and labels are recolored to mark the selection. On creation it registers for
 * the "update_TabBar" broadcast, requests storage permission and starts background services that
 * are not already running. Each resume posts a login check, and under some conditions an update
 * check, through one Volley queue. Both responses come back to receive_data_json, told apart by
 * the integer tag passed to com_post_data_json_hidden. A forced-logout result leads to denglu_ac,
 * and a newer-version result opens the update dialog.
 */
package com.obdelia.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.obdelia.service.RegisterLogin.denglu_ac;
import com.obdelia.service.common.CustomDialog;
import com.obdelia.service.common.MyCommon;
import com.obdelia.service.common.OSUtils;
import com.obdelia.service.common.UpdateManager;
import com.obdelia.service.common.xj_AM_Base;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseTabActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private RequestQueue mainQueue;

    private RelativeLayout one_layout, two_layout;
    private ImageView one_image,two_image;
    private TextView one_text,two_text;

    private Fragment fragment_one , fragment_two;

    private Fragment[] mFragments;

    /**
     * Switches back to the first tab whenever the "update_TabBar" broadcast arrives. It is
     * registered in onCreate and must stay paired with the unregister in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action.equals("update_TabBar")){
                setChoiceItem(0);
            }
        }
    };

    /**
     * Shared static flag that onResume reads, and the update check is skipped while it is not
     * empty. Nothing in this class assigns it.
     */
    public static String tag_for_downloading = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tab);
        getWindow().setStatusBarColor(getResources().getColor(R.color.mainColor));

        xj_AM_Base.getScreenManager().popAllActivity();
        xj_AM_Base.getScreenManager().pushActivity(BaseTabActivity.this);

        // Initializes the shared ImageLoader singleton with default settings each time this
        // activity is created.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(BaseTabActivity.this));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_TabBar");
        registerReceiver(mBroadcastReceiver, intentFilter);

        mFragments = new Fragment[2];

        fragmentManager = getSupportFragmentManager();

        // Both fragments are declared in the layout, so they already exist after setContentView
        // and are looked up rather than created. Their array positions are the tab indexes 0 and 1
        // that setChoiceItem uses.
        fragment_one = fragmentManager.findFragmentById(R.id.fragement_one);
        fragment_two = fragmentManager.findFragmentById(R.id.fragement_two);

        mFragments[0] = fragment_one;
        mFragments[1] = fragment_two;

        // Hides both fragments and then shows the first, so the screen starts on tab 0. The tab
        // icons keep their layout defaults until setChoiceItem runs.
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(mFragments[0]).hide(mFragments[1]);

        fragmentTransaction.show(mFragments[0]).commit();

        one_image = findViewById(R.id.one_image);
        two_image = findViewById(R.id.two_image);
        one_text = findViewById(R.id.one_text);
        two_text= findViewById(R.id.two_text);

        one_layout = findViewById(R.id.one_layout);
        two_layout = findViewById(R.id.two_layout);

        TabClickListener tabclick = new TabClickListener();
        one_layout.setOnClickListener(tabclick);
        two_layout.setOnClickListener(tabclick);

        mainQueue = Volley.newRequestQueue(BaseTabActivity.this);

        // Only the write permission is checked, but both read and write are requested with request
        // code 1. The fully qualified android.Manifest is needed because the simple name would
        // resolve to this package's own Manifest class.
        if (ContextCompat.checkSelfPermission(BaseTabActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    BaseTabActivity.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE ,android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }

        // Starts ServiceMain by explicit component only when MyCommon.isServiceWork reports that
        // it is not running, so a repeated onCreate does not issue another start.
        if(!MyCommon.isServiceWork(getApplicationContext(), "com.obdelia.service.Service.ServiceMain")){
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.obdelia.service", "com.obdelia.service.Service.ServiceMain"));
            startService(intent);
        }

        // The second push service is started only when OSUtils.getOSName returns "other", and then
        // only if it is not already running.
        if(OSUtils.getOSName().equals("other")) {
            if (!MyCommon.isServiceWork(getApplicationContext(), "com.xiaomi.push.service.XMPushService")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.obdelia.service", "com.xiaomi.push.service.XMPushService"));
                startService(intent);
            }
        }
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(mBroadcastReceiver);
        // Stops the Volley queue's dispatchers so that no further queued requests are sent after
        // the activity is destroyed.
        mainQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update check is skipped when apiHost equals one fixed host string or when
        // tag_for_downloading is not empty. The login check runs on every resume.
        if(!MyCommon.apiHost.equals("http://203.0.113.10:7001/")) {
            if (tag_for_downloading.equals("")) {
                checkUpdate();
            }
        }

        checkLogin();
    }

    class TabClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Maps each tab layout to its index, and clicks from any other view change nothing.
            switch (view.getId()){
                case R.id.one_layout:
                    setChoiceItem(0);
                    break;
                case R.id.two_layout:
                    setChoiceItem(1);
                    break;
            }
        }
    }

    public void clearChoice(){
        one_image.setImageResource(R.mipmap.tab_home_gray);
        two_image.setImageResource(R.mipmap.tab_mine_gray);
        one_text.setTextColor(Color.GRAY);
        two_text.setTextColor(Color.GRAY);
    }

    /**
     * Builds a fresh transaction on each call, hides both fragments and grays both tabs, then
     * shows and highlights the chosen one. For an index other than 0 or 1, both tabs turn gray but
     * the transaction is never committed, so the fragment that was visible stays on screen. Index
     * 0 uses commitAllowingStateLoss, which lets the broadcast receiver switch to it even after
     * the activity state has been saved.
     */
    public void setChoiceItem(int index) {
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(mFragments[0]).hide(mFragments[1]);
        clearChoice();
        switch (index) {
            case 0:
                one_image.setImageResource(R.mipmap.tab_home_red);
                one_text.setTextColor(getResources().getColor(R.color.colorAccent));
                fragmentTransaction.show(mFragments[0]).commitAllowingStateLoss();
                break;
            case 1:
                two_image.setImageResource(R.mipmap.tab_mine_red);
                two_text.setTextColor(getResources().getColor(R.color.colorAccent));
                fragmentTransaction.show(mFragments[1]).commit();
                break;
        }
    }

    /**
     * Reads the stored user JSON from the "FrontUser" preferences and takes AppUsers.Phone, then
     * RegId. If parsing fails, the values stay empty and the request is still sent. For example,
     * when AppUsers is missing, RegId is never read because the exception ends the block first.
     */
    private void checkLogin(){
        String phone_no = "";
        String regId = "";
        String userdata = MyCommon.get_sp(BaseTabActivity.this, "FrontUser", "data_str");
        try{
            JSONObject json = new JSONObject(userdata);
            JSONObject AppUsers = json.getJSONObject("AppUsers");
            phone_no = AppUsers.getString("Phone");
            regId = json.getString("RegId");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        String Os = OSUtils.getOSName();

        JSONObject add_para_json = new JSONObject();

        try{
            add_para_json.put("timestr",timestr);
            add_para_json.put("sign",sign);
            add_para_json.put("phone",phone_no);
            add_para_json.put("os",Os);
            add_para_json.put("regId",regId);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        com_post_data_json_hidden(MyCommon.getHttpUrl("api/AppService/CheckLogin"), add_para_json, 1);
    }

    /**
     * Posts only a time string and a literal sign to GetNewAndroidVersion, built directly on
     * MyCommon.apiHost, with tag 2 so the response reaches the update branch.
     */
    private void checkUpdate(){
        String timestr = MyCommon.getTimestr();
        String sign = "sign";

        JSONObject add_para_json = new JSONObject();

        try{
            add_para_json.put("timestr",timestr);
            add_para_json.put("sign",sign);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        com_post_data_json_hidden(MyCommon.apiHost + "api/AppService/GetNewAndroidVersion", add_para_json, 2);
    }

    /**
     * The which tag is captured by the listener and handed back along with the parsed array, which
     * is how receive_data_json tells a login check (1) from an update check (2). Only a success
     * listener is supplied here.
     */
    protected void com_post_data_json_hidden(final String httpurl, JSONObject postjson, final int which) {
        BaseActivity.post_json(BaseTabActivity.this, mainQueue, httpurl, postjson, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonarr) {
                receive_data_json(jsonarr, which);
            }
        });
    }

    /**
     * Both branches read only the first array element. For tag 1, a true LoginOut shows a dialog
     * that cannot be cancelled, so the user has to confirm. An empty array or a missing key is
     * caught and logged without any change to the UI.
     */
    protected void receive_data_json(JSONArray jsonarr, int which){
        try{
            if(which==1){
                JSONObject json = jsonarr.getJSONObject(0);
                if(json.getBoolean("LoginOut")){
                    CustomDialog.Builder ok_builder = new CustomDialog.Builder(BaseTabActivity.this);
                    ok_builder.setTitle("提示").setMessage("账户已在其它设备登录，您被迫下线").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // popAllActivity runs and the FrontUser preferences are cleared before
                            // denglu_ac starts, so the login screen opens with no stored user
                            // data.
                            xj_AM_Base.getScreenManager().popAllActivity();
                            MyCommon.clear_sp(BaseTabActivity.this, "FrontUser");
                            Intent intent = new Intent(BaseTabActivity.this, denglu_ac.class);
                            startActivity(intent);
                        }
                    });
                    CustomDialog ok_Dialog = ok_builder.CreateOk();
                    ok_Dialog.setCancelable(false);
                    ok_Dialog.show();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Compares the server Version with the installed version through checkVersionNameDaxiao,
        // and only a result of 1 acts. The static apkUrl is set before showUpdateDialog is called.
        // A missing Version or ApkUrl key ends the branch without showing a dialog.
        if (which == 2) {
            try {
                JSONObject json = jsonarr.getJSONObject(0);
                String APPVersion = json.getString("Version");
                String APPUpdateUrl = json.getString("ApkUrl");
                UpdateManager um = new UpdateManager(BaseTabActivity.this);
                int mustDo = MyCommon.checkVersionNameDaxiao(APPVersion, um.getVersion());
                if (mustDo == 1) {
                    //先发送清除数据的广播，再弹窗提示升级
                    Intent intent = new Intent("splash_clear_data");
                    sendBroadcast(intent);
                    UpdateManager.apkUrl = APPUpdateUrl;
                    um.showUpdateDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the activity is not finished. It clears all of this app's
        // notifications and launches the home screen, which sends the task to the background.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
