/*
 * Runs a one-to-one chat screen. An SDK message flows through MessageFactory into messageList,
 * which ChatAdapter draws. The screen loads the latest page of history, receives new messages as
 * an Observer of MessageEvent, and sends text, emoji, image, location and video picked in other
 * screens. It marks the conversation read after showing messages and applies a chat background
 * from preferences. The observer is added in onCreate and removed in onDestroy.
 */
package com.tencent.qcloud.timchat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetro.ring.activity.album.SelectAllPicActivity;
import com.elmetro.ring.activity.chat.ChatSettingActivity;
import com.elmetro.ring.activity.chat.MyEmojiDefXhsEmoticons;
import com.elmetro.ring.activity.chat.VideoRecordActivity;
import com.elmetro.ring.activity.diary.MapLocationSelectActivity;
import com.elmetro.ring.activity.main.base.BaseActivity;
import com.elmetro.ring.activity.main.event.UpdateCommunityChatUnreadMsg;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.UserUtil;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.qcloud.R;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.LocationMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VideoMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 和另一半的聊天界面
 */
public class ChatActivity extends BaseActivity implements Observer {

    /**
     * Request codes for the screens started for a result; onActivityResult tells their results
     * apart by these values.
     */
    private static final int REQUEST_SETTING = 100;
    private static final int REQUEST_IMAGE = 500;
    private static final int REQUEST_LOCATION = 501;
    private static final int REQUEST_VIDEO = 502;
    /**
     * Number of history messages fetched when the screen opens.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The adapter holds this same list, so each change here must be followed by
     * notifyDataSetChanged.
     */
    private final List<Message> messageList = new ArrayList<>();
    private ChatAdapter adapter;
    private ListView listView;
    private EditText input;
    private TIMConversation conversation;
    /**
     * Peer id of this conversation; update compares incoming messages against it.
     */
    private String identify;

