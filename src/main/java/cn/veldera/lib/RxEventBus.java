/*
 * Publishes any object to every subscriber through one serialized PublishSubject; emit pushes a
 * value, and each on() call builds a buffered Flowable that keeps only values of the given class
 * and delivers them to the consumer on the Android main thread. Subscriptions are grouped in a map
 * keyed by class name, with one CompositeDisposable per class, so un() disposes every subscription
 * for one class at once and clear() disposes them all. The map is created by the first on() call,
 * so un and clear do nothing before that.
 */
package cn.veldera.lib;

import cn.veldera.lib.wozkit.Logger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;

/**
 * 订阅/发布事件总线
 */
public class RxEventBus {

    private static RxEventBus uniqueInstance = null;

    private RxEventBus() { }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static RxEventBus GetInstance() {
        if (uniqueInstance == null) {
            synchronized (RxEventBus.class) {
                uniqueInstance = new RxEventBus();
            }
        }
        return uniqueInstance;
    }

    /**
     * A PublishSubject only delivers values emitted after a subscriber attached, so emit with no
     * subscribers drops the value; toSerialized lets emit be called from several threads while
     * observers still get one call at a time.
     */
    private Subject<Object> mSubject = PublishSubject.create().toSerialized();
    private HashMap<String, CompositeDisposable> mSubscriptionMap;


    /**
     * 触发事件
     *
     * @param o 被触发的对象
     */
    public void emit(Object o) {
        mSubject.onNext(o);
    }


    /**
     * 是否有订阅者
     *
     * @return True:存在订阅者
     */
    public boolean hasObservers() {
        return mSubject.hasObservers();
    }


    /**
     * 订阅
     *
     * @param clazz    订阅的实体类
     * @param consumer 处理订阅与回调
     * @param <T>      泛型
     */
    public <T> void on(Class<T> clazz, Consumer<T> consumer) {
        if(mSubscriptionMap == null) {
            mSubscriptionMap = new HashMap<>();
        }
        // BUFFER queues values while the main-thread consumer is busy; ofType lets through
        // instances of clazz and its subclasses. If the consumer throws, RxJava routes the error
        // to the handler below and that subscription ends.
        Disposable disposable = mSubject.toFlowable(BackpressureStrategy.BUFFER)
                .ofType(clazz)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.e(throwable.getLocalizedMessage());
                        throwable.printStackTrace();
                    }
                });
        // Subscriptions share a key per class, so on(A.class, c1) then on(A.class, c2) puts both
        // into one CompositeDisposable, and un(A.class) later ends both.
        String subscribedObjName = clazz.getName();
        if(mSubscriptionMap.get(subscribedObjName) != null) {
            mSubscriptionMap.get(subscribedObjName).add(disposable);
        } else {
            CompositeDisposable disposableList = new CompositeDisposable();
            disposableList.add(disposable);
            mSubscriptionMap.put(subscribedObjName, disposableList);
        }
    }


    /**
     * 取消订阅
     *
     * @param subscriber 需要被取消订阅的实体类，即 on 时传入的 clazz（其他对象按其所属类取消）
     */
    public void un(Object subscriber) {
        if(mSubscriptionMap == null) {
            return;
        }
        // A Class argument is used by its own name and any other object by its runtime class, so
        // un(new A()) and un(A.class) remove the same entry.
        String subscribedObjName = subscriber instanceof Class ? ((Class<?>) subscriber).getName()
                : subscriber.getClass().getName();
        if(!mSubscriptionMap.containsKey(subscribedObjName)) {
            return;
        }
        if (mSubscriptionMap.get(subscribedObjName) != null) {
            mSubscriptionMap.get(subscribedObjName).dispose();
        }
        // The entry is removed after disposing because a disposed CompositeDisposable would
        // immediately dispose anything added to it later; the next on() for this class starts a
        // fresh one.
        mSubscriptionMap.remove(subscribedObjName);
    }


    /**
     * 取消全部订阅并清空订阅记录
     */
    public void clear() {
        if (mSubscriptionMap == null) {
            return;
        }
        for (CompositeDisposable disposables : mSubscriptionMap.values()) {
            disposables.dispose();
        }
        // Emptying the map lets later on() calls create new composites instead of adding to
        // disposed ones.
        mSubscriptionMap.clear();
    }


}
