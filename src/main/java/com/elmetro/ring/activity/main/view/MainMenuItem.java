/*
 * Menu entry that inflates a layout into itself. It shows an Advert's icon resource and title in
 * separate views and tags the unread-message badge with the advert id. Badge visibility is set
 * from outside.
 */
package com.elmetro.ring.activity.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.model.Advert;

public class MainMenuItem extends LinearLayout {

    private Context context;
    private ImageView menuIcon;
    private ImageView unreadIcon;
    private TextView titleView;

    public MainMenuItem(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MainMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MainMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void initView() {
        // Inflating with this as root attaches the inflated children directly to this
        // LinearLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.main_menu_item, this);

        menuIcon = view.findViewById(R.id.iv_menu);
        unreadIcon = view.findViewById(R.id.iv_menu_unread_msg);
        titleView = view.findViewById(R.id.tv_menu_title);
    }

    public void setInfo(Advert adv) {
        // The advert's resource id is used as a drawable resource. Unlike CommunityMenuItem, the
        // icon keeps its layout size.
        menuIcon.setImageResource(adv.getResId());
        titleView.setText(adv.getTitle());
        // Gives the badge a lookup key. For example, id 3 gives "menu_unread_msg3".
        unreadIcon.setTag("menu_unread_msg" + adv.getId());
    }

    public void setUnreadMsg(int read) {
        // Takes a View visibility constant such as VISIBLE or GONE.
        unreadIcon.setVisibility(read);
    }

}
