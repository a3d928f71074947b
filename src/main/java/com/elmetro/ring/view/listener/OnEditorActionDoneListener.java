package com.elmetro.ring.view.listener;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * 软键盘“完成”键（或回车）时回调 onActionDone
 */
public abstract class OnEditorActionDoneListener implements TextView.OnEditorActionListener {

    public abstract void onActionDone();

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            onActionDone();
            return true;
        }
        return false;
    }
}
