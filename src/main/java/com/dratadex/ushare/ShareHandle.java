/*
 * Offers a share sheet that shares straight away through Umeng, and builds a separate WeChat
 * invite share. attachActivity must run first to set the Activity, the UMShareAPI and the one
 * ShareAction reused by every sheet share. Sheet taps go to shareTo, except Weibo, which first
 * passes through shareToSina's authorization step. An optional ShareActionListener is told which
 * platform was picked, and all shares report through one UMShareListener that shows short toasts.
 */
package com.dratadex.ushare;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dratadex.ushare.view.SelectPopupWindow;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

public class ShareHandle {

    private Activity activity;

    private ShareAction shareAction;

    private UMShareAPI shareApi;

    private SelectPopupWindow popupWindow;

    private ShareActionListener listener;

    /**
     * Shared by sheet shares and by the ShareAction that buildInviteShare returns, so both give
     * the same success, failure and cancel toasts.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
        }
    };


    public ShareHandle() {
    }

    /**
     * Must run before the other methods; a second call swaps in the new Activity and a fresh
     * ShareAction, so anything set on the old one through getShareAction is gone.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        shareApi = UMShareAPI.get(activity);
        shareAction = new ShareAction(activity);
    }

    /**
     * Inflates and wires the sheet only once and then reuses it; each call shows it at the bottom
     * centre of view's window.
     */
    public void showPopup(View view) {
        if (popupWindow == null) {
            View v = LayoutInflater.from(activity).inflate(R.layout.share_pop, null);
            v.findViewById(R.id.share_to_wechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo(SHARE_MEDIA.WEIXIN);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_wechat_moments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_sina_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Weibo alone is routed through shareToSina, so a user who is not yet
                    // authorized is sent to OAuth before sharing; the sheet closes right away,
                    // before the login finishes.
                    shareToSina();
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo(SHARE_MEDIA.QQ);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_qzone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo(SHARE_MEDIA.QZONE);
                    popupWindow.dismiss();
                }
            });

            v.findViewById(R.id.share_to_douban).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Douban still reaches shareTo, so the platform is set and the listener
                    // notified, but shareTo starts no share for it.
                    shareTo(SHARE_MEDIA.DOUBAN);
                    popupWindow.dismiss();
                }
            });
            popupWindow = new SelectPopupWindow(activity, v);
        }

        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Uses the media already placed on the shared ShareAction and is skipped entirely when
     * attachActivity has not run. The listener is optional, so it is null-checked, and it hears
     * the platform before any share starts.
     */
    private void shareTo(SHARE_MEDIA type) {
        if (shareAction != null) {
            shareAction.setPlatform(type);
            if (listener != null) {
                listener.onPlatformSelected(type);
            }

            // Douban is not shared from here
            if (type.ordinal() != SHARE_MEDIA.DOUBAN.ordinal()) {
                shareAction.setCallback(shareListener)
                        .share();
            }
        }
    }

    /**
     * Shares at once when Weibo is already authorized; otherwise starts OAuth and shares only in
     * onComplete, while an error or cancel shows a toast and stops there.
     */
    private void shareToSina() {
        if (shareApi.isAuthorize(activity, SHARE_MEDIA.SINA)) {
            shareTo(SHARE_MEDIA.SINA);
        } else {
            shareApi.doOauthVerify(activity, SHARE_MEDIA.SINA, new UMAuthListener() {
                                       @Override
                                       public void onStart(SHARE_MEDIA share_media) {

                                       }

                                       @Override
                                       public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                                           shareTo(SHARE_MEDIA.SINA);
                                       }

                                       @Override
                                       public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                           Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
                                       }

                                       @Override
                                       public void onCancel(SHARE_MEDIA share_media, int i) {
                                           Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
                                       }
                                   }
            );
        }
    }

    /**
     * Returns a new, unsent ShareAction aimed at WeChat and separate from the stored one, so the
     * caller must call share() on it; it needs attachActivity first for the Activity. The link
     * comes from a string resource and the invite code goes into the description: for code AB12
     * the text contains 【AB12】.
     */
    public ShareAction buildInviteShare(String inviteCode) {
        String share_url = activity.getString(R.string.share_webpageUrl_location);

        String text = "这是我的邀请码【" + inviteCode + "】，打开星约App绑定即可一起维护属于我们的美好爱情";
        UMImage image = new UMImage(activity, R.drawable.ic_drz_logo);

        UMWeb web = new UMWeb(share_url);
        web.setTitle("我真诚地邀请你一起来维护美好");
        web.setThumb(image);
        web.setDescription(text);
        return new ShareAction(activity)
                .setPlatform(SHARE_MEDIA.WEIXIN)
                .setCallback(shareListener)
                .withMedia(web);
    }

    public ShareAction getShareAction() {
        return shareAction;
    }

    public UMShareListener getShareListener() {
        return shareListener;
    }

    public void setListener(ShareActionListener listener) {
        this.listener = listener;
    }

    /**
     * Told the platform inside shareTo, including Douban, which shareTo then does not share.
     */
    public interface ShareActionListener {
        void onPlatformSelected(SHARE_MEDIA type);
    }
}
