/*
 * Base for activities that use Mosby MVP. Each lifecycle callback first runs the BaseActivity
 * version and then forwards to a lazily created ActivityMvpDelegate. The delegate reads and stores
 * the presenter through the callback methods here. Presenter retention across configuration
 * changes is governed by retainInstance.
 */
package com.elmetro.ring.activity.main.base;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby.mvp.MvpPresenter;
import com.hannesdorfmann.mosby.mvp.MvpView;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegate;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegateCallback;
import com.hannesdorfmann.mosby.mvp.delegate.ActivityMvpDelegateImpl;

/**
 * Activity MVP视图基类
 *
 * @param <V> 继承MVP的V接口
 * @param <P> MVP中对应逻辑实现的子类
 */
public abstract class MvpBaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends BaseActivity implements MvpView, ActivityMvpDelegateCallback<V, P> {

    /**
     * 初始化Presenter对象
     *
     * @return Presenter对象
     */
    @NonNull
    @Override
    public abstract P createPresenter();

    /**
     * Created on first use by getMvpDelegate, never set directly.
     */
    protected ActivityMvpDelegate mvpDelegate;
    /**
     * Filled in through setPresenter rather than by this class.
     */
    protected P presenter;

    /**
     * 设置是否可将View中的数据保留
     */
    protected boolean retainInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMvpDelegate().onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getMvpDelegate().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getMvpDelegate().onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getMvpDelegate().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMvpDelegate().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getMvpDelegate().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getMvpDelegate().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getMvpDelegate().onRestart();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        getMvpDelegate().onContentChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getMvpDelegate().onPostCreate(savedInstanceState);
    }

    @NonNull
    protected ActivityMvpDelegate<V, P> getMvpDelegate() {
        if (mvpDelegate == null) {
            // The delegate keeps this activity as its callback. Lazy creation lets the lifecycle
            // methods call it without a separate setup step.
            mvpDelegate = new ActivityMvpDelegateImpl<>(this);
        }
        return mvpDelegate;
    }

    @NonNull
    @Override
    public P getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(@NonNull P presenter) {
        this.presenter = presenter;
    }

    @NonNull
    @Override
    public V getMvpView() {
        // Unchecked cast: a subclass must itself implement V, or callers get a ClassCastException.
        return (V) this;
    }

    @Override
    public boolean isRetainInstance() {
        return retainInstance;
    }

    @Override
    public boolean shouldInstanceBeRetained() {
        // True only when retention is on and the activity is being recreated for a configuration
        // change, such as a rotation, not when it is finishing.
        return retainInstance && isChangingConfigurations();
    }

    @Override
    public void setRetainInstance(boolean retainingInstance) {
        this.retainInstance = retainingInstance;
    }

    @Override
    public Object onRetainNonMosbyCustomNonConfigurationInstance() {
        // The delegate stores this value next to its own retained data. Subclasses that override
        // it get it back from getNonMosbyLastCustomNonConfigurationInstance.
        return null;
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Final so that the delegate's retained state cannot be bypassed. Subclasses override
        // onRetainNonMosbyCustomNonConfigurationInstance instead.
        return getMvpDelegate().onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final Object getNonMosbyLastCustomNonConfigurationInstance() {
        return getMvpDelegate().getNonMosbyLastCustomNonConfigurationInstance();
    }

}
