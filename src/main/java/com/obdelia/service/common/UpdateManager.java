/*
 * Forces an update. showUpdateDialog shows a one-button dialog that cannot be cancelled, and its
 * button starts downloadApk. That method, on a new thread, writes apkUrl's body to update.apk in
 * the app's files directory, streams the file into a PackageInstaller session and commits it with
 * a status broadcast back to this package. A receiver registered before the commit starts the
 * confirmation activity the installer returns. apkUrl must be set before the button is pressed.
 */
package com.obdelia.service.common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import com.obdelia.service.BaseTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A newer version must be installed: the dialog's button downloads apkUrl into the app's files
 * and hands the file to the system installer.
 */
public class UpdateManager {

    /**
     * Read once when the download starts; a later change doesn't affect a download already
     * running.
     */
    public static String apkUrl = "";
    /**
     * The receiver's filter and the PendingIntent's intent must carry this same action for the
     * status to arrive.
     */
    private static final String INSTALL_ACTION = "com.obdelia.service.UPDATE_INSTALL";

    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public String getVersion() {
        return MyCommon.getVersionName(mContext);
    }

    public void showUpdateDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle("版本更新").setMessage("发现新版本，请安装新版本后使用").setPositiveButton("立即更新",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        downloadApk();
                    }
                });
        CustomDialog dialog = builder.CreateOk();
        // Neither the back key nor a touch outside closes it, so the update button is the only way
        // out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * tag_for_downloading is set while the download runs, so that a resume does not ask again.
     */
    private void downloadApk() {
        BaseTabActivity.tag_for_downloading = "downloading";
        // The application context outlives this screen, so the thread can finish after the screen
        // closes.
        final Context context = mContext.getApplicationContext();
        final String url = apkUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fixed name, so each download overwrites the last one.
                    File apkFile = new File(context.getFilesDir(), "update.apk");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    copy(connection.getInputStream(), new FileOutputStream(apkFile));
                    connection.disconnect();
                    installApk(context, apkFile);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on success and on failure alike; by then installApk has only
                    // committed the session, and the installer may still be at work.
                    BaseTabActivity.tag_for_downloading = "";
                }
            }
        }).start();
    }

    /**
     * Writes the file into an installer session; the installer's request for the user's
     * confirmation is started when it comes back.
     */
    private static void installApk(Context context, File apkFile) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = installer.openSession(installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
        // The declared length tells the session how many bytes to expect.
        OutputStream out = session.openWrite("update.apk", 0, apkFile.length());
        // copy closes the session stream, which the session needs before commit.
        copy(new FileInputStream(apkFile), out);

        // Registered before commit, so the status broadcast has a receiver when it comes.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The installer puts its confirmation activity into EXTRA_INTENT when the user
                // must act; statuses without one are ignored.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // A receiver's context has no task, so NEW_TASK is needed to start an activity
                    // from it.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            }
        }, new IntentFilter(INSTALL_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // setPackage makes the broadcast explicit, so the not-exported receiver can get it.
        Intent status = new Intent(INSTALL_ACTION).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across installs.
        session.commit(PendingIntent.getBroadcast(context, 0, status, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        session.close();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        // Both streams are closed here, so callers must not use them afterwards.
        in.close();
        out.close();
    }
}
