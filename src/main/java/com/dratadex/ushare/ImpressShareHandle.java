/*
 * Shows a bottom share sheet whose buttons only report the chosen platform to a caller-supplied
 * listener, and runs shares through Umeng's ShareAction. attachActivity must be called first: it
 * stores the Activity and creates the UMShareAPI and the one reusable ShareAction that later calls
 * use. showPopup builds the sheet lazily and sends taps to ShareActionListener.onShareRequested,
 * so the caller decides what to share and then calls shareTo or shareToSina. Share outcomes come
 * back through one shared UMShareListener that shows short toasts.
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

import java.util.Map;

/**
 * 欣赏专用分享
 */

public class ImpressShareHandle {

    private Activity activity;

    private ShareAction shareAction;

    private UMShareAPI shareApi;

    private SelectPopupWindow popupWindow;

    private ShareActionListener listener;

    /**
     * One callback reused for every share started here, including by callers that fetch it through
     * getShareListener; it shows a toast for success, failure or cancel and does nothing on start.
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


    public ImpressShareHandle() {
    }

    /**
     * Must run before any other method; calling it again swaps in the new Activity and a fresh
     * ShareAction, so platform and media set on the old one are gone.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        shareApi = UMShareAPI.get(activity);
        shareAction = new ShareAction(activity);
    }

    /**
     * The sheet is inflated and wired only on the first call and the same window is reused
     * afterwards, so later calls just show it again at the bottom centre of view's window with no
     * offset.
     */
    public void showPopup(View view) {
        if (popupWindow == null) {
            View v = LayoutInflater.from(activity).inflate(R.layout.share_pop_impress, null);
            v.findViewById(R.id.share_to_wechat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do not share by themselves: they hand the platform to the listener,
                    // which is called without a null check and so must be set by then, and then
                    // close the sheet.
                    listener.onShareRequested(SHARE_MEDIA.WEIXIN);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_wechat_moments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(SHARE_MEDIA.WEIXIN_CIRCLE);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_sina_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(SHARE_MEDIA.SINA);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(SHARE_MEDIA.QQ);
                    popupWindow.dismiss();
                }
            });
            v.findViewById(R.id.share_to_qzone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(SHARE_MEDIA.QZONE);
                    popupWindow.dismiss();
                }
            });

            v.findViewById(R.id.share_to_douban).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShareRequested(SHARE_MEDIA.DOUBAN);
                    popupWindow.dismiss();
                }
            });
            popupWindow = new SelectPopupWindow(activity, v);
        }

        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Sends whatever media is already on the shared ShareAction, so content must be added to it
     * first, for example through getShareAction. Does nothing when attachActivity has not run;
     * otherwise it sets the platform, tells the listener (if one is set) before the share starts,
     * and reports the outcome through shareListener.
     */
    public void shareTo(SHARE_MEDIA type) {
        if (shareAction != null) {
            shareAction.setPlatform(type);
            if (listener != null) {
                listener.onPlatformSelected(type);
            }
            shareAction.setCallback(shareListener)
                    .share();
        }
    }

    /**
     * Weibo gets an authorization check first: if already authorized it shares at once, otherwise
     * it starts OAuth and shares only from onComplete, so a failed or cancelled login shows a
     * toast and never shares.
     */
    public void shareToSina() {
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
     * Lets callers attach media before calling shareTo; null until attachActivity runs.
     */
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
     * onShareRequested fires from the sheet buttons; onPlatformSelected fires inside shareTo just
     * before the share starts.
     */
    public interface ShareActionListener {
        void onPlatformSelected(SHARE_MEDIA type);

        void onShareRequested(SHARE_MEDIA type);
    }
}
