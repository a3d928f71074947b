/*
 * A PopupWindow whose content is a white vertical list of TextViews built once in the constructor.
 * The popup is sized to that list's measured width, and getPopupWidth reports this width so
 * callers can offset the popup from its anchor.
 */
package com.elmetro.ring.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 右上角下拉菜单：每个菜单项对应同位置的点击监听
 */
public class DropdownConditionPopu extends PopupWindow {

    private final LinearLayout menuLayout;

    public DropdownConditionPopu(Context context, String[] menus, View.OnClickListener... listeners) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < menus.length; i++) {
            TextView item = new TextView(context);
            item.setText(menus[i]);
            item.setTextColor(Color.DKGRAY);
            item.setGravity(Gravity.CENTER);
            // Padding is 24dp by 12dp converted with the density, for example 72px by 36px at
            // density 3.
            item.setPadding((int) (24 * density), (int) (12 * density), (int) (24 * density), (int) (12 * density));
            // Menus beyond the listener count get no listener, and extra listeners are ignored.
            if (i < listeners.length) item.setOnClickListener(listeners[i]);
            menuLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(menuLayout);
        // Measuring with no constraints gives the widest item's natural width, which becomes the
        // popup width.
        menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setWidth(menuLayout.getMeasuredWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Focusable, outside-touchable and a background drawable together let a tap outside or the
        // back key dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public int getPopupWidth() {
        return menuLayout.getMeasuredWidth();
    }
}
