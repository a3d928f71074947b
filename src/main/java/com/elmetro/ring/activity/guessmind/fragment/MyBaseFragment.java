/*
 * Gives fragments a message handler and one reusable loading dialog. The handler holds the
 * fragment only weakly and passes each message to the subclass's handleMessage2 while the fragment
 * is still reachable. onDestroyView drops whatever is still queued. The dialog is made on first
 * use and then reused, so showLoadingDialog keeps its first text, while showOrUpdateLoading
 * replaces it.
 */
package com.elmetro.ring.activity.guessmind.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.elmetro.ring.view.LoadingDialog;

import java.lang.ref.WeakReference;

public abstract class MyBaseFragment extends Fragment {
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, so handleMessage2 runs on that thread.
     */
    public  MyBaseFragment.MyHandler handler = new MyBaseFragment.MyHandler(this);

    public LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class MyHandler extends Handler {
        /**
         * Held weakly so queued messages don't keep a discarded fragment alive; once it is
         * collected, messages are dropped silently.
         */
        WeakReference<MyBaseFragment> fragmentRef;

        public MyHandler(MyBaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyBaseFragment fragment = fragmentRef.get();

            if (fragment != null) {
                fragment.handleMessage2(msg);
            }
        }
    }

    public void showLoading() {
        showLoadingDialog("加载中");
    }


    /**
     * The message is used only when the dialog is first created; later calls show the existing
     * dialog with its old text.
     */
    public void showLoadingDialog(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), message);
        }

        loadingDialog.show();
    }

    /**
     * Does nothing while the activity is missing or finishing; the dialog field stays set either
     * way.
     */
    public void dismissLoading() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * With no activity nothing happens; otherwise an existing dialog gets the new text and is
     * shown again only if hidden and the activity is not finishing.
     */
    public void showOrUpdateLoading(String message) {
        if (getActivity() != null) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(getActivity(), message);
                loadingDialog.show();
            } else {
                loadingDialog.setMessage(message);

                if (!loadingDialog.isShowing() && !getActivity().isFinishing()) {
                    loadingDialog.show();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every pending message and callback, so results queued earlier won't reach views
        // that are gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called with each message while the fragment is still reachable.
     */
    public abstract void handleMessage2(Message msg);
}
