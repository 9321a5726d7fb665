/*
 * Sign-up step where the user sets a shopping address in one of two ways. Tapping the address
 * field swaps in a search-address fragment; the location button reads the device location and
 * reverse-geocodes it. A location read needs fine or coarse permission; without it the fragment
 * requests permission and resumes in onRequestPermissionsResult. A fix comes from the last known
 * GPS or network location, or later through onLocationChanged, and checkLocation handles only the
 * first fix per button press. The geocoded address becomes the user's shopping zipcode and
 * selected shipping address before fulfillers are fetched.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.ixverix.views.AuthenticationView;

public class WLSignInAcceptLocationFragment extends BaseAuthLocationFragment implements LocationListener, AuthenticationView {
	/**
	 * Request codes matched in onRequestPermissionsResult and onActivityResult respectively.
	 */
	public static final int REQUEST_GPS_PERMISSION = 30;
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 31;

	private EditText editAddress;
	private ImageButton buttonLocation;
	private Button buttonContinue;
	private LocationManager locationManager;
	/**
	 * Address returned through onActivityResult and shown in onResume. It is cleared when a
	 * geocoded location replaces it.
	 */
	private AppAddress appAddress;
	/**
	 * Reset on each press of the location button and set by the first checkLocation call. Later
	 * fixes from the still-registered listener are therefore ignored until the next press.
	 */
	private boolean locationChecked;

    public static WLSignInAcceptLocationFragment newInstance() {
        return new WLSignInAcceptLocationFragment();
    }

    @Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_wl_signin_accept_location, container, false);

		editAddress = (EditText) view.findViewById(R.id.editAddress);
		buttonLocation = (ImageButton) view.findViewById(R.id.buttonLocation);
		buttonContinue = (Button) view.findViewById(R.id.buttonContinue);

		return view;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Opens the address search when the finger lifts. Returning true for every event consumes
		// the touches, so the field's own touch handling never runs.
		editAddress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP: {
						FragmentManager fm = getFragmentManager();
						if (fm != null) {
							// An existing search fragment with the same tag is reused. Otherwise a
							// new one is made, seeded with the current address's primary text or
							// an empty string.
							Fragment fragmentToShow = fm.findFragmentByTag("Search address...");
							if (fragmentToShow == null) {
								fragmentToShow = WLSignInPickAddressFragment.newInstance(WLSignInAcceptLocationFragment.this,
										appAddress != null ? appAddress.getPredictionPrimaryText() : "");
							}
							// Added to the back stack so Back returns to this screen, where
							// onResume shows any address that was picked.
							fm.beginTransaction()
									.replace(R.id.signupContainer, fragmentToShow, "Search address...")
									.addToBackStack(null)
									.commit();
						}
					}
					break;
				}

				return true;
			}
		});

		buttonLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the guard lets checkLocation handle the next fix.
				locationChecked = false;
				getCurrentLocation();
			}
		});

		buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                    Utils.log("ADDRESS HAS NOT BEEN SAVED");
					goToPreferredStore();
					// Disabled after the first tap so goToPreferredStore is not triggered twice.
					buttonContinue.setEnabled(false);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
            case PLACE_AUTOCOMPLETE_REQUEST_CODE:
                // The address is kept only on RESULT_OK with data present; onResume then shows it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    appAddress = (AppAddress)data.getSerializableExtra("EXTRA_ADDRESS");
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// A location can be fetched when either fine or coarse location is granted.
			case REQUEST_GPS_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED
								|| grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					getCurrentLocation();
				} else {
					// Re-enables Continue when permission is refused or the request is cancelled.
					buttonContinue.setEnabled(true);
				}
			}

			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the address picked in the search flow. A geocoded location clears appAddress, so
		// this does not overwrite that text.
		if (this.appAddress != null) {
            this.editAddress.setText(this.appAddress.getPredictionFullText());
        }
	}

	@Override
	public void onDestroy() {
		// Stops location callbacks to this fragment once it is destroyed.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	/**
	 * When neither fine nor coarse location is granted, shows a message and requests both,
	 * continuing in onRequestPermissionsResult. Otherwise it shows progress and tries the GPS
	 * provider's last fix, then the network provider's. It ends with an error only when neither
	 * provider has a last fix.
	 */
	public void getCurrentLocation() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
			// When no rationale is due, the message points to settings; otherwise an explanatory
			// toast is shown. The permission request is made in both cases.
			if (!showRationale) {
				// Need to go to the settings
				showToast(R.string.message_location_permission_disabled);
			} else {
				Toast.makeText(getActivity(), R.string.location_permission, Toast.LENGTH_LONG).show();
			}

			requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION},
					REQUEST_GPS_PERMISSION);
		} else {
			showProgress(getString(R.string.loading));
			this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;

			if (locationManager != null) {
				try {
					// Updates with zero interval and zero distance stay registered, so a later fix
					// still reaches onLocationChanged when no last fix exists. An exception here
					// leaves location null, which moves on to the network provider.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}

				if (location != null) {
					checkLocation(location);
				} else {
					Utils.log("Location is null from after gps provider");
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						Utils.log("Location is not null after network provider: " + location.getLatitude() + " " + location.getLongitude());
						checkLocation(location);
					} else {
						// With no last fix from either provider, updates are removed so that no
						// fix arrives after the error is shown.
						locationManager.removeUpdates(this);
						hideProgress();
						Utils.displayErrorMessage(context, "Unable to get your current location", R.string.error);
					}
				}
			} else {
				Utils.log("Location is null");
			}
		}
	}

	/**
	 * Removes updates first because one fix is enough, then handles the fix only once per press.
	 * Geocoding runs off the main thread, and its result is applied on the main thread in
	 * onPostExecute.
	 */
	private void checkLocation(final Location location) {
		locationManager.removeUpdates(this);
		if (!locationChecked) {
			locationChecked = true;
			AsyncTask<Void, Void, Address> checkLocationTask = new AsyncTask<Void, Void, Address>() {

				@Override
				protected Address doInBackground(Void... params) {
					// The raw location is stored on the account before geocoding, so it is kept
					// even when no address is found.
					IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
					ixverixAccount.setUserLocation(location);
					Address address = WLMapUtils.getAddress(context, location);

					if (address != null) {
						Utils.log("Address: " + address.getCountryCode() + ", " + address.getCountryName() + ", " +
                                address.getPostalCode() +
                                ", " + address.getLocale());

					} else {
						Utils.log("Address is null");
					}

					return address;
				}

				@Override
				protected void onPostExecute(Address address) {
					super.onPostExecute(address);
					// Nothing is applied when context is null.
					if (context != null) {
						// A geocoded address counts only if it has a country code; otherwise an
						// error is shown.
						if (address != null && address.getCountryCode() != null) {
							// Clearing the picked address stops onResume from replacing the
							// geocoded text in the field.
							appAddress = null;
							IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
							UserBean userBean = ixverixAccount.getCurrentUser();
							// The postal code becomes the user's shopping zipcode and is sent
							// through the presenter. The first address line is shown in the field.
							userBean.setShopping_zipcode(address.getPostalCode());
							editAddress.setText(address.getAddressLine(0));

                            authenticationPresenter.updateUserZipcode(userBean);

                            // The geocoded address is added to the previous addresses and made the
                            // selected shipping address before fulfillers are fetched for it.
                            AppAddress selectedAddress = new AppAddress(address);
                            Utils.log("selectedAddress : "+selectedAddress.toString());

                            IxverixAccount ixverixAccount1 = IxverixAccount.getInstance(context);
                            ixverixAccount1.addPreviousAddress(selectedAddress);
                            ixverixAccount1.setSelectedShippingAddress(selectedAddress);
                            getFulfillersFromSelectedAddress();



						} else {
                            Utils.displayErrorMessage(context, "Unable to get your current location", R.string.error);
                        }
					}
				}
			};
			checkLocationTask.execute();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes from either registered provider arrive here and pass the same once-per-press
		// check.
		Utils.log("location changed: " + location.getLatitude() + " " + location.getLongitude());
		checkLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        // Provider status and enable/disable changes are only logged.
        Utils.log("On Status changed : " + status + " " + extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Utils.log("On Provider enabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Utils.log("On Provider disabled: " + provider);
	}

}
