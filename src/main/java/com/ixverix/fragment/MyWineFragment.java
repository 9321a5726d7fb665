/*
 * Shows a four-tab pager whose pages are grid fragments held by the hosting MyWinesActivity in its
 * mFragList, with titles drawn by a tab indicator. When a page is selected, when the view is first
 * set up and again on resume, it looks up that page's grid fragment. It then asks the activity to
 * show or hide a scan label, depending on whether the grid holds any bottles. The selected page is
 * kept in a field so the label can be refreshed after resume.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.tnb.R;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

/**
 * Hosts the "my wines" tabs (all, wishlist, rated, purchased) in a pager.
 */
public class MyWineFragment extends Fragment implements ViewPager.OnPageChangeListener {
	private View mView;
	/**
	 * Tab titles in page order. Its length sets the page count, and the same strings are the type
	 * values MyWineGridFragment compares against.
	 */
	private static final String[] CONTENT = new String[] { "ALL", "WISHLIST",
			"RATED", "PURCHASED" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.f_mywine, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewPager mPager = (ViewPager) mView
				.findViewById(R.id.f_mywine_view_pager);
		CustomAdapter mAdapter;
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		mAdapter = new CustomAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		TabPageIndicator mIndicator = (TabPageIndicator) mView
				.findViewById(R.id.f_mywine_tab_indicator);
		mIndicator.setViewPager(mPager);
		// Page-change events are taken through the indicator, which was bound to the pager on the
		// line above.
		mIndicator.setOnPageChangeListener(this);
		MyWineGridFragment fragment = ((MyWinesActivity) getActivity()).mFragList
				.get(0);
		index = 0;
		// Starts from page 0, so the label first reflects the bottle count of the grid at position
		// 0.
		setCalloutLabel(index);
	}

	private class CustomAdapter extends FragmentPagerAdapter implements
			IconPagerAdapter {

		public CustomAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are not created here. The activity's list supplies the fragment for each
			// position, so it needs at least as many entries as CONTENT or get throws.
			return ((MyWinesActivity) getActivity()).mFragList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}

		@Override
		public int getItemPosition(Object object) {
			return 0;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * Last selected page, used by onResume to refresh the label for the page still on screen.
	 */
	private int index;

	@Override
	public void onPageSelected(int index) {
		this.index = index;
		setCalloutLabel(index);
	}

	private void setCalloutLabel(int index){
		if (getActivity() != null) {
			MyWineGridFragment frag = ((MyWinesActivity) getActivity()).mFragList
					.get(index);
			// 0 and 8 are the values of View.VISIBLE and View.GONE, so the label is shown for an
			// empty grid and hidden otherwise. A null entry leaves it unchanged.
			if (frag != null
					&& frag.getBottleCount() == 0) {
				((MyWinesActivity) getActivity()).setScanLableVisiblility(0,
						"winefrag");
			} else if (frag != null
					&& frag.getBottleCount() > 0) {
				((MyWinesActivity) getActivity()).setScanLableVisiblility(8,
						"winefrag");
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null && getActivity() instanceof MyWinesActivity) {
			 ((MyWinesActivity) getActivity()).setSelected(0);
		}
		setCalloutLabel(index);
	}

}
