/*
 * An EditText that manages its own right-hand compound drawable. A text watcher and a focus
 * listener both call updateClearIcon, and onTouchEvent clears the text on a tap inside that
 * drawable's strip.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 有内容且获得焦点时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends EditText {

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setOnFocusChangeListener((v, hasFocus) -> updateClearIcon());
    }

    private void updateClearIcon() {
        // The icon is a square as tall as one line. setCompoundDrawables draws with the bounds
        // already set, so the bounds must be set first.
        Drawable icon = hasFocus() && length() > 0 ? getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null;
        if (icon != null) icon.setBounds(0, 0, getLineHeight(), getLineHeight());
        Drawable[] d = getCompoundDrawables();
        // The left, top and bottom drawables are kept; only the right slot changes.
        setCompoundDrawables(d[0], d[1], icon, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        // With width 600, paddingRight 20 and a 48px icon, any release past x 532 clears the
        // field. Clearing empties the text, which in turn hides the icon.
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - icon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
