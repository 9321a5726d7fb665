/*
 * Builds the account settings screen from a preference XML and wires each entry to its flow:
 * shipping address, contact info, payment info, order history and an optional loyalty card. Taps
 * on the address, payment and orders entries replace the content of containerSettings with a
 * sub-screen on the back stack, reusing a fragment found by its tag when one exists, while contact
 * info opens as a full-screen dialog. The loyalty card entry opens an AlertDialog whose apply
 * button hands the typed number to LoyaltyCardPresenter. This fragment, as LoyaltyCardView, then
 * gets onLoyaltyCardSet or onFailure, which update the entry, close the progress and card dialogs,
 * and on success post the card to the default EventBus. Visits and screen durations are reported
 * through WLUserTagger from the lifecycle methods.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixverix.activity.WLSettingsActivity;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.LoyaltyCard;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.LoyaltyCardPresenter;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLUserTagger;
import com.ixverix.views.LoyaltyCardView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WLSettingsFragment extends PreferenceFragmentCompat implements LoyaltyCardView {

    /**
     * Fetched in onCreatePreferences and read later by the click listeners, which can only fire
     * after that has run.
     */
    private FragmentManager fm;
    /**
     * Set to true in onCreatePreferences and passed as the "history" argument, but only to a newly
     * created orders fragment.
     */
    private boolean orderHistoryAvailable;
    /**
     * Built once by initLoyaltyCardDialog and reused for every tap on the loyalty card entry; it
     * stays null if no Context was available when that method ran.
     */
    private AlertDialog loyaltyCardDialog;
    private Preference preferenceLoyaltyCard;
    /**
     * Created on the first showProgress call and kept afterwards; later calls only reshow it and
     * do not pass their text to it, so the first message stays.
     */
    private Dialog progressDialog ;
    private LoyaltyCardPresenter  loyaltyCardPresenter;
    private WLUserTagger mEventTagger;
    private IxverixPref ixverixPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so that method runs here,
        // before the fields below are assigned. That is why ixverixPref is created lazily again
        // there and in initLoyaltyCardDialog.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mEventTagger = new WLUserTagger(getContext());
        ixverixPref = new IxverixPref(getContext());
        // Passes this fragment as the view, so presenter results can come back through the
        // LoyaltyCardView methods below.
        loyaltyCardPresenter  = new  LoyaltyCardPresenter(getContext(),this);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Every key looked up below (shippingAddress, contactInfo, paymentInfo, orders,
        // loyalty_card) must exist in this resource; otherwise findPreference returns null and the
        // following setter call throws.
        addPreferencesFromResource(R.xml.wl_app_preferences);
          // This runs while onCreate is still inside super.onCreate, so loyaltyCardPresenter is
          // still null here. The apply button's listener reads that field only when clicked, by
          // which time onCreate has assigned it.
          initLoyaltyCardDialog();

        fm = getFragmentManager();
        Preference preferenceAddress = findPreference("shippingAddress");
        preferenceAddress.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                //clear any leftover data
                OrderPresenter.clearTemporaryOrder();

                //If user already has address saved, show that page
                IxverixAccount da = IxverixAccount.getInstance(getActivity());
                // Reloads the addresses first, so the size check below decides between the address
                // list and the add-address screen from freshly loaded data.
                da.loadShippingAdresses();
                List<AppAddress> addresses = da.getShippingAddresses();

                if(addresses.size() > 0) {

                    // Reuses a fragment still registered under this tag, if any. The same tag is
                    // given to replace, so the next lookup finds it.
                    WLSettingsAddressFragment wlSettingsAddressFragment = (WLSettingsAddressFragment)fm.findFragmentByTag("ShippingAddress");

                    if (wlSettingsAddressFragment == null) {
                        wlSettingsAddressFragment = new WLSettingsAddressFragment();
                    }

                    // The four animations cover enter, exit, pop-enter and pop-exit;
                    // addToBackStack lets Back return to the settings list.
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                            .replace(R.id.containerSettings, wlSettingsAddressFragment, "ShippingAddress")
                            .addToBackStack(null)
                            .commit();

                    mEventTagger.onViewingShippingAddress();

                }else{
                    //If user has no saved address, show the add address page

                    WLSettingsAddAddressFragment wlSettingsAddAddressFragment = (WLSettingsAddAddressFragment)fm.findFragmentByTag("EnterAddress");

                    if (wlSettingsAddAddressFragment == null) {
                        wlSettingsAddAddressFragment = new WLSettingsAddAddressFragment();
                    }

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                            .replace(R.id.containerSettings, wlSettingsAddAddressFragment, "EnterAddress")
                            .addToBackStack(null)
                            .commit();

                    // The same event is reported in both branches, whether the saved list or the
                    // add screen is opened.
                    mEventTagger.onViewingShippingAddress();

                }

                return true;
            }
        });

        //edit contactInfo flow
        Preference prefContacInfo = findPreference("contactInfo");
        prefContacInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

               // Marks the caller as "Settings" under the "from" key, for the contact info dialog
               // to read from its arguments.
               Bundle arg = new Bundle();
               arg.putString("from", "Settings");

               WLBagContactInfoFragment dialog = WLBagContactInfoFragment.newInstance();
               dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
               dialog.setArguments(arg);
               dialog.show(fm, "EnterContactInfo");
               // Runs the show transaction right away instead of on a later main-loop pass.
               fm.executePendingTransactions();

                return true;
            }
        });



        //edit payment info flow
        Preference preferencePaymentInfo = findPreference("paymentInfo");
        preferencePaymentInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                // The same tag lookup and reuse as for the address screens.
                WLSettingsCreditCardFragment creditCardFragment = (WLSettingsCreditCardFragment)fm.findFragmentByTag("PaymentInfo");

                if (creditCardFragment == null) {
                    creditCardFragment = new WLSettingsCreditCardFragment();
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.containerSettings, creditCardFragment, "PaymentInfo")
                        .addToBackStack(null)
                        .commit();

                return true;
            }
        });

        orderHistoryAvailable = true;

        Preference preferenceOrders = findPreference("orders");
        preferenceOrders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                WLSettingsOrdersFragment wlSettingsOrdersFragment = (WLSettingsOrdersFragment)fm.findFragmentByTag("Orders");

                // Arguments are set only on a fresh instance; a fragment reused from its tag keeps
                // the arguments it was created with.
                if (wlSettingsOrdersFragment == null) {
                    wlSettingsOrdersFragment = new WLSettingsOrdersFragment();
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("history", orderHistoryAvailable);
                    wlSettingsOrdersFragment.setArguments(arguments);
                }

                // commitAllowingStateLoss lets this commit go through even after the activity has
                // saved its state, where plain commit, used by the other entries, would throw.
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.containerSettings, wlSettingsOrdersFragment, "Orders")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

                mEventTagger.onViewingPurchaseHistory();

                return true;
            }

        });

        //loyalty card preference: hidden when unsupported, otherwise shows the saved card

        preferenceLoyaltyCard = findPreference("loyalty_card");

        // Without a Context the loyalty entry keeps its XML title and gets no click listener.
        if (getContext()!=null) {
            if (ixverixPref == null){
                ixverixPref = new IxverixPref(getContext());
            }

            if (!ixverixPref.isLoyaltyCardSupported()){
                preferenceLoyaltyCard.setVisible(false);
            } else{

                // With no saved number, the title is settings_loyalty_card formatted with the card
                // name and no summary is set. With a saved number, the name becomes the title and
                // the number the summary.
                if (StringUtils.isBlank(ixverixPref.getLoyaltyCardNumber())){
                    preferenceLoyaltyCard.setTitle(getString(R.string.settings_loyalty_card, ixverixPref.getLoyaltyCardName()));
                }else{
                    preferenceLoyaltyCard.setTitle(ixverixPref.getLoyaltyCardName());
                    preferenceLoyaltyCard.setSummary(ixverixPref.getLoyaltyCardNumber());
                }

                preferenceLoyaltyCard.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The dialog was built by initLoyaltyCardDialog, which runs at the top of
                        // onCreatePreferences, before this listener is attached.
                        loyaltyCardDialog.show();

                        return true;
                    }
                });


            }
        }





    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, including when Back returns here from a sub-screen,
        // because the view is rebuilt then.
        mEventTagger.onVisit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                try{
                    // Up in the action bar acts like Back: it pops the current sub-screen or
                    // leaves the activity.
                    getActivity().onBackPressed();
                }catch(Exception e){}
                return true;


            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        ((WLSettingsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((WLSettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_account_settings);
        // The casts above require the host to be WLSettingsActivity. The start time is sent on
        // every resume; the matching end time goes out in onDestroy.
        mEventTagger.onStart(System.currentTimeMillis());
    }


    @Override
    public void onDestroy() {
        mEventTagger.onDestroy(System.currentTimeMillis());
        super.onDestroy();
    }

    private void initLoyaltyCardDialog() {

        if (getContext()!=null) {
            // Reuses the promo-code layout: its editPromoCode field takes the card number and
            // buttonApplyCode applies it.
            View mView = LayoutInflater.from(getContext()).inflate(R.layout.f_wl_bag_promo_code, null);
            AlertDialog.Builder builder = new AlertDialog.Builder
                            (getActivity());

            if (ixverixPref == null){
                ixverixPref = new IxverixPref(getContext());
            }

            builder.setTitle(ixverixPref.getLoyaltyCardName());

            builder.setView(mView);

            loyaltyCardDialog = builder.create();
            final EditText editTextLoyaltyCardDialog = (EditText) mView.findViewById(R.id.editPromoCode);
            Button buttonApplyLoyaltyCardDialog = (Button) mView.findViewById(R.id.buttonApplyCode);
            editTextLoyaltyCardDialog.setHint(R.string.hint_loyalty_card_number);

            // Prefills the field with the saved number, so the dialog opens showing the current
            // card.
            if (!ixverixPref.getLoyaltyCardNumber().isEmpty()){
                editTextLoyaltyCardDialog.setText(ixverixPref.getLoyaltyCardNumber());
            }

            buttonApplyLoyaltyCardDialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The text is sent as typed, with no trimming or empty check. The dialog stays
                    // open until onLoyaltyCardSet or onFailure dismisses it.
                    String loyaltyCardNumber = editTextLoyaltyCardDialog.getText().toString();

                    showProgress("Please wait...");

                    loyaltyCardPresenter.saveLoyaltyCard(loyaltyCardNumber);
                }
            });
        }

    }


    /**
     * Does nothing once the fragment is no longer added, because getContext can then be null.
     */
    public void showProgress(String s) {

        if (isAdded()){

            if (progressDialog == null) {

                progressDialog = IxverixAppDialog.show(getContext(), s, true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });

                // Touches outside the dialog do not close it while a save is pending.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }
        }
    }

    /**
     * Does nothing if no dialog was ever created or if it is already closed.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onLoyaltyCardSet(LoyaltyCard loyaltyCard) {
        // A non-blank number goes into the summary and the current title is kept. A blank one
        // restores the generic title with the card's name and clears the summary, matching how
        // onCreatePreferences titles an entry with no number.
        if (!StringUtils.isBlank(loyaltyCard.getNumber())){
            preferenceLoyaltyCard.setSummary(loyaltyCard.getNumber());
        }else{
            preferenceLoyaltyCard.setTitle(getString(R.string.settings_loyalty_card, loyaltyCard.getName()));
            preferenceLoyaltyCard.setSummary("");
        }

        EventBus bus = EventBus.getDefault();
        // Posts the card object itself, so subscribers on the default bus that accept LoyaltyCard
        // receive it.
        bus.post(loyaltyCard);
        hideProgress();
        loyaltyCardDialog.dismiss();

    }

    @Override
    public void onFailure(String message) {
        // The card dialog also closes on failure. The error text is shown only when it is
        // non-blank and the fragment still has a Context.
        hideProgress();
        loyaltyCardDialog.dismiss();
        if (!StringUtils.isBlank(message) && getContext()!=null) {
            Utils.displayErrorMessage(getContext(), message, "");
        }
    }

}
