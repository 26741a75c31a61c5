/*
 * Compares the server's version info with the version held in MeiMeiApplication.appVersion, tells
 * the user the result, and on request downloads the new APK and opens the installer.
 * checkUpdateInfo decides whether to say anything. It then starts a looper thread that owns the
 * UpdateHandler and opens the notice dialog. Accepting that dialog opens a progress dialog and
 * starts the download thread. The download thread writes the file and posts DOWN_UPDATE and
 * DOWN_OVER messages to the handler, which moves the progress bar and starts installation. The
 * progress value, the cancel flag and the saved file path are fields shared between these threads.
 */
package com.mm.supplier.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.AppVersionDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * App更新 
 */
public class UpdateManager {

    private Context mContext;
    /**
     * Created on the looper thread started by checkUpdateInfo; the download thread sends its
     * progress and finish messages here.
     */
    private UpdateHandler mHandler;

    // 当前版本名称
    private String verName;
    // 返回的安装包url
    private String apkUrl = "";
    // 安装包保存目录
    private static String savePath;
    // 服务器返回的新版本信息
    private AppVersionDto newVersion;
    private ProgressBar mProgress;
    private Toast toast;
    private StringBuffer sb;
    private static final String TAG = "UpdateManager";
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;

    /**
     * Full path of the downloaded APK, set by the download thread and read by installApk.
     */
    private static String saveFileName;
    /*按钮控制下载逻辑*/
    private boolean interceptFlag = false;
    private int verCode;
    /**
     * Reads the current version code and name from MeiMeiApplication.appVersion, so that field
     * must be set before construction; newVersion is the server's answer to compare against.
     */
    public UpdateManager(Context context, AppVersionDto newVersion) {
        this.mContext = context;
        this.newVersion = newVersion;
        AppVersionDto appver = MeiMeiApplication.appVersion;
        this.verCode = appver.getVersionCode();
        this.verName = appver.getVersionName();
        Log.i(TAG, "verCode =" + this.verCode);
        Log.i(TAG, "verName =" + this.verName);
    }


    /**
     * 检查软件版本是否需要更新
     */
    public void checkUpdateInfo(int auto) {
        int code = newVersion.getVersionCode();
        String name = newVersion.getVersionName();
        // With auto equal to 1 the check stays silent unless the server code is higher; any other
        // value always reports. Example: auto 0 with server code 5 and current code 5 gives the
        // up-to-date message as a toast, while auto 1 with the same codes does nothing.
        if (auto != 1 || code > verCode) {
            sb = new StringBuffer("当前版本：" + verName);
            if (code > verCode) {
                sb.append(", 发现新版本:");
                sb.append(name);
                sb.append(", 更新内容：");
            } else {
                sb.append("已是最新版，无需更新！");
            }

            // Starts a thread with its own Looper so that UpdateHandler is bound to it; mHandler
            // is assigned on that thread after it starts, not here.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    mHandler = new UpdateHandler();
                    Looper.loop();
                }
            }.start();

            String str = newVersion.getDescription();
            Log.i("info", "newVersion.getDescription() = " + str);
            // Each '|' in the description becomes a line break in the dialog text.
            str = str.replace("|", "\n");
            showNoticeDialog(sb.toString(), str);
        }
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog(String msg, String info) {
        int code = newVersion.getVersionCode();
        // Not newer: only a short toast with the message is shown, no dialog.
        if (code <= verCode) {
            toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            final MyPopDialog pdialog = new MyPopDialog(mContext, R.layout.pop_dialog_version, 0);
            // Touching outside does not close this dialog.
            pdialog.setCanceledOnTouchOutside(false);
            ImageView img_icon = (ImageView) pdialog.findViewById(R.id.img_dialog_icon);
            img_icon.setVisibility(View.VISIBLE);
            img_icon.setImageResource(R.drawable.icon_logo);
            TextView txt_title = (TextView) pdialog.findViewById(R.id.text_dialog_title);
            txt_title.setText("媒美供应商更新");
            TextView tv_content = (TextView) pdialog.findViewById(R.id.text_dialog_content);
            tv_content.setText(msg);
            TextView tv_msg = (TextView) pdialog.findViewById(R.id.text_dialog_msg);
            tv_msg.setText(info);
            
            final Button btn_yes = (Button) pdialog.findViewById(R.id.btn_dialog_yes);
            btn_yes.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pdialog.dismiss();
                    // The new version is stored on the application before downloading, because
                    // downloadApk checks the URL on MeiMeiApplication.appVersion, not on
                    // newVersion.
                    MeiMeiApplication.appVersion = newVersion;
                    apkUrl = newVersion.getDownloadUrl();
                    showDownloadDialog();
                }
            });
            pdialog.show();

        }
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        final MyPopDialog pdialog = new MyPopDialog(mContext, R.layout.pop_appupdate_progress, 0);
        Button btn_exit = (Button) pdialog.findViewById(R.id.btn_dialog_exit);
        // Kept in a field so the handler can update it as chunks arrive.
        mProgress = (ProgressBar) pdialog.findViewById(R.id.progressBar);
        btn_exit.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pdialog.dismiss();
                // Setting interceptFlag ends the download loop after the current chunk is written;
                // no DOWN_OVER is sent, so no install follows, and the partial file stays on disk.
                interceptFlag = true;
            }
        });
        pdialog.show();
        // The download starts as soon as the progress dialog is shown, with no further
        // confirmation.
        downloadApk();
    }


    private Thread downLoadThread;

    /**
     * Runs on downLoadThread and streams apkUrl in 1 KB chunks into meimei_supplier.apk, inside a
     * meimei folder on external storage.
     */
    private Runnable mdownApkRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Content length from the response headers; it is the denominator for the
                // percentage.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                savePath = Environment.getExternalStorageDirectory() + "/meimei";
                File file = new File(savePath);
                if (!file.exists()) {
                    // Only the final directory is created (mkdir, not mkdirs).
                    file.mkdir();
                }
                saveFileName = savePath + "/meimei_supplier.apk";
                File ApkFile = new File(saveFileName);
                FileOutputStream fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte[] buf = new byte[1024];
                int numread;
                do {
                    numread = is.read(buf);
                    count += numread;
                    // Percentage as a truncated int; for example, 512000 of 1024000 bytes gives
                    // 50. A progress message is sent for every read, including the last one.
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // A read of zero or less marks the end of the stream: DOWN_OVER is sent, which
                    // starts installation on the handler thread, and the loop exits without
                    // writing.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                Log.d(TAG, e.toString());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }
    };

    /**
     * 下载apk
     */
    private void downloadApk() {
        // The thread starts only when MeiMeiApplication.appVersion is non-null with a non-empty
        // download URL; otherwise the progress dialog stays open without progress.
        if (MeiMeiApplication.appVersion != null && MeiMeiApplication.appVersion.getDownloadUrl() != null
                && !"".equals(MeiMeiApplication.appVersion.getDownloadUrl())) {
            downLoadThread = new Thread(mdownApkRunnable);
            downLoadThread.start();
        }
    }

    /**
     * Last computed percentage, written by the download thread and read by UpdateHandler on
     * DOWN_UPDATE.
     */
    private int progress;

    /**
     * 安装apk
     */
    private void installApk() {
        // Returns without action if the file is absent, for example when the download failed
        // before creating it.
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity work from any Context, not only from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * DOWN_UPDATE copies progress to the bar and DOWN_OVER starts installation; other message
     * codes are ignored.
     */
    @SuppressLint("HandlerLeak")
    public class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    installApk();
                    break;
                default:
                    break;
            }
        }
    }

}