    /**
     * The extra keys must match what onCreate reads. The conversation type travels as a
     * Serializable enum.
     */
    public static void navToChat(Context context, String identify, TIMConversationType type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initToolbar(UserUtil.INSTANCE.getOtherNickname(), -1, true);
        identify = getIntent().getStringExtra("identify");
        TIMConversationType type = (TIMConversationType) getIntent().getSerializableExtra("type");
        // The conversation is looked up from the type and peer passed by navToChat.
        conversation = TIMManager.getInstance().getConversation(type, identify);

        listView = findViewById(R.id.list);
        adapter = new ChatAdapter(this, R.layout.item_message, messageList);
        listView.setAdapter(adapter);
        input = findViewById(R.id.input);
        // Runs after listView is found, because it sets the list's background.
        applyBackground();

        showRightBtn(R.drawable.ic_chat_setting);
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background and clear-history results come back under REQUEST_SETTING.
                startActivityForResult(new Intent(ChatActivity.this, ChatSettingActivity.class), REQUEST_SETTING);
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Whitespace-only input is ignored, but untrimmed text is sent as typed.
                if (TextUtils.isEmpty(text.trim())) return;
                send(new TextMessage(text));
                input.setText("");
            }
        });
        findViewById(R.id.btn_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for exactly one photo; the path comes back in the "selectPhotoList" extra.
                startActivityForResult(new Intent(ChatActivity.this, SelectAllPicActivity.class)
                        .putExtra("fromWhere", "ChatActivity")
                        .putExtra("selectMaxNum", 1), REQUEST_IMAGE);
            }
        });
        findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChatActivity.this, MapLocationSelectActivity.class)
                        .putExtra("fromWhere", "MainFragment")
                        .putExtra("flag", "chat_send_location"), REQUEST_LOCATION);
            }
        });

        findViewById(R.id.btn_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder opens only from the granted callback; a denial shows a toast
                // instead.
                requestRunTimePermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, new IPermission() {
                    @Override
                    public void onPermissionsGranted() {
                        startActivityForResult(new Intent(ChatActivity.this, VideoRecordActivity.class), REQUEST_VIDEO);
                    }

                    @Override
                    public void onPermissionsDenied(List<String> deniedPermissionList) {
                        AppUtil.INSTANCE.showToastObject("需要相机和录音权限才能拍摄小视频");
                    }
                });
            }
        });
        initEmoji();
        // From here until onDestroy, MessageEvent notifications reach update.
        MessageEvent.getInstance().addObserver(this);
        loadHistory();
    }

    /**
     * 表情面板：点选的表情以 [code] 文本加入输入框
     */
    private void initEmoji() {
        // Each entry is split on commas: field 0 is a drawable name for the grid and field 1 is
        // the text code put into the input.
        final String[] entries = new MyEmojiDefXhsEmoticons().emojiEntries;
        final GridView emojiGrid = findViewById(R.id.emoji_grid);
        emojiGrid.setAdapter(new ArrayAdapter<String>(this, 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled cell when there is one.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setImageResource(getResources().getIdentifier(entries[position].split(",")[0], "drawable", getPackageName()));
                return view;
            }
        });
        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Appends the code as plain text; TextMessage turns it back into an image when
                // shown.
                input.append(entries[position].split(",")[1]);
            }
        });
        findViewById(R.id.btn_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the emoji panel.
                emojiGrid.setVisibility(emojiGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void loadHistory() {
        // A null starting message asks for the newest page.
        new TIMConversationExt(conversation).getMessage(PAGE_SIZE, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> list) {
                //SDK 返回的消息新的在前
                for (int i = list.size() - 1; i >= 0; i--) {
                    showMessage(list.get(i));
                }
                // Marked read only after the history is shown.
                readMessages();
            }

            @Override
            public void onError(int code, String desc) {
                AppUtil.INSTANCE.showToastObject(desc);
            }
        });
    }

    private void showMessage(TIMMessage timMessage) {
        Message message = MessageFactory.getMessage(timMessage);
        // Messages the factory can't map are dropped.
        if (message == null) return;
        if (message instanceof CustomMessage) {
            CustomMessage.Type type = ((CustomMessage) message).getType();
            // Typing notices and invalid custom messages never appear in the list.
            if (type == CustomMessage.Type.TYPING || type == CustomMessage.Type.INVALID) return;
        }
        // The header depends on the last message already listed, so the first message shown always
        // gets one.
        message.setHasTime(messageList.isEmpty() ? null : messageList.get(messageList.size() - 1).getMessage());
        messageList.add(message);
        adapter.notifyDataSetChanged();
        // Scrolls to the newest message.
        listView.setSelection(adapter.getCount() - 1);
    }

    private void send(Message message) {
        // Both callbacks only refresh the list, so showStatus picks up the sending, success or
        // failure state of the message already shown.
        conversation.sendMessage(message.getMessage(), new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage timMessage) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String desc) {
                AppUtil.INSTANCE.showToastObject("发送失败:" + desc);
                adapter.notifyDataSetChanged();
            }
        });
        // Shows the message at once, through the factory, which creates a new wrapper around the
        // same SDK message, so the argument itself is not kept.
        showMessage(message.getMessage());
    }

    /**
     * 会话标为已读，首页的聊天红点随之更新
     */
    private void readMessages() {
        // On success it posts an event so other screens can update their unread count; failures
        // are ignored.
        new TIMConversationExt(conversation).setReadMessage(null, new TIMCallBack() {
            @Override
            public void onSuccess() {
                EventBus.getDefault().post(new UpdateCommunityChatUnreadMsg());
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Event data can be an SDK message or a CustomMessage; anything else is ignored.
        TIMMessage timMessage = null;
        if (data instanceof TIMMessage) {
            timMessage = (TIMMessage) data;
        } else if (data instanceof CustomMessage) {
            timMessage = ((CustomMessage) data).getMessage();
        }
        // Only messages of this peer's conversation are shown here; a message with no conversation
        // is skipped.
        if (timMessage != null && timMessage.getConversation() != null
                && identify.equals(timMessage.getConversation().getPeer())) {
            showMessage(timMessage);
            readMessages();
        }
    }

    /**
     * 聊天背景：设置里选的图片，没有则为默认背景
     */
    private void applyBackground() {
        // The path is stored by the settings screen; empty means the default colour.
        String path = AppUtil.INSTANCE.getStringPref("chat_background", "");
        if (TextUtils.isEmpty(path)) {
            listView.setBackgroundResource(R.color.bg_color);
        } else {
            // If the file cannot be decoded, createFromPath returns null and the list gets no
            // background image.
            listView.setBackground(Drawable.createFromPath(path));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING) {
            // A changed and a reset background are handled alike, because applyBackground re-reads
            // the stored preference.
            if (resultCode == ChatSettingActivity.Companion.getResultBackgroundChanged()
                    || resultCode == ChatSettingActivity.Companion.getResultDefaultBackground()) {
                applyBackground();
            } else if (resultCode == ChatSettingActivity.Companion.getResultRecordsCleared()) {
                // The visible list is cleared only after the local history is deleted; on error it
                // stays as it is.
                new TIMConversationExt(conversation).deleteLocalMessage(new TIMCallBack() {
                    @Override
                    public void onSuccess() {
                        messageList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int code, String desc) {
                        AppUtil.INSTANCE.showToastObject(desc);
                    }
                });
            }
        } else if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first selected path is sent.
            ArrayList<String> paths = data.getStringArrayListExtra("selectPhotoList");
            if (paths != null && paths.size() > 0) {
                send(new ImageMessage(paths.get(0)));
            }
        } else if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            // Missing coordinates fall back to 0.0.
            send(new LocationMessage(data.getStringExtra("addressDes"),
                    data.getDoubleExtra("lng", 0.0), data.getDoubleExtra("lat", 0.0)));
        } else if (requestCode == REQUEST_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            send(new VideoMessage(data.getStringExtra("videoPath")));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery to the destroyed activity.
        MessageEvent.getInstance().deleteObserver(this);
    }
}
