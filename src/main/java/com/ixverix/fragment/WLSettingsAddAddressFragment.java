/*
 * Collects a shipping or contact address in a form shown either as a full-screen dialog or as an
 * embedded screen, then validates it and stores it on the account. onCreateView binds the inputs,
 * fills the state spinner through showStates and prefills the contact and address fields.
 * setAppAddress and setIsFromCheckout must run before onActivityCreated for an existing address to
 * load into the form. Tapping the street field opens Places autocomplete, whose result fills
 * street, city, zip and state. Saving copies the inputs into newAddress, and
 * validateShippingAddress either alerts on the first failing rule or writes through IxverixAccount
 * and navigates by the edit, checkout and bag-next flags.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.State;
import com.ixverix.bean.UserBean;
import com.ixverix.clocation.LocationModel;
import com.ixverix.database.UserDbUtils;
import com.ixverix.interfaces.ShippingAddressListener;
import com.ixverix.model.WLOrder;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentPresenter;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLMapUtils;
import com.ixverix.views.PaymentView;
import com.ixverix.views.StatesView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.hawk.Hawk;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Implements StatesView to receive the state list and PaymentView for presenter callbacks. It also
 * implements LocationListener, so GPS updates registered in showStates can be stopped from
 * onLocationChanged and onPause.
 */
public class WLSettingsAddAddressFragment extends DialogFragment implements StatesView, LocationListener, PaymentView {
    private LocationManager locationManager;
    private IxverixAccount ixverixAccount;

    /**
     * Set only by setAppAddress. It makes onActivityCreated load oldAppAddress, and it makes a
     * save update that address instead of adding a new one.
     */
    private boolean isEditAddress = false;
    /**
     * The address being edited. For checkout, loadShippingAddressData replaces it with the
     * account's shipping address. On save it supplies the id and UUID that newAddress keeps.
     */
    private AppAddress oldAppAddress;
    /**
     * The same list object is handed to the spinner adapter, so spinner positions index it
     * directly, including the blank placeholder that showStates puts at index 0.
     */
    private List<State> states;
    private EditText nameEditText;
    private EditText streetEditText;
    private EditText street2EditText;
    private EditText cityEditText;
    private EditText mobileNumberEditText;
    private EditText emailEditText;
    private EditText zipcodeEditText;
    private Spinner spinnerState;
    private State selectedState;
    /**
     * The state guessed in showStates, either from the device location or from the user's shopping
     * zip code.
     */
    private State currentState;
    private boolean isFromCheckout = false;
    /**
     * Receives every field on save. It is recreated in onCreateView, so what it holds lasts only
     * as long as one view.
     */
    private AppAddress newAddress = new AppAddress();
    private PaymentPresenter paymentPresenter;
    private StatesPresenter statesPresenter;
    private ShippingAddressListener listener;
    /**
     * True when the fragment is opened with from set to BagNext or BagNextPickup. A save then
     * copies the address onto the current order and moves on to the payment page.
     */
    private boolean isFromBagNext = false;
    /**
     * Becomes true once showStates runs to its end; setStates then ignores any further list, so
     * the spinner is not refilled.
     */
    private boolean isSpinnerStateSet;
    /**
     * Coordinates taken from the chosen place or from the selected shipping address. They are
     * saved as they are, and stay null when neither source supplied them.
     */
    private Double latitude;
    private Double longitude;

    /**
     * onCreateView reads this flag with a default of true when the key is absent.
     */
    public static WLSettingsAddAddressFragment newInstance(boolean showDialog) {
        WLSettingsAddAddressFragment wlSettingsAddAddressFragment = new WLSettingsAddAddressFragment();

        Bundle args = new Bundle();
        args.putBoolean("ShowDialog", showDialog);
        wlSettingsAddAddressFragment.setArguments(args);

        return wlSettingsAddAddressFragment;
    }

