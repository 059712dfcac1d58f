/*
 * Hosts a four-page ViewPager and a row of four tab TextViews kept in step with it: tapping a tab
 * moves the pager, and a page change marks just the matching tab as selected. onCreate builds the
 * tabs before the pager because the page listener reads the tabs array. The options menu opens the
 * settings or about screens.
 */
package com.cylanor.zdrb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cylanor.zbrb.waps.AppWall;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {
	public static String url = "http://app.example/update.json"; //检查更新的地址
	private ViewPager mPager;
	private TextView[] tabs;
	private ArrayList<Fragment> fragmentsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		InitTextView();
		InitViewPager();
	}

	private void InitTextView() {
		// Tab order here must match the fragment order in InitViewPager, because a tab's array
		// index is the page it selects.
		tabs = new TextView[] { (TextView) findViewById(R.id.tv_zdrb),
				(TextView) findViewById(R.id.tv_smwd),
				(TextView) findViewById(R.id.tv_qsyk),
				(TextView) findViewById(R.id.tv_rmtj) };
		for (int i = 0; i < tabs.length; i++) {
			// The anonymous listener needs a final copy of the loop index, so each listener keeps
			// its own tab's page number.
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
		}
		// The first tab starts selected to match the pager's initial page 0.
		tabs[0].setSelected(true);
	}

	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		fragmentsList = new ArrayList<Fragment>();
		fragmentsList.add(ZDRBFragment.newInstance(this, getString(R.string.tab_1)));
		fragmentsList.add(SMWDFragment.newInstance(this, getString(R.string.tab_2)));
		fragmentsList.add(QSYKFragment.newInstance(this, getString(R.string.tab_3)));
		fragmentsList.add(AppWall.newInstance(this, getString(R.string.tab_4)));
		// The adapter hands out the fragments built above by position, so page i shows
		// fragmentsList entry i and the count is 4.
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragmentsList.get(position);
			}

			@Override
			public int getCount() {
				return fragmentsList.size();
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selects only the tab at the new position and clears the rest. For example,
				// moving to page 2 selects tabs[2] and deselects 0, 1 and 3.
				for (int i = 0; i < tabs.length; i++) {
					tabs[i].setSelected(i == position);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_set:
			startActivity(new Intent(this, SetActivity.class));
			break;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
