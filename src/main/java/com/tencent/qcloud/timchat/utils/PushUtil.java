/*
 * Posts a system notification for each incoming message while the user's chat-notification setting
 * is on. The one instance observes MessageEvent and turns each received SDK message into a summary
 * through MessageFactory. Tapping the notification opens the one-to-one chat with the sender.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elmetro.ring.DringApplication;
import com.elmetro.ring.R;
import com.elmetro.ring.util.NotifyUtil;
import com.elmetro.ring.util.UserUtil;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * 新消息在通知栏提示（聊天消息提醒开关打开时）
 */
public class PushUtil implements Observer {

    /**
     * A fixed id makes each new notification replace the previous one.
     */
    private static final int pushId = 1;
    private static final String channelId = "chat_message";

    /**
     * Created at class load; getInstance only re-subscribes it.
     */
    private static PushUtil instance = new PushUtil();

    private PushUtil() {
    }

    /**
     * 订阅当前的 MessageEvent（登录后 MessageEvent 可能已重建）
     */
    public static PushUtil getInstance() {
        // Removing and then re-adding keeps exactly one registration on whichever MessageEvent
        // instance is current, however often this is called.
        MessageEvent.getInstance().deleteObserver(instance);
        MessageEvent.getInstance().addObserver(instance);
        return instance;
    }

    private void pushNotify(TIMMessage msg) {
        // Own messages and a disabled setting produce no notification.
        if (msg.isSelf() || !NotifyUtil.INSTANCE.isChatMessageNotifyEnabled()) return;
        Message message = MessageFactory.getMessage(msg);
        // Skips messages the factory cannot map.
        if (message == null || message.getSummary() == null) return;
        Context context = DringApplication.Companion.getContext().getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on; creating one that already exists with the same id
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not an activity.
        Intent intent = new Intent(context, ChatActivity.class)
                .putExtra("identify", msg.getSender())
                .putExtra("type", TIMConversationType.C2C)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With one request code and FLAG_UPDATE_CURRENT, a single PendingIntent exists, and its
        // extras are replaced by the latest sender's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(UserUtil.INSTANCE.getOtherNickname())
                .setContentText(message.getSummary())
                .setTicker(UserUtil.INSTANCE.getOtherNickname() + ":" + message.getSummary())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent);
        manager.notify(pushId, builder.build());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only raw SDK messages trigger a notification; CustomMessage data is ignored here.
        if (data instanceof TIMMessage) {
            pushNotify((TIMMessage) data);
        }
    }
}
