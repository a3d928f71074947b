/*
 * A header view for a post detail that shows the author's avatar, nickname, title, time, favourite
 * count and comment count. setContentInfo stores the PostInfo, fills the texts, loads the avatar
 * and wires the avatar and favourite clicks. updateFavourite and updateCommentCount read the
 * stored postInfo field, so after changing that object or calling setPostInfo they must be called
 * again to refresh the views. setActivity should come before setContentInfo, because the avatar
 * load and the avatar click both use the activity.
 */
package com.elmetro.ring.activity.community.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.model.PostInfo;
import com.elmetro.ring.model.User;
import com.elmetro.ring.util.DringUtil;
import com.elmetro.ring.util.ImageUtil;
import com.elmetro.ring.util.UserUtil;

/**
 * 楼主评论 View
 */

public class PostDetailModeratorLayout extends LinearLayout {


    /**
     * 头像
     */
    ImageView avatarView;
    /**
     * 昵称
     */
    TextView nameView;
    /**
     * 标题
     */
    TextView titleView;
    /**
     * 发表时间
     */
    TextView timeView;
    /**
     * 点赞数
     */
    TextView favouriteCountView;
    /**
     * 评论数
     */
    TextView commentCountView;

    /**
     * 帖子项
     */
    private PostInfo postInfo = new PostInfo();
    /**
     * 收藏监听
     */
    private PostCollectListener collectListener;
    /**
     * Activity
     */
    private Activity activity;

    /**
     * 构造函数
     *
     * @param context
     */
    public PostDetailModeratorLayout(Context context) {
        // Each constructor inflates post_detail_lz into this layout and looks up the views once.
        super(context);
        initViews();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public PostDetailModeratorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public PostDetailModeratorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * 初始化View
     */
    public void initViews() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.post_detail_lz, this);
        avatarView = (ImageView) contentView.findViewById(R.id.avatar_view);
        nameView = (TextView) contentView.findViewById(R.id.tv_name);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        timeView = (TextView) contentView.findViewById(R.id.tv_time);
        favouriteCountView = (TextView) contentView.findViewById(R.id.tv_favorite_count);
        commentCountView = (TextView) contentView.findViewById(R.id.tv_comment_count);
    }

    /**
     * 设置 activity
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置 PostInfo
     *
     * @param postInfo
     */
    public void setPostInfo(final PostInfo postInfo) {
        // Only replaces the stored object; no view changes until updateFavourite or
        // updateCommentCount runs.
        this.postInfo = postInfo;
    }

    /**
     * 加载内容
     */
    public void setContentInfo(final PostInfo data) {
        // Stored before the updates because updateFavourite and updateCommentCount read the field
        // rather than the parameter.
        postInfo = data;
        final PostInfo info = data;
        nameView.setText(info.getNickname());
        titleView.setText(info.getTitle());
        timeView.setText(info.getTime());
        updateFavourite();
        updateCommentCount();
        //加载头像
        UserUtil.INSTANCE.loadAvatar(activity, info.getAvatar(), avatarView);
        //头像点击
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target user is built from the data passed to setContentInfo, so a later
                // setPostInfo does not change where the avatar click leads.
                DringUtil.instance.startPersonalActivity(activity, new User(info.getUserId(), info.getNickname(),
                        info.getAvatar()), avatarView);
            }
        });
        //点赞数点击
        favouriteCountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when no listener is set.
                if (collectListener != null) {
                    collectListener.onFavouriteClick();
                }
            }
        });
    }

    /**
     * 更新评论数目
     */
    public void updateCommentCount() {
        // Shows the stored post's comment number as it is.
        commentCountView.setText(postInfo.getCommentNum());
    }

    /**
     * 更新收藏
     */
    public void updateFavourite() {
        favouriteCountView.setText(postInfo.getFavouriteNum());
        Drawable drawable;
        // A favourite value of "0" shows the plain praise icon and any other value shows the
        // pressed one; the value must not be null here.
        if (postInfo.getFavourite().equals("0")) {
            drawable = ImageUtil.instance.getResourceDrawable(R.drawable.ic_comm_praise);
        } else {
            drawable = ImageUtil.instance.getResourceDrawable(R.drawable.ic_comm_praise_press);
        }
        //设置图片
        favouriteCountView.setCompoundDrawables(drawable ,null, null, null);
    }

    /**
     * 设置收藏监听
     *
     * @param collectListener
     */
    public void setPostCollectListener(PostCollectListener collectListener) {
        this.collectListener = collectListener;
    }

    /**
     * 帖子相关监听
     */
    public interface PostCollectListener {
        /**
         * 收藏
         */
        void onFavouriteClick();
    }
}
