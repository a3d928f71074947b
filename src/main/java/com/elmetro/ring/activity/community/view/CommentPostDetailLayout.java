/*
 * A comment composer view that inflates an input row with an emoji button, a send button and an
 * emoji panel container, and handles sending a post comment or a reply. A text watcher enables
 * sending once the trimmed text reaches the minimum length, and cuts the text back to the maximum
 * length. The soft keyboard and the emoji panel are kept apart: showing one hides the other, and
 * each is shown through a 200 ms delayed runnable on the shared handler, which the matching hide
 * call cancels. sendComment checks login, clears the send flag and calls
 * CommunityApi.submitComment. Its callbacks pass the result to messageHandler, which on success
 * clears the input, hides both panels and notifies the PostCommentListener.
 */
package com.elmetro.ring.activity.community.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.api.CommunityApi;
import com.elmetro.ring.model.Comment;
import com.elmetro.ring.okhttp.CallbackListener;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.DringUtil;
import com.elmetro.ring.util.UserUtil;
import com.leaf.emoji.LeafDefaultEmojiconDatas;
import com.leaf.emoji.LeafEmojiGroupModel;
import com.leaf.emoji.LeafEmojiMenu;
import com.leaf.emoji.LeafEmojiMenuBase;
import com.leaf.emoji.LeafEmojiModel;
import com.leaf.emoji.LeafEmojiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The target comment supplies the post id, the reply parent id and the hint nickname, so
 * setComment and setActivity should be called before the user can send.
 */
public class CommentPostDetailLayout extends LinearLayout {

    /**
     * context
     */
    private Context context;
    /**
     * activity
     */
    private Activity activity;
    /**
     * 上下文视图
     */
    LinearLayout contentLayout;
    /**
     * 编辑框布局
     */
    LinearLayout editLayout;
    /**
     * 表情菜单布局
     */
    FrameLayout emojiMenuContainer;
    /**
     * 表情按钮
     */
    ImageButton emojiButton;
    /**
     * 发送按钮
     */
    TextView sendView;
    /**
     * 评论编辑框
     */
    EditText commentInput;

    /**
     * 评论发送监听
     */
    private PostCommentListener postCommentListener;

    /**
     * 表情菜单布局是否添加到视图
     */
    private boolean emojiMenuAdded = false;
    /**
     * 标识输入框是否弹出
     */
    private boolean inputActive = false;
    /**
     * 评论对象
     */
    private Comment comment = new Comment();
    /**
     * 评论结果对象
     */
    private Comment resultComment = new Comment();
    /**
     * 是否可发送
     */
    private boolean sendEnabled = false;
    /**
     * 允许发送的评论最小长度
     */
    private int minCommentLength = 2;
    /**
     * 允许发送的评论最大长度
     */
    private int maxCommentLength = 2000;
    /**
     * InputMethodManager
     */
    protected InputMethodManager inputMethodManager;
    /**
     * 表情Menu
     */
    protected LeafEmojiMenu emojiMenu;
    /**
     * 布局加载器
     */
    protected LayoutInflater inflater;
    /**
     * handler
     */
    protected Handler handler;

    /**
     * 显示输入框的Runnable
     */
    public Runnable showInputRunnable = new Runnable() {
        // Posted by showInputDelayed and removed by hideInput, so a hide call cancels a keyboard
        // show that is still pending.
        @Override
        public void run() {
            showInput();
        }
    };

