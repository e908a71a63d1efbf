/*
 * Hosts three tabs whose pages come from a pager adapter built from the "Customer" parcelable
 * extra. The TabHost and the ViewPager are kept in step both ways: choosing a tab moves the pager,
 * and swiping the pager selects the tab. The tab change handler also restyles every tab, grey for
 * unselected tabs and light for the selected one.
 */
package com.daltarex.newspapertracking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.TabsPagerAdapter;

public class CustomerInfoActivity extends BaseActivity {

	private TabHost					mTabHost;
	private ViewPager				mViewPager;
	private TabsPagerAdapter		mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_customer_data, true);
		setTitle(R.string.customer);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), getIntent()
			.getParcelableExtra("Customer"));

		mViewPager.setAdapter(mAdapter);
		mTabHost.setup();

		// Every tab points its content at the pager itself, so the tab host only draws headers and
		// the pager shows the pages. Tab order therefore has to match the adapter's page order.
		TabSpec tabSpec1 = mTabHost.newTabSpec(getString(R.string.paper_order)).setIndicator(
			getString((R.string.paper_order))).setContent(R.id.pager);
		mTabHost.addTab(tabSpec1);

		TabSpec tabSpec2 = mTabHost.newTabSpec(getString(R.string.temp_stop)).setIndicator(
			getString(R.string.temp_stop)).setContent(R.id.pager);
		mTabHost.addTab(tabSpec2);

		TabSpec tabSpec3 = mTabHost.newTabSpec(getString(R.string.invoice)).setIndicator("Invoice")
			.setContent(R.id.pager);
		mTabHost.addTab(tabSpec3);

		mTabHost.getTabWidget().setStripEnabled(false);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mViewPager.setCurrentItem(mTabHost.getCurrentTab());

				// All tabs are first reset to the unselected colours and then the current one is
				// recoloured, so exactly one tab looks selected.
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
					((TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title))
						.setTextColor(Color.parseColor("#C5C5C5"));

					mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#717378"));
				}

				((TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
					.findViewById(android.R.id.title)).setTextColor(Color.parseColor("#4A4A4A"));

				mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
					.setBackgroundColor(Color.parseColor("#F6F6F8"));
			}
		});

		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// setCurrentTab in turn runs onTabChanged, which restyles the tabs for the
				// swiped-to page as well.
				mTabHost.setCurrentTab(position);
			}
		});

		// TabHost ignores a request for the tab that is already current, and tab 0 is current
		// after setup. Switching to 1 and then back to 0 forces onTabChanged to run, so the
		// initial colours are applied.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
	}
}
