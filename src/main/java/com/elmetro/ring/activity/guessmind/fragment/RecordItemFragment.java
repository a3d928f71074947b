/*
 * Shows one paged list of guess records with pull-to-refresh, loading more on scroll, deletion and
 * a status line in the parent RecordFragment's tab. Position 0 loads records for the current user
 * id and allows deletion, while position 1 loads records for the other user id. Network callbacks
 * store the page's items, total count and correct rate in fields, then post message 1 on the base
 * handler. handleMessage2 then runs refreshList, which merges the items, sets the paging flags,
 * updates the tab status and shows or hides the empty view. Paging starts at 1: a refresh resets
 * it, loadMore increments it, and a failed later page rolls it back.
 */
package com.elmetro.ring.activity.guessmind.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.adapter.BaseAdapter;
import com.elmetro.ring.activity.guessmind.GuessMindActivity;
import com.elmetro.ring.activity.guessmind.adapter.MindAdapter;
import com.elmetro.ring.api.GuessApi;
import com.elmetro.ring.model.GuessMind;
import com.elmetro.ring.okhttp.CallbackListener;
import com.elmetro.ring.okhttp.CallbackMoreMsgListener;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.util.DringUtil;
import com.elmetro.ring.util.UserUtil;
import com.elmetro.ring.view.ContextMenuPopu;
import com.elmetro.ring.view.PtrNormalFrameLayout;
import com.elmetro.ring.view.listener.RecyclerOnScrollListener;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class RecordItemFragment extends MyBaseFragment {
    RecyclerView recyclerView;
    PtrNormalFrameLayout refreshLayout;
    RelativeLayout baseLayout;

    LinearLayoutManager layoutManager;

    private MindAdapter adapter;
    private List<GuessMind> mindList;

    /**
     * When false, load errors replace the layout with an error view; when true they only show a
     * toast.
     */
    boolean silentLoad = false;
    private int page = 1;
    private int pageSize = 10;
    /**
     * Set from the first extra response item; drives load-more and the tab status.
     */
    private int totalCount = 0;
    private int position = 0;
    private String correctRate = "";

    /**
     * Shared with RecyclerViewListener: set when a clicked item lies below the screen, so the
     * scroll can finish once movement stops.
     */
    private boolean pendingScroll = false;
    private int scrollTargetPosition = 0;

    public ContextMenuPopu contextMenu;

    public PtrNormalFrameLayout getRefreshLayout() {
        return refreshLayout;
    }

    public void setRefreshLayout(PtrNormalFrameLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    public static RecordItemFragment newInstance(int position) {
        RecordItemFragment f = new RecordItemFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments the fragment acts as position 0.
            position = bundle.getInt("position");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guess_mind_fragment, null);

        refreshLayout = (PtrNormalFrameLayout) view.findViewById(R.id.refresh_layout);
        baseLayout = (RelativeLayout) view.findViewById(com.dratadex.drz.R.id.base_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        initViews();

        return view;
    }

    private void onRefresh() {
        AppUtil.instance.saveBoolean("guess_answer_over_update", false);

        page = 1;
        loadData();
    }

    private void loadMore() {
        // hasMore works as an in-flight flag. It is set here before the request and cleared in
        // refreshList or on error, so scroll events during a load don't ask for the next page
        // again.
        if (adapter.isLoadMore() && !adapter.isHasMore()) {
            adapter.setHasMore(true);

            page++;

            loadData();
        }
    }

    private void refreshList() {
        updateTabStatus();

        // Only page 1 replaces the list; later pages append to it.
        if (page == 1 && adapter != null) {
            adapter.clearItemsIfNotEmpty();
        }

        adapter.addItems(mindList);

        if (page == 1) {
            refreshLayout.refreshComplete();
        }

        // Example: on page 2 with 10 per page, 20 items are loaded; a totalCount of 25 keeps
        // loading on (20 < 25), while 20 turns it off.
        if (page * pageSize < totalCount) {
            adapter.setLoadMore(true);
        } else {
            adapter.setLoadMore(false);
        }

        // Ends the in-flight state so the next scroll to the bottom can request another page.
        adapter.setHasMore(false);
        updateEmptyView();
    }

    /**
     * Empty text differs by position, and the parent tab's status is cleared because there is no
     * count to show.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            if (position == 0) {
                DringUtil.instance.showEmptyView(getActivity(), baseLayout, "等你先发起", R.drawable.empty_guess);
            } else {
                DringUtil.instance.showEmptyView(getActivity(), baseLayout, "等你来发起", R.drawable.empty_guess);
            }

            RecordFragment fragment = getRecordFragment();

            if (fragment != null) {
                fragment.clearTabStatus(position);
            }
        } else {
            DringUtil.instance.removeEmptyView(getActivity(), baseLayout);
        }
    }

    /**
     * Returns null once detached; otherwise it depends on RecordFragment being registered under
     * the activity's record tag in this same manager.
     */
    public RecordFragment getRecordFragment() {
        if (getFragmentManager() == null) {
            return null;
        }

        return (RecordFragment) getFragmentManager().findFragmentByTag(GuessMindActivity.Companion.getRecordTag());
    }

    private void loadData() {
        String accountId = UserUtil.instance.getUserId();
        String targetUid = accountId;

        if (position == 1) {
            targetUid = UserUtil.instance.getOtherUserId();
        }

        // The callback only stores fields and posts a message, so list and adapter changes happen
        // in handleMessage2 on the handler's thread.
        GuessApi.INSTANCE.getGuessMindList(2, targetUid, String.valueOf(page), String.valueOf(pageSize), new CallbackMoreMsgListener() {
            @Override
            public void onMoreMessage(Object response, String... items) {
                if (!silentLoad) {
                    DringUtil.instance.removeEmptyView(getActivity(), baseLayout);
                }

                if (response != null) {
                    mindList = new ArrayList<>((List) response);
                }

                // items[0] carries the total count and items[1] the correct rate; a non-numeric
                // count makes Integer.valueOf throw NumberFormatException.
                if (!TextUtils.isEmpty(items[0])) {
                    totalCount = Integer.valueOf(items[0]);
                }

                if (!TextUtils.isEmpty(items[1])) {
                    correctRate = items[1];
                }

                AppUtil.instance.sendHandlerMessage(handler, "success", 1);
            }

            @Override
            public void onMessage(String msg) {
                // On failure, page 1 just stops the refresh spinner; a later page steps page back
                // and clears the in-flight flag so the same page is asked for again.
                if (page == 1) {
                    refreshLayout.refreshComplete();
                } else {
                    page--;
                    adapter.setHasMore(false);
                }

                if (!silentLoad) {
                    DringUtil.instance.showAccessErrorView(getActivity(), baseLayout, msg);
                } else {
                    AppUtil.instance.showToastObject(msg);
                }
            }
        });
    }

    @Override
    public void handleMessage2(Message msg) {
        // 1 follows a successful load, 2 follows a deletion, and 0 only ends the refresh spinner
        // on page 1.
        if (msg.what == 1) {
            refreshList();
        } else if (msg.what == 2){
            updateEmptyView();
        } else if (msg.what == 0) {
            if (page == 1) {
                refreshLayout.refreshComplete();
            }
        }
    }

    public void updateTabStatus() {
        // A zero count leaves the tab text as is; updateEmptyView clears it when the list is
        // empty.
        if (totalCount == 0) {
            return;
        }

        RecordFragment fragment = getRecordFragment();

        if (fragment != null) {
            fragment.setTabStatus(position, "" + totalCount, correctRate);
        }
    }

    public void showContextMenu(String[] items, View.OnClickListener listener) {
        // A new popup is built on every call and shown at the bottom centre only when baseLayout
        // exists.
        contextMenu = new ContextMenuPopu(getActivity(), items, listener);

        if (baseLayout != null) {
            contextMenu.showAtLocation(baseLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * pos is the adapter position captured when the delete was offered. On success that index is
     * removed, later rows are rebound so their positions stay right, and message 2 rechecks the
     * empty view.
     */
    private void deleteRecord(String id, int pos) {
        showLoadingDialog("请稍候");
        GuessApi.INSTANCE.deleteGuess(id, new CallbackListener() {
            @Override
            public void onSuccess(Object response, String msg) {
                adapter.getItems().remove(pos);
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos, adapter.getItemCount());
                AppUtil.instance.sendHandlerMessage(handler, null, 2);

                AppUtil.instance.showToastObject("删除成功");
                dismissLoading();
            }

            @Override
            public void onError(String msg, int code) {
                AppUtil.instance.showToastObject("删除失败");
                dismissLoading();
            }
        });
    }

    private void initViews() {
        // Pulling down, or the delayed autoRefresh below, calls onRefresh, which loads page 1.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                onRefresh();
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // One listener finishes pending scroll-to-top moves; the next one asks for more pages.
        recyclerView.addOnScrollListener(new RecyclerViewListener());

        recyclerView.addOnScrollListener(new RecyclerOnScrollListener(layoutManager) {

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        mindList = new ArrayList<>();

        adapter = new MindAdapter(getActivity(), mindList);

        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping an item scrolls it to the top of the list.
                scrollToItem(position);
            }
        });

        // Only position 0 lists get a delete action.
        if (position == 0) {
            adapter.setOnDeleteClickListener(new MindAdapter.OnDeleteClickListener() {
                @Override
                public void onDelete(final GuessMind record, final int pos) {
                    showContextMenu(new String[]{"删除"}, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteRecord(record.getId(), pos);
                        }
                    });
                }
            });
        }

        // The first load starts here, 100 ms after setup, through the refresh handler rather than
        // a direct loadData call.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 100);
    }

    /**
     * An item at or above the first visible row is brought to the top by smoothScrollToPosition. A
     * visible item is scrolled by its top offset: with rows 3 to 8 on screen, tapping 5 scrolls by
     * child 2's top. An item below the screen only reaches the bottom edge, so the listener
     * finishes the move.
     */
    private void scrollToItem(int position) {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();

        if (position <= firstPosition) {
            recyclerView.smoothScrollToPosition(position);
        } else if (position <= lastPosition){
            int top = recyclerView.getChildAt(position - firstPosition).getTop();
            recyclerView.smoothScrollBy(0, top);
        } else{
            recyclerView.smoothScrollToPosition(position);
            scrollTargetPosition = position;
            pendingScroll = true;
        }
    }

    // Once a smooth scroll to an item below the screen stops, moves that item to the top.
    class RecyclerViewListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);

            if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingScroll = false;

                // n is the target's child index among the laid-out rows; the range check skips the
                // move when the target is not among them.
                int n = scrollTargetPosition - layoutManager.findFirstVisibleItemPosition();

                if (n >= 0 && n < recyclerView.getChildCount()) {
                    int top = recyclerView.getChildAt(n).getTop();
                    recyclerView.smoothScrollBy(0, top);
                }
            }
        }
    }
}
