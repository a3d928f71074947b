// Stand-in for the emoji module (com.leaf.emoji.LeafEmojiMenu): a grid of the chosen group's emojis with a delete
// key, and a row of group icons to switch groups. Inflated from R.layout.leaf_emoji_menu.
package com.leaf.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LeafEmojiMenu extends LeafEmojiMenuBase {
    private final GridView grid;
    private final LinearLayout groupBar;
    private final List<LeafEmojiModel> shown = new ArrayList<>();

    public LeafEmojiMenu(Context context) {
        this(context, null);
    }

    public LeafEmojiMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        grid = new GridView(context);
        grid.setNumColumns(7);
        int pad = dp(8);
        grid.setPadding(pad, pad, pad, pad);
        grid.setVerticalSpacing(pad);
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, dp(180)));
        groupBar = new LinearLayout(context);
        addView(groupBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (listener == null) return;
            if (position == shown.size()) listener.onDeleteImageClicked();
            else listener.onExpressionClicked(shown.get(position));
        });
    }

    public void init(List<LeafEmojiGroupModel> groups) {
        groupBar.removeAllViews();
        for (final LeafEmojiGroupModel group : groups) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(group.getIcon());
            icon.setOnClickListener(v -> showGroup(group));
            groupBar.addView(icon, new LayoutParams(dp(56), LayoutParams.MATCH_PARENT));
        }
        if (!groups.isEmpty()) showGroup(groups.get(0));
    }

    private void showGroup(LeafEmojiGroupModel group) {
        shown.clear();
        shown.addAll(group.getEmojis());
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return shown.size() + 1; }

            @Override
            public Object getItem(int position) { return position < shown.size() ? shown.get(position) : null; }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == shown.size()) {
                    TextView delete = new TextView(getContext());
                    delete.setText("删除");
                    delete.setGravity(Gravity.CENTER);
                    delete.setMinHeight(dp(32));
                    return delete;
                }
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setMinimumHeight(dp(32));
                image.setImageDrawable(shown.get(position).createIcon(dp(28)));
                return image;
            }
        });
    }

    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
