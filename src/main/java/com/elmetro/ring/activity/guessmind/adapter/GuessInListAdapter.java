/*
 * Shows the options of one guess record as a read-only list and marks the correct option with an
 * icon. It reads the correct id from the GuessMind passed to setGuessMind, so that must be set
 * before the first bind. MindAdapter does this when it nests the list inside an expanded record.
 * Rows differ otherwise only in their divider and background, which depend on position.
 */
package com.elmetro.ring.activity.guessmind.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.adapter.BaseAdapter;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.model.GuessOption;

import java.util.ArrayList;
import java.util.List;

public class GuessInListAdapter extends BaseAdapter {

    List<GuessOption> options;
    Context context;
    /**
     * Null until setGuessMind is called; binding before then fails at getCorrectOptionId.
     */
    GuessMind guessMind;

    public GuessInListAdapter(Context context, ArrayList<GuessOption> optionList) {
        super(context, optionList);
        this.options = optionList;
        this.context = context;
    }

    public List<GuessOption> getOptionList() {
        return (List<GuessOption>) getItems();
    }

    public GuessOption getOption(int position) {
        return getOptionList().get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
                                                          int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.guess_in_list_item, parent, false);
        return new ContentViewHolder(v);
    }

    public GuessMind getGuessMind() {
        return guessMind;
    }

    public void setGuessMind(GuessMind guessMind) {
        this.guessMind = guessMind;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
                                     final int position) {
        final ContentViewHolder contentHolder = (ContentViewHolder) holder;
        final GuessOption option = getOption(position);

        contentHolder.titleView.setText(option.getTitle());
        contentHolder.selectView.setText(option.getLetter());

        // The last row gets INVISIBLE so its divider keeps its space but is not drawn; earlier
        // rows show it.
        if(position == this.options.size() - 1){
            contentHolder.lineView.setVisibility(View.INVISIBLE);
        }else{
            contentHolder.lineView.setVisibility(View.VISIBLE);
        }

        // Compares from the option side, so a null correct id only means that no row shows the
        // icon.
        if(option.getId().equals(guessMind.getCorrectOptionId())){
            contentHolder.correctIcon.setVisibility(View.VISIBLE);
        }else{
            contentHolder.correctIcon.setVisibility(View.GONE);
        }

        // The first row uses the bg_triangle drawable and every other row a flat colour. Both
        // branches set a background, so a recycled row never keeps the wrong one.
        if(position == 0){
            contentHolder.backgroundLayout.setBackgroundResource(R.drawable.bg_triangle);
        }else {
            contentHolder.backgroundLayout.setBackgroundColor(this.context.getResources().getColor(R.color.guess_record_in_list_item_color));

        }
    }

    /**
     * Holds the views of one guess_in_list_item row, looked up once when the holder is created.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView selectView;
        public TextView lineView;
        public RelativeLayout backgroundLayout;
        public ImageView correctIcon;

        public ContentViewHolder(View v) {
            super(v);
            backgroundLayout = (RelativeLayout) v.findViewById(R.id.backgroundLayout);
            titleView = (TextView) v.findViewById(R.id.contentTextView);
            correctIcon = (ImageView) v.findViewById(R.id.correctIcon);
            lineView = (TextView) v.findViewById(R.id.lineTextView);
            selectView = (TextView) v.findViewById(R.id.selectTextView);
        }
    }
}
