/*
 * Shows vintage labels for the bottle stored in Hawk under "bottle" and turns a tap either into a
 * result for the caller or into a jump to the bottle details. Flags from the launching intent
 * decide both what the list contains and which branch a tap takes. CustomAdapter reads the same
 * mVintageYears list and maps each label to the key that getVintageForYear expects, in order to
 * decide whether the for-sale icon shows.
 */
package com.ixverix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.Vintage;
import com.ixverix.tnb.R;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * It displays all available vintage years for a bottle,
 * so that user can choose a specific vintage.
 * 
 * @see BottleDetailsActivity
 */
public class ChooseVintageFragment extends Fragment {
	private Bottle	mBottle;

	/**
	 * Flags read from the launching intent, telling which screen opened this one.
	 */
	private boolean	isFromSearchWine, isFromCouldNotMatchView, isFromChangeWine;

	/**
	 * Display labels in list order; a row's position indexes this list both in the adapter and in
	 * the click listener, so the two must stay in step.
	 */
	private ArrayList<String> mVintageYears = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_choosevintage, null);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isFromSearchWine = getActivity().getIntent().getBooleanExtra("isFromSearchWine", false);
		isFromCouldNotMatchView = getActivity().getIntent().getBooleanExtra("isFromCouldNotMatchView", false);
		isFromChangeWine = getActivity().getIntent().getBooleanExtra("isFromChangeWine", false);
		
		// Put by the screen that started this activity; a missing entry leaves mBottle null, which
		// getView tolerates.
		mBottle = (Bottle) Hawk.get("bottle");

		ListView mListView = (ListView) getView().findViewById(R.id.f_choosevintage_listview);

		// Only the search flow offers "Current Vintage", so there it takes position 0 and every
		// other label shifts down by one.
		if (isFromSearchWine) {
			mVintageYears.add("Current Vintage");
		}

		mVintageYears.add("Non-vintage (NV)");

		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// oldest vintage year offered in the list
		int MIN_VINTAGE_YEAR = 1950;

		// Starts at the year before the current one and counts down to 1950 inclusive, so a
		// current year Y adds Y - 1950 entries after the fixed labels.
		for (int i = currentYear - 1; i >= MIN_VINTAGE_YEAR; i--) {
			mVintageYears.add(i + "");

		}

		CustomAdapter adapter = new CustomAdapter();
		mListView.setAdapter(adapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String year = mVintageYears.get(arg2);
				String cYear = year;
				// Maps display labels to lookup keys: "Current Vintage" becomes "current",
				// "Non-vintage (NV)" becomes "NV", and a year is used as it is.
				if (year.equalsIgnoreCase("Current Vintage")) {
					cYear = "current";
				} else if (year.equalsIgnoreCase("Non-vintage (NV)")) {
					cYear = "NV";
				}

				Vintage vintage = mBottle.getVintageForYear(cYear);

				// When neither search nor could-not-match is set, the caller wants a result back,
				// as ChangeWineViewFragment does. A copy of the vintage is returned, or null when
				// the bottle has no entry for that key, along with the bottle and the year key.
				if (!isFromSearchWine && !isFromCouldNotMatchView) {
					Vintage newVintage = null;
					
					if (vintage != null) {
						newVintage = Vintage.initWithVintage(vintage);
					}

					Intent intent = new Intent();
					intent.putExtra("vintage", newVintage);
					intent.putExtra("bottle", mBottle);
					
					intent.putExtra("year", cYear);
					
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {
					// The search flows point the bottle at the chosen vintage's id, sale state and
					// URL; with no matching vintage only the sale flag is cleared, so the id and
					// URL stay as they were.
					if(vintage!=null) {
						mBottle.setBottle_id(vintage.getBottleId());
						mBottle.setFor_sale(vintage.getForSale());
						mBottle.setBottle_url(vintage.getBottleUrl());
						
					}
					else {
						
						mBottle.setFor_sale("");
						
					}

					mBottle.setYear(cYear);

					if (isFromCouldNotMatchView) {
						// The could-not-match flow copies the "image" extra into the bottle's
						// label.
						mBottle.setLabel(getActivity().getIntent().getStringExtra("image"));
					}
                    
					
					
					Bundle bundle = new Bundle();
					bundle.putString("from", "search");
					bundle.putSerializable("bottle", mBottle);
					bundle.putBoolean("isFromSearchWine", isFromSearchWine);
					bundle.putBoolean("isFromChangeWine", isFromChangeWine);
					bundle.putBoolean("isFromCouldNotMatchView", isFromCouldNotMatchView);

					Intent intent = new Intent(getActivity(), BottleDetailsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	private class CustomAdapter extends BaseAdapter {

		public int getCount() {
			return mVintageYears.size();
		}

		@SuppressLint("DefaultLocale")
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Inflates only when no recycled row is offered, then binds the text and the icon
			// every time.
			if (arg1 == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				arg1 = layoutInflater.inflate(R.layout.e_changevintage_row, null);
			}

			String year = mVintageYears.get(arg0);

			String cYear = year;
			if (year.equalsIgnoreCase("Current Vintage")) {
				cYear = "current";
			} else if (year.equalsIgnoreCase("Non-vintage (NV)")) {
				cYear = "NV";
			}

			TextView textView = (TextView) arg1.findViewById(R.id.e_changevintage_textview);

			textView.setText(year);

			Vintage vintage = null;
			if (mBottle != null) {
				
				
				
				vintage = mBottle.getVintageForYear(cYear);
			}

			ImageView forSaleIv = (ImageView) arg1.findViewById(R.id.e_changevintage_forsale_imageview);

			// The icon shows only when this row's key has a vintage with a retail price; every
			// other case hides it, which also resets recycled rows.
			if (vintage == null) {
				forSaleIv.setVisibility(View.GONE);
			} else if (vintage.hasRetailPrice(getActivity())) {
				forSaleIv.setVisibility(View.VISIBLE);
			} else {
				forSaleIv.setVisibility(View.GONE);
			}

			return arg1;
		}

		/**
		 * Returns null; the click listener looks up the label by position in mVintageYears.
		 */
		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

	}
}