    public static WLSettingsAddAddressFragment newInstance() {
        return newInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the Up button.
        setHasOptionsMenu(true);
        this.isSpinnerStateSet = false;
        Utils.log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_settings_enter_address, container, false);

        Toolbar toobar = view.findViewById(R.id.toolbar);
        TextView titleAddressDescription = view.findViewById(R.id.descriptionAddressTitle);

        Bundle arguments = getArguments();
        boolean showDialog = false;
        if(arguments != null) {
            showDialog = arguments.getBoolean("ShowDialog", true);
            // Only the dialog opened from the bag shows the form's own toolbar, with a clear icon
            // that dismisses it. The BagNext branches hide that toolbar and retitle the host's
            // action bar, casting the host to WLMainActivity.
            if (showDialog && arguments.getString("from").equals("Bag")) {
                toobar.setVisibility(View.VISIBLE);
                toobar.setTitle(R.string.title_recipient_address);
                toobar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);
                toobar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                titleAddressDescription.setText(R.string.description_delivery_address);
            } else if (arguments.getString("from").equals("BagNext")) {
                toobar.setVisibility(View.GONE);
                isFromBagNext = true;
                ((WLMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_enter_address);
            } else if (arguments.getString("from").equals("BagNextPickup")) {
                toobar.setVisibility(View.GONE);
                isFromBagNext = true;
                ((WLMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_contact_address);
            } else if (getActivity() instanceof WLMainActivity) {
                ((WLMainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((WLMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_enter_address);
            }
        }

        // Runs after the argument checks, so inside the settings activity this title and Up button
        // apply whichever branch matched above.
        if(getActivity() instanceof WLSettingsActivity){
            ((WLSettingsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((WLSettingsActivity)getActivity()).getSupportActionBar().setTitle(R.string.settings_enter_address);
        }

        AppCompatButton saveAddress = view.findViewById(R.id.buttonSave);
        spinnerState = view.findViewById(R.id.spinnerState);
        nameEditText = view.findViewById(R.id.editName);
        streetEditText = view.findViewById(R.id.editStreet);
        street2EditText = view.findViewById(R.id.editStreet2);
        cityEditText = view.findViewById(R.id.editCity);
        zipcodeEditText = view.findViewById(R.id.editZipCode);
        mobileNumberEditText = view.findViewById(R.id.editMobileNumber);
        emailEditText = view.findViewById(R.id.editEmail);
        EditText editStateStub = view.findViewById(R.id.editStateStub);
        saveAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveNewAddress();
            }
        });
        newAddress = new AppAddress();
        paymentPresenter = new PaymentPresenter(getActivity(), this);
        statesPresenter = new StatesPresenter(getActivity(), this);
        // The list is fetched synchronously and shown right away; showStates changes this same
        // list by inserting the placeholder.
        states = statesPresenter.getAvailableStates(getActivity());
        showStates(states);
        // The stub is a plain text field; its click is forwarded to the spinner so the dropdown
        // opens from it.
        editStateStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinnerState.performClick();
            }
        });


        this.spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is valid for states because the adapter wraps that same list. Picking
                // position 0 stores the blank placeholder State.
                selectedState = states.get(i);

                newAddress.setAllStateComponent(selectedState);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        streetEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The listener returns true for every event, so the field never takes focus or
                // shows the keyboard by touch. Lifting the finger opens the lookup instead, and
                // performClick keeps the view's click handling.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // isAddressLookupShown stays true until onActivityResult, so repeated taps
                        // while the lookup is open do not launch it twice.
                        if(!isAddressLookupShown)
                            showAutoCompletePlace();
                        v.performClick();
                        break;
                }
                return true;
            }
        });

        // The account must be set before prepopulateInputs, which reads the selected shipping
        // address from it.
        ixverixAccount = IxverixAccount.getInstance(getActivity());
        prepopulateInputs();

        return view;
    }

    /**
     * Ties the autocomplete launched in showAutoCompletePlace to the result handled in
     * onActivityResult.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * The street line that is saved as street address 1. saveNewAddress reads this value, not the
     * text in the street field, which may show a longer text.
     */
    private String street;