    /**
     * 显示表情菜单的Runnable
     */
    public Runnable showEmojiRunnable = new Runnable() {
        @Override
        public void run() {
            // Removed by hideEmojiMenu, so a pending show cannot reopen the panel after it was
            // hidden.
            emojiMenuContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Handler
     */
    private Handler messageHandler = new Handler() {
        // The no-arg Handler binds to the Looper of the thread that builds this view, so the send
        // callbacks' results are handled there; what 1 carries the result Comment and what -1
        // carries the error text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // A success message with a null object is ignored, so the listener hears
                    // nothing for it.
                    if (msg.obj != null) {
                        resultComment = (Comment) msg.obj;
                        // When the target comment has an id, the reply is being made to that
                        // comment, so it is attached as the single child of the returned comment.
                        if (!TextUtils.isEmpty(comment.getId())) {
                            ArrayList<Comment> list = new ArrayList<>();
                            list.add(comment);
                            resultComment.setComments(list);
                        }
                        // Clearing the text fires the text watcher, which sets the send flag false
                        // because 0 is below the minimum length, and so disables the button.
                        commentInput.setText("");
                        hideAll();
                        AppUtil.instance.saveBoolean("update", true);
                        if (postCommentListener != null) {
                            postCommentListener.onCommentSent(resultComment);
                        }
                    }
                    break;

                case -1:
                    // Shows the error string passed by onError as a toast, then tells the listener
                    // that the send failed.
                    AppUtil.instance.showToastObject(msg.obj.toString());
                    if (postCommentListener != null) {
                        postCommentListener.onSendFailed();
                    }

                default:
                    break;
            }
        }
    };

    /**
     * 输入监听
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // Enabling uses the trimmed length, but truncating uses the raw length. For example, " a "
        // trims to 1 character, which is below 2, so sending stays disabled, while "ab" enables
        // it. If 2005 characters are pasted, the text is cut to the first 2000.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int selectionStart;
            Editable editable = commentInput.getText();
            int content = editable.length();
            if (editable.toString().trim().length() >= minCommentLength) {
                sendEnabled = true;
            } else {
                sendEnabled = false;
            }
            updateSendButton();
            if (content > maxCommentLength) {
                // Records the cursor end before the text is replaced, because setText resets the
                // selection.
                selectionStart = Selection.getSelectionEnd(editable);
                String text = editable.toString().substring(0, maxCommentLength);
                // setText runs this watcher again, but the new length of 2000 is not above the
                // maximum, so it recurses only once.
                commentInput.setText(text);
                editable = commentInput.getText();
                int newLength = editable.length();
                // The cursor is clamped to the new length, so a cursor at 2005 moves to 2000 and
                // one at 10 stays at 10.
                if (selectionStart > newLength) {
                    selectionStart = editable.length();
                }
                Selection.setSelection(editable, selectionStart);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 构造函数
     *
     * @param context
     */
    public CommentPostDetailLayout(Context context) {
        super(context);
        // The stored context is used by initViews for the inflater and the input method service;
        // each constructor runs the same setup.
        this.context = context;
        initViews();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public CommentPostDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CommentPostDetailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * 设置 activity
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        // Needed by sendComment for the login check; without it that check receives null.
        this.activity = activity;
    }

    /**
     * 显示评论输入框
     */
    public void showInput() {
        // The cursor moves to the end only on the first show after a hide. inputActive tracks
        // keyboard state itself, since the input method manager is never asked.
        commentInput.requestFocus();
        if (!inputActive) {
            commentInput.setSelection(commentInput.getText().length());
            inputActive = true;
        }
        inputMethodManager.showSoftInput(commentInput, 0);
    }

    /**
     * 隐藏评论输入框
     */
    public void hideInput() {
        inputActive = false;
        // Cancels a delayed show so that a touch just before hiding cannot reopen the keyboard.
        handler.removeCallbacks(showInputRunnable);
        inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        commentInput.clearFocus();
    }

    /**
     * 延迟 200 ms 显示评论输入框
     */
    public void showInputDelayed() {
        // The emoji panel is hidden first, and the keyboard appears 200 ms later through
        // showInputRunnable.
        hideEmojiMenu();
        handler.postDelayed(showInputRunnable, 200);
    }


    /**
     * 切换表情菜单显示
     */
    public void toggleEmojiMenu() {
        // A null container, or a GONE one, counts as hidden, so the panel is shown; an INVISIBLE
        // container counts as shown and is hidden.
        if (emojiMenuContainer == null || emojiMenuContainer.getVisibility() == GONE) {
            showEmojiMenu();
        } else {
            hideEmojiMenu();
        }
    }

