/*
 * Shows a modal progress message from the loading_dialog layout, and taps outside do not dismiss
 * it. The text view exists only after onCreate, so the constructor's message fills it on first
 * show, and later calls change the view directly. An optional listener hears the first back press
 * before normal back handling runs.
 */
package com.elmetro.ring.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elmetro.ring.R;

/**
 * 通用加载对话框
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;
    /**
     * Only the constructors set this field; setMessage and showWithMessage don't store their text,
     * so before the dialog is first created they have no effect and the constructor's message is
     * shown.
     */
    private String message = "";
    private Context context;
    private DialogOnKeyBackListener keyBackListener;

    public LoadingDialog(Context context,String message) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.message = message;
    }

    public LoadingDialog(Context context, String message, int theme) {
        super(context, theme);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_dialog);

        this.messageView = findViewById(R.id.loading_msg);
        this.messageView.setText(this.message);

        setCanceledOnTouchOutside(false);
    }

    public void showWithMessage(String message){
        if (this.messageView != null){
            this.messageView.setText(message);
        }
        super.show();
    }

    public void setMessage(String message){
        if (this.messageView != null){
            this.messageView.setText(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyBackListener != null) {
            // A repeat count of 0 skips the repeats from a held key; super still runs afterwards,
            // so the dialog's usual back handling follows.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                keyBackListener.onKeyBack(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setKeyBackListener(DialogOnKeyBackListener keyBackListener) {
        this.keyBackListener = keyBackListener;
    }

    public interface DialogOnKeyBackListener {
        void onKeyBack(int keyCode, KeyEvent event);
    }
}
