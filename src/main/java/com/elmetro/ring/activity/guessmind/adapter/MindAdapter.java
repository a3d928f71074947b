/*
 * Lists past guess records and lets one of them at a time expand to show its options. A tap
 * toggles selectedId between that record's id and empty, tells onItemClickListener and rebinds
 * every row. Binding shows the nested option list only for the record whose id matches, and builds
 * a new GuessInListAdapter for it. A long press hands the record to onDeleteClickListener. Each
 * row's heart shows whether the stored answer matched the correct option.
 */
package com.elmetro.ring.activity.guessmind.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.adapter.BaseAdapter;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.model.GuessOption;

import java.util.ArrayList;
import java.util.List;

public class MindAdapter extends BaseAdapter {

    public MindAdapter(Context context, List<GuessMind> mindList) {
        super(context, mindList);
    }

    public List<GuessMind> getMindList() {
        return (List<GuessMind>) getItems();
    }

    public GuessMind getMind(int position) {
        return getMindList().get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
                                                          int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.guess_mind_item_with_answer, parent, false);
        return new ContentViewHolder(v);
    }

    /**
     * Holds the views of one guess_mind_item_with_answer row; clickView is the row background that
     * receives taps and long presses.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public View clickView;
        public TextView answerView;
        public RecyclerView optionList;
        public ImageView answerIcon;

        public ContentViewHolder(View v) {
            super(v);
            clickView = v.findViewById(R.id.backgroundLayout);
            titleView = (TextView) v.findViewById(R.id.tv_title);
            answerView = (TextView) v.findViewById(R.id.tv_answer);
            answerIcon = (ImageView) v.findViewById(R.id.iv_answer);
            optionList = (RecyclerView) v.findViewById(R.id.option_list);
        }
    }

    /**
     * Id of the one expanded record, or empty for none; keeping a single id is what allows at most
     * one row to be open.
     */
    String selectedId = "";
    public OnDeleteClickListener onDeleteClickListener;

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
                                     final int position) {
        final ContentViewHolder contentHolder = (ContentViewHolder) holder;
        final GuessMind mind = (GuessMind) items.get(position);

        contentHolder.titleView.setText(mind.getTitle());
        contentHolder.answerView.setText(mind.getAnswerOption());
        contentHolder.clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tapping A sets A, and tapping B then sets B so the rebind collapses A.
                // Tapping B again clears the id to empty and no row is open.
                if(selectedId.equals(mind.getId())){
                    selectedId = "";
                }else {
                    selectedId = mind.getId();
                }
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
                // A full rebind is needed because the row that collapses can be a different row
                // from the one tapped.
                MindAdapter.this.notifyDataSetChanged();
            }
        });

        contentHolder.clickView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onDeleteClickListener != null){
                    // position is the value captured when this row was last bound.
                    onDeleteClickListener.onDelete(mind, position);
                }
                // Returning true consumes the long press, so the click listener above does not
                // also run on release.
                return true;
            }
        });

        // A new nested adapter and layout manager are built each time the expanded row binds, so
        // the list always shows the current record's options with that record as its GuessMind.
        if(this.selectedId.equals(mind.getId())){
            contentHolder.optionList.setVisibility(View.VISIBLE);
            GuessInListAdapter adapter = new GuessInListAdapter(this.context, (ArrayList<GuessOption>) mind.getOptions());
            adapter.setRecyclerView(contentHolder.optionList);
            adapter.setGuessMind(mind);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            contentHolder.optionList.setLayoutManager(layoutManager);
            contentHolder.optionList.setAdapter(adapter);
        }else{
            // GONE frees the list's space, so a collapsed row shrinks back to its title and
            // answer.
            contentHolder.optionList.setVisibility(View.GONE);
        }

        // ic_check_heart appears when the stored answer id equals the correct option id and
        // ic_nocheck_heart otherwise, whether or not the row is expanded.
        if(mind.getCorrectOptionId().equals(mind.getAnswerId())){
            contentHolder.answerIcon.setImageResource(R.drawable.ic_check_heart);
        }else {
            contentHolder.answerIcon.setImageResource(R.drawable.ic_nocheck_heart);
        }

    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public interface OnDeleteClickListener{
        void onDelete(GuessMind mind, int pos);
    }

}