    /**
     * 显示表情菜单
     */
    public void showEmojiMenu() {
        // Hiding the keyboard clears focus, so focus is requested again to keep the cursor for
        // emoji insertion; the panel itself appears 200 ms later.
        hideInput();
        commentInput.requestFocus();
        handler.postDelayed(showEmojiRunnable, 200);
    }

    /**
     * 隐藏表情菜单
     */
    public void hideEmojiMenu() {
        handler.removeCallbacks(showEmojiRunnable);
        if (emojiMenuContainer != null) {
            emojiMenuContainer.setVisibility(GONE);
        }
    }

    /**
     * 隐藏所有 View
     */
    public void hideAll() {
        // Each part is hidden only if it is currently showing, so a pending delayed show of the
        // keyboard is not cancelled when the keyboard is not yet active.
        if (emojiMenuContainer != null && emojiMenuContainer.getVisibility() == VISIBLE) {
            hideEmojiMenu();
        }
        if (inputActive) {
            hideInput();
        }
    }

    /**
     * 是否显示
     *
     * @return is show
     */
    public boolean isInputShowing() {
        // Pending delayed shows do not count; only a visible panel or an active keyboard flag
        // does.
        return ((emojiMenuContainer != null && emojiMenuContainer.getVisibility() == VISIBLE) || inputActive);
    }

