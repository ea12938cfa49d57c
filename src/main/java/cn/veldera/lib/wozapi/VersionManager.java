/*
 * Checks a server for a newer app version, asks the user, downloads the APK with the system
 * DownloadManager and launches the package installer. Control runs Check (or delayUpdateCheck, at
 * most once per calendar day) → version comparison → ask dialog → storage permission request →
 * downloadAPK, which enqueues the request and registers a completion receiver → checkStatus →
 * installAPK. downloadManager, downloadId and apkFile are set on the download path and read later
 * by the receiver, the installer and the progress poller. When requested, a progress dialog is
 * refreshed by a scheduled task posting a message to a Handler every 100 ms.
 */
package cn.veldera.lib.wozapi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.veldera.lib.wozapi.auxiliary.RxApkHttpException;
import cn.veldera.lib.wozapi.auxiliary.RxApkHttpObserver;
import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.lib.wozapi.info.FileProviderInfo;
import cn.veldera.lib.wozapi.model.ApkHttpResult;
import cn.veldera.lib.wozapi.model.ApkVersionModel;
import cn.veldera.lib.wozkit.PermissionKit;
import cn.veldera.lib.wozkit.PermissionKitListener;
import cn.veldera.lib.wozkit.WozStorage;
import cn.veldera.lib.wozkit.info.AppInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VersionManager {
    /**
     * The context is used for toasts, dialogs, receiver registration, system services and starting
     * the installer.
     */
    public VersionManager(Context context) {
        this.mContext = context;
        appInfo = new AppInfo();
    }

    private Context mContext;
    private AppInfo appInfo;
    ProgressDialog progressDialog;
    private DownloadManager downloadManager;
    /**
     * Returned by enqueue; it filters every status query and is matched against the completion
     * broadcast.
     */
    private long downloadId;
    /**
     * Set from the version model just before downloadAPK; it is both the download destination name
     * and the file handed to the installer.
     */
    private String apkFile;
    /**
     * Stored by Check and read by downloadAPK to decide whether the polling progress dialog is
     * started.
     */
    private boolean _iShowProgressDialog=false;
    /*检查状态*/
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver hears completion of any download, so polling is stopped first to keep
            // the Handler from querying again, and the receiver is unregistered only when the
            // broadcast carries this download's id.
            if (future!=null) future.cancel(true);
            if (scheduledExecutorService!=null) scheduledExecutorService.shutdown();
            checkStatus();
            //本次下载结束后注销
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId)
                mContext.unregisterReceiver(this);
        }
    };

    /**
     * Dismisses the progress dialog, then reads this download's row; only STATUS_SUCCESSFUL leads
     * to installation, and any other status, or a missing row, ends with no action. The cursor is
     * closed in finally even if reading throws.
     */
    private void checkStatus() {
        if (progressDialog!=null)
            progressDialog.dismiss();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            installAPK();
                            break;
                    }
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    //下载
    public void downloadAPK(String versionAddress, String title, String description) {
        DownloadManager.Request requestAPK = new DownloadManager.Request(Uri.parse(versionAddress));
        requestAPK.setAllowedOverRoaming(false);
        requestAPK.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        requestAPK.setTitle(title);
        requestAPK.setDescription(description);
        requestAPK.setVisibleInDownloadsUi(true);
        // The destination is built from the same two parts that installAPK uses to rebuild the
        // file path, so both point at one file.
        requestAPK.setDestinationInExternalPublicDir(Environment.getExternalStorageDirectory().getAbsolutePath(), apkFile);
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(requestAPK);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered after enqueue so downloadId already holds the value the
        // broadcast will be compared with.
        mContext.registerReceiver(receiver, intentFilter);
        if (_iShowProgressDialog)
        showProgressDialogTask();
    }

    //安装
    private void installAPK() {
        FileProviderInfo fpInfo = new FileProviderInfo();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().getAbsolutePath()), apkFile);
        // The final APK path is saved to WozStorage under Key_AppFileSavePath before the installer
        // starts.
        WozStorage.GetInstance().put(WozStorage.Key_AppFileSavePath,file.getPath());
        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting an activity from a context that may not be an
        // Activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            install.setDataAndType(Uri.fromFile(file)
                    , "application/vnd.android.package-archive");
        else {
            Uri uriForFile = FileProvider.getUriForFile(mContext, fpInfo.getFileProvider(),file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(uriForFile
                    , "application/vnd.android.package-archive");
        }
        mContext.startActivity(install);
    }

    /**
     * 检查版本更新
     *
     * @param hasToast true:显示无版本内容的提示
     */
    public void Check(boolean hasToast, boolean iShowProgressDialog) {
        // Kept in a field because the download starts later, after the dialog and the permission
        // callback.
        _iShowProgressDialog=iShowProgressDialog;
        RxApkHttpClient client = new RxApkHttpClient();
        // observeOn the main thread lets onNext show toasts and the dialog directly.
        client.GetLastVersion()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxApkHttpObserver<ApkHttpResult<ApkVersionModel>>() {
                    @Override
                    public void onNext(ApkHttpResult<ApkVersionModel> model) {
                        ApkVersionModel versionModel = model.getResult();
                        // Only a strictly higher code triggers the prompt: server 12 against
                        // installed 11 asks, 11 against 11 shows the toast when hasToast is true.
                        if (versionModel.getVerCode() > appInfo.getVerCode()) {
                            ask(versionModel);
                        } else {
                            if (hasToast)
                                Toast.makeText(mContext, "未检测出到更新版本", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(RxApkHttpException e) {
                        // A failed request is reported to the user the same way as no newer
                        // version.
                        if (hasToast)
                            Toast.makeText(mContext, "未检测出到更新版本", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //更新软件
    private void ask(ApkVersionModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本更新提示");
        builder.setMessage("检测到新应用版本是否升级");
        // Upgrade goes on to the permission request; the negative button only closes the dialog.
        builder.setPositiveButton("升级",(dialog, which) -> {
            CheckPermission(model);
        });
        builder.setNegativeButton("暂时不",(dialog, which) -> {

        });
        AlertDialog dialog= builder.create();
        dialog.show();
    }

    private void CheckPermission( ApkVersionModel model){
        PermissionKit permissionKit = new PermissionKit(mContext);
        permissionKit.AddPower(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionKit.AddPower(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only a grant starts the download; a denial leaves without action.
        permissionKit.AppNeedPower(new PermissionKitListener() {
            @Override
            public void onPermissionGranted() {
                Toast.makeText(mContext, "开始下载...", Toast.LENGTH_SHORT).show();
                String url = new ApiServiceInfo().getUrl();
                // For an app id of 7 the address becomes the API base URL followed by
                // "/Download/ByAppId/7".
                String downloadAddress = url + "/Download/ByAppId/" + appInfo.getAppId();
                String apkTitle = appInfo.getAppName() + " " + model.getName();
                //定义下载后生成的文件名
                apkFile = model.getFilePath();
                downloadAPK(downloadAddress, apkTitle, model.getInstructions());
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        });
    }
    /**
     * Non-cancelable so it stays up until checkStatus dismisses it when the download completes.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(mContext); //创建一个ProgressDialog
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //设置风格为进度条
        progressDialog.setTitle("软件更新"); //设置标题
        progressDialog.setMessage("正在下载更新..."); //设置内容
        progressDialog.setMax(100); //进度条最大值为100
        progressDialog.setProgress(10); //设置当前进度为10
        progressDialog.setIndeterminate(false); //设置为确定进度条
        progressDialog.setCancelable(false); //设置不能被取消
        progressDialog.show(); //设置完毕后，显示出来
    }

    private void showProgressDialogTask() {
        showProgressDialog();
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The Handler is bound to the looper of the thread calling this method, so each query and
        // progress update runs there rather than on the executor thread.
        mHandler = new Handler((msg) -> {
            switch (msg.what) {
                case 111:
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    final Cursor c = downloadManager.query(query);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                int downloadedBytes = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int totalBytes = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                switch (status) {
                                    case DownloadManager.STATUS_PENDING: //等待开始
                                        break;
                                    case DownloadManager.STATUS_RUNNING: //正在下载
                                        // 100.0 makes the division floating point: 2,500,000 of
                                        // 10,000,000 bytes gives 25. Pending and other states
                                        // leave the bar at its last value.
                                        int pre=  (int)(100.0 * downloadedBytes / totalBytes);
                                        progressDialog.setProgress(pre);
                                        break;
                                }
                            }
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                    break;
            }
            return true;
        });
        // Starts immediately and repeats every 100 ms; the executor thread only posts a message,
        // and the Handler does the work.
        future= scheduledExecutorService.scheduleAtFixedRate(() -> {
            Message message = mHandler.obtainMessage();
            message.what = QUERY;
            mHandler.sendMessage(message);
        }, 0, 100, TimeUnit.MILLISECONDS);
    }
    /**
     * Kept so the completion receiver can cancel the polling task.
     */
    Future<?> future;
    //进度定时器
    ScheduledExecutorService scheduledExecutorService;
    //handler机制
    private Handler mHandler;
    //轮询标志位
    int QUERY = 111;


    /**
     * 延迟更新检测
     *
     * @param delay 延时 毫秒
     */
    public void delayUpdateCheck(int delay, boolean iShowProgressDialog) {
        // Days are compared as yyyy-MM-dd strings in the default time zone, so a check at 23:59
        // followed by a call at 00:01 counts as a new day.
        if (DateFormat(getCheckData()).equals(DateFormat(new Date())))
            return;
        // The date is saved before the timer fires, so a second call on the same day returns early
        // even if the first check has not run yet.
        setCheckData();
        // The Timer thread only starts Check; the result still arrives on the main thread through
        // observeOn.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Check(false, iShowProgressDialog);
            }
        }, delay);
    }

    private String DateFormat(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return  dateFormat.format(date);
    }

    private void setCheckData() {
        long appDate = new Date().getTime();
        WozStorage.GetInstance().put(WozStorage.Key_CheckData,appDate );
    }

    private Date getCheckData() {
        long appDate = WozStorage.GetInstance().getAsLong(WozStorage.Key_CheckData);
        // A non-positive stored value means no earlier check, so yesterday is returned and the
        // first call goes ahead.
        if (appDate > 0)
            return new Date(appDate);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }
}
