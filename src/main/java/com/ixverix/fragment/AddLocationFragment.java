/*
 * Shows a searchable, pull-to-refresh list of nearby venues followed by locations already stored
 * for bottles, fetched once the device is online, GPS is on and a location permission is granted.
 * onActivityCreated binds the views through initScreen and registers the local broadcast receiver.
 * It then either runs the GPS check or opens a retry dialog that keeps reopening until the
 * connection is back. The GPS check and pull-to-refresh both go through doPullRequest, which asks
 * LocationModel for venues; results come back through setVenues, which replaces the list adapter.
 * Returning from the location settings screen or from the permission prompt restarts the check or
 * the fetch.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.adapter.AddLocationAdapter;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.Venues;
import com.ixverix.clocation.LocationModel;
import com.ixverix.database.BottleDBUtils;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;
import com.ixverix.views.VenuesView;
import com.reginald.swiperefresh.CustomSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Add Location Fragment
 * 
 */
public class AddLocationFragment extends BaseFragment implements
		DialogInterface.OnCancelListener, VenuesView {

	/**
	 * List inside the swipe layout; it receives a new AddLocationAdapter each time venues are
	 * shown.
	 */
	private ListView refreshableView;

	private EditText mEdt_location_search;
	private AddLocationAdapter mAddLocationAdapter;
	/**
	 * Swipe-to-refresh container around the list; its spinner is stopped by setVenues after a
	 * fetch, or right away when a refresh starts offline.
	 */
	private CustomSwipeRefreshLayout m_listview;

	private String from;
	private Bottle currentBottle;
	private String winery_url;
	/**
	 * Progress dialog built once in onActivityCreated; it is shown before a GPS fetch and
	 * dismissed in setVenues or when location permission is missing.
	 */
	private IxverixAppDialog prgBar;
	/**
	 * Registered with LocalBroadcastManager for the actions in intentFilter; registration and
	 * removal go only through registerReceiver and unRegisterReceiver.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.ixverix.webservices.rsqfetchvenue")) {
			}
		}
	};
	private IntentFilter intentFilter = new IntentFilter();
	/**
	 * Tracks registration so the calls from both onActivityCreated and onResume register the
	 * receiver once, and onDestroy unregisters only what was registered.
	 */
	private boolean isReceiverRegistered;
	/**
	 * Hosting activity, captured in onActivityCreated; receiver registration and the dialogs use
	 * it, so it has to be set before they run.
	 */
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_addlocation, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the flag is already set by onActivityCreated, so this only registers
		// again after onDestroy has removed the receiver.
		registerReceiver();
	}

	/**
	 * Request code matched in onRequestPermissionsResult when the location permission prompt
	 * returns.
	 */
	private static final int REQUEST_GPS_PERMISSION = 30;
	private static final int REQUEST_CAMERA_PERMISSION = 31;

	/**
	 * Starts the venue fetch when GPS is on; otherwise fills the list with a single default Venues
	 * entry and offers to open the location settings.
	 */
	private void addLocationIfGps() {
		boolean gpsEnable = Utils.isGPSEnabled(getActivity());
		if (gpsEnable) {
			prgBar.show();
			doPullRequest();
		} else {
			Venues venus = new Venues();

			ArrayList<Venues> previousVenues = new ArrayList<Venues>();

			ArrayList<Venues> venueList = new ArrayList<Venues>();

			venueList.add(venus);
			venueList.addAll(previousVenues);

			mAddLocationAdapter = new AddLocationAdapter(getActivity(),
					venueList, this);
			refreshableView.setAdapter(mAddLocationAdapter);

			// notify user
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("GPS Disabled");
			builder.setMessage(mContext.getResources().getString(
					R.string.gpsenable));
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						// Request code 100 brings control back to onActivityResult, which re-runs
						// this GPS check after the user leaves the settings screen.
						public void onClick(DialogInterface dialog, int which) {
							// open the location settings screen
							startActivityForResult(new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS),
									100);
						}

					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create();
			builder.show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// This fragment is the dialog's cancel listener, so a cancel lands in onCancel.
		prgBar = IxverixAppDialog.show(getActivity(), getActivity()
				.getResources().getString(R.string.dryncing), true, false, this);
		// Views must be bound before addLocationIfGps below, since that method sets the list
		// adapter.
		initScreen();
		// The action has to be in the filter before registerReceiver hands the filter to
		// LocalBroadcastManager.
		intentFilter.addAction("com.ixverix.webservices.rsqfetchvenue");
		registerReceiver();

		// An offline start skips the GPS and permission checks and shows the retry dialog instead.
		if (Utils.checkInternet(getActivity())) {
			addLocationIfGps();
		} else {
			openAlertDialog(getActivity());
		}
	}

	/**
	 * Offline dialog whose only button re-checks the connection: still offline, it dismisses this
	 * dialog and opens a fresh one; online, it continues with the GPS check.
	 */
	private void openAlertDialog(Context ctx) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx,
				R.style.LocationThemeDialog);

		// set dialog message
		alertDialogBuilder
				.setMessage("The Internet connection appears to be offline.");

		alertDialogBuilder.setTitle("Connection issue");
		alertDialogBuilder.setNeutralButton("Try Again",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (Utils.checkInternet(getActivity())) {
							addLocationIfGps();
						} else {
							openAlertDialog(getActivity());
						}
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// Touches outside the dialog do not dismiss it.
		alertDialog.setCanceledOnTouchOutside(false);

		// show it
		alertDialog.show();
	}

	/**
	 * Looks the views up through getView(), so it must run after onCreateView has inflated the
	 * layout; it then wires pull-to-refresh, live filtering and the search key.
	 */
	private void initScreen() {
		m_listview = (CustomSwipeRefreshLayout) getView().findViewById(
				R.id.list_location_container);

		mEdt_location_search = (EditText) getView().findViewById(
				R.id.edt_location_search);
		refreshableView = (ListView) getView()
				.findViewById(R.id.list_location);

		m_listview.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Builds a last-updated label from this prefix and a MM/dd/yyyy hh:mm timestamp,
				// where hh is a 12-hour field with no AM/PM marker; the label is only written to
				// the log.
				String lastupdated = "Last Updated:";
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm", Locale.US);
				Calendar cal = Calendar.getInstance();
				String date = simpleDateFormat.format(cal.getTime());
				String label = lastupdated + date;
				Log.d("AddLocationFragment", "Label last updated: " + label);

				// An online refresh fetches again, and setVenues ends the spinner when results
				// arrive.
				if (Utils.checkInternet(mContext)) {
					doPullRequest();
				} else {
					// Offline no fetch will end the spinner, so it is stopped here.
					m_listview.refreshComplete();

					// The message dialog is only shown while an activity is attached and not
					// finishing, because showing it needs a usable fragment manager.
					if (getActivity() != null && !getActivity().isFinishing()) {

						DialogFragment newFragment = IxverixDialogFragment
								.newInstance(mContext.getResources().getString(
										R.string.netcheck_msg),
										getResources().getString(
												R.string.netcheck_title),
										2,
										mContext);
						newFragment.show(getFragmentManager(), "dialog");

					}

				}

			}
		});
		mEdt_location_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (mEdt_location_search != null) {
					// Filters on the whole current text rather than the changed slice; nothing is
					// filtered until setVenues or the GPS-off branch has created an adapter.
					String text = mEdt_location_search.getText().toString();
					if (mAddLocationAdapter != null)
						mAddLocationAdapter.filter(text);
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

		mEdt_location_search
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The search key only hides the keyboard and consumes the event, since
						// filtering already follows each text change; other actions return false
						// so default handling runs.
						if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
							Utils.hideKeyBoard(mEdt_location_search, mContext);
							return true;
						} else {
							return false;
						}
					}
				});

	}

	/*
	 * Registers the broadcast receiver.
	 */
	private void registerReceiver() {
		if (!isReceiverRegistered) {
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					receiver, intentFilter);
			isReceiverRegistered = true;
		}
	}

	/*
	 * un-Registers the broadcast receiver.
	 */
	private void unRegisterReceiver() {
		if (isReceiverRegistered) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					receiver);
			isReceiverRegistered = false;
		}
	}

	/*
	 * un-Registers the broadcast receiver
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unRegisterReceiver();
	}

	// Request for Last Location
	private void doPullRequest() {
		// Either fine or coarse location permission is enough to fetch; the venues arrive later
		// through setVenues.
		if (ActivityCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(
						getActivity(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			LocationModel.getInstance(getActivity(), "addlocation")
					.fetchVenue(this);
		} else {
			// No fetch will run, so the progress dialog is dismissed here instead of in setVenues.
			if (prgBar != null && prgBar.isShowing()) {
				prgBar.dismiss();
			}
			Toast.makeText(getActivity(), R.string.location_permission,
					Toast.LENGTH_LONG).show();

			// Asks for both location permissions under REQUEST_GPS_PERMISSION; the answer is
			// handled in onRequestPermissionsResult.
			ActivityCompat
					.requestPermissions(
							getActivity(),
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_COARSE_LOCATION },
							REQUEST_GPS_PERMISSION);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request code 201 result with RESULT_OK is handed on unchanged as the hosting
		// activity's result and closes that activity; code 100 is the location settings screen,
		// and the GPS check re-runs whatever its result code, so turning GPS on there leads
		// straight to a fetch.
		if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else if (requestCode == 100) {
			addLocationIfGps();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// grantResults follows the order requested in doPullRequest, index 0 fine and index 1
		// coarse; for example [DENIED, GRANTED] still fetches because coarse was granted, while an
		// empty array counts as denied.
		case REQUEST_GPS_PERMISSION:
			// at least one location permission granted
			if (grantResults.length > 0
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED
							|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
				// we can fetch for nearest location
				LocationModel.getInstance(getActivity(), "addlocation")
						.fetchVenue(this);
			} else {
				Toast.makeText(getActivity(), R.string.location_denied,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			// nothing to do here
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels the dialog that reported the cancel, which is the progress dialog built with
		// this fragment as its listener.
		dialog.cancel();

	}

	@Override
	public void onFailure(String errorMessage) {

	}

	@Override
	public void setVenues(ArrayList<Venues> venueList) {

		// Stops the swipe spinner and hides the progress dialog, whether the GPS start or
		// pull-to-refresh triggered the fetch.
		m_listview.refreshComplete();

		if (prgBar != null) {
			if (prgBar.isShowing()) {
				prgBar.dismiss();
			}
		}

		// Stored bottle locations are appended to the passed list itself, after the fetched
		// venues, so fetched venues come first; a null list leaves the current adapter in place.
		ArrayList<Venues> previousVenues = BottleDBUtils
				.getAllBottleLocations(mContext);
		if (venueList != null) {
			venueList.addAll(previousVenues);

			mAddLocationAdapter = new AddLocationAdapter(getActivity(),
					venueList, this);
			refreshableView.setAdapter(mAddLocationAdapter);
		}
	}
}