    /**
     * 初始化 View
     */
    public void initViews() {
        inflater = LayoutInflater.from(context);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler = new Handler();
        // The views must be found before setHintInfo and updateSendButton, which use commentInput
        // and sendView.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.community_detail_post_comment, this);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.fragment_layout);
        editLayout = (LinearLayout) contentView.findViewById(R.id.edit_layout);
        emojiMenuContainer = (FrameLayout) contentView.findViewById(R.id.emojicon_menu_container);
        emojiButton = (ImageButton) contentView.findViewById(R.id.imageButton1);
        sendView = (TextView) contentView.findViewById(R.id.tv_send);
        commentInput = (EditText) contentView.findViewById(R.id.et_comment);
        // At this point the hint comes from the default comment object, so after setComment the
        // caller must call setHintInfo again to show the nickname.
        setHintInfo();
        // The send flag starts false, so the button starts disabled.
        updateSendButton();
        commentInput.addTextChangedListener(textWatcher);
        commentInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showInputDelayed();
                }
                // Returning false lets the EditText still handle the touch, for example to place
                // the cursor.
                return false;
            }
        });

        emojiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiMenu();
            }
        });
        sendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // A null group list selects the built-in default emoji group.
        initEmojiMenu(null);
    }

    /**
     * 设置评论对象
     *
     * @param comment
     */
    public void setComment(Comment comment) {
        // The new comment decides the ids sent by submitComment and whether a successful result
        // gets a child list. The hint and the text are not refreshed until setHintInfo or
        // setContentInfo is called.
        this.comment = comment;
    }

    /**
     * 设置可发送
     *
     * @param enable
     */
    public void setSendEnable(boolean enable) {
        // Only the flag changes; the button keeps its state until updateSendButton runs or the
        // text next changes.
        sendEnabled = enable;
    }

    /**
     * 设置 HintInfo
     */
    public void setHintInfo() {
        if (!TextUtils.isEmpty(comment.getNickname())) {
            // Shows "@" plus the nickname of the comment being replied to, and otherwise a generic
            // prompt.
            commentInput.setHint("@" + comment.getNickname());
        } else {
            commentInput.setHint("说点什么...");
        }
    }

    /**
     * 内容
     */
    public void setContentInfo() {
        if (!TextUtils.isEmpty(comment.getContent())) {
            // Filling the input fires the text watcher, so the send state is recomputed for this
            // content.
            DringUtil.instance.setSmiledText(context, comment.getContent(), commentInput);
        }
    }

    /**
     * 更新按钮
     */
    public void updateSendButton() {
        if (sendEnabled) {
            sendView.setEnabled(true);
        } else {
            sendView.setEnabled(false);
        }
    }

    /**
     * 发送评论
     */
    public void sendComment() {
        //检查登录
        if (UserUtil.INSTANCE.checkLogin(activity)) {
            // The trimmed text is what gets sent; all-whitespace input gives a toast and nothing
            // is sent.
            String content = commentInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                AppUtil.instance.showToastObject("请输入回复内容");
                return;
            }
            // Besides the watcher, the flag is cleared for the duration of a request, so repeated
            // clicks while a send is pending do nothing.
            if (sendEnabled) {
                try {
                    sendEnabled = false;
                    if (postCommentListener != null) {
                        postCommentListener.onSendStart();
                    }
                    CommunityApi.INSTANCE.submitComment(comment.getPostId(), content, comment.getId(), new CallbackListener() {
                        @Override
                        public void onSuccess(Object object, String url) {
                            // The flag is restored in both callbacks and if the call throws, so a
                            // later attempt can send again. The button itself is not refreshed
                            // here.
                            sendEnabled = true;
                            AppUtil.instance.sendHandlerMessage(messageHandler, object, 1);
                        }

                        @Override
                        public void onError(String error, int code) {
                            sendEnabled = true;
                            AppUtil.instance.sendHandlerMessage(messageHandler, error, -1);
                        }
                    });
                } catch (Exception e) {
                    sendEnabled = true;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化表情菜单
     *
     * @param groupModels
     */
    public void initEmojiMenu(List<LeafEmojiGroupModel> groupModels) {
        // Runs only once per view: later calls, including any groupModels they pass, are ignored
        // once the menu is added.
        if (!emojiMenuAdded) {
            if (emojiMenu == null) {
                emojiMenu = (LeafEmojiMenu) inflater.inflate(R.layout.leaf_emoji_menu, null);
                if (groupModels == null) {
                    groupModels = new ArrayList<LeafEmojiGroupModel>();
                    // The default menu is a single group of LeafDefaultEmojiconDatas entries with
                    // one icon.
                    groupModels.add(new LeafEmojiGroupModel(R.drawable.refresh_loading_flower,
                            Arrays.asList(LeafDefaultEmojiconDatas.getData())));
                }
                emojiMenu.init(groupModels);
            }
            emojiMenu.setListener(new LeafEmojiMenuBase.LeafEmojiMenuListener() {
                @Override
                public void onExpressionClicked(LeafEmojiModel model) {
                    // 大表情不插入输入框
                    if (model.getType() != LeafEmojiModel.Type.BIG_EXPRESSION) {
                        // Big expressions are skipped. Other entries contribute their emoji text,
                        // which is appended at the end of the input rather than at the cursor.
                        String content = model.getEmojiText();
                        if (content != null) {
                            commentInput.append(LeafEmojiUtils.getSmiledText(context, content));
                        }
                    }
                }

                @Override
                public void onDeleteImageClicked() {
                    // With empty input the delete button does nothing.
                    if (TextUtils.isEmpty(commentInput.getText()))
                        return;
                    // A synthetic DEL key-down, flagged as coming from the soft keyboard, makes
                    // the EditText delete as a backspace would.
                    KeyEvent event = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    commentInput.dispatchKeyEvent(event);
                }
            });
            emojiMenuContainer.addView(emojiMenu);
            // Marks the menu as attached so that it is never added to the container twice.
            emojiMenuAdded = true;
        }
    }

    /**
     * 评论发送监听
     *
     * @param postCommentListener
     */
    public void setPostCommentListener(PostCommentListener postCommentListener) {
        this.postCommentListener = postCommentListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 评论发送监听接口
     */
    public interface PostCommentListener {
        /**
         * 评论开始发送
         */
        void onSendStart();

        /**
         * 评论发送
         * @param comment
         */
        void onCommentSent(Comment comment);

        /**
         * 评论发送失败
         */
        void onSendFailed();
    }

}
