/*
 * Runs the app's startup checks: RxCheck reports whether the registration call succeeded and then
 * schedules a device-info push, while delayUpdateCheck starts a version check only when the stored
 * check date falls on a different day from today. Both delayed actions run on their own
 * java.util.Timer, and each task cancels its timer after running so the timer thread can end.
 */
package cn.mibetia.lib.toolkit;

import android.annotation.SuppressLint;

import cn.mibetia.lib.http.RxApkHttpClient;
import cn.mibetia.lib.http.RxRetryWithDelay;
import cn.mibetia.lib.http.model.ApkHttpResult;
import cn.mibetia.lib.http.model.AppInstallModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

//##################################################################
//||  检测策略
//##################################################################
public class CheckStrategy {
    /**
     * Supplies the last check date that delayUpdateCheck compares with today.
     */
    private CheckSotrage checkSotrage = new CheckSotrage();

    @SuppressLint("CheckResult")
    public Observable<Boolean> RxCheck() {
        RxApkHttpClient client = new RxApkHttpClient();
        // The registration request is retried through RxRetryWithDelay and mapped to its success
        // flag; SetDeviceInfo is scheduled for every emitted value, true or false.
        return client
                .AppRegister()
                .retryWhen(new RxRetryWithDelay(5, 2000))
                .map(new Function<ApkHttpResult<AppInstallModel>, Boolean>() {
                    @Override
                    public Boolean apply(ApkHttpResult<AppInstallModel> toolRModel) {
                        return toolRModel.isSuccess();
                    }
                })
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isSuccess) {
                        SetDeviceInfo();
                    }
                });
    }

    /**
     * 延迟更新检测(异步)
     */
    public void delayUpdateCheck() {
        // Both dates are reduced to yyyy-MM-dd strings, so two times on the same day compare equal
        // and no check is started.
        if (!DateFormat(checkSotrage.getCheckData()).equals(DateFormat(new Date()))) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    VersionManager versionManager = new VersionManager();
                    versionManager.Check(false);
                    timer.cancel();
                }
            }, 5000);
        }
    }

    private String DateFormat(Date v) {
        return new SimpleDateFormat("yyyy-MM-dd").format(v);
    }

    //延迟推送本地设备信息
    private void SetDeviceInfo() {
        try {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The push is skipped once the stored Key_IsPushDeviceInfo flag is true; the
                    // flag is read when the timer fires ten seconds later, not when the task is
                    // scheduled.
                    if (!WooStorage.GetInstance().getAsBoolean(WooStorage.Key_IsPushDeviceInfo))
                        new RxApkHttpClient().SetDeviceInfo();
                    timer.cancel();
                }
            }, 10000);
        } catch (Exception ex) {
        }
    }
}
