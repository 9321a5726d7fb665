/*
 * Shows the user's saved shipping addresses in a list and lets them pick, add, edit or delete one.
 * When the view is ready, onActivityCreated reloads the list from IxverixAccount and marks the
 * current shipping address as selected. Tapping a row either selects it directly or opens a
 * select/edit/delete menu. The add and edit form is shown as a back-stack page or as a full-screen
 * dialog, depending on the host activity. On detach, pending local changes may be sent to the
 * server through PaymentPresenter, but only when a stored flag allows it.
 */
package com.ixverix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.adapter.WLAddressAdapter;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.AppAddressDBUtils;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.interfaces.SettingAddressListener;
import com.ixverix.interfaces.ShippingAddressListener;
import com.ixverix.presenter.PaymentPresenter;
import com.ixverix.presenter.SessionPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.PaymentView;
import com.ixverix.views.SessionView;
import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class WLSettingsAddressFragment extends Fragment implements PaymentView, SessionView {

    private AppCompatTextView textAddAddress;
    private RecyclerView listAddress;
    /**
     * Backing list for the adapter; it is cleared and refilled in place, never reassigned, so the
     * same instance is returned by getAddresses.
     */
    private ArrayList<AppAddress> addresses = new ArrayList<>();
    private WLAddressAdapter addressAdapter;

    private IxverixAccount ixverixAccount;
    private Context applicationContext;

    private FragmentManager fm;
    /**
     * Number of locally stored addresses waiting to be synced, read in onDetach.
     */
    private int count;
    private PaymentPresenter paymentPresenter;
    private SessionPresenter sessionPresenter;
    private SettingAddressListener listener;

    /**
     * Chooses the add-button label when hosted by WLMainActivity; it must be set through
     * setForShipIt before onActivityCreated runs setupToolbar.
     */
    private boolean forShipIt;
    /**
     * Guards against opening the add/edit form twice; it is cleared in onResume or when the dialog
     * form is dismissed.
     */
    private boolean showingAddAddressPage = false;
    private boolean setDefaultAddress;
    /**
     * When false, selecting an address updates the list and the listener but does not write the
     * choice back as the account's shipping address.
     */
    private boolean saveOnSelectAllowed = true;
    /**
     * When true, tapping a row selects it at once instead of offering the edit and delete menu.
     */
    private boolean disableModification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application context is taken from the Facebook SDK rather than the host activity, so
        // the presenters do not hold onto the activity.
        applicationContext = FacebookSdk.getApplicationContext();
        ixverixAccount = IxverixAccount.getInstance(applicationContext);
        paymentPresenter = new PaymentPresenter(applicationContext, this);
        sessionPresenter = new SessionPresenter(applicationContext, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_settings_select_address, container, false);
        listAddress = view.findViewById(R.id.listAddress);
        textAddAddress = view.findViewById(R.id.textAddAddress);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fm = getFragmentManager();

        // setupToolbar and setupAdapter must run before loadShippingAddressData, because
        // refreshLayout uses the adapter and the list view.
        setupToolbar();
        setupAdapter();

        loadShippingAddressData();

        textAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddShippingAddress(false, null);
            }
        });

        // On a first order with no saved addresses, the add form opens automatically; a missing
        // flag counts as true. Posting with zero delay defers the fragment work until after the
        // current lifecycle callback returns.
        if (Hawk.get("EXTRA_FIRST_ORDER_WITH_ADDRESS", true) && (addresses == null || addresses.isEmpty())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAddShippingAddress(false, null);
                }
            }, 0);
        }
    }

    private void setupAdapter() {
        addressAdapter = new WLAddressAdapter(addresses, getContext(), new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Both branches look up the row in addresses by adapter position, so the adapter
                // and the list must stay in the same order.
                if (disableModification) {
                    selectAddress(addresses.get(position));
                } else {
                    showAddressDialog(position);
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listAddress.setLayoutManager(layoutManager);
        listAddress.setNestedScrollingEnabled(false);
        listAddress.setAdapter(addressAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the system back button, which pops this page
                // or the form on top of it.
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    private void setupToolbar() {
        if (getActivity() instanceof WLSettingsActivity) {
            ActionBar actionBar = ((WLSettingsActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.settings_select_address);
            }
        } else if (getActivity() instanceof WLMainActivity) {
            // Outside WLSettingsActivity, the only toolbar change is the add-button wording, for
            // example "ship to" when forShipIt is true.
            textAddAddress.setText(forShipIt
                    ? R.string.action_ship_to_a_new_address
                    : R.string.action_deliver_to_a_new_address);
        }
    }

    public void loadShippingAddressData() {
        // Account data is reloaded before it is read, so the list shows the latest stored
        // addresses and not a cached copy.
        ixverixAccount.loadShippingAdresses();
        addresses.clear();
        ArrayList<AppAddress> localAddresses = ixverixAccount.getShippingAddresses();
        if (localAddresses != null) {
            addresses.addAll(localAddresses);
        }
        refreshLayout();
        boolean hasSelectedAddress = false;
        AppAddress shippingAddress = ixverixAccount.getShippingAddress();
        // The account's current shipping address is marked only if it is also complete; the
        // listener hears about it only in this branch.
        for (AppAddress address : addresses) {
            if (address.equals(shippingAddress) && address.isAddressComplete()) {
                address.setSelected(true);
                hasSelectedAddress = true;
                if (listener != null) {
                    listener.onAddressSelected(address);
                }
                break;
            }
        }
        // Fallback: if nothing matched, for example after the selected address was deleted, the
        // first entry becomes the account's shipping address. No listener call is made here.
        if (!hasSelectedAddress && !addresses.isEmpty()) {
            AppAddress address = addresses.get(0);
            ixverixAccount.setShippingAddress(address);
            address.setSelected(true);
        }
    }


    private void refreshLayout() {
        // Clearing the recycled view pool forces rows to be rebuilt, so they do not keep stale
        // selection state.
        listAddress.getRecycledViewPool().clear();
        addressAdapter.notifyDataSetChanged();
        listAddress.setVisibility((addresses != null && !addresses.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    private void showAddressDialog(final int position) {
        final AppAddress address = addresses.get(position);
        String[] dialogItems = new String[]{getString(R.string.select),
                getString(R.string.edit),
                getString(R.string.delete)
        };
        new AlertDialog.Builder(getActivity())
                .setItems(dialogItems, new DialogInterface.OnClickListener() {
                    // The position parameter here is the menu index (0 select, 1 edit, 2 delete)
                    // and shadows the row position captured in address.
                    public void onClick(DialogInterface dlg, int position) {
                        switch (position) {
                            case 0:
                                // Select address
                                selectAddress(address);
                                break;
                            case 1:
                                // Edit address
                                showAddShippingAddress(true, address);
                                break;
                            case 2:
                                // Delete address
                                boolean isCurrentShippingAddress = address.isSelected();
                                ixverixAccount.deleteShippingAddress(address, isCurrentShippingAddress);
                                if (isCurrentShippingAddress) {
                                    // Deleting the active address flags that the fulfillment
                                    // options must be reset, since they depended on the old
                                    // destination.
                                    Hawk.put("EXTRA_RESET_FULFILLMENT_OPTIONS", true);
                                }
                                // Refresh data
                                loadShippingAddressData();
                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    private void selectAddress(AppAddress address) {
        // Incomplete addresses are rejected with an error message and leave both the selection and
        // the stored shipping address unchanged.
        if (address.isAddressComplete()) {
            setSelectedAddress(address);
            refreshLayout();
            if (listener != null) {
                listener.onAddressSelected(address);
            }
            if (saveOnSelectAllowed) {
                saveAddress(address);
            }
        } else {
            Utils.displayErrorMessage(getContext(), "The Shipping Address is not complete.", "");
        }
    }

    public void saveAddress(AppAddress address) {
        ixverixAccount.setShippingAddress(address);
    }

    private void showAddShippingAddress(final boolean isEditAddress, final AppAddress address) {
        if (!showingAddAddressPage) {
            showingAddAddressPage = true;

            // Creating shipping add page
            WLSettingsAddAddressFragment fragment = new WLSettingsAddAddressFragment();
            // Only the "from" argument is forwarded to the form, and only when this fragment was
            // given arguments.
            Bundle args = getArguments();
            if (args != null) {
                String from = args.getString("from");
                Bundle bundle = new Bundle();
                bundle.putString("from", from);
                fragment.setArguments(bundle);
            }
            fragment.setListener(new ShippingAddressListener() {
                @Override
                public void onSavingAddress(AppAddress appAddress) {
                    if (isEditAddress) {
                        int position = addresses.indexOf(address);
                        addresses.set(position, appAddress);
                        if (listener != null) {
                            listener.onAddressSelected(appAddress);
                        }
                    } else if (listener != null) {
                        addresses.add(appAddress);
                    }

                    selectAddress(appAddress);
                    refreshLayout();
                }
            });

            // Pass the address being edited to the form
            if (isEditAddress) {
                fragment.setAppAddress(address);
            }

            int containerViewId = R.id.containerSettings;
            // From WLMainActivity the form opens as a dialog over the current screen; otherwise it
            // replaces the settings container and is added to the back stack.
            if (getActivity() instanceof WLMainActivity) { // If from main screen
                showAddShippingAddressPageForLocalDelivery(fragment);
            } else { // if from address settings
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(containerViewId, fragment, "EnterAddress")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }
    }

    private void showAddShippingAddressPageForLocalDelivery(WLSettingsAddAddressFragment fragment) {
        FragmentManager fm = getFragmentManager();
        Bundle bundle = new Bundle();
        // In this path "from" is always set to "Bag", which overrides any argument set in
        // showAddShippingAddress.
        bundle.putString("from", "Bag");
        fragment.setArguments(bundle);

        fragment.setIsFromCheckout(false);
        fragment.setStyle(0, R.style.Dialog_FullScreen);
        fragment.show(fm, "EnterDeliveryAddress");
        // Running pending transactions at once makes the dialog exist now, so the dismiss listener
        // can be attached to it.
        fm.executePendingTransactions();
        // If no dialog was created, the guard flag stays set until the next onResume.
        if (fragment.getDialog() != null) {
            fragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingAddAddressPage = false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this page, for example after popping the form off the back stack, allows
        // the form to be opened again.
        showingAddAddressPage = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A missing or false sync flag is written back as false, so later reads always find a
        // stored value. Syncing runs only when the flag is true.
        Boolean isSyncAddressesAllowed = Hawk.get("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);
        if (isSyncAddressesAllowed == null || !isSyncAddressesAllowed) {
            Hawk.put("EXTRA_ADDRESS_MULTIPLE_SUPPORT", false);
            isSyncAddressesAllowed = false;
        }

        if (isSyncAddressesAllowed) {
            count = AppAddressDBUtils.getAppAddressesToSyncCount(applicationContext);

            if (count != 0) {
                List<AppAddress> newAddresses = AppAddressDBUtils.getNewAppAddresses(applicationContext);
                List<AppAddress> updatedAddresses = AppAddressDBUtils.getAppAddressesByStatus(applicationContext, "EXTRA_ADDRESS_EDIT");
                List<AppAddress> deletedAddresses = AppAddressDBUtils.getAppAddressesByStatus(applicationContext, "EXTRA_ADDRESS_DESTROY");

                // Each change type is sent separately, and only for a signed-in user; otherwise
                // the pending changes stay in the local database.
                if (ixverixAccount.getCurrentUser() != null) {
                    if (newAddresses != null && !newAddresses.isEmpty()) {
                        paymentPresenter.createShippingAddresses(ixverixAccount.getCurrentUser(), newAddresses);
                        // Records that new addresses were sent; none of the presenter callbacks
                        // below act on the response.
                        setDefaultAddress = true;
                    }
                    if (updatedAddresses != null && !updatedAddresses.isEmpty()) {
                        paymentPresenter.updateShippingAddresses(ixverixAccount.getCurrentUser(), updatedAddresses);
                    }
                    if (deletedAddresses != null && !deletedAddresses.isEmpty()) {
                        paymentPresenter.deleteShippingAddresses(ixverixAccount.getCurrentUser(), deletedAddresses);
                    }
                }
            }
        }
    }

    @Override
    public void onResponseShippingAddress(Resp<UserBean> body) {

    }

    @Override
    public void onResponseAddressCRUD() {

    }

    @Override
    public void onFailure(String message) {

    }

    public void setForShipIt(boolean forShipIt) {
        this.forShipIt = forShipIt;
    }

    public void setListener(SettingAddressListener settingAddressListener) {
        this.listener = settingAddressListener;
    }

    public void setSelectedAddress(AppAddress selectedAddress) {
        // The loop clears every flag and swaps selectedAddress for the list's own equal instance,
        // so the flag set afterwards lands on the item the adapter shows. A non-null argument is
        // required, since it is dereferenced even when nothing matches.
        if (addresses != null) {
            for (AppAddress address : addresses) {
                address.setSelected(false);
                if (address.equals(selectedAddress)) {
                    selectedAddress = address;
                }
            }
            selectedAddress.setSelected(true);
            refreshLayout();
        }
    }

    /**
     * Used by hosts that only want to read the choice, through the listener or getAddresses,
     * without changing the account's shipping address.
     */
    public void setSaveOnSelectNotAllowed() {
        this.saveOnSelectAllowed = false;
    }

    public void disableModification() {
        disableModification = true;
    }

    public ArrayList<AppAddress> getAddresses() {
        return addresses;
    }

    @Override
    public void onResponseAppSession(AppSessionBean currentSession) {

    }

    @Override
    public void onResponseGetProfile(UserBean body) {

    }

    @Override
    public void onFailedCheckSession(String message) {

    }
}
