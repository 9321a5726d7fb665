/*
 * Displays one category of the user's bottles in a pull-to-refresh grid with a search box; the
 * category is the "type" argument set by newInstance. On resume it picks the matching list from
 * MyWinesActivity and passes it to doUpdateList, which keeps that list for display plus a copy as
 * the search source. It then shows either the grid or an empty-state panel. Typing runs filter,
 * which rebuilds the shown list from the copy. Scrolling slides the search box out and back in.
 * Pull-to-refresh hands the reload to the activity when online.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.ResizeTranslateAnimation;
import com.ixverix.utilities.Utils;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Class for displaying the different tabs in my wine screens
 * 
 */

public class MyWineGridFragment extends BaseFragment implements AbsListView.OnScrollListener,Animation.AnimationListener {
	private View mView;
	private GridView wineView;
	private Context mContext;
	private CustomSwipeRefreshLayout mPullRefreshGridView;
	private TextView memptytext, mtxtwinemsg;
	private RelativeLayout searchcontainer;
	private EditText mSearchEditText;
	private String type;
	/**
	 * Created once in doUpdateList and reused afterwards. The text watcher only filters once it
	 * exists, that is after data has been shown.
	 */
	private CustomAdapter mmyWineAdapter;
	private RelativeLayout mEmptyView;
	/**
	 * This is the very list object passed to doUpdateList, not a copy, so filter's clear and add
	 * also change the caller's list. The adapter reads it directly.
	 */
	private List<Bottle> myWineBeansList;
	/**
	 * Copy taken in doUpdateList. filter always rebuilds from it, so a new query still finds
	 * bottles that an earlier, narrower query removed.
	 */
	private ArrayList<Bottle> searchList;
	private int searchViewHeight;
	/**
	 * True between onAttach and onDetach. doUpdateList touches views only while it is set.
	 */
	private boolean isAttached;
	private ProgressBar mProgressDialog;
	/**
	 * Scroll activity related
	 * */
	private boolean isSearchViewVisible = true;
	/**
	 * True only while the slide-out runs. onScroll ignores events until onAnimationEnd clears it,
	 * so scroll callbacks do not restart the same slide-out.
	 */
	private boolean isSearchViewAnimating;
	/**
	 * -1 means no position. It is only read and written through its accessors.
	 */
	private int selectedPosition=-1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.f_mywine_empty, container, false);
		/**
		 * Empty View 
		 */
		mEmptyView = (RelativeLayout) mView.findViewById(R.id.emptyview);
		mProgressDialog = (ProgressBar) mView
				.findViewById(R.id.progressbar);

		mPullRefreshGridView = (CustomSwipeRefreshLayout) mView
				.findViewById(R.id.mywinegrid);
		wineView = (GridView) mView.findViewById(R.id.grid_view);
		wineView.setOnScrollListener(this);

		// The type chooses the hints, the list loaded in onResume and the empty-state texts, so
		// arguments must be present, as newInstance arranges.
		type = getArguments().getString("type");
		initView();

		// If the activity's load is already running when the view is built, the spinner starts out
		// visible.
		showProgress(MyWinesActivity.isMyWineServiceRunning);

		// Scroll compute purpose
		searchViewHeight = mSearchEditText.getHeight();
		// A fixed 50 dp, converted to pixels, is the full height the search box animates to and
		// from.
		searchViewHeight = Utils.dpToPx(getActivity(), 50);
		// Seeds the visibility flag from the inflated layout, so the first scroll knows whether to
		// slide in or out.
		isSearchViewVisible = mSearchEditText.getVisibility() == View.VISIBLE ? true
				: false;
		return mView;
	}
	
	public void showProgress(boolean status) {
		if (mProgressDialog != null) {
			mProgressDialog.setVisibility(status ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (isSearchViewAnimating) {
			return;
		}
		/**
		 * Back at the top: slide the search view in again; otherwise slide it out.
		 */
		if (firstVisibleItem == 0) {
			// Slide-in happens only when the box is hidden and the first grid cell is actually
			// shown. The flag is set at once with no listener, so this animation is not guarded by
			// isSearchViewAnimating.
			if (mSearchEditText != null && !isSearchViewVisible) {
				View firstVisableCell = wineView.getChildAt(0);
				if (firstVisableCell != null && firstVisableCell.isShown()) {
					Animation anim = new ResizeTranslateAnimation(
							mSearchEditText, mSearchEditText.getWidth(),
							mSearchEditText.getWidth(), 0, searchViewHeight, 0,
							searchViewHeight);
					// Fill-after keeps the box at its final size once the animation ends instead
					// of snapping back.
					anim.setFillAfter(true);
					anim.setDuration(250);
					mSearchEditText.startAnimation(anim);
					isSearchViewVisible = true;
				}
			}

		} else {

			// Any scroll past the first item slides the box out. isSearchViewVisible stays true
			// until onAnimationEnd, which is the only place it becomes false.
			if (mSearchEditText != null && isSearchViewVisible) {
				isSearchViewAnimating = true;
				Animation anim = new ResizeTranslateAnimation(mSearchEditText,
						mSearchEditText.getWidth(), mSearchEditText.getWidth(),
						searchViewHeight, 0, searchViewHeight, 0);
				anim.setFillAfter(true);
				anim.setDuration(250);
				anim.setAnimationListener(this);
				mSearchEditText.startAnimation(anim);
			}

		}
	}

	public static MyWineGridFragment newInstance(String type) {
		MyWineGridFragment fragment = new MyWineGridFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	public MyWineGridFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext is first set here, after onCreateView. setUpEmptyView checks it, so no empty
		// state is drawn before this point.
		mContext = getActivity();
		wineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
		mPullRefreshGridView
				.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Clearing the search fires the TextWatcher, which runs filter("") and
						// restores the full list before the reload starts.
						if (mSearchEditText != null) {
							mSearchEditText.setText("");
						}
						// Builds the lastupdate string plus the current time, formatted with the
						// dateformat pattern in the US locale. The result is only logged.
						String lastUpdate = mContext.getResources().getString(
								R.string.lastupdate);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								mContext.getResources().getString(
										R.string.dateformat), Locale.US);
						Calendar cal = Calendar.getInstance();
						String time = simpleDateFormat.format(cal.getTime());
						lastUpdate = lastUpdate + time;

						Log.d("MyWineGridFragment", "Label last updated: "
								+ lastUpdate);
						// Online, the activity does the reload and receives the search box and
						// refresh layout. Offline, the spinner stops at once, and the dialog is
						// shown only while the activity exists and is not finishing.
						if (Utils.checkInternet(mContext)) {
							((MyWinesActivity) mContext).requestPull(
									mSearchEditText, mPullRefreshGridView);
						} else {
							if(getActivity() != null && !getActivity().isFinishing()){
								pullRefreshStop();
								DialogFragment newFragment = IxverixDialogFragment
										.newInstance(
												mContext.getResources()
														.getString(
																R.string.netcheck_msg),
												getResources()
														.getString(
																R.string.netcheck_title),
												2, mContext);
								newFragment.show(getFragmentManager(), "dialog");
							}
						}
						if (mSearchEditText != null) {
							// Restores the same 20 dp left padding that doUpdateList applies.
							mSearchEditText.setPadding(
									Utils.dpToPx(getActivity(), 20), 0, 0, 0);
						}
					}
				});

		// Views inside grid cells cannot take focus, so focusable row content does not pull focus
		// away from the grid.
		wineView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	// called after swp refresh
	public void pullRefreshStop() {
		// With an adapter present, clearing the text runs filter("") through the TextWatcher and
		// restores the full list. refreshComplete is called only when a refresh is actually
		// running.
		if (mSearchEditText != null) {
			mSearchEditText.setText("");
		}

		if (mPullRefreshGridView != null && mPullRefreshGridView.isRefreshing())
			mPullRefreshGridView.refreshComplete();
	}

	private void initView() {
		memptytext = (TextView) mView.findViewById(R.id.emptytext);
		mtxtwinemsg = (TextView) mView.findViewById(R.id.txtwinemsg);
		searchcontainer = (RelativeLayout) mView
				.findViewById(R.id.mywinegridcontainer);
		mSearchEditText = (EditText) mView.findViewById(R.id.edtwinefilter);
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering waits until the adapter exists, so typing before any data arrives does
				// nothing.
				if (mSearchEditText != null) {
					String searchText = mSearchEditText.getText().toString();
					if (mmyWineAdapter != null) {
						filter(searchText);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Every editor action passes the current text to the application's
				// isPrestoCommand. Only the search action also hides the keyboard and returns
				// true; other actions return false so default handling still runs.
				boolean handled = false;

				((AppDelegate) getActivity().getApplication()).isPrestoCommand(
						mSearchEditText.getText().toString(), getActivity());
				// Check for a soft keyboard "search" event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideKeyBoard(mSearchEditText, mContext);
					handled = true;
				}

				return handled;
			}
		});
	}

	public void hideKeyBoard() {
		if (mSearchEditText != null) {
			Utils.hideKeyBoard(mSearchEditText, mContext);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any leftover search and spinner before the list for this tab is reloaded.
		pullRefreshStop();
		if (getActivity() != null) {
			// Each type string matches a tab title and selects one of the activity's lists. An
			// unrecognised type leaves the grid and hint untouched.
			if (type.equals("WISHLIST")) {
				mSearchEditText.setHint(R.string.searchwhichlist);
				doUpdateList(((MyWinesActivity) getActivity()).wishList);
			} else if (type.equals("RATED")) {
				mSearchEditText.setHint(R.string.searchmyratedwine);
				doUpdateList(((MyWinesActivity) getActivity()).ratedList);
			} else if (type.equals("ALL")) {
				mSearchEditText.setHint(R.string.searchall);
				doUpdateList(((MyWinesActivity) getActivity()).cellerBottles);
			} else if (type.equals("PURCHASED")) {
				mSearchEditText.setHint("SEARCH PURCHASED");
				doUpdateList(((MyWinesActivity) getActivity()).purchasedList);
			}
		}
	}

	private void setUpEmptyView() {
		// Rereads the type, then draws the empty state only when mContext is set and the fragment
		// is visible. It hides the search container and the search box and sets the texts for that
		// category.
		type = getArguments().getString("type");
		if (mContext != null && isVisible()) {
			mEmptyView.setVisibility(View.VISIBLE);
			searchcontainer.setVisibility(View.GONE);
			if (type.equals("PURCHASED")) {
				memptytext.setText(getResources().getString(
						R.string.purchasedtop));
				mtxtwinemsg.setText(getResources().getString(
						R.string.purchasedmsg));
				mSearchEditText.setHint("SEARCH PURCHASED");
				mSearchEditText.setVisibility(View.GONE);
			} else if (type.equals("WISHLIST")) {
				memptytext.setText(getResources().getString(
						R.string.wishlisttop));
				mtxtwinemsg.setText(getResources().getString(
						R.string.wishlistmsg));
				mSearchEditText.setVisibility(View.GONE);
			} else if (type.equals("RATED")) {
				memptytext.setText(getResources().getString(R.string.ratedtop));
				mtxtwinemsg.setText(getResources()
						.getString(R.string.ratedmsg));
				mSearchEditText.setHint(R.string.searchmyratedwine);
				mSearchEditText.setVisibility(View.GONE);
			} else if (type.equals("ALL")) {
				memptytext.setText(getResources().getString(R.string.alltop));
				mtxtwinemsg.setText(getResources()
						.getString(R.string.allmsg));
				mSearchEditText.setHint(R.string.searchall);
				mSearchEditText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void searchResult() {
		// Shown when a search matches nothing. It hides the heading text; filter("") shows the
		// heading and grid again.
		if (searchcontainer != null && mEmptyView != null && mtxtwinemsg != null) {
			mEmptyView.setVisibility(View.VISIBLE);
			searchcontainer.setVisibility(View.GONE);
			memptytext.setVisibility(View.GONE);
			mtxtwinemsg.setText("hmmmm...."
					+ getResources().getString(R.string.emptylist));
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the text on pause runs filter("") through the TextWatcher, so a search does not
		// persist when the tab returns.
		mSearchEditText.setText("");
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getBottleCount(){
		// Counts the displayed list, so after a search it is the number of matches, not the full
		// total. A null list counts as 0.
		return myWineBeansList == null ? 0 : myWineBeansList.size();
	}
	
	public void doUpdateList(List<Bottle> wineData) {
		pullRefreshStop();
		myWineBeansList = wineData;
		// A fresh copy on each update, so filter's later clearing of myWineBeansList never empties
		// the search source.
		searchList = new ArrayList<Bottle>();
		if (myWineBeansList != null) {
			searchList.addAll(myWineBeansList);
		}
		// The data is stored even when detached, but views change only while attached. A null or
		// empty list shows the empty state instead of the grid.
		if (isAttached && getActivity() != null) {
			if (wineData == null || wineData.size() == 0) {
				setUpEmptyView();
			} else {
				mSearchEditText.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				searchcontainer.setVisibility(View.VISIBLE);
				mSearchEditText.setPadding(Utils.dpToPx(getActivity(), 20), 0,
						0, 0);
				// The adapter is reused if it is already on the grid; otherwise a new one is
				// created and set, which also covers the first load.
				if (mmyWineAdapter != null && wineView.getAdapter() != null) {
					mmyWineAdapter.notifyDataSetChanged();
				} else {
					mmyWineAdapter = new CustomAdapter();
					wineView.setAdapter(mmyWineAdapter);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isAttached = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
	}

	/**
	 * Custom adapter
	 * 
	 * 
	 */
	private class CustomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list yields zero cells, so the grid stays empty before the first update.
			return myWineBeansList != null ? myWineBeansList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
			View view = convertView;
			final Bottle bottle;
			// Each row is inflated once, and its child views are cached in a Holder stored as the
			// tag. Recycled rows skip the findViewById calls.
			if (view == null) {
				holder = new Holder();
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.e_wine_list_row, null);

				holder.bottleImage = (ImageView) view
						.findViewById(R.id.e_wine_list_row_imageview);
				holder.wineName = (TextView) view
						.findViewById(R.id.e_wine_list_row_text1);
				holder.locationText = (TextView) view
						.findViewById(R.id.e_wine_list_row_locationtext);
				holder.priceText = (TextView) view
						.findViewById(R.id.e_wine_list_row_price);
				// Rating
				holder.ratinBar = (RatingBar) view
						.findViewById(R.id.e_wine_list_row_ratingbar);
				holder.txttime = (TextView) view
						.findViewById(R.id.e_wine_list_row_time_text);
				holder.txtratingbar = (TextView) view
						.findViewById(R.id.e_wine_list_row_ratingbar_text);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// Position indexes the currently displayed list, which may be filtered.
			bottle = myWineBeansList.get(position);

			String imageURL = bottle.getLabel_thumb();
			// Without a thumbnail URL the placeholder is loaded, so a recycled cell drops the old image.
			if (imageURL != null && imageURL.length() > 0) {
				Glide.with(MyWineGridFragment.this.getContext())
						.load(imageURL)
						.placeholder(R.drawable.default_wine_image)
						.into(holder.bottleImage);
			} else {
				Glide.with(MyWineGridFragment.this.getContext())
						.load((String) null)
						.placeholder(R.drawable.default_wine_image)
						.into(holder.bottleImage);
			}
			holder.priceText.setText(bottle.getDisplayPrice());
			Utils.setBottleTextData(mContext, bottle, holder.wineName,
					holder.locationText, holder.priceText, holder.txttime,
					false);		
			Utils.setBottleRating(bottle.getCork_rating(),true, holder.txtratingbar,holder.ratinBar);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				// When Utils.hideKeyBoard returns true, the tap only clears the search focus.
				// Otherwise it opens BottleDetailsActivity with the source "mywine", the position
				// and the bottle.
				if (Utils.hideKeyBoard(v, mContext)) {
						mSearchEditText.clearFocus();
				} else {
					Bundle mbundle = new Bundle();
					mbundle.putString("from","mywine");
					// This is the index in the displayed list, which after a search differs from
					// the bottle's index in the full list.
					mbundle.putInt("index", position);
					mbundle.putSerializable("bottle", bottle);
					Intent mIntent = new Intent(mContext,BottleDetailsActivity.class);
					mIntent.putExtras(mbundle);
					mContext.startActivity(mIntent);
				}
				}
			});
			return view;
		}
	}

	/**
	 * Bottle values and view intilization
	 * 
	 * 
	 */
	class Holder {
		ImageView bottleImage;
		TextView wineName;
		TextView locationText;
		TextView priceText;
		TextView txtratingbar;
		RatingBar ratinBar;
		TextView txttime;
	}

	public void filter(String charText) {
		if (myWineBeansList == null) {
			return;
		}
		// The query and both names are lowercased in the default locale, so matching ignores case.
		String str = charText.toLowerCase(Locale.getDefault());

		// Clears the shared list in place, then refills it below from searchList.
		myWineBeansList.clear();
		// An empty query restores every bottle and shows the grid and heading again.
		if (str.length() == 0) {
			memptytext.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			searchcontainer.setVisibility(View.VISIBLE);
			myWineBeansList.addAll(searchList);
		} else {
			// Example: the query "Mer" becomes "mer". A bottle with wine_name "Merlot" matches on
			// the first test, and one with a null wine_name but name "Mercier" matches on the
			// second. The else-if adds each bottle at most once.
			for (Bottle myWineBean : searchList) {
				if ((myWineBean != null)
						&& (myWineBean.getWine_name() != null)
						&& (myWineBean.getWine_name().toLowerCase(Locale.getDefault())
								.contains(str))) {
					myWineBeansList.add(myWineBean);
				} else if ((myWineBean != null)
						&& (myWineBean.getName() != null)
						&& (myWineBean.getName().toLowerCase(Locale.getDefault())
								.contains(str))) {
					myWineBeansList.add(myWineBean);
				}
			}
			// Zero matches switch to the "nothing found" panel from searchResult.
			if (myWineBeansList != null && myWineBeansList.size() == 0) {
				searchResult();
			}
		}
		// The adapter is refreshed in every case, so the grid always reflects the rebuilt list.
		if (mmyWineAdapter != null) {
			mmyWineAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the slide-out registers this listener, so reaching here means the box is now hidden
		// and scroll handling can resume.
		isSearchViewVisible = false;
		isSearchViewAnimating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
