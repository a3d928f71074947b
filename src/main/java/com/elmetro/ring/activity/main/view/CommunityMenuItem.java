/*
 * Menu entry that inflates a layout into itself. It shows an Advert's icon as a top drawable of
 * the title text and tags its unread-message badge with the advert id. Badge visibility is set
 * from outside.
 */
package com.elmetro.ring.activity.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmetro.ring.R;
import com.elmetro.ring.model.Advert;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.view.OptTextView;

public class CommunityMenuItem extends RelativeLayout {

    private Context context;
    private ImageView unreadIcon;
    private OptTextView titleView;

    public CommunityMenuItem(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CommunityMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CommunityMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void initView() {
        // Inflating with this as root attaches the layout's children directly to this
        // RelativeLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.community_menu_item, this);

        unreadIcon = view.findViewById(R.id.iv_menu_unread_msg);
        titleView = view.findViewById(R.id.tv_menu_title);
    }

    public void setInfo(Advert adv) {
        // The default icon size is 30dp converted to pixels.
        setInfoWithSize(adv, AppUtil.INSTANCE.dpToPx(30f));
    }

    public void setInfoWithSize(Advert adv, int size) {
        titleView.setDrawTopWithSize(adv.getResId(), size);
        titleView.setText(adv.getTitle());
        // Gives the badge a lookup key. For example, id 7 gives the tag "menu_unread_msg7", so the
        // view can be found by tag.
        unreadIcon.setTag("menu_unread_msg" + adv.getId());
    }

    public void setUnreadMsg(int read) {
        // Expects a View visibility constant such as VISIBLE or GONE, not a read count.
        unreadIcon.setVisibility(read);
    }

}
