/*
 * Shows two tabs over a ViewPager, each page being a RecordItemFragment for position 0 or 1, with
 * custom tab views holding a title and a status line. onCreateView only finds the views, and
 * onActivityCreated builds the pages and tabs. So setTabStatus and clearTabStatus, which the pages
 * call after finding this fragment by tag, need setupTabs to have run. Selecting a tab switches
 * the pager, colors its title and shows its status line, while the tab being left gets the second
 * color and a hidden status.
 */
package com.elmetro.ring.activity.guessmind.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.guessmind.adapter.ContentFragmentAdapter;

import java.util.ArrayList;

public class RecordFragment extends Fragment {
    //显示在tab上的文字
    private static final String[] TAB_TITLES  = {"Ta回答过", "我回答过"};
    //显示在tab上的文字数量
    private static final int TAB_COUNT = TAB_TITLES.length;

    /**
     * Found in onCreateView and used by every tab method after it.
     */
    TabLayout tabLayout;
    RelativeLayout baseLayout;
    ViewPager viewPager;

    /**
     * setupTabs appends two pages on each call, adding to whatever the list already holds.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Starts at 0 to match tab 0, which createTabView draws as selected.
     */
    int selectedPosition = 0;

    ContentFragmentAdapter adapter;

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments;
    }

    public static RecordFragment newInstance(int position) {
        RecordFragment f = new RecordFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root gets no layout params from a
        // container.
        View view = inflater.inflate(R.layout.guess_mind_fragment_record, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        baseLayout = (RelativeLayout) view.findViewById(com.dratadex.drz.R.id.base_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Run here because setupTabs needs the views found in onCreateView.
        setupTabs();
    }

    private void setupTabs() {
        fragments.add(RecordItemFragment.newInstance(0));
        fragments.add(RecordItemFragment.newInstance(1));

        // The pages go into this fragment's own manager, the same one
        // RecordItemFragment.getRecordFragment searches by tag to find this fragment.
        adapter = new ContentFragmentAdapter(getFragmentManager(), fragments);

        viewPager.setAdapter(adapter);
        tabLayout.setTabTextColors(getResources().getColor(R.color.intro_color),
                getResources().getColor(R.color.main_theme_color));
        // setupWithViewPager rebuilds the tab list from the adapter, so the custom views are set
        // after this call.
        tabLayout.setupWithViewPager(viewPager);

        // Tab 0 is drawn highlighted, matching the pager's first page.
        tabLayout.getTabAt(0).setCustomView(createTabView(0));
        tabLayout.getTabAt(1).setCustomView(createTabView(1));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // selectTab moves the pager itself as well as restyling the tab.
                selectTab(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                unselectTab(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Records the chosen position, switches to that page, gives the title the theme color and
     * reveals the status line.
     */
    private void selectTab(TabLayout.Tab tab) {
        selectedPosition = tab.getPosition();

        viewPager.setCurrentItem(selectedPosition);

        View view = tab.getCustomView();

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);

        tvTitle.setTextColor(getResources().getColor(R.color.main_theme_color));

        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        tvStatus.setVisibility(View.VISIBLE);

    }

    /**
     * Uses content_second_color rather than the intro_color given to setTabTextColors, since the
     * custom view's own TextView is styled here.
     */
    private void unselectTab(TabLayout.Tab tab) {
        View view = tab.getCustomView();
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);

        tvTitle.setTextColor(getResources().getColor(R.color.content_second_color));

        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        tvStatus.setVisibility(View.INVISIBLE);
    }

    /**
     * tabPosition indexes TAB_TITLES, so only 0 and 1 are valid. Position 0 starts with the theme
     * color and a visible status, and other tabs keep the layout's defaults.
     */
    public View createTabView(int tabPosition) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.guess_mind_record_tab_item, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);

        tvTitle.setText(TAB_TITLES[tabPosition]);

        if (tabPosition == 0) {
            tvTitle.setTextColor(getResources().getColor(R.color.main_theme_color));

            tvStatus.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * tabPosition must name an existing tab. For example, count "12" and rate "80%" give the text
     * "已回答12题,正确率80%".
     */
    public void setTabStatus(int tabPosition, String count, String rate) {
        TabLayout.Tab tab =  tabLayout.getTabAt(tabPosition);
        View view = tab.getCustomView();

        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);

        String str = "已回答" + count + "题,正确率" + rate;

        tvStatus.setText(str);
    }

    /**
     * Empties the text but leaves the status line's visibility as it was.
     */
    public void clearTabStatus(int tabPosition) {
        TabLayout.Tab tab =  tabLayout.getTabAt(tabPosition);
        View view = tab.getCustomView();

        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        tvStatus.setText("");
    }
}
