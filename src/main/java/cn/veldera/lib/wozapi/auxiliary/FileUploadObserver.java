package cn.veldera.lib.wozapi.auxiliary;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;

/**
 * Routes RxJava callbacks to upload callbacks. onComplete does nothing, so success is reported
 * only through onNext.
 */
public abstract  class FileUploadObserver<T> implements Observer<T> {
    /**
     * 成功返回
     * @param t
     */
    @Override
    public void onNext(@NonNull T t) {
        onUploadSuccess(t);
    }

    /**
     * 失败
     * @param e
     */
    @Override
    public void onError(@NonNull Throwable e) {
        onUploadFail(e);
    }

    @Override
    public void onComplete() {

    }


    /**
     * 上传成功的回调
     * @param t
     */
    public abstract void onUploadSuccess(T t);

    /**
     * 上传失败回调
     * @param e
     */
    public abstract void onUploadFail(Throwable e);

    /**
     * 上传进度回调
     * @param percentage
     */
    public abstract void onProgress(int percentage);

    /**
     * 进度变化
     * @param current 当前进度
     * @param total   总进度
     */
    public void onProgressChange(long current, long total){
        // Integer percentage, truncated toward zero: current 512 of total 2048 gives 25. A total
        // of 0 throws ArithmeticException, so callers must pass a non-zero total.
        int p= (int)((current*100)/total);
        onProgress(p);
    }
}
