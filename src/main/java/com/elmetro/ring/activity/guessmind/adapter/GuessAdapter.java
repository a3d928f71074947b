/*
 * Binds the answer options of one guess question into checkbox rows and keeps the choice in
 * selectedOptionId, which is matched against option ids. A tick, from the checkbox or from a tap
 * on the row, records the option and may lock the question as answered. It then schedules a full
 * rebind and tells checkBoxListener. Each bind redraws the checkboxes from selectedOptionId. Once
 * the question is answered, the bind disables them and marks the correct option's row with a heart
 * and a label.
 */
package com.elmetro.ring.activity.guessmind.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.adapter.BaseAdapter;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.model.GuessOption;

import java.util.ArrayList;
import java.util.List;

public class GuessAdapter extends BaseAdapter {

    List<GuessOption> options;
    Context context;
    /**
     * Only in single-choice mode does a tick set answered by itself; otherwise answered has to be
     * set from outside.
     */
    public boolean singleChoice = false;
    /**
     * When true, row taps are ignored, checkboxes are disabled and the correct answer is revealed
     * on the next bind.
     */
    public boolean answered = false;
    GuessMind guessMind = new GuessMind();
    /**
     * Empty means nothing is picked. Every bind compares this with each option id to decide which
     * checkbox shows as ticked.
     */
    String selectedOptionId = "";
    public CheckBoxListener checkBoxListener;
    /**
     * Created along with the adapter, so posted work runs on the looper of the thread that built
     * it.
     */
    Handler handler = new Handler();


    public GuessAdapter(Context context, ArrayList<GuessOption> optionList) {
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
                R.layout.guess_history_item, parent, false);
        return new ContentViewHolder(v);
    }

    public String getSelectedOptionId() {
        return selectedOptionId;
    }

    public void setSelectedOptionId(String selectedOptionId) {
        this.selectedOptionId = selectedOptionId;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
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

        // Hides the divider under the last row only. With four options, position 3 gets INVISIBLE,
        // which keeps its space, and positions 0 to 2 show the divider.
        if(position == this.options.size() - 1){
            contentHolder.lineView.setVisibility(View.INVISIBLE);
        }else{
            contentHolder.lineView.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on each bind so it captures this row's option and position; a
        // recycled holder would otherwise report the row it showed before.
        contentHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    // Ticks after the question is answered are ignored here, so the first pick in
                    // single-choice mode cannot be replaced.
                    if(isAnswered() == false) {
                        selectedOptionId = option.getId();
                        option.setOptionChecked("true");
                        if(isSingleChoice()){
                            setAnswered(true);
                        }
                        // The rebind unticks the previously picked row, because only the row whose
                        // id equals the new selectedOptionId is set checked.
                        refreshList();
                        if(checkBoxListener != null){
                            checkBoxListener.onOptionChecked(option, position);
                        }
                    }
                }else{
                    // Unchecking the selected option clears the selection whether or not the guess
                    // is answered.
                    option.setOptionChecked("false");
                    if(selectedOptionId.equals(option.getId())){
                        selectedOptionId = "";
                    }
                }
            }
        });

        // Tapping anywhere on the row acts like tapping the checkbox, but only until the question
        // is answered.
        contentHolder.optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAnswered() == false) {
                    contentHolder.checkBox.toggle();
                }
            }
        });

        // Re-applies the tick from selectedOptionId because holders are recycled and would
        // otherwise keep another row's checkbox state.
        if(selectedOptionId.equals(option.getId())){
            contentHolder.checkBox.setChecked(true);
        }else{
            contentHolder.checkBox.setChecked(false);
        }

        // Example: the correct option is B and the user picked C. B's row shows the heart with the
        // correct-answer label, C's row hides the heart, and every checkbox is disabled. Had the
        // user picked B, its label would say the pick was right.
        if(isAnswered()){
            contentHolder.checkBox.setEnabled(false);
            if(guessMind.getCorrectOptionId().equals(option.getId())){
                contentHolder.heartLayout.setVisibility(View.VISIBLE);
                if(selectedOptionId.equals(option.getId())){
                    contentHolder.answerView.setText("答对了");
                }else {
                    contentHolder.answerView.setText("正确答案");
                }
            }else {
                contentHolder.heartLayout.setVisibility(View.GONE);
            }
        }else{
            contentHolder.heartLayout.setVisibility(View.GONE);
            contentHolder.checkBox.setEnabled(true);
        }

    }
    /**
     * Defers notifyDataSetChanged to a later message on handler. The checked callback can run
     * while RecyclerView is binding or laying out, and a direct data-change notification at that
     * point is rejected with an exception.
     */
    private void refreshList(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        handler.post(r);
    }

    public CheckBoxListener getCheckBoxListener() {
        return checkBoxListener;
    }

    public void setCheckBoxListener(CheckBoxListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }
    /**
     * Holds the views of one guess_history_item row, looked up once when the holder is created.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView selectView;
        public TextView lineView;
        public RelativeLayout optionLayout;
        public CheckBox checkBox;
        public RelativeLayout heartLayout;
        public TextView answerView;
        public ImageView heartView;

        public ContentViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.contentTextView);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            lineView = (TextView) v.findViewById(R.id.lineTextView);
            optionLayout = (RelativeLayout) v.findViewById(R.id.optionLayout);
            selectView = (TextView) v.findViewById(R.id.selectTextView);
            heartLayout = (RelativeLayout) v.findViewById(R.id.heartLayout);
            heartView = (ImageView) v.findViewById(R.id.heartImageView);
            answerView = (TextView) v.findViewById(R.id.answerTextView);
        }
    }

    /**
     * Called after a row is ticked while the question is unanswered, once the selection and the
     * answered flag have been updated.
     */
    public interface CheckBoxListener{
        void onOptionChecked(GuessOption option, int position);
    }
}
