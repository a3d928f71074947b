/*
 * Shows the current user's own guess entries as a stack of GuessItemFragment cards, with a button
 * that opens GuessAskActivity. Each refresh requests page 1 and reads a status from the response.
 * Status 0 builds cards and posts message 1, which handleMessage2 passes to updateAdapter; status
 * 1 replaces everything with a submitted view. The same submitted view appears when the ask screen
 * returns result 100 and when a card's submitGuess reports status 1. Errors show an error view
 * until the first status-0 response and a toast afterwards.
 */
package com.elmetro.ring.activity.guessmind.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmenia.AutoScrollViewPager;
import com.dalmenia.HorStackTransformer;
import com.elmetro.ring.R;
import com.elmetro.ring.activity.guessmind.GuessAskActivity;
import com.elmetro.ring.activity.guessmind.adapter.ContentFragmentAdapter;
import com.elmetro.ring.api.GuessApi;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.okhttp.CallbackMoreMsgListener;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.DringUtil;
import com.elmetro.ring.util.UserUtil;
import com.elmetro.ring.view.PtrNormalFrameLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class AskFragment extends MyBaseFragment {


    PtrNormalFrameLayout refreshLayout;
    RelativeLayout baseLayout;
    AutoScrollViewPager viewPager;
    TextView tipsTextView;
    TextView askButton;
    boolean loaded = false;
    /**
     * Only refreshData sets it, always to 1, so only the first page is requested here.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Not assigned in this class, so it stays 0 and updateAdapter sets hasMore to false.
     */
    private int totalCount = 0;

    /**
     * Parsed from the third extra string of each response; an empty value keeps the previous
     * status.
     */
    private int status = -1;//0 未提交 1 已提交


    private ContentFragmentAdapter adapter;
    /**
     * Cards from the latest response; updateAdapter replaces the adapter's list with them each
     * time.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public static AskFragment newInstance(int position) {
        AskFragment f = new AskFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views found here are used by setupViews in onActivityCreated.
        View view = inflater.inflate(R.layout.guess_mind_fragment_ask, null);
        refreshLayout = (PtrNormalFrameLayout) view.findViewById(R.id.refreshLayout);
        baseLayout = (RelativeLayout) view.findViewById(com.dratadex.drz.R.id.base_layout);

        viewPager = (AutoScrollViewPager) view.findViewById(R.id.myViewPager);
        tipsTextView = (TextView) view.findViewById(R.id.tipsTextView);

        // The view with id customButton becomes the ask button; setTipsVisible shows and hides it
        // together with the tips text.
        askButton = (TextView) view.findViewById(R.id.customButton);

        return view;
    }

    private void setupViews() {

        tipsTextView.setText("每天一道题,让Ta猜一猜");

        refreshLayout.disableWhenHorizontalMove(true);

        //填充ViewPager的数据适配器
        adapter = new ContentFragmentAdapter(getChildFragmentManager(), fragments);
        // Same pager setup as the answer list: up to three pages kept on each side, no
        // wrap-around, 2500 ms auto-scroll interval.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new HorStackTransformer(getActivity(), 10, 10));
        viewPager.setAdapter(adapter);
        viewPager.setCycle(false);
        viewPager.setInterval(2500);
        viewPager.setAutoScrollDurationFactor(6.0);
        viewPager.setStopScrollWhenTouch(true);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Any page selection stops auto-scroll; unlike the answer list, page changes never
                // load more.
                viewPager.stopAutoScroll();

            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });

        // Pull-to-refresh always reloads page 1.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                refreshData();

            }
        });

        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GuessAskActivity with request code 100; onActivityResult shows the
                // submitted view when it returns result 100.
                Intent intent = new Intent(getActivity(), GuessAskActivity.class);
                AppUtil.INSTANCE.openActivityForResultByIntent(getActivity(), intent, 100);
            }
        });

        // Triggers the first refresh 100 ms after setup.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 100);

    }


    /**
     * Empties the pager and shows the submitted empty view. It is called when the ask screen
     * returns 100, on a status-1 list response, and by GuessItemFragment when a submission returns
     * status 1.
     */
    public void showSubmittedMessage() {
        adapter.setFragments(new ArrayList<Fragment>());
        viewPager.setAdapter(adapter);

        setTipsVisible(false);
        DringUtil.INSTANCE.showEmptyView(getActivity(), baseLayout, "已经成功提交了哦~\n明天再来猜吧~", R.drawable.empty_guess);

    }


    /**
     * Tips and ask button are hidden together with INVISIBLE, which keeps their layout space.
     */
    public void setTipsVisible(boolean visit) {
        if (visit) {
            tipsTextView.setVisibility(View.VISIBLE);
            askButton.setVisibility(View.VISIBLE);
        } else {
            tipsTextView.setVisibility(View.INVISIBLE);
            askButton.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshData() {
        pageIndex = 1;
        requestData();
    }

    public void requestData() {
        String userId = UserUtil.INSTANCE.getUserId();
        // Requests the current user's entries for pageIndex, passing 1 as the first argument where
        // the answer list passes 0.
        GuessApi.INSTANCE.getGuessMindList(1, userId, String.valueOf(pageIndex), String.valueOf(pageSize), new CallbackMoreMsgListener() {
            @Override
            public void onMoreMessage(Object data, String... list) {


                if (data != null) {

                    String str = list[2];
                    if (!TextUtils.isEmpty(str))
                        status = Integer.valueOf(str);


                    // Status 0 builds cards from the list, status 1 shows the submitted view, and
                    // any other value changes nothing.
                    if (status == 0) {


                        // loaded is set only on this status-0 path, so a later failure shows a
                        // toast only after cards have been built once.
                        if (!loaded) {
                            setTipsVisible(true);
                            DringUtil.INSTANCE.removeEmptyView(getActivity(), baseLayout);
                        }

                        loaded = true;
                        List<GuessMind> list2 = new ArrayList<>((List<GuessMind>) data);

                        fragments = new ArrayList<>();

                        for (int i = 0; i < list2.size(); i++) {


                            // Each card's position is its index in this response, 0 for the first.
                            GuessItemFragment item = GuessItemFragment.newInstance("askFragment", fragments.size(), list2.get(i));

                            fragments.add(item);


                        }


                        // Posts message 1 so handleMessage2 runs updateAdapter, which also ends
                        // the refresh.
                        AppUtil.INSTANCE.sendHandlerMessage(handler, "success", 1);

                    } else if (status == 1) {

                        // No updateAdapter runs on this path, so the refresh is ended here.
                        if (pageIndex == 1) {

                            refreshLayout.refreshComplete();
                        }
                        showSubmittedMessage();


                    }

                }
            }

            @Override
            public void onMessage(String message) {

                // A failure ends the refresh; before any status-0 success it shows the error view,
                // otherwise a toast.
                if (pageIndex == 1) {
                    refreshLayout.refreshComplete();
                }
                if (loaded == false) {
                    setTipsVisible(false);
                    DringUtil.INSTANCE.showAccessErrorView(getActivity(), baseLayout, message);
                } else {
                    AppUtil.INSTANCE.showToastObject(message);

                }
            }
        });
    }


    @Override
    public void handleMessage2(Message msg) {

        // Only message 1, from a status-0 response, is handled.
        switch (msg.what) {
            case 1:
                updateAdapter();
                break;
            default:
                break;
        }
    }

    private void updateEmptyState() {
        // With no cards, the tips and ask button hide and the empty view shows.
        if (adapter.getCount() == 0) {
            setTipsVisible(false);
            DringUtil.INSTANCE.showEmptyView(getActivity(), baseLayout, "暂无数据~\n明天再来猜吧~", R.drawable.empty_guess);
        } else {
            setTipsVisible(true);
            DringUtil.INSTANCE.removeEmptyView(getActivity(), baseLayout);
        }
    }


    private void updateAdapter() {

        // The adapter's list is replaced on every response, since only page 1 is ever loaded.
        adapter.setFragments(fragments);

        if (viewPager != null) {

            viewPager.setAdapter(adapter);

            if (pageIndex == 1)
                refreshLayout.refreshComplete();


            // With totalCount at 0, 1 * 10 < 0 is false, so hasMore ends false.
            if (pageIndex * pageSize < totalCount) {
                adapter.setHasMore(true);
            } else {

                adapter.setHasMore(false);
            }

            adapter.setLoading(false);
            updateEmptyState();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code and result code 100 together mean a question was submitted from
        // GuessAskActivity.
        if (requestCode == 100 && resultCode == 100)
            showSubmittedMessage();
    }

    /**
     * Called by a GuessItemFragment after an option is chosen; the pager moves to the next card.
     */
    public void onAnswered(int position) {

        viewPager.scrollToNext();
    }
}
