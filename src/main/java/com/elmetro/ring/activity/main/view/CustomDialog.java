/*
 * Dialog that shows a caller-supplied content view and fills in its title, message, confirm and
 * cancel TextViews. Text set before the dialog is first shown replaces the layout's text only when
 * it is non-empty. Confirm calls the full listener if one was given, otherwise the confirm-only
 * listener. Cancel notifies only the full listener. Both buttons then dismiss the dialog.
 */
package com.elmetro.ring.activity.main.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmetro.ring.R;

public class CustomDialog extends Dialog {

    private Context context;
    private String title = "";
    private String message = "";
    private String confirmText = "";
    private String cancelText = "";
    /**
     * Set by the first constructor. When non-null it takes priority over listener for confirm.
     */
    public OnCustomDialogAllListener allListener;
    /**
     * Set by the second and third constructors. Only used for confirm.
     */
    private OnCustomDialogListener listener;
    private View contentView;

    public CustomDialog(Context context, View contentView, OnCustomDialogAllListener listener) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.contentView = contentView;
        this.allListener = listener;
    }

    public CustomDialog(Context context, View contentView, OnCustomDialogListener listener) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.contentView = contentView;
        this.listener = listener;
    }

    public CustomDialog(Context context, View contentView, String title, String message, String confirmText, String cancelText, OnCustomDialogListener listener) {
        super(context, R.style.CustomDialog);
        this.context = context;
        this.contentView = contentView;
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    /**
     * Takes effect only if called before onCreate runs, since the text is copied into the views
     * only there. This holds for all four setters.
     */
    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setDialogMessage(String message) {
        this.message = message;
    }

    public void setCancelText(String cancel) {
        this.cancelText = cancel;
    }

    public void setConfirmText(String confirm) {
        this.confirmText = confirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must contain all four TextView ids looked up below, or the calls on
        // them fail with a NullPointerException.
        setContentView(contentView);
        TextView titleView = findViewById(R.id.tv_dialog_title);
        TextView messageView = (TextView)findViewById(R.id.tv_dialog_messsge);
        TextView confirmView = findViewById(R.id.tv_dialog_confirm);
        TextView cancelView = findViewById(R.id.tv_dialog_cancel);

        // Null or empty strings keep whatever text the layout already has.
        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
        }

        if(!TextUtils.isEmpty(message)){
            messageView.setText(message);
        }

        if(!TextUtils.isEmpty(confirmText)){
            confirmView.setText(confirmText);
        }

        if(!TextUtils.isEmpty(cancelText)){
            cancelView.setText(cancelText);
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allListener !=null){
                    allListener.onConfirm();
                }else {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allListener!=null){
                    // With only the confirm listener, cancel just dismisses without any callback.
                    allListener.cancel();
                }
                dismiss();
            }
        });
    }

    public interface OnCustomDialogListener{
        public void onConfirm();
    }

    /**
     * Adds a cancel callback to confirm. A dialog built with this listener reports both buttons.
     */
    public interface OnCustomDialogAllListener extends OnCustomDialogListener {
        public void cancel();
    }
}
