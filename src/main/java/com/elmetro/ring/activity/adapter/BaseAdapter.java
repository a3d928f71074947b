/*
 * A generic base for RecyclerView adapters that holds a list of items and can add one "load more"
 * footer row after them. Subclasses build and bind ordinary rows through the two abstract methods,
 * and this class sends the footer view type to its own holder. The loadMore flag decides whether
 * the footer row exists. The headerCount value shifts the positions used by addItems and by footer
 * detection. The item list is held by reference, so it is shared with whoever passed it in.
 */
package com.elmetro.ring.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.util.Constants;

import java.util.List;
import java.util.Random;

public abstract class BaseAdapter <T> extends RecyclerView.Adapter {

    /**
     * Reserved view type for the footer row. A subclass view type equal to this value would get a
     * footer holder instead of its own row.
     */
    public static final int FOOTER_VIEW_TYPE = Integer.MIN_VALUE;
    public List<T> items;
    public OnItemClickListener onItemClickListener;
    public boolean loadMore = false;
    public boolean hasMore = false;
    public int headerCount = 0;
    public Context context;
    public RecyclerView recyclerView;
    public Activity activity;
    /**
     * The context must be an Activity because it is cast to one; any other Context throws
     * ClassCastException here.
     */
    public BaseAdapter(Context context, List<T> items) {
        this.context = context;
        activity = (Activity) context;
        this.items = items;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void addItems(List<T> list) {
        int lastIndex = items.size();
        items.addAll(list);
        // Example: 10 items, no header, 5 added: five insertions are reported from 10, then rows
        // from 10 to the end are marked changed (5 rows, or 6 with the footer). An empty list
        // still sends both notifications.
        notifyItemRangeInserted(lastIndex + headerCount, list.size());
        notifyItemRangeChanged(lastIndex + headerCount, getItemCount() - lastIndex - headerCount);
    }

    /**
     * Unlike clearItems, this sends a notification only when something was actually removed.
     */
    public void clearItemsIfNotEmpty() {
        if (items.size() != 0) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the list changes; no adapter notification is sent.
     */
    public void removeItem(int pos) {
        items.remove(pos);
    }


    @Override
    public int getItemCount() {
        // The footer adds exactly one row while loadMore is set. The headerCount value is not
        // added to the count.
        return loadMore ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no header and 10 items, the footer is matched at position 10, the last of 11 rows.
        if (loadMore && position == items.size()+headerCount) {
            return FOOTER_VIEW_TYPE;
        }
        // Item rows get the default type unless a subclass overrides this method.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW_TYPE) {
            final View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, null);
            return new FooterViewHolder(footView);
        } else {
            return onCreateItemViewHolder(parent, viewType);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is left as inflated; only item rows are passed on to subclass binding.
        if (getItemViewType(position) == FOOTER_VIEW_TYPE) {
            FooterViewHolder footerVH = (FooterViewHolder) holder;
        } else {
            onBindItemViewHolder(holder, position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    /**
     * Only the flag changes. The row count changes on the next layout pass or notification.
     */
    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }


    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public TextView loadMoreText;

        public View loadMoreLayout;

        public FooterViewHolder(View itemView) {
            super(itemView);
            loadMoreLayout = itemView.findViewById(R.id.load_more_layout);
            loadMoreText = (TextView) itemView.findViewById(R.id.tv_load_more);
        }
    }

    /**
     * Returns a uniform index from 0 to length minus 1 of Constants.lightColors. An empty array
     * makes nextInt throw IllegalArgumentException.
     */
    public int randomIndex() {
        // 随机获取颜色数组中的一个索引
        return new Random().nextInt(Constants.lightColors.length);
    }
}
