/*
 * A dialog with a title, message, optional icon and confirm/cancel buttons, shown and hidden with
 * an 800 ms alpha-and-scale animation. The setters only store values; onCreate, which Dialog runs
 * on the first show(), inflates the layout and copies them into the views, so they must be set
 * before the first show. dismiss plays the shrink animation and calls the real Dialog.dismiss when
 * it ends, guarded by the dismissing flag. The delayed-dismiss methods post dismiss onto the
 * dialog view. Calls made while the owning Activity is finishing are ignored.
 */
package com.elmetro.ring.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.view.listener.AnimatorSimpleListener;

public class WarningDialog extends Dialog {
    /**
     * Default title; a null or empty title leaves the layout's own text.
     */
    private String title = "提示";
    private String message = "";
    private String confirmText = "";
    private String cancelText = "";

    /**
     * -1 means no icon, and onCreate then keeps the layout's image.
     */
    private int iconRes = -1;
    /**
     * When true, show() schedules dismiss three seconds later.
     */
    private boolean autoDismiss = false;
    /**
     * Kept to check whether an Activity owner is finishing before showing or dismissing.
     */
    private Context context;

    private View dialogView;
    private TextView titleView, messageView;
    private OnWarningDialogListener confirmListener;
    private OnWarningDialogCompleteListener completeListener;
    /**
     * True from the start of the dismiss animation until the real dismiss has run; any dismiss
     * call in that window is dropped.
     */
    public boolean dismissing = false;

    public interface OnWarningDialogListener {
        void onConfirm();
    }

    public interface OnWarningDialogCompleteListener extends OnWarningDialogListener {
        void onCancel();
    }

    public WarningDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setConfirmListener(OnWarningDialogListener listener) {
        this.confirmListener = listener;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * Works only after onCreate has run, that is after the first show(); before that messageView
     * is null.
     */
    public void updateMessage(String s) {
        messageView.setText(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.warning_dialog, null);

        LinearLayout handleButtons = (LinearLayout) dialogView.findViewById(R.id.ll_handle_buttons);
        titleView = (TextView) dialogView.findViewById(R.id.tv_warning_title);
        messageView = (TextView) dialogView.findViewById(R.id.tv_warning_message);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.iv_warning_flag);
        Button confirmButton = (Button) dialogView.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);

        if (!TextUtils.isEmpty(title)) titleView.setText(title);
        if (!TextUtils.isEmpty(message)) messageView.setText(message);
        if (!TextUtils.isEmpty(confirmText)) confirmButton.setText(confirmText);
        if (!TextUtils.isEmpty(cancelText)) cancelButton.setText(cancelText);
        if (iconRes != -1) iconView.setImageResource(iconRes);
        // Without a confirm listener the whole button row is hidden, so the dialog closes only by
        // code (autoDismiss, dismissAfter) or the back key, since outside touches do not cancel
        // it.
        if (confirmListener == null) handleButtons.setVisibility(View.GONE);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                // Confirm closes the dialog after its callback; cancel only closes it, with no
                // callback.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(dialogView);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }
        super.show();
        // On the first call super.show() has already run onCreate, so dialogView is set here; the
        // view grows from alpha 0 and scale 0 to full size over 800 ms.
        if (dialogView != null) {
            PropertyValuesHolder p0 = PropertyValuesHolder.ofFloat("alpha", 0, 1f);
            PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 0, 1f);
            PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 0, 1f);
            ObjectAnimator.ofPropertyValuesHolder(dialogView, p0, p1, p2).setDuration(800).start();
            if (autoDismiss) dismissDelayed();
        }
    }

    @Override
    public void dismiss() {
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) return;
        }
        if (dialogView != null) {
            // While a dismiss animation is running, further calls are ignored.
            if (!dismissing) {
                dismissing = true;
                ObjectAnimator a0 = ObjectAnimator.ofFloat(dialogView, "alpha", 1, 0);
                ObjectAnimator a1 = ObjectAnimator.ofFloat(dialogView, "scaleX", 1, 0);
                ObjectAnimator a2 = ObjectAnimator.ofFloat(dialogView, "scaleY", 1, 0);
                AnimatorSet as = new AnimatorSet();
                as.playTogether(a0, a1, a2);
                as.setDuration(800).addListener(new AnimatorSimpleListener() {
                    @Override
                    public void onAnimationFinish(Animator animator) {
                        try {
                            // WarningDialog.super skips this override, so the window is removed
                            // only after the animation ends; the flag is reset only if that call
                            // does not throw, and any exception is printed.
                            WarningDialog.super.dismiss();
                            dismissing = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                as.start();
            }
        } else {
            // Before onCreate there is no view to animate, so the dialog is dismissed directly.
            super.dismiss();
        }
    }

    /**
     * Fixed 3000 ms delay; does nothing before the first show, since dialogView is null then. The
     * posted dismiss still goes through the animated path and its guards.
     */
    public void dismissDelayed() {
        if (dialogView != null) {
            dialogView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 3000);
        }
    }

    /**
     * Same as dismissDelayed, with a caller-chosen delay in milliseconds.
     */
    public void dismissAfter(int millis) {
        if (dialogView != null) {
            dialogView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, millis);
        }
    }
}
