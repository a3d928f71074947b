/*
 * Shows one GuessMind card: its title, and its options in a vertical RecyclerView through
 * GuessAdapter. Position, mind and source arrive in the arguments. onActivityCreated first
 * restores showAnswer and selectedId from a state bundle that saveState keeps in those same
 * arguments, then builds the views. Choosing an option records the choice, tells the parent
 * AnswerFragment or AskFragment through onAnswered, then sends either submitAnswer or submitGuess
 * to GuessApi. saveState runs on both onDestroyView and onSaveInstanceState, so a rebuilt card
 * shows its earlier choice.
 */
package com.elmetro.ring.activity.guessmind.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.guessmind.GuessMindActivity;
import com.elmetro.ring.activity.guessmind.adapter.GuessAdapter;
import com.elmetro.ring.api.GuessApi;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.model.GuessOption;
import com.elmetro.ring.model.MyGuessMind;
import com.elmetro.ring.okhttp.CallbackListener;
import com.elmetro.ring.okhttp.CallbackMoreMsgListener;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.UserUtil;
import com.google.gson.Gson;
import com.tencent.qcloud.timchat.model.CustomMessage;

import java.util.ArrayList;
import java.util.List;

public class GuessItemFragment extends MyBaseFragment {

    RecyclerView recyclerView;
    GuessAdapter guessAdapter;
    TextView title;
    TextView emptyTipView;
    /**
     * State bundle stored inside the arguments so the choice survives the loss of this card's
     * view.
     */
    Bundle savedState;
    /**
     * Replaced from the arguments in onActivityCreated; the default empty object covers calls made
     * before that.
     */
    GuessMind mind = new GuessMind();
    /**
     * Either answerFragment or askFragment; it picks the parent type and which submission runs on
     * a choice.
     */
    String fromWhere = "";
    /**
     * This card's index in its parent pager, passed back to onAnswered.
     */
    int position = 0;
    private ArrayList<GuessOption> options = new ArrayList<>();
    /**
     * Set once an option is accepted; AnswerFragment.isAllAnswered reads it to decide whether all
     * cards are done.
     */
    private boolean showAnswer = false;
    /**
     * Id of the chosen option, handed back to GuessAdapter when the view is rebuilt.
     */
    private String selectedId = "";

    public boolean isShowAnswer() {
        return showAnswer;
    }

    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    /**
     * All data travels in the arguments, which the fragment keeps across recreation; saveState
     * adds its state bundle to the same arguments.
     */
    public static GuessItemFragment newInstance(String fromWhere, int position, GuessMind mind) {
        GuessItemFragment f = new GuessItemFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("guessMind", mind);
        args.putString("fromWhere", fromWhere);
        f.setArguments(args);
        return f;
    }

    public GuessMind getMind() {
        return mind;
    }

    public void setMind(GuessMind mind) {
        this.mind = mind;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring first fills showAnswer and selectedId before setupViews hands them to
        // GuessAdapter.
        if (!restoreSavedState()) {
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            mind = bundle.getParcelable("guessMind");
            options = (ArrayList<GuessOption>) mind.getOptions();
            fromWhere = bundle.getString("fromWhere");
            position = bundle.getInt("position");
        }
        setupViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guess_mind_answer_item, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        title = (TextView) view.findViewById(R.id.title);
        emptyTipView = (TextView) view.findViewById(R.id.tv_empty_list);
        return view;
    }

    public void setupViews() {
        title.setText(mind.getTitle());

        // An empty option list shows the empty-list tip; the list is still set up.
        if (options.size() == 0)
            emptyTipView.setVisibility(View.VISIBLE);


        //set and create layout manager and adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter gets the saved selection and answered flag, so a rebuilt card shows the
        // earlier choice.
        guessAdapter = new GuessAdapter(getActivity(), options);
        guessAdapter.setGuessMind(mind);
        guessAdapter.setSelectedOptionId(selectedId);
        guessAdapter.setAnswered(showAnswer);

        // Both known sources use single choice; any other value leaves the adapter's default.
        if (fromWhere.equals("answerFragment")) {
            guessAdapter.setSingleChoice(true);
        } else if (fromWhere.equals("askFragment")) {
            guessAdapter.setSingleChoice(true);
        }


        guessAdapter.setCheckBoxListener(new GuessAdapter.CheckBoxListener() {
            @Override
            public void onOptionChecked(GuessOption option, int position) {
                // The adapter's selected id, not the callback arguments, decides whether a choice
                // was made.
                String str = guessAdapter.getSelectedOptionId();


                // An empty id shows an error toast, and nothing is stored or sent.
                if (TextUtils.isEmpty(str))
                    AppUtil.INSTANCE.showToastObject("选择有误");

                else {
                    // showAnswer is set before the parent is told, so isAllAnswered already counts
                    // this card.
                    showAnswer = guessAdapter.isAnswered();
                    selectedId = str;
                    if (fromWhere.equals("answerFragment")) {
                        // Without a parent fragment, the answer is still submitted.
                        AnswerFragment fragment = (AnswerFragment) getParentFragment();
                        // The callback's own position parameter shadows the field, so the card
                        // index is read through GuessItemFragment.this.
                        if (fragment != null)
                            fragment.onAnswered(GuessItemFragment.this.position);

                        // Sends the chosen option id as this card's answer.
                        submitAnswer(mind, selectedId);

                    } else if (fromWhere.equals("askFragment")) {
                        AskFragment fragment = (AskFragment) getParentFragment();
                        if (fragment != null)
                            fragment.onAnswered(GuessItemFragment.this.position);

                        // The answer is the option's 1-based number, as buildOptionsJson numbers them.
                        submitGuess(mind, String.valueOf(position + 1));
                    }
                }

            }
        });

        recyclerView.setAdapter(guessAdapter);
    }


