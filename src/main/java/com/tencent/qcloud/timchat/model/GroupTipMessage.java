/*
 * Turns a group-event message into one line of text and shows it in the row's system message view
 * instead of the left or right panels. getSummary reads the first element as a group-tips element.
 * It builds the text from the tips type, the changed members, the operator or the user list, plus
 * a localized suffix. showMessage only displays that summary.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.view.View;

import com.elmetro.ring.DringApplication;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.R;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.util.Iterator;
import java.util.Map;

/**
 * 群事件提示消息
 */
public class GroupTipMessage extends Message {

    public GroupTipMessage(TIMMessage message){
        this.message = message;
    }
    /**
     * Hides both side panels so only the system text view is visible for this row; the text is
     * recomputed from getSummary on every bind.
     */
    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.systemMessage.setVisibility(View.VISIBLE);
        viewHolder.systemMessage.setText(getSummary());
    }



    @Override
    public String getSummary(){
        // Assumes element 0 is a group-tips element; the cast fails for any other element type.
        TIMGroupTipsElem tips = (TIMGroupTipsElem)message.getElement(0);
        StringBuilder stringBuilder = new StringBuilder();
        // The iterator over changed member info is made up front, but only the Join and
        // ModifyMemberInfo cases walk it.
        Iterator<Map.Entry<String, TIMGroupMemberInfo>> iter = tips.getChangedGroupMemberInfo().entrySet().iterator();
        switch (tips.getTipsType()) {
            case Join:

                // Each member's display name is followed by a space, so a member with name card A
                // and one with an empty card and user id u2 give "A u2 " followed by the join
                // suffix string.
                while (iter.hasNext()){
                    stringBuilder.append(getName(iter.next().getValue()));
                    stringBuilder.append(" ");
                }
                stringBuilder.append(DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_mem_add));
                return stringBuilder.toString();
            case Quit:
                // Quit names only the operator, with the quit suffix appended directly after it.
                stringBuilder.append(tips.getOpUser());
                stringBuilder.append(DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_mem_quit));
                return stringBuilder.toString();
            // Granting and revoking admin share one fixed string with no member names.
            case SetAdmin:
            case CancelAdmin:
                return DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_admin_change);
            case Kick:
                // Only the first entry of the user list is named, so the list must hold at least
                // one entry.
                stringBuilder.append(tips.getUserList().get(0));
                stringBuilder.append(DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_mem_kick));
                return stringBuilder.toString();
            case ModifyGroupInfo:
                return DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_info_change);
            case ModifyMemberInfo:
                while (iter.hasNext()){
                    stringBuilder.append(getName(iter.next().getValue()));
                    stringBuilder.append(" ");
                }
                stringBuilder.append(DringApplication.Companion.getContext().getAppContext().getString(R.string.summary_group_mem_modify));
                return stringBuilder.toString();
        }
        // Any tips type without a case yields an empty summary, which showMessage then displays as
        // empty text.
        return "";
    }

    /**
     * Nothing is persisted for group tips.
     */
    @Override
    public void save() {

    }

    /**
     * 获取用户在群中的昵称，若没有群昵称返回用户id
     */
    private String getName(TIMGroupMemberInfo info){
        // An empty name card falls back to the user id; the card is compared by content, not by
        // reference.
        if (info.getNameCard().equals("")){
            return info.getUser();
        }else{
            return info.getNameCard();
        }
    }
}
