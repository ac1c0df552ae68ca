/*
 * Builds the learn screen as a two-page ViewPager with TaskFragment and ScheduleFragment under a
 * PagerSlidingTabStrip, tinting the selected tab blue and the other grey. When the MLContext guide
 * flags are set, it posts MsgGuide events over EventBus: two as soon as the view is built, and one
 * when a page other than the first is selected.
 */
package com.bravofen.fragment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.bravofen.R;
import com.bravofen.base.MLContext;
import com.bravofen.model.message.MsgGuide;
import com.bravofen.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * @description   学习fragment，包含任务和课表两页
 */
public class LearnFragment extends Fragment {
	private Context mContext;
	//创建viewpager集合
	private List<Fragment> mFragment = new ArrayList<>();
	//可拖动滑动的viewHead
	private ViewPager mViewPager;
	//判断是，第一次进入时记录的状态
	private boolean isOne = true;
	private String[] titles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_refresh_company");
		View view = inflater.inflate(R.layout.fragment_learn, container, false);

		mContext = getActivity();
		initView(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView(View view) {

		//创建任务
		mFragment.clear();
		mFragment.add(new TaskFragment());
		// Titles must follow the order of mFragment, because getPageTitle indexes both by the same
		// position: 0 is the task page, 1 the schedule page.
		titles = new String[]{"任务","课表"};
		mFragment.add(new ScheduleFragment());
		//创建viewpager对象
		mViewPager = (ViewPager) view.findViewById(R.id.id_stickynavlayout_viewpager);
		// viewpager 适配器

		FragmentManager fm = getChildFragmentManager();
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(fm) {

			@Override
			public int getCount() {
				return mFragment.size();
			}

			@Override
			public Fragment getItem(int position) {

				return mFragment.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {

				return titles[position];
			}
		};
		mViewPager.setAdapter(adapter);

		mViewPager.setCurrentItem(0);
		// With only two pages, a limit of 2 keeps both pages alive, so switching tabs never
		// rebuilds either one.
		mViewPager.setOffscreenPageLimit(2);  //预加载两页，避免切换时重新加载
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setViewPager(mViewPager);
		// 标签栏中存放各标签textview的容器
		final ViewGroup childAt = (ViewGroup) tabs.getChildAt(0);

		if (MLContext.getIsTaskGuide()) {
			EventBus.getDefault().post(new MsgGuide(291));
			EventBus.getDefault().post(new MsgGuide(295));
			DebugUtils.printLogE("ACTION_SHOW_TASK");
		}

		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Recolors every tab on each selection; the initial colors are set directly after the
			// listener because page 0 is already current at that point.
			@Override public void onPageSelected(int position) {
				int size = childAt.getChildCount();
				for (int i = 0;i<size;i++) {
					((TextView) childAt.getChildAt(i)).setTextColor((i==position)? getResources().getColor(R.color.main_text_color_blue):getResources().getColor(R.color.text_999));
					((TextView) childAt.getChildAt(i)).setTextSize(16);
				}
				// The schedule guide event is posted on every selection of a non-first page for as
				// long as the MLContext flag stays set.
				if(position!=0) {
					if (MLContext.getIsScheduleGuide()) {
						EventBus.getDefault().post(new MsgGuide(292));
						DebugUtils.printLogE("ACTION_SHOW_SF");
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		((TextView) childAt.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_text_color_blue));
		((TextView) childAt.getChildAt(1)).setTextColor(getResources().getColor(R.color.text_999));
		((TextView) childAt.getChildAt(0)).setTextSize(16);
		((TextView) childAt.getChildAt(1)).setTextSize(16);

	}

}