    /**
     * Returns an empty string unless there are exactly three options. Otherwise it returns a Gson
     * list that numbers them 1 to 3 with their titles: options A, B, C become (1, A), (2, B), (3,
     * C).
     */
    public String buildOptionsJson() {

        String optionsJson = "";
        if (options.size() != 3) {
            optionsJson = "";
        } else {
            List<MyGuessMind> myGuessMinds = new ArrayList<>();
            myGuessMinds.add(new MyGuessMind("1", options.get(0).getTitle()));
            myGuessMinds.add(new MyGuessMind("2", options.get(1).getTitle()));
            myGuessMinds.add(new MyGuessMind("3", options.get(2).getTitle()));
            Gson gson = new Gson();
            optionsJson = gson.toJson(myGuessMinds);
        }
        return optionsJson;

    }

    @Override
    public void handleMessage2(Message msg) {


    }

    public void submitAnswer(GuessMind mind, String answer) {
        // The flag is saved before the request and again on success, so it is set even when the
        // request fails.
        AppUtil.INSTANCE.saveBoolean("guess_answer_over_update", true);


        GuessApi.INSTANCE.submitAnswer(mind.getId(), answer, new CallbackListener() {
            @Override
            public void onSuccess(Object object, String list) {
                AppUtil.INSTANCE.saveBoolean("guess_answer_over_update", true);
                // After a success, a GUESS_NOTIFY custom message is handled through UserUtil.
                UserUtil.INSTANCE.handleCustomMessage(CustomMessage.Type.GUESS_NOTIFY);
            }

            @Override
            public void onError(String message, int code) {
                // On error only a toast shows; showAnswer and selectedId keep the choice.
                AppUtil.INSTANCE.showToastObject(message);
            }
        });


    }


    /**
     * link is the chosen option's 1-based number; either callback closes the dialog opened here.
     */
    public void submitGuess(GuessMind mind, String link) {

        showLoadingDialog("请稍候");
        String optionsJson = buildOptionsJson();


        GuessApi.INSTANCE.addGuessMindNew(mind, link, optionsJson, new CallbackMoreMsgListener() {
            @Override
            public void onMoreMessage(Object object, String... list) {
                dismissLoading();
                AppUtil.INSTANCE.showToastObject("添加猜心思成功");

                // The third extra string is the status; 1 switches the parent AskFragment to its
                // submitted view, and an empty string leaves the status at -1.
                String str = list[2];
                int status = -1;
                if (!TextUtils.isEmpty(str))
                    status = Integer.valueOf(str);


                if (status == 1) {
                    AskFragment fragment = (AskFragment) getParentFragment();
                    if (fragment != null)
                        fragment.showSubmittedMessage();
                }

                UserUtil.INSTANCE.handleCustomMessage(CustomMessage.Type.GUESS_NOTIFY);

            }


            @Override
            public void onMessage(String message) {
                dismissLoading();
                AppUtil.INSTANCE.showToastObject(message);


            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saving here too keeps the choice when the pager destroys this card's view while the
        // fragment itself lives on.
        saveState();
    }


    private void saveState() { /* called either from onDestroyView() or onSaveInstanceState() */
        // createState always returns a bundle, so the state is always written into the arguments.
        savedState = createState();

        if (savedState != null) {
            Bundle bundle = getArguments();


            // getArguments is non-null for cards made by newInstance.
            bundle.putBundle("internalSavedViewState8954201239547", savedState);
        }
    }

    private boolean restoreSavedState() {
        Bundle bundle = getArguments();

        // The key matches saveState; a missing bundle means a fresh card, and the method returns
        // false.
        savedState = bundle.getBundle("internalSavedViewState8954201239547");

        if (savedState != null) {
            readSavedState();
            return true;
        }
        return false;
    }

    private void readSavedState() {
        if (savedState != null) {
            // The keys match createState.
            showAnswer = savedState.getBoolean("iwantToShowAnswer");
            selectedId = savedState.getString("selectId");
        }
    }

    /**
     * Captures only the answered flag and the selected id; the title and options come from the
     * arguments.
     */
    private Bundle createState() {
        Bundle state = new Bundle();
        state.putBoolean("iwantToShowAnswer", showAnswer);
        state.putString("selectId", selectedId);

        return state;
    }

}
