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
    public abstract P c();

    protected ActivityMvpDelegate mvpDelegate;
    /**
     * Stays null until setPresenter is called, even though getPresenter is marked non-null.
     */
    protected P presenter;

    /**
     * 设置是否可将View中的数据保留
     */
    protected boolean retainInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every lifecycle callback calls the superclass first and then forwards to the delegate,
        // in the same order.
        getMvpDelegate().a(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getMvpDelegate().a();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getMvpDelegate().b(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getMvpDelegate().b();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMvpDelegate().c();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getMvpDelegate().d();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getMvpDelegate().e();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getMvpDelegate().f();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        getMvpDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getMvpDelegate().c(savedInstanceState);
    }

    @NonNull
    protected ActivityMvpDelegate<V, P> getMvpDelegate() {
        if (mvpDelegate == null) {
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
        // Unchecked cast. A subclass must implement V, or the failure shows up where the result is
        // used.
        return (V) this;
    }

    @Override
    public boolean g() {
        return retainInstance;
    }

    @Override
    public boolean h() {
        // True only when retaining is enabled and the activity is being recreated for a
        // configuration change.
        return retainInstance && isChangingConfigurations();
    }

    @Override
    public void setRetainInstance(boolean retainingInstance) {
        this.retainInstance = retainingInstance;
    }

    @Override
    public Object i() {
        return null;
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return getMvpDelegate().h();
    }

    @Override
    public final Object j() {
        return getMvpDelegate().i();
    }

}
