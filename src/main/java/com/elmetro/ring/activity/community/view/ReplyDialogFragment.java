/*
 * A dialog for typing one short text, used three ways: a comment or reply on a post, a caption
 * handed back to an impression editor, or a photo description. The arguments from newInstance pick
 * the use. onCreate reads those arguments, onCreateView inflates the layout and finds the views,
 * and onActivityCreated wires the listeners and the emoji panel; that last step needs the views
 * and the dialog window to already exist. The State enum records whether the keyboard, the emoji
 * panel or neither is showing, and a measure callback from the root layout sizes the panel to the
 * keyboard and saves that height. submit picks a path from the reply target's fields and
 * replyType, and network results return through a Handler that toasts, updates the host and
 * dismisses.
 */
package com.elmetro.ring.activity.community.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.album.PicViewerActivity;
import com.elmetro.ring.activity.diary.ImpressEditActivity;
import com.elmetro.ring.api.CommunityApi;
import com.elmetro.ring.api.PhotoApi;
import com.elmetro.ring.model.Comment;
import com.elmetro.ring.okhttp.CallbackListener;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.InputTool;
import com.elmetro.ring.util.LengthFilter;
import com.elmetro.ring.view.MyLineLayout;
import com.leaf.emoji.LeafDefaultEmojiconDatas;
import com.leaf.emoji.LeafEmojiGroupModel;
import com.leaf.emoji.LeafEmojiMenu;
import com.leaf.emoji.LeafEmojiMenuBase;
import com.leaf.emoji.LeafEmojiModel;
import com.leaf.emoji.LeafEmojiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReplyDialogFragment extends DialogFragment {

    EditText editText;
    Button sendButton;
    LinearLayout editLayout;

    private View rootView;
    private Context hostContext;
    /**
     * The default of 2000 is used only when the arguments carry no "maxLength"; setupViews hands
     * this value to the text filter.
     */
    private int maxLength = 2000;
    /**
     * After a successful post comment, this holds the returned Comment; when replyTo has an id,
     * replyTo is set as its only child.
     */
    private Comment resultComment = new Comment();
    /**
     * Compared against "post_detail", "impress_caption" and "photo_remark" to choose the button
     * label, the toast text and, when there is no post id, the submit path.
     */
    private String replyType = "";
    /**
     * True means a request may start; a submit sets it false, and the callbacks or a thrown
     * exception set it back to true, so repeated taps during a request do nothing.
     */
    private boolean sending = true;
    /**
     * Starts as an empty Comment so that its getters can be called when no "comment" argument was
     * given.
     */
    private Comment replyTo = new Comment();
    String initialContent = "";

    /**
     * The four keys written here are the ones onCreate reads back, and arguments survive fragment
     * recreation.
     */
    public static ReplyDialogFragment newInstance(Comment replyTo, String type, int maxLength, String initContent) {
        ReplyDialogFragment f = new ReplyDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("comment", replyTo);
        args.putString("type", type);
        args.putInt("maxLength", maxLength);
        args.putString("content", initContent);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.hostContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is checked on its own, so any missing key keeps that field's default.
        if(getArguments()!=null && getArguments().containsKey("comment")){
            replyTo = getArguments().getParcelable("comment");
        }
        if(getArguments()!=null && getArguments().containsKey("type")){
            replyType = getArguments().getString("type");
        }
        if(getArguments()!=null && getArguments().containsKey("maxLength")){
            maxLength = getArguments().getInt("maxLength");
        }
        if(getArguments()!=null && getArguments().containsKey("content")){
            initialContent = getArguments().getString("content");
        }

        // The dialog style has to be set here because the dialog is built after onCreate and
        // before onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DringDialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, so it is done
        // here before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, which is the size change
        // the measure listener reads.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.community_comment_win, container, false);
        faceButton = (ImageButton) rootView.findViewById(R.id.faceButton);
        editText = (EditText) rootView.findViewById(R.id.editText);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        measureLayout = (MyLineLayout) rootView.findViewById(R.id.rl_content);
        dismissMask = (FrameLayout) rootView.findViewById(R.id.fl_dismiss);
        emojiPanel = (FrameLayout) rootView.findViewById(R.id.fl_face_container);
        editLayout = (LinearLayout) rootView.findViewById(R.id.ll_edit);
        return rootView;
    }

    MyLineLayout measureLayout;
    FrameLayout dismissMask;
    FrameLayout emojiPanel;
    ImageButton faceButton;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupViews fixes emojiPanel's height and hides it before setupEmojiMenu adds the menu
        // into it.
        setupViews();
        setupEmojiMenu();
    }

    @Override
    public void dismiss() {
        // Uses editText's window token, so this needs onCreateView to have run.
        InputTool.instance.hideSoftInput(hostContext, editText.getWindowToken());
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
    /**
     * NONE means neither the keyboard nor the emoji panel, KEYBOARD means the soft keyboard, and
     * PANEL means the emoji panel.
     */
    enum State {NONE, KEYBOARD, PANEL}

    State inputState = State.NONE;
    Rect visibleFrame = new Rect();
    /**
     * A difference of 200 or less is not treated as a keyboard, which filters out small layout
     * changes.
     */
    private int minKeyboardHeight = 200;

    public void setupViews() {
        // When h is at least oh, w - oh is taken as the keyboard height; with w 1800 and oh 1000
        // the result of 800 is above 200, so it becomes the panel height and is saved under
        // "softKeyBoardHeight".
        measureLayout.onMeasureListener =  new MyLineLayout.OnMeasureListener() {
            @Override
            public void onMeasured(int w, int h, int oh) {
                switch (inputState) {
                    case NONE:
                        if(h>=oh){
                            int dh = w-oh;
                            if(dh>minKeyboardHeight){
                                emojiPanel.getLayoutParams().height = dh;
                                AppUtil.instance.saveInt("softKeyBoardHeight", dh);
                            }
                        }
                        break;
                    // In PANEL the panel is made visible on each measure pass, so it appears once
                    // the layout settles after the keyboard closes.
                    case PANEL:
                        emojiPanel.setVisibility(View.VISIBLE);
                        break;
                    // The panel is hidden first so it does not sit under the keyboard, and then
                    // the height is re-measured the same way as in NONE.
                    case KEYBOARD:
                        emojiPanel.setVisibility(View.GONE);
                        if(h>=oh){
                            int dh = w-oh;
                            if(dh>minKeyboardHeight){
                                emojiPanel.getLayoutParams().height = dh;
                                AppUtil.instance.saveInt("softKeyBoardHeight", dh);
                            }
                        }
                        break;
                }
            }
        };
        // A touch on the mask closes the keyboard, the panel and the dialog; returning false
        // leaves the event unconsumed.
        dismissMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                emojiPanel.setVisibility(View.GONE);
                ReplyDialogFragment.this.dismiss();
                return false;
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a tap on the text sets KEYBOARD; the system opens the keyboard itself.
                inputState = State.KEYBOARD;
            }
        });
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STATE_HIDDEN is added so the keyboard stays closed while the panel is in use.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                switch (inputState) {
                    case NONE:
                    case KEYBOARD:
                        hideKeyboard();
                        inputState = State.PANEL;
                        // This is a fallback: if no measure pass has shown the panel within 1000
                        // ms, it is shown here.
                        emojiPanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!emojiPanel.isShown()){
                                    emojiPanel.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 1000);
                        break;
                    // A second tap closes the panel and returns to NONE without reopening the
                    // keyboard.
                    case PANEL:
                        inputState = State.NONE;
                        emojiPanel.setVisibility(View.GONE);
                        break;
                }


            }
        });

        //设置初始面板高度
        getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // A height saved by an earlier measure pass is used if one exists; otherwise half the
        // visible frame is used, so a 1600-pixel frame gives 800.
        int defaultHeight = AppUtil.instance.getIntPref("softKeyBoardHeight", visibleFrame.height()/2);
        emojiPanel.getLayoutParams().height = defaultHeight;
        emojiPanel.setVisibility(View.GONE);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // setFilters replaces any filters from the layout, leaving the length filter as the only
        // one.
        LengthFilter lengthFilter = new LengthFilter(maxLength);
        InputFilter[] filters = {lengthFilter};
        editText.setFilters(filters);
        updateHint();
        // Only "post_detail" gets the comment label; every other type gets the send label.
        if("post_detail".equals(replyType)){
            sendButton.setText("评论");
        }else{
            sendButton.setText("发送");
        }
    }

    public void updateHint() {
        // A nickname takes precedence as an "@name" hint; initial content is used only when there
        // is no nickname, and it is set as real text rather than a hint.
        if(!TextUtils.isEmpty(replyTo.getNickname())){
            editText.setHint("@"+replyTo.getNickname());
        }else if(TextUtils.isEmpty(initialContent)){
            editText.setHint("说点什么...");
        }else {
            editText.setText(initialContent);
        }
    }

    /**
     * Built with no looper argument, so it runs on the thread that creates the fragment. Code 1
     * carries the new Comment, -1 an error message, and 2 a photo description.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                // A null result on code 1 shows no toast and leaves the dialog open.
                if(msg.obj!=null){
                    resultComment = (Comment) msg.obj;
                    if(!TextUtils.isEmpty(replyTo.getId())){
                        ArrayList<Comment> replyList = new ArrayList<>();
                        replyList.add(replyTo);
                        resultComment.setComments(replyList);
                    }
                    if("post_detail".equals(replyType)){
                        //首页单个帖子的回复
                        AppUtil.instance.showToastObject("评论成功");
                    }else {
                        //帖子中的单条评论的回复
                        AppUtil.instance.showToastObject("回复成功");
                    }
                    // The text is cleared and the persisted "update" flag is set only on this
                    // success path.
                    editText.setText("");
                    AppUtil.instance.saveBoolean("update",true);
                    dismiss();
                }
            }else if(msg.what==-1){
                AppUtil.instance.showToastObject(msg.obj.toString());
            }else if(msg.what==2){
                //相册图片描述的提交结果
                if("photo_remark".equals(replyType)){
                    // The description reaches the host only for "photo_remark", and the cast
                    // requires the host to be PicViewerActivity; the dialog closes either way.
                    String content = msg.obj.toString();
                    PicViewerActivity activity = (PicViewerActivity) getActivity();
                    if(activity!=null){
                        activity.updateDescription(content);
                    }
                }

                dismiss();
            }
        }
    };
    private List<LeafEmojiGroupModel> emojiGroups;
    private LeafEmojiMenu emojiMenu;

    public void submit() {
        String content = editText.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            AppUtil.instance.showToastObject("请输入内容");
            return;
        }
        // A post id takes precedence over replyType. With no post id and any other type, nothing
        // happens and the dialog stays open.
        if(!TextUtils.isEmpty(replyTo.getPostId())){
            //post reply
            submitPostComment(content);
        }else if(replyType.equals("impress_caption")){
            //impress caption
            submitImpressCaption(content);
        }else if(replyType.equals("photo_remark")){
            //photo remark
            submitPhotoRemark(content);
        }
    }

    /**
     * Makes no network call: the caption goes straight to the host, which the cast requires to be
     * ImpressEditActivity.
     */
    public void submitImpressCaption(String content) {
        ImpressEditActivity activity = (ImpressEditActivity) getActivity();
        if(activity!=null){
            activity.updateCaption(content);
        }
        dismiss();
    }

    public void submitPhotoRemark(String content) {
        if(sending){
            sending = false;
            // The description goes to the handler before the request starts, so the viewer updates
            // and the dialog closes whatever the request returns; the callbacks only reset
            // sending.
            AppUtil.instance.sendHandlerMessage(handler, content, 2);
            try {
                PhotoApi.INSTANCE.modifyPhoto(replyTo.getPhotoId(), replyTo.getAlbumId(), content, new CallbackListener() {
                    @Override
                    public void onSuccess(Object obj, String key) {
                        sending = true;
                    }

                    @Override
                    public void onError(String s, int code) {
                        sending = true;
                    }
                });
            } catch (Exception e) {
                sending = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the post id, the text and replyTo's id as the reply target. Success and error go to
     * the handler as codes 1 and -1, because the callbacks update views.
     */
    private void submitPostComment(String content) {
        if(sending){
            sending = false;
            try {
                CommunityApi.INSTANCE.submitComment(replyTo.getPostId(), content, replyTo.getId(), new CallbackListener() {
                    @Override
                    public void onSuccess(Object obj, String key) {
                        sending = true;
                        AppUtil.instance.sendHandlerMessage(handler, obj, 1);
                    }

                    @Override
                    public void onError(String s, int code) {
                        sending = true;
                        AppUtil.instance.sendHandlerMessage(handler, s, -1);
                    }
                });
            } catch (Exception e) {
                sending = true;
                e.printStackTrace();
            }
        }

    }



    public void setupEmojiMenu() {
        // The emoji menu appears only when replying on a post; otherwise the face button is hidden
        // and the field is prefilled with replyTo's content for editing.
        if(!TextUtils.isEmpty(replyTo.getPostId())){
            faceButton.setVisibility(View.VISIBLE);
            // The menu and its groups are built once, but the listener is set and the menu is
            // added to the panel on every call.
            if(emojiMenu==null){
                emojiMenu = (LeafEmojiMenu) LayoutInflater.from(hostContext).inflate(R.layout.leaf_emoji_menu, null);
                if(emojiGroups==null){
                    emojiGroups = new ArrayList<>();
                    // A single group is built from the default emoji data, with the
                    // refresh_loading_flower drawable as its image.
                    emojiGroups.add(new LeafEmojiGroupModel(R.drawable.refresh_loading_flower, Arrays.asList(LeafDefaultEmojiconDatas.getData())));
                }
                emojiMenu.init(emojiGroups);
            }
            emojiMenu.setListener(new LeafEmojiMenuBase.LeafEmojiMenuListener() {
                @Override
                public void onExpressionClicked(LeafEmojiModel emoji) {
                    // Big expressions are ignored; any other emoji with text is appended as smiley
                    // text at the end.
                    if (emoji.getType() != LeafEmojiModel.Type.BIG_EXPRESSION) {
                        if (emoji.getEmojiText() != null) {
                            editText.append(LeafEmojiUtils.getSmiledText(hostContext, emoji.getEmojiText()));
                        }
                    }
                }

                @Override
                public void onDeleteImageClicked() {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        KeyEvent event;
                        // A DEL key event with action 0 (down) is sent to the field, so the
                        // field's normal key handling removes the text before the cursor.
                        event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        editText.dispatchKeyEvent(event);
                    }
                }
            });
            emojiPanel.addView(emojiMenu);
        }else{
            faceButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
            // A 30-pixel left margin fills the space left by the hidden face button.
            params.leftMargin = 30;
            editText.setLayoutParams(params);

            editText.setText(replyTo.getContent());
            try{
                // The catch covers a cursor position past the end of the text that the field
                // actually holds.
                editText.setSelection(replyTo.getContent().length());
            }catch (IndexOutOfBoundsException ee){
                ee.printStackTrace();
            }
        }
    }


    /**
     * Used by the touch mask and the face button; dismiss closes the keyboard through
     * hideSoftInput instead.
     */
    public void hideKeyboard(){
        InputTool.instance.closeKeyboard(editText);
    }
}
