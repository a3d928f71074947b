/*
 * Shows the other user's guess entries as a horizontally paged stack of GuessItemFragment cards,
 * loaded ten at a time from GuessApi. Pull-to-refresh, which setup triggers once, reloads page 1.
 * loadMore requests the next page in two cases: the pager goes idle after a drag that did not
 * settle, or onAnswered queues it after the last card. A successful response builds cards into
 * fragments, reads the total count and posts message 1; handleMessage2 then runs updateAdapter to
 * replace or append cards, update hasMore and switch the empty view. Cards report each answer
 * through onAnswered, which moves on, queues a load or shows the finished view.
 */
package com.elmetro.ring.activity.guessmind.fragment;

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

public class AnswerFragment extends MyBaseFragment {

    /**
     * Message code for the delayed loadMore that onAnswered posts; onPageSelected removes pending
     * ones, so selecting another page cancels that load.
     */
    public static final int AUTO_SCROLL_WHAT = 2;
    PtrNormalFrameLayout refreshLayout;
    RelativeLayout baseLayout;
    AutoScrollViewPager viewPager;
    TextView tipsTextView;
    /**
     * Set by the first successful response; before that a failure shows the error view in
     * baseLayout, after it only a toast.
     */
    boolean loaded = false;
    /**
     * Last page index reported by onPageSelected; the scroll-state listener skips loadMore while
     * it is 0.
     */
    int currentPage = 0;
    /**
     * Adapter position of the first card from the latest response; updateAdapter moves the pager
     * there after appending.
     */
    int firstNewPosition = 0;
    /**
     * One-based page that requestData asks for; loadMore raises it before the request and a failed
     * later page lowers it again.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Total item count parsed from the first extra string of a response; together with pageSize it
     * decides hasMore.
     */
    private int totalCount = 0;
    private ContentFragmentAdapter adapter;
    /**
     * Holds only the cards built from the latest response; updateAdapter either appends them or
     * replaces the adapter's list with them.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public ContentFragmentAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ContentFragmentAdapter adapter) {
        this.adapter = adapter;
    }

    public static AnswerFragment newInstance(int position) {
        AnswerFragment f = new AnswerFragment();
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
        // The views found here are used by setupViews, which runs later in onActivityCreated.
        View view = inflater.inflate(R.layout.guess_mind_fragment_answer, null);
        refreshLayout = (PtrNormalFrameLayout) view.findViewById(R.id.refreshLayout);
        baseLayout = (RelativeLayout) view.findViewById(com.dratadex.drz.R.id.base_layout);
        viewPager = (AutoScrollViewPager) view.findViewById(R.id.myViewPager);
        tipsTextView = (TextView) view.findViewById(R.id.tipsTextView);
        return view;
    }

    private void setupViews() {

        tipsTextView.setText("Ta的心思要你猜猜猜");

        refreshLayout.disableWhenHorizontalMove(true);

        //填充ViewPager的数据适配器
        adapter = new ContentFragmentAdapter(getChildFragmentManager(), fragments);
        // Keeps up to three pages on each side of the current one attached; auto-scroll uses a
        // 2500 ms interval and no wrap-around.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new HorStackTransformer(getActivity(), 10, 10));
        viewPager.setAdapter(adapter);
        viewPager.setCycle(false);
        viewPager.setInterval(2500);
        viewPager.setAutoScrollDurationFactor(6.0);
        viewPager.setStopScrollWhenTouch(true);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // False after a settle, so the following idle state only resets it instead of loading
            // more.
            boolean autoScrollAllowed = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                viewPager.stopAutoScroll();
                // Drops a loadMore that onAnswered queued for the last card, so moving to another
                // page cancels it.
                handler.removeMessages(AUTO_SCROLL_WHAT);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A normal swipe goes dragging, settling, idle: settling clears the flag and the
                // idle then only sets it again. A drag that ends without settling goes dragging
                // then idle with the flag still true, so loadMore runs unless the current page is
                // 0.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    autoScrollAllowed = false;
                } else if (state == ViewPager.SCROLL_STATE_IDLE && autoScrollAllowed) {
                    if (currentPage != 0) {
                        loadMore();
                    }
                } else {
                    autoScrollAllowed = true;
                }

            }
        });
        // Each pull-to-refresh restarts from page 1.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }
        });

        // Starts the first load by triggering the refresh handler 100 ms after setup.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 100);

    }

    private void refreshData() {
        // Resetting to page 1 makes the response replace the cards instead of appending them.
        pageIndex = 1;
        requestData();
    }

    public void requestData() {
        String userId1 = UserUtil.INSTANCE.getOtherUserId();
        // Requests the other user's entries for pageIndex; both callbacks read pageIndex when the
        // response arrives to tell a refresh from a later page.
        GuessApi.INSTANCE.getGuessMindList(0, userId1, String.valueOf(pageIndex), String.valueOf(pageSize), new CallbackMoreMsgListener() {
            @Override
            public void onMoreMessage(Object data, String... list) {
                // On the first success the tips are shown and any empty or error view is removed.
                if (!loaded) {
                    tipsTextView.setVisibility(View.VISIBLE);
                    DringUtil.INSTANCE.removeEmptyView(getActivity(), baseLayout);
                }
                loaded = true;

                if (data != null) {
                    // Copies the response list before turning each entry into a card.
                    List<GuessMind> list2 = new ArrayList<>((List<GuessMind>) data);
                    fragments = new ArrayList<>();


                    // Page 1 starts at 0. Later pages continue from the current count: with 10
                    // cards shown, the new page's cards get 10 to 19.
                    firstNewPosition = pageIndex == 1 ? 0 : adapter.getCount();
                    int index = firstNewPosition;
                    for (int i = 0; i < list2.size(); i++) {
                        GuessItemFragment item = GuessItemFragment.newInstance("answerFragment", index, list2.get(i));
                        fragments.add(item);
                        index++;
                    }

                    // The first extra string holds the total count; an empty value keeps the
                    // previous totalCount.
                    String itemCount = list[0];

                    if (!TextUtils.isEmpty(itemCount))
                        totalCount = Integer.valueOf(itemCount);

                    // Hands the built cards over as message 1, which handleMessage2 passes to
                    // updateAdapter.
                    AppUtil.INSTANCE.sendHandlerMessage(handler, "success", 1);


                }
            }

            @Override
            public void onMessage(String message) {

                // A failed page 1 only ends the pull-to-refresh animation.
                if (pageIndex == 1) {
                    refreshLayout.refreshComplete();
                } else {
                    // A failed later page is requested again by the next loadMore.
                    pageIndex--;
                    adapter.setLoading(false);
                }
                // Before any success the whole area shows the error view; afterwards the cards
                // stay and a toast reports the message.
                if (loaded == false) {
                    tipsTextView.setVisibility(View.INVISIBLE);
                    DringUtil.INSTANCE.showAccessErrorView(getActivity(), baseLayout, message);
                } else {
                    AppUtil.INSTANCE.showToastObject(message);

                }

                // Closes the dialog that loadMore opened.
                dismissLoading();
            }
        });
    }

    private void loadMore() {
        // The loading flag keeps a second request from starting before updateAdapter or a failed
        // load clears it.
        if (adapter.hasMore() && !adapter.isLoading()) {
            adapter.setLoading(true);
            // Raised before the request so requestData asks for the next page and updateAdapter
            // appends instead of replacing.
            pageIndex++;
            showLoadingDialog("加载中");
            requestData();
        }
    }

    @Override
    public void handleMessage2(Message msg) {

        // Message 1 comes from a successful response; AUTO_SCROLL_WHAT comes from onAnswered after
        // the last card.
        switch (msg.what) {
            case 1:
                updateAdapter();
                break;
            case AUTO_SCROLL_WHAT:
                loadMore();
                break;
            default:
                break;
        }
    }

    private void updateEmptyState() {
        // Decides the empty view from what the adapter holds after updateAdapter.
        if (adapter.getCount() == 0) {
            tipsTextView.setVisibility(View.INVISIBLE);
            DringUtil.INSTANCE.showEmptyView(getActivity(), baseLayout, "快去邀请Ta出题吧~", R.drawable.empty_guess);
        } else {
            tipsTextView.setVisibility(View.VISIBLE);
            DringUtil.INSTANCE.removeEmptyView(getActivity(), baseLayout);
        }
    }

    public void showFinishedState() {
        // Clearing the list and setting the adapter again makes the pager drop all cards before
        // the finished view appears.
        adapter.setFragments(new ArrayList<Fragment>());
        viewPager.setAdapter(adapter);
        tipsTextView.setVisibility(View.INVISIBLE);
        DringUtil.INSTANCE.showEmptyView(getActivity(), baseLayout, "今天的问题已经回答完毕了哦~\n明天再来吧~", R.drawable.empty_guess);
    }

    private void updateAdapter() {

        // Later pages are appended and the pager jumps to the first new card; page 1 replaces the
        // list and resets the adapter.
        if (pageIndex != 1) {
            adapter.addFragments(fragments);
            viewPager.setCurrentItem(firstNewPosition);
            AppUtil.INSTANCE.showToastObject("已为您加载更多");

            dismissLoading();
        } else {
            adapter.setFragments(fragments);
            viewPager.setAdapter(adapter);
        }

        if (pageIndex == 1)
            refreshLayout.refreshComplete();


        // Example: with pageSize 10 and totalCount 25, page 2 gives 20 < 25, so more remain; page
        // 3 gives 30 >= 25, which ends paging.
        if (pageIndex * pageSize < totalCount) {
            adapter.setHasMore(true);
        } else {

            adapter.setHasMore(false);
        }

        // Clears the flag that loadMore set, so the next page can load.
        adapter.setLoading(false);
        updateEmptyState();
    }

    /**
     * Called by a GuessItemFragment after its card is answered, with that card's position.
     */
    public void onAnswered(final int position) {
        // When every card is answered and no pages remain, the finished view replaces the cards
        // after 2500 ms.
        if (isAllAnswered()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFinishedState();
                }
            }, 2500);
        } else {
            // On the last card, loadMore runs after 2000 ms through AUTO_SCROLL_WHAT; on any other
            // card the pager moves to the next one.
            if (adapter.getCount() - 1 == position) {
                handler.sendEmptyMessageDelayed(AUTO_SCROLL_WHAT, 2000);
            } else
                viewPager.scrollToNext();
        }
    }

    /**
     * True only if no further page is expected, the adapter holds at least one card and every card
     * reports isShowAnswer; each fragment in the adapter is cast to GuessItemFragment.
     */
    public boolean isAllAnswered() {
        boolean result = false;

        if (!adapter.hasMore()) {
            List<Fragment> fragmentList = adapter.getFragments();

            for (int i = 0; i < fragmentList.size(); i++) {
                GuessItemFragment mind = (GuessItemFragment) fragmentList.get(i);
                if (!mind.isShowAnswer())
                    return result;
            }
            // an empty list does not count as answered
            result = fragmentList.size() > 0;

        }

        return result;
    }
}