private boolean isAddressLookupShown;
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared for every result code, including a cancel, so the next tap can open
        // the lookup again.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            isAddressLookupShown = false;
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getContext(), data);

                if (place != null) {
                    // When the place has no coordinates, latitude and longitude keep their earlier
                    // values, and the reverse geocode below uses those.
                    if(place.getLatLng() != null) {
                        latitude = place.getLatLng().latitude;
                        longitude = place.getLatLng().longitude;
                    }
                    LocationModel locationModel = new LocationModel(getContext());
                    List<Address> addresses = locationModel.requestLocation(latitude, longitude);

                    if(place.getAddress() != null) {
                        String placeAddress = place.getAddress().toString();
                        // Keeps the text before the first comma as the street line. For example,
                        // "12 Main St, Springfield, IL 62701" gives street "12 Main St" while the
                        // field shows the full text; text without a comma is used whole.
                        street = placeAddress.indexOf(',') >= 0 ? placeAddress.substring(0, placeAddress.indexOf(',')) : placeAddress;
                        streetEditText.setText(placeAddress);
                    }
                    // Only the first geocoder match is used. City, zip and state stay as they were
                    // when the lookup returns nothing.
                    if(addresses != null && !addresses.isEmpty()) {
                        cityEditText.setText(addresses.get(0).getLocality());
                        zipcodeEditText.setText(addresses.get(0).getPostalCode());
                        selectState(addresses.get(0).getAdminArea());
                    }

                } else {
                    Toast.makeText(getContext(), "An error occurred. Please try again.", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(getContext(), data);
            }
        }
    }

    /**
     * Walks the list comparing each state's name with the admin area, ignoring case; count tracks
     * the position so the spinner index matches the list. The blank placeholder is skipped by the
     * isBlank check, and when nothing matches the selection is left unchanged.
     */
    private void selectState(String adminArea) {
        int count = 0;
        for(State state : states) {
            String stateCode = state.getStateName();
            if (!StringUtils.isBlank(stateCode) && stateCode.equalsIgnoreCase(adminArea)) {
                spinnerState.setSelection(count);
                break;
            }
            count++;
        }
    }

    /**
     * Limits the full-screen autocomplete to addresses in the US. The shown flag is set only after
     * the launch succeeds, so a failure leaves later taps free to try again.
     */
    private void showAutoCompletePlace() {
        try {
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                    .setCountry("us")
                    .build();
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(typeFilter)
                            .build(getActivity());
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            isAddressLookupShown = true;
        } catch (GooglePlayServicesRepairableException e) {
            // Play services are missing or out of date: their dialog offers the install or
            // update, after which the next tap opens the lookup.
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), e.getConnectionStatusCode(), 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

    }
    /**
     * Contact fields come from the user table when there is no temporary order, from the order's
     * contact info when the order is not a gift, and stay empty for a gift order.
     */
    private void prepopulateInputs() {
        String nameStr = "";
        String phoneStr = "";
        String email ="";

        WLOrder temporaryOrder = OrderPresenter.getTemporaryOrder();
        if(temporaryOrder == null) {
            // get name, phone and email from user table and set them
            UserDbUtils userDbUtils = new UserDbUtils(getContext());
            UserBean userBean = userDbUtils.getUser();
            nameStr = userBean.getFullName();
            phoneStr = userBean.getPhone_number();
            // A null phone or email is replaced with an empty string; the name is passed on as
            // read.
            if(phoneStr == null) {
                phoneStr = "";
            }
            email = userBean.getEmail();
            if(email == null) {
                email = "";
            }
        } else if(!temporaryOrder.isAGift()) {
            nameStr = temporaryOrder.getContactInfo().getName();
            phoneStr = temporaryOrder.getContactInfo().getMobileNumber();
            email = temporaryOrder.getContactInfo().email;
        }

        // When the account has a selected shipping address, its street line, coordinates, city and
        // zip prefill the form, and its state name is matched in the spinner.
        AppAddress appAddress = ixverixAccount.getSelectedShippingAddress();
        if(appAddress != null) {
            street = ixverixAccount.getSelectedShippingAddress().getPredictionFullText();
            latitude = ixverixAccount.getSelectedShippingAddress().getLatitude();
            longitude = ixverixAccount.getSelectedShippingAddress().getLongitude();
            street = ixverixAccount.getSelectedShippingAddress().getStreetAddress1Str();
            cityEditText.setText(ixverixAccount.getSelectedShippingAddress().getCityStr());
            zipcodeEditText.setText(ixverixAccount.getSelectedShippingAddress().getZipCodeStr());
            selectState(ixverixAccount.getSelectedShippingAddress().getStateStr());
        }

        // The flag defaults to true, and validateShippingAddress sets it to false after the first
        // successful save. The street field is therefore prefilled only until then, while street
        // itself is still set and saved.
        if((Boolean) Hawk.get("EXTRA_FIRST_ORDER_WITH_ADDRESS", true)) {
            streetEditText.setText(street);
        }

        nameEditText.setText(nameStr);
        mobileNumberEditText.setText(phoneStr);
        emailEditText.setText(email);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the inputs exist. Loading here overwrites what
        // prepopulateInputs wrote.
        if(this.isEditAddress || this.isFromCheckout) {
            loadShippingAddressData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up goes through the activity's back handling, the same path as the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        // getDialog is null when the fragment is embedded. In dialog mode the window is stretched
        // to fill the screen before resuming.
        if (this.getDialog() != null) {
            ViewGroup.LayoutParams params = this.getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the keyboard if a view has focus
        if(getActivity() != null) {
            // The keyboard is hidden through the focused view's window token; with no focused
            // view, nothing is hidden. GPS updates are then stopped while the fragment is paused.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            stopLocationUpdates();
        }
    }

    private void stopLocationUpdates() {

        // removeUpdates is called only when both location permissions are granted, the same pair
        // showStates requires before registering.
        if (locationManager != null && getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Stop receiving location update
            locationManager.removeUpdates(this);

        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Returns the mapped abbreviation when the name is a key of STATE_MAP; any other value is
     * returned unchanged.
     */
    public static String getAbbreviationFromUSState(String fullForm) {
        if(AppConstants.STATE_MAP.containsKey(fullForm)) {
            return AppConstants.STATE_MAP.get(fullForm);
        }
        return fullForm;
    }


    private void showStates(final List<State> shippingAddressStates) {

        // A null or empty list leaves the spinner without an adapter and skips the location probe.
        // isSpinnerStateSet then stays false, so a later setStates can still fill the spinner.
        if(shippingAddressStates == null || shippingAddressStates.size() == 0) {
            return;
        }
        // The placeholder is added only when the first entry has a state code, so calling again on
        // the same list does not add a second blank entry.
        if((!StringUtils.isBlank(shippingAddressStates.get(0).getStateCode()))) {
            shippingAddressStates.add(0, new State());
        }
        ArrayAdapter<State> mArrayAdapter = new ArrayAdapter<State>(getActivity(),
                android.R.layout.simple_spinner_item, shippingAddressStates) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Access the context
                Context context = view.getContext();
                // The closed spinner shows each state's code, sized from the app's medium-large
                // dimension. Dropdown rows are not overridden and use ArrayAdapter's default text.
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setText(shippingAddressStates.get(position).getStateCode());

                // Modify size of text
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.wl_default_text_size_medium_large));
                return view;
            }
        };
        mArrayAdapter.setDropDownViewResource(com.facebook.R.layout.support_simple_spinner_dropdown_item);

        spinnerState.setAdapter(mArrayAdapter);

        // use the Location from LocationManager to get the State
        Address matchedAddress = null;
        // Both fine and coarse permission must already be granted, since none is requested here.
        // Without them the zip-code fallback below decides currentState.
        boolean isGpsUsed = false;
        // Permission granted
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Get Location Manager and use the GPS provider
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {

                // Request Location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                // Updates are registered on the GPS provider with zero minimum time and distance,
                // and onLocationChanged stops them on the first fix. The state guess uses only
                // this last known location.
                Location lastLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


                // The last known location is reverse geocoded. Only a US match sets currentState,
                // from the abbreviated admin area, and marks GPS as used.
                matchedAddress = WLMapUtils.getAddress(getContext(), lastLoc);
                if(matchedAddress != null && !StringUtils.isBlank(matchedAddress.getCountryCode()) && matchedAddress.getCountryCode().equalsIgnoreCase("US")) {
                    try {
                        if (getActivity() != null) {
                            currentState = statesPresenter.matchWithState(getActivity(), getAbbreviationFromUSState(matchedAddress.getAdminArea()));

                            isGpsUsed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Read every time but used only when GPS gave no US state; the zip code is then geocoded
        // to find its state.
        String shopping_zipcode = IxverixAccount.getInstance(getActivity().getApplicationContext()).getCurrentUser().getShopping_zipcode();
        if (!isGpsUsed) {

            if (!StringUtils.isBlank(shopping_zipcode)) {
                matchedAddress = WLMapUtils.getAddressByZipcode(getContext(), null, null, null, shopping_zipcode);

            }
            try {
                if (matchedAddress != null && getActivity() != null) {
                    currentState = statesPresenter.matchWithState(getActivity(), getAbbreviationFromUSState(matchedAddress.getAdminArea()));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Marks the spinner as filled before prepopulateState selects the stored state.
        this.isSpinnerStateSet = true;
        prepopulateState();
    }

    private void prepopulateState() {
        int selectionIndex = 0;
        WLOrder temporaryOrder = OrderPresenter.getTemporaryOrder();
        // The condition amounts to "no temporary order, or an order that is not a gift". For a
        // gift order the spinner stays on index 0, the blank placeholder.
        if((temporaryOrder != null && !temporaryOrder.isAGift()) || temporaryOrder == null) {
            selectionIndex = StatesPresenter.getLastSelectedStateIndex(states);
        }
        spinnerState.setSelection(selectionIndex);
    }

    @Override
    public void setStates(List<State> states) {
        // The first list that reaches showStates wins; later lists are ignored, so the current
        // selection stays.
        if(!this.isSpinnerStateSet) {
            this.states = states;
            showStates(states);
        }
    }

    /**
     * A presenter failure clears every text input; the spinner selection is left as it was.
     */
    @Override
    public void onFailure(String message) {
        nameEditText.setText("");
        streetEditText.setText("");
        street2EditText.setText("");
        cityEditText.setText("");
        zipcodeEditText.setText("");
        mobileNumberEditText.setText("");
        emailEditText.setText("");
    }


    private void loadShippingAddressData() {
        // For checkout, the account's shipping address replaces any address passed to
        // setAppAddress. With none stored, the form keeps its prefilled values.
        if (isFromCheckout) {
            oldAppAddress = ixverixAccount.getShippingAddress();
            if (oldAppAddress == null) {
                return;
            }
        }

        nameEditText.setText(oldAppAddress.getFirstNameStr());
        street = oldAppAddress.getStreetAddress1Str();
        // The field shows the street, state code and zip, for example "12 Main St, IL 62701",
        // while street holds only "12 Main St" for saving.
        streetEditText.setText(String.format("%s, %s %s", oldAppAddress.getStreetAddress1Str(), oldAppAddress.getCodeStateStr(), oldAppAddress.getZipCodeStr()));
        street2EditText.setText(oldAppAddress.getStreetAddress2Str());
        cityEditText.setText(oldAppAddress.getCityStr());
        zipcodeEditText.setText(oldAppAddress.getZipCodeStr());

        mobileNumberEditText.setText(oldAppAddress.getPhoneNo());
        emailEditText.setText(oldAppAddress.getEmailId());

        State state = oldAppAddress.getState();
        // The spinner moves only when the stored state has a code; the index comes from
        // getIndexFromSates.
        if (state.getStateCode() != null) {
            spinnerState.setSelection(getIndexFromSates(state));
        }

    }

    /**
     * Collect the entered data into the new address and validate it
     */
    private void saveNewAddress() {
        // An edited address keeps its id and UUID. A new one gets an empty id and a random UUID,
        // so each saved address carries a UUID.
        String appAddressId = "";
        String uuid = "";
        if(oldAppAddress != null) {
            appAddressId = oldAppAddress.getId();
            uuid = oldAppAddress.getUuid();
        }
        newAddress.setId((StringUtils.isBlank(appAddressId) ? "" : appAddressId));
        newAddress.setUuid((StringUtils.isBlank(uuid) ? UUID.randomUUID().toString() : uuid));
        newAddress.setFirstNameStr(nameEditText.getText().toString());
        newAddress.setAddressType("street");
        newAddress.setCityStr(cityEditText.getText().toString());

        // Takes the state from the current spinner selection, which may be the blank placeholder.
        newAddress.setAllStateComponent(selectedState);

        newAddress.setStreetAddress1Str(street);
        newAddress.setStreetAddress2Str(street2EditText.getText().toString());
        newAddress.setZipCodeStr(zipcodeEditText.getText().toString());


        // An empty email field falls back to the signed-in user's email. The phone below falls
        // back the same way but is checked by length, so whitespace-only phone text is kept as
        // typed.
        String emailAddress = emailEditText.getText().toString();
        if ((StringUtils.isBlank(emailAddress)) && ixverixAccount != null && ixverixAccount.getCurrentUser() != null) {
            emailAddress = ixverixAccount.getCurrentUser().getEmail();
        }

        newAddress.setEmailId(emailAddress);

        String phoneNumber = mobileNumberEditText.getText().toString();
        if ((phoneNumber.length() == 0) && ixverixAccount != null && ixverixAccount.getCurrentUser() != null) {
            phoneNumber = ixverixAccount.getCurrentUser().getPhone_number();
        }
        newAddress.setPhoneNo(phoneNumber);
        newAddress.setLatitude(latitude);
        newAddress.setLongitude(longitude);

        // The fields are copied before validation, so newAddress holds the entered values even
        // when validation fails.
        validateShippingAddress();
    }

    /**
     * Reuses the fragment tagged "ShippingAddress" if one exists. The current entry is popped
     * first, so the list replaces this form instead of stacking on it, and commitAllowingStateLoss
     * lets the transaction run even after the host has saved its state.
     */
    public void goToAddressList() {
        FragmentManager fragmentManager = getFragmentManager();
        WLSettingsAddressFragment fragment = (WLSettingsAddressFragment) fragmentManager.findFragmentByTag("ShippingAddress");
        if (fragment == null) {
            fragment = new WLSettingsAddressFragment();
        }
        // pop the current fragment and navigate to the address list fragment
        fragmentManager.popBackStackImmediate();
        fragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.fadein, R.anim.fadeout,
                        R.anim.fadein, R.anim.fadeout
                )
                .replace(R.id.containerSettings, fragment, "ShippingAddress")
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    @Override
    public void onResponseShippingAddress(Resp<UserBean> userBeanResp) {

    }

    @Override
    public void onResponseAddressCRUD() {
    }

    /**
     * Switches the form to edit mode. It must be called before the fragment's activity is created
     * for the address to be loaded.
     */
    public void setAppAddress(AppAddress appAddress) {
        this.oldAppAddress = appAddress;
        this.isEditAddress = true;
    }

    public void setIsFromCheckout(boolean isFromCheckout) {
        this.isFromCheckout = isFromCheckout;
    }

    public void setListener(ShippingAddressListener listener) {
        this.listener = listener;
    }

    /**
     * The checks run in this order and only the first failure is shown; city, state and zip
     * failures share one message. A failure leaves the form open with nothing stored.
     */
    public void validateShippingAddress() {
        if (newAddress.isAllAttributesMissing()) {
            Utils.openAlertDialog(getActivity(), "Please enter your Shipping information");
        } else if (newAddress.isNameMissing()) {
            Utils.openAlertDialog(getActivity(), "Please enter your Full Name");
        } else if (newAddress.isStreetMissing()) {
            Utils.openAlertDialog(getActivity(), "Please enter your Street Address");
        } else if (newAddress.isCityMissing()) {
            Utils.openAlertDialog(getActivity(), "Failed to fetch address detail, please try again");
        } else if (newAddress.isStateMissing()) {
            Utils.openAlertDialog(getActivity(), "Failed to fetch address detail, please try again");
        } else if (newAddress.isZipCodeMissing()) {
            Utils.openAlertDialog(getActivity(), "Failed to fetch address detail, please try again");
        } else if (newAddress.isPhoneNoMissing() || !isValidPhoneNumber(newAddress.getPhoneNo())) {
            Utils.openAlertDialog(getActivity(), "Please enter your 10-digit phone number including area code");
        } else if (newAddress.isEmailIdMissing() || !isValidEmail(newAddress.getEmailId())) {
            Utils.openAlertDialog(getActivity(), "Please enter your valid Email id");
        } else {
            // After the first success the street field is no longer prefilled, and the chosen
            // state becomes the default for the next form.
            Hawk.put("EXTRA_FIRST_ORDER_WITH_ADDRESS", false);
            StatesPresenter.setLastSelectedState(newAddress.getState());
            // An edit updates the stored address, passing whether the old address equals the
            // account's current shipping address.
            if (this.isEditAddress) {
                AppAddress selectedShippingAddress = ixverixAccount.getShippingAddress();
                boolean isSelectedAddressEdit = oldAppAddress.equals(selectedShippingAddress);
                this.ixverixAccount.updateShippingAddress(oldAppAddress, newAddress, isSelectedAddressEdit);
                if (listener != null)
                    listener.onSavingAddress(newAddress);

                // With a listener inside WLMainActivity the dialog is dismissed; otherwise the
                // host handles back.
                if (listener != null && getActivity() instanceof WLMainActivity) {
                    dismiss();
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                // A new address during checkout or bag-next becomes the shipping address first.
                if(isFromCheckout || isFromBagNext) {
                    ixverixAccount.setShippingAddress(newAddress);
                    // update shipping address and notify
                    if (listener != null) {
                        if (getActivity() instanceof WLSettingsActivity) {

                            // In the settings activity with a listener, the address is added to
                            // the list only when there was no complete old address.
                            if(oldAppAddress == null || !oldAppAddress.isAddressComplete()) {
                                this.ixverixAccount.addShippingAddress(newAddress);
                            }
                            listener.onSavingAddress(newAddress);

                        }
                    }

                    // close this dialog and open the paymentFragment on WLMainActivity
                    if(isFromBagNext) {
                        // The bag-next path adds and selects the address, then copies its fields
                        // onto the current order. It geocodes street and city for the order
                        // location only when the order has none yet, and then opens the payment
                        // page.
                        this.ixverixAccount.addShippingAddress(newAddress);

                        ixverixAccount.setShippingAddress(newAddress);
                        WLOrder order = ixverixAccount.getCurrentOrder();
                        order.setName(newAddress.getFirstNameStr());
                        order.setStreet1(newAddress.getStreetAddress1Str());
                        order.setPhone_number(newAddress.getPhoneNo());
                        order.setEmail(newAddress.getEmailId());
                        order.setCity(newAddress.getCityStr());
                        order.setState(newAddress.getCodeStateStr());
                        order.setZip(newAddress.getZipCodeStr());
                        if(!order.hasLatLng()) {
                            LatLng latLng = WLMapUtils.getLatLong(getContext(), newAddress.getStreetAddress1Str(), newAddress.getCityStr(), null, null);
                            order.setLocation(latLng);
                        }

                        ixverixAccount.setCurrentOrder(order);
                        showPaymentInfoPage();
                    } else {
                        // Checkout without bag-next replaces oldAppAddress with newAddress as the
                        // selected address and closes the dialog.
                        ixverixAccount.updateShippingAddress(oldAppAddress, newAddress, true);
                        dismiss();
                    }
                } else {
                    // A plain new address is added, selected and reported to the listener.
                    ixverixAccount.addShippingAddress(newAddress);
                    ixverixAccount.setShippingAddress(newAddress);
                    // update shipping address and notify
                    if (listener != null) {
                        listener.onSavingAddress(newAddress);
                    }

                    // When the settings activity now holds exactly one address, matched by class
                    // simple name, the address list replaces the form instead of a back step.
                    if(listener != null && getActivity()  instanceof WLMainActivity) {
                        dismiss();
                    } else if(ixverixAccount.getShippingAddresses().size() == 1 && getActivity().getClass().getSimpleName().equals(WLSettingsActivity.class.getSimpleName())) {
                        goToAddressList();
                    } else {
                        getActivity().onBackPressed();
                    }
                }


            }

            // Runs after every successful save. The flag defaults to false; while false, it is
            // written back and the default shipping address is sent through the payment presenter
            // for the current user. When true, the address is only set locally.
            Boolean isAddressMultipleSupported = Hawk.get("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);
            boolean isMultipleAddressSupported = isAddressMultipleSupported != null && isAddressMultipleSupported;
            if (!isMultipleAddressSupported) {
                Hawk.put("EXTRA_ADDRESS_MULTIPLE_SUPPORT", isMultipleAddressSupported);
                if(ixverixAccount != null && ixverixAccount.getCurrentUser()!= null) {
                    paymentPresenter.updateDefaultShippingAddress(ixverixAccount.getCurrentUser(), newAddress);
                }
            } else {
                ixverixAccount.setShippingAddress(newAddress);
            }

        }
    }

    /**
     * Requires at least ten characters and a full match with Patterns.PHONE. For example,
     * "5551234567" passes, while "555-1234" fails on its length of 8.
     */
    public static boolean isValidPhoneNumber(CharSequence target) {
        return target.length() >= 10 && Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Null returns false; otherwise the whole text must match Patterns.EMAIL_ADDRESS.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * A new payment fragment gets from set to "Bag", while a reused one keeps its arguments. The
     * host is cast to WLMainActivity to add it.
     */
    private void showPaymentInfoPage() {

        WLSettingsPaymentInfoFragment fragment = (WLSettingsPaymentInfoFragment) getFragmentManager().findFragmentByTag("PaymentInfo");
        if (fragment == null) {
            fragment = new WLSettingsPaymentInfoFragment();
            Bundle args = new Bundle();
            args.putString("from", "Bag");
            fragment.setArguments(args);
        }
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(fragment);
        }

    }

    /**
     * Searches by state code and returns the index of the first match, or -1 when none matches.
     */
    private int getIndexFromSates(State state) {
        int selectedStateIndex = -1;
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getStateCode().equals(state.getStateCode())) {
                selectedStateIndex = i;
                break;
            }
        }

        return selectedStateIndex;
    }

    /**
     * Only logs the fix and stops updates, so each registration receives at most one fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        Utils.log("location changed: " + location.getLatitude() + " " + location.getLongitude());
        stopLocationUpdates();

    }

    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {
        Utils.log("On Status changed : " + status + " " + bundle);

    }

    @Override
    public void onProviderEnabled(String s) {
        Utils.log("On Provider enabled: " + s);

    }

    @Override
    public void onProviderDisabled(String s) {
        Utils.log("On Provider disabled: " + s);
    }

}
