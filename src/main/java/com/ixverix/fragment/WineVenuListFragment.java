/*
 * Shows the wine venues stored in the local database as a list, each row with a Glide-loaded
 * image, a label and an optional address; tapping the image opens WineGridActivity. Data arrives
 * two ways: through the WineVenuesView callbacks from WineVenuePresenter, or through a local
 * broadcast with action com.ixverix.webservices.rspVenueList. Both paths re-read
 * VenueDBUtils.getAllVenues into the shared venueList, then either create the adapter and reveal
 * the list or notify the existing adapter. onResume tries the cached list first, then the
 * database, and fetches from the network only when both are empty. Pull-to-refresh repeats the
 * fetch when a connection is available.
 */
package com.ixverix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.WineGridActivity;
import com.ixverix.bean.WineVenue;
import com.ixverix.components.TintableImageView;
import com.ixverix.database.VenueDBUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.WineVenuePresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.Utils;
import com.ixverix.views.WineVenuesView;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements WineVenuesView so the WineVenuePresenter built in onActivityCreated can report back
 * through setWineVenues or onFailure.
 */
public class WineVenuListFragment extends BaseFragment implements
	DialogInterface.OnCancelListener, WineVenuesView {
	
	private Context mContext;

	/**
	 * A ProgressBar, despite the name; doRequest shows it, and setWineVenues, onFailure and the
	 * receiver hide it.
	 */
	private ProgressBar mProgressDialog;

	private CustomSwipeRefreshLayout mPullRefreshListView;

	private ListView mVenueListView;
	
	private WineVenuePresenter presenter;

	/**
	 * Null until the first non-null venue list arrives; creating it is also when the list
	 * container is made visible.
	 */
	private CustomAdapter adapter;
	
	/**
	 * Shared by the fragment, the receiver and CustomAdapter, which reads this field directly, so
	 * reassigning it and then calling notifyDataSetChanged shows the new list; set to null again
	 * on a host change.
	 */
	private ArrayList<WineVenue> venueList = null;

	int x = 0;
	/**
	 * First visible row, saved in onPause and restored with setSelection in onResume; e.g. if row
	 * 12 was at the top when paused, the list reopens scrolled to row 12.
	 */
	int postion = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.f_wine_venue_list, 
				container, 
				false);
		return v;
	}

	/**
	 * The swipe container wraps the ListView, so hiding it hides the whole list; it starts hidden
	 * and is shown when an adapter is first set.
	 */
	private void listViewVisibility(boolean visibleStatus) {
		if (mPullRefreshListView != null) {
			if (visibleStatus) {
				mPullRefreshListView.setVisibility(View.VISIBLE);
			} else {
				mPullRefreshListView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here, so doRequest and doPullRequest must not run before onActivityCreated.
		presenter = new WineVenuePresenter(getContext(), this);

		// Must be set before registerReceiver, which passes mContext to LocalBroadcastManager.
		mContext = getActivity();

		new IxverixPref(getActivity().getApplicationContext()).saveEtagForVenue("");

		// The action goes on the filter before registerReceiver hands the filter to
		// LocalBroadcastManager.
		intentFilter.addAction("com.ixverix.webservices.rspVenueList");

		registerReceiver();

		mProgressDialog = (ProgressBar) getView().findViewById(R.id.progressbar);
		mPullRefreshListView = (CustomSwipeRefreshLayout) getView().findViewById(R.id.f_wine_venue_listview_container);
		listViewVisibility(false);
		mVenueListView = (ListView) getView().findViewById(R.id.f_wine_venue_listview);
		// The cast requires the host to be a MyWinesActivity, which receives the list's scroll
		// events; any other host throws ClassCastException here.
		mVenueListView.setOnScrollListener((MyWinesActivity) mContext);

		// Reload the venues on pull to refresh, or warn when offline
		mPullRefreshListView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String lastUpdate = "Last Updated:";
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm",Locale.US);
				Calendar cal = Calendar.getInstance();

				String time = simpleDateFormat.format(cal.getTime());

				String label = lastUpdate+time;

				Log.d("WineVenuListFragment", "Label last updated: "+label);

				// The offline dialog is shown only while the activity exists and is not finishing.
				if(Utils.checkInternet(mContext)) {
					doPullRequest();
				} else if (getActivity() != null && !getActivity().isFinishing()){

					DialogFragment newFragment = IxverixDialogFragment.newInstance(mContext.getResources().getString(R.string.netcheck_msg), getResources().getString(R.string.netcheck_title), 2, mContext);
					newFragment.show(getFragmentManager(), "dialog");

				}
			}
		});
	}

	/**
	 * Guards against double registration, because onActivityCreated and every onResume call
	 * registerReceiver while only onDestroy unregisters.
	 */
	private boolean isReceiverRegistered = false;
	private void registerReceiver() {
		/* Registering receiver */
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, intentFilter);
			isReceiverRegistered = true;
		}
	}
	private void unRegisterReceiver() {
		if (isReceiverRegistered) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
			isReceiverRegistered = false;
		}
	}

	IntentFilter intentFilter = new IntentFilter();

	/**
	 * Presenter success path; the rows shown are re-read from VenueDBUtils.getAllVenues, and a
	 * null result leaves the list as it was.
	 */
	@Override
	public void setWineVenues(List<WineVenue> items) {
		showProgess(false);
		pullRefreshStop();
		venueList = VenueDBUtils.getAllVenues(mContext);

		if (venueList != null) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new CustomAdapter(venueList);
				listViewVisibility(true);
				mVenueListView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Presenter failure path: stops both loading indicators, then shows the message under the
	 * app_name title.
	 */
	@Override
	public void onFailure(String message) {
		showProgess(false);
		pullRefreshStop();
		Utils.displayErrorMessage(getContext(), message, R.string.app_name);
	}

	/**
	 * Each broadcast ends any loading state first, then decides from the status code whether to
	 * reload.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			pullRefreshStop();

			mPullRefreshListView.refreshComplete();

			showProgess(false);
			
			Bundle bundle = intent.getBundleExtra("data");
			// -1 is the fallback when the intent has no data bundle or no statusCode, so it never
			// matches 304 and goes on to the error check.
			int statusCode = -1;
			if(bundle != null) {
				statusCode = bundle.getInt("statusCode", -1);
			}
			
			// 304: venue list not modified, nothing to reload
			if(statusCode != 304) {
				// On an error, the retry callback calls doRequest, which shows the central
				// progress bar again; otherwise the database is re-read as in setWineVenues.
				if(Utils.isErrorWithoutDialog(getActivity(), bundle)) {
					Utils.displayErrorMessage(getActivity(), "Please check your internet connection.", "Network Error", new CallBackListener() {
	
						@Override
						public void callBack() {
							doRequest();
						}
					});
				} else {
					venueList = VenueDBUtils.getAllVenues(mContext);
	
					if (venueList != null) {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} else {
							adapter = new CustomAdapter(venueList);
							listViewVisibility(true);
							mVenueListView.setAdapter(adapter);
						}
					}
				}
			} 
		}
	};

	/**
	 * Rows read the fragment's venueList field, not a copy; the constructor only assigns that
	 * field.
	 */
	private class CustomAdapter extends BaseAdapter {

		public CustomAdapter(ArrayList<WineVenue> venueListLocal) {
			venueList = venueListLocal;
		}

		public int getCount() {
			return venueList.size();
		}

		public Object getItem(int position) {
			return venueList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;// row
			// Rows are recycled through convertView, so the image, name, address and click
			// listener are set again for each position.
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.e_wine_venue_list_row, null);
			}
			
			final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.e_wine_venu_progress_bar);

			final TintableImageView iv = (TintableImageView) v.findViewById(R.id.e_wine_venue_list_row_imageView);
			// Clearing first keeps a recycled row from showing the previous venue's image while
			// the new one loads.
			iv.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));//clear the default drawable

            Glide.with(getContext())
                    .load(venueList.get(position).getVenueImage())
					.listener(new RequestListener<String, GlideDrawable>() {
						// Both callbacks hide the row's progress bar and return false, which lets
						// Glide go on with its default handling of the target.
						@Override
						public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
							if(progressBar != null) progressBar.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							if(progressBar != null) progressBar.setVisibility(View.GONE);
							return false;
						}
					})
                    .into(iv);

			TextView name = (TextView) v
					.findViewById(R.id.e_wine_venue_list_row_textview_name);
			name.setText(venueList.get(position).getLabel());

			TextView address = (TextView) v
					.findViewById(R.id.e_wine_venue_list_row_textview_address);
			
			// A null or empty address hides the view; the else branch sets VISIBLE explicitly
			// because a recycled row may have been hidden.
			if(venueList.get(position).getVenueAddress() == null || venueList.get(position).getVenueAddress().length() == 0) {
				address.setVisibility(View.GONE);
			} else {
				address.setVisibility(View.VISIBLE);
				address.setText(venueList.get(position).getVenueAddress());
			}
			
			iv.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v){
					// Sends the whole list as a Serializable extra plus the tapped index; calling
					// the activity's startActivityForResult with request code 34 routes the result
					// to the host activity's onActivityResult.
					Intent i = new Intent(mContext,
							WineGridActivity.class);
					i.putExtra("venueList", venueList);
					i.putExtra("index", position);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivityForResult(
							i, 34);
				}
			});

			return v;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// After a host change the cached list and adapter are dropped so the code below reloads;
		// clearing the flag makes this happen once per change.
		if(AppDelegate.isHostChanged){
			venueList = null;
			adapter = null;
			if(mVenueListView != null)
				mVenueListView.setAdapter(null);
			AppDelegate.isHostChanged = false;
		}
		pullRefreshStop();
		registerReceiver();
		
		// Load order is cached list, then local database, then doRequest only when both are null
		// or empty; e.g. with an empty database the network fetch runs with the progress bar.
		if(venueList != null && venueList.size() > 0) {
			adapter = new CustomAdapter(venueList);
			listViewVisibility(true);
			mVenueListView.setAdapter(adapter);
			mVenueListView.setSelection(postion);
		} else {
			venueList = VenueDBUtils.getAllVenues(mContext);
			if (venueList != null && venueList.size() > 0) {
				adapter = new CustomAdapter(venueList);
				listViewVisibility(true);
				mVenueListView.setAdapter(adapter);
				mVenueListView.setSelection(postion);
			} else {
				doRequest();
			}
		}

		if(getActivity() != null && getActivity() instanceof  MyWinesActivity) {
			((MyWinesActivity) getActivity()).setSelected(1);
		}
	}
	
	/**
	 * Skips a null container, and calls refreshComplete only while a refresh is in progress.
	 */
	public void pullRefreshStop(){
		if(mPullRefreshListView != null){
			if(mPullRefreshListView.isRefreshing()){
				mPullRefreshListView.refreshComplete();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		postion = mVenueListView.getFirstVisiblePosition();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered here rather than in onPause, so broadcasts that arrive while paused still
		// update the list.
		unRegisterReceiver();
	}

	private void doRequest(){
		showProgess(true);
		presenter.getWineVenues();
	}

	/**
	 * Shows no central progress bar, because the swipe layout's own indicator covers
	 * pull-to-refresh.
	 */
	private void doPullRequest() {
        presenter.getWineVenues();
	}

	/**
	 * mProgressDialog is assigned only in onActivityCreated, so this must not run before then.
	 */
	private void showProgess(boolean status){
		if (status) {
			mProgressDialog.setVisibility(View.VISIBLE);
		} else {
			mProgressDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels whichever dialog reported the cancel.
		dialog.cancel();
	}

}
