/*
 * Wraps a location chat message. One constructor adopts a received message; the other builds an
 * outgoing one holding a single location element with description, longitude and latitude.
 * showMessage renders a fixed-size card inside the bubble showing the descriptions and makes the
 * bubble open a map screen through an intent. getSummary gives the same description text. The
 * locationElem field links the two halves of showMessage: the element loop sets it and the click
 * handler reads it later.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetro.ring.DringApplication;
import com.elmetro.ring.util.AppUtil;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMLocationElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.R;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

public class LocationMessage extends Message {
    public LocationMessage(TIMMessage message){
        this.message = message;

    }
    /**
     * Builds a new outgoing message with exactly one location element, passing the given values
     * straight to the SDK element.
     */
    public LocationMessage(String desc, Double longitude, Double latitude){
        message = new TIMMessage();
        TIMLocationElem elem = new TIMLocationElem();
        elem.setDesc(desc);
        elem.setLongitude(longitude);
        elem.setLatitude(latitude);
        message.addElement(elem);

    }

    /**
     * Holds the last location element found during the most recent showMessage; it is null until
     * then, and the click handler does nothing while it is null.
     */
    private TIMLocationElem locationElem;

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);

        // A true result from checkRevoke ends rendering here, before any card or click listener is
        // added.
        if (checkRevoke(viewHolder)) return;

        LinearLayout locationLayout = new LinearLayout(context);
        // The card is 140 by 90 dp, converted to pixels for the layout params.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtil.INSTANCE.dpToPx(140.0F),AppUtil.INSTANCE.dpToPx(90.0F));
        locationLayout.setLayoutParams(layoutParams);
        locationLayout.setBackgroundResource(R.drawable.bg_location_msg);
        locationLayout.setGravity(Gravity.BOTTOM);
        // The label is built with the application context and limited to one line of 12 sp white
        // text.
        TextView textView = new TextView(DringApplication.Companion.getContext().getAppContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        textView.setTextColor(DringApplication.Companion.getContext().getAppContext().getResources().getColor(R.color.white));
        textView.setMaxLines(1);


        StringBuilder stringBuilder = new StringBuilder();
        // Every location element's description is appended with no separator, and each match
        // overwrites locationElem, so a message with two location elements shows both descriptions
        // but opens the map for the second.
        for (int j = 0; j < message.getElementCount(); ++j) {
            TIMElem elem1 = message.getElement(j);
            TIMElemType elemType = elem1.getType();

            switch (elemType) {
                case Location:
                    locationElem = (TIMLocationElem) message.getElement(j);
                    stringBuilder.append(locationElem.getDesc());
                    break;
            }
        }
        textView.setText(stringBuilder.toString());
        locationLayout.addView(textView);
        // The card is added first, then the click listener goes on the bubble itself, so tapping
        // anywhere on the bubble opens the map.
        getBubbleView(viewHolder).addView(locationLayout);
        getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (null != locationElem) {
                    // The target screen is addressed by action string; coordinates are sent as
                    // strings, time as an empty string, and type records whether this side sent
                    // the message.
                    Intent intent = new Intent("com.elmetro.ring.activity.diary.MapLocationShowActivity");
                    intent.putExtra("lat",locationElem.getLatitude()+"");
                    intent.putExtra("lng",locationElem.getLongitude()+"");
                    intent.putExtra("address",locationElem.getDesc());
                    intent.putExtra("time","");
                    if(isSelf()){
                        intent.putExtra("type","send");
                    }else{
                        intent.putExtra("type","receive");
                    }
                    context.startActivity(intent);
                }
            }
        });
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        // A non-null revoke summary is returned in place of the description text.
        String summary = getRevokeSummary();
        if (null != summary) return summary;

        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < message.getElementCount(); ++j) {
            TIMElem elem = message.getElement(j);
            TIMElemType elemType = elem.getType();

            switch (elemType) {
                case Location:
                    // Same concatenation as showMessage: descriptions of all location elements, no
                    // separators, empty if there are none.
                    stringBuilder.append(((TIMLocationElem)message.getElement(j)).getDesc());
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Nothing is persisted for location messages.
     */
    @Override
    public void save() {

    }
}
