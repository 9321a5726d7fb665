/*
 * Builds the account screen from the local user store, the IxverixAccount singleton and the order
 * database: user name, street address, masked card number, receipt count and a Facebook auto-share
 * switch. Row taps open web pages, the feedback flow, the store page, purchase history, a logout
 * dialog, or the address and payment editors. The two editors are started for a result, so
 * onActivityResult can redraw their rows. Turning the switch on saves the setting, checks the
 * network and starts Facebook log-in through the inherited authentication presenter if no access
 * token exists. A failed log-in switches it back off.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.PaymentInfoActivity;
import com.ixverix.activity.PurchaseHistoryActivity;
import com.ixverix.activity.ShippingAddressActivity;
import com.ixverix.activity.WebViewActivity;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.bean.UserBean;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

/**
 * Implements both listener interfaces itself, so this one instance receives every registered click
 * and every switch change.
 */
public class AccountFragment extends BaseAuthFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes that onActivityResult uses to tell which editor returned; they must stay
     * distinct from each other.
     */
    private static final int REQUEST_CHANGED_ADDRESS = 10;
    private static final int REQUEST_CHANGED_PAYMENT_INFO = 11;
    private Button mLogoutBtn;

    /**
     * Fetched when the view is built and fetched again after an accepted address result. The
     * payment branch of onActivityResult reads the card from whichever instance is held here at
     * that time.
     */
    private IxverixAccount mCurrentIxverixAccount;
    private LoginButton bFacebookLogin;
    private LinearLayout mShippingAddressLayout, mPaymentInfoLayout, mPurchaseHistoryLayout;
    private TextView mTermsofUseTextvTextView, mShippingAddressTextView, mShippingPolicyTextView, mRateTextView,
            mPaymentInfoTextView, mFeedbackTextView;
    private Switch mSwitchFacebookShare;
    private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_account, container, false);

        TextView mUserNameTextView = (TextView) view.findViewById(R.id.f_account_username_textview);
        mSwitchFacebookShare = (Switch) view.findViewById(R.id.f_account_switch);
        mShippingAddressLayout = (LinearLayout) view.findViewById(R.id.f_account_shipping_address_layout);
        mPurchaseHistoryLayout = (LinearLayout) view.findViewById(R.id.f_account_purchase_history_layout);
        mPaymentInfoLayout = (LinearLayout) view.findViewById(R.id.f_account_payment_info_layout);
        TextView mPurchaseTextView = (TextView) view.findViewById(R.id.f_account_purchase_history_textview);
        mFeedbackTextView = (TextView) view.findViewById(R.id.f_account_send_feedback_textview);
        mRateTextView = (TextView) view.findViewById(R.id.f_account_rate_textview);
        mShippingPolicyTextView = (TextView) view.findViewById(R.id.f_account_shipping_policy_textview);
        mTermsofUseTextvTextView = (TextView) view.findViewById(R.id.f_account_term_of_use_textview);
        mShippingAddressTextView = (TextView) view.findViewById(R.id.f_account_shipping_address_street);
        mPaymentInfoTextView = (TextView) view.findViewById(R.id.f_account_payment_info_textview);
        mLogoutBtn = (Button) view.findViewById(R.id.f_account_logout_btn);
        bFacebookLogin = (LoginButton) view.findViewById(R.id.b_facebook_login);
        // Each view registered here is matched by identity in onClick, so any view added to this
        // list needs a matching branch there.
        mLogoutBtn.setOnClickListener(this);

        mFeedbackTextView.setOnClickListener(this);
        mShippingPolicyTextView.setOnClickListener(this);
        mTermsofUseTextvTextView.setOnClickListener(this);
        mPaymentInfoLayout.setOnClickListener(this);
        mShippingAddressLayout.setOnClickListener(this);
        mPurchaseHistoryLayout.setOnClickListener(this);
        mRateTextView.setOnClickListener(this);

        //get user name
        UserDbUtils userDB = new UserDbUtils(getActivity());
        // getUser may return null. In that case the name row and the auto-share switch keep
        // whatever state the layout gives them.
        UserBean currentUser = userDB.getUser();
        if (currentUser != null) {
            mUserNameTextView.setText(currentUser.getUser_name());
        }

        //get shipping address & credit card
        mCurrentIxverixAccount = IxverixAccount.getInstance(getActivity());
        // The street line is shown only when an address exists and reports itself complete;
        // otherwise the row shows the edit prompt.
        if (mCurrentIxverixAccount.getShippingAddress() != null
                && mCurrentIxverixAccount.getShippingAddress().isAddressComplete()) {
            mShippingAddressTextView.setText(mCurrentIxverixAccount.getShippingAddress().getStreetAddress1Str());
        } else {
            mShippingAddressTextView.setText(R.string.tap_to_edit);
        }
        CreditCard creditCard = mCurrentIxverixAccount.getCreditCard();
        // A missing card and a card whose masked number is blank both fall back to the edit
        // prompt.
        if (creditCard == null || creditCard.hasBlankAbstractedCardNumber()) {
            mPaymentInfoTextView.setText(R.string.tap_to_edit);
        } else {
            mPaymentInfoTextView.setText(creditCard.getAbstractedCardNumber());
        }

        //get facebook auto share
        if (currentUser != null) {
            // The setting is stored as a string, and only the exact value "true" turns the switch
            // on; null or any other text turns it off. A beacon records which state was shown. The
            // change listener is attached only after these calls, so restoring the stored state
            // does not run onCheckedChanged and its save or log-in.
            if (currentUser.isFacebookAutoShare() != null && currentUser.isFacebookAutoShare().equals("true")) {
                mSwitchFacebookShare.setChecked(true);
                Utils.becons("AutoShareFacebookOn");

            } else {
                mSwitchFacebookShare.setChecked(false);
                Utils.becons("AutoShareFacebookOff");
            }
        }

        //listen for switch change to notify change
        mSwitchFacebookShare.setOnCheckedChangeListener(this);

        ArrayList<Order> orders = OrderDBUtils.getAllOrders(getActivity());
        // A null or empty list shows the no-receipt text, and exactly one order uses its own
        // string. Otherwise the count is formatted into label_has_receipt, so three orders pass 3
        // as the format argument.
        if (orders == null || orders.size() == 0) {
            mPurchaseTextView.setText(R.string.label_no_receipt);
        } else if (orders.size() == 1) {
            mPurchaseTextView.setText(R.string.label_1_receipt);

        } else {
            mPurchaseTextView.setText(getString(R.string.label_has_receipt, orders.size()));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity();
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched with equals against the fields set in onCreateView; a click from any
        // other view does nothing.
        if (v.equals(mFeedbackTextView)) {
            Utils.becons("Click-SendFeedback");
            Utils.sendFeedback(getActivity());
        } else if (v.equals(mShippingPolicyTextView)) {
            Utils.becons("Click-Shipping Policy");
            Intent shippingPolicyIntent = new Intent(getActivity(), WebViewActivity.class);
            shippingPolicyIntent.putExtra("title", getResources().getString(R.string.account_shipping_policy));
            // CLEAR_TOP brings an existing instance of the target activity in the task forward and
            // closes the activities above it, instead of stacking a second copy.
            shippingPolicyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(shippingPolicyIntent);
        } else if (v.equals(mTermsofUseTextvTextView)) {
            Utils.becons("Click-TermOfUse");
            Intent termOfUseIntent = new Intent(getActivity(), WebViewActivity.class);
            termOfUseIntent.putExtra("title", getResources().getString(R.string.account_terms_of_use));
            termOfUseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(termOfUseIntent);
        } else if (v.equals(mShippingAddressLayout)) {
            Intent intent = new Intent(getActivity(), ShippingAddressActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "account");
            // Started for a result so that onActivityResult can redraw the address row once the
            // editor closes.
            startActivityForResult(intent, REQUEST_CHANGED_ADDRESS);
        } else if (v.equals(mLogoutBtn)) {
            Activity activity = getActivity();
            // The dialog is skipped when the fragment has no activity or its activity is
            // finishing.
            if (activity != null && !activity.isFinishing()) {
                DialogFragment newFragment = IxverixDialogFragment.newInstance(activity
                        .getResources().getString(R.string.logout), "Logout", 1003, activity);
                newFragment.show(getFragmentManager(), "dialog");
            }
        } else if (v.equals(mPaymentInfoLayout)) {
            Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
            intent.putExtra("from", "account");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started for a result; only RESULT_OK causes the card row to be redrawn.
            startActivityForResult(intent, REQUEST_CHANGED_PAYMENT_INFO);
        } else if (v.equals(mPurchaseHistoryLayout)) {
            Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (v.equals(mRateTextView)) {
            Utils.becons("Click-RateUs");
            Intent rateUsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ixverix.tnb"));
            startActivity(rateUsIntent);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Turning the switch off only clears the stored setting, with no network check and no
        // log-in.
        if (!isChecked) {
            IxverixAccount.getInstance(getActivity()).disableFacebookAutoShare();
            return;
        }

        // The enabled state is saved first. The switch is then kept on with the listener
        // detached, so setting it does not re-enter here.
        IxverixAccount.getInstance(getContext()).enableFacebookAutoShare();
        mSwitchFacebookShare.setOnCheckedChangeListener(null);
        mSwitchFacebookShare.setChecked(true);
        // Without a connection, an error dialog is shown. Its callback runs this method again with
        // the same arguments, which saves the setting and checks the network once more, while the
        // switch stays on in the meantime.
        boolean check = Utils.checkInternet(getActivity());
        if (!check) {
            Utils.displayErrorMessage(getActivity(),
                    "Please check your internet connection.", "Network Error",
                    new CallBackListener() {
                        @Override
                        public void callBack() {
                            onCheckedChanged(buttonView, isChecked);
                        }
                    });
            // The listener is reattached in both branches, after the switch has been forced on, so
            // later user changes reach this method again.
            mSwitchFacebookShare.setOnCheckedChangeListener(AccountFragment.this);
        } else {
            mSwitchFacebookShare.setOnCheckedChangeListener(AccountFragment.this);
            // Log-in starts only when there is no current access token; with a token the switch
            // just stays on. The log-in result comes back through onActivityResult, and this class
            // turns the switch off in onFacebookAuthFailed.
            if (AccessToken.getCurrentAccessToken() == null) {
                authenticationPresenter.doFacebookAuthentication(bFacebookLogin);
            }
        }
    }

    @Override
    public void onFacebookAuthFailed() {
        super.onFacebookAuthFailed();
        // The listener is attached again by now, so this call runs onCheckedChanged with false,
        // and that clears the stored auto-share setting.
        mSwitchFacebookShare.setChecked(false);
    }

    private void doReqProfile() {
        // Requests the profile through the inherited session presenter.
        sessionPresenter.getProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the editors or the log-in screen, so the
        // profile is requested each time.
        doReqProfile();
        // Tab 4 is marked selected only when the host is MyWinesActivity; any other host is left
        // alone.
        if (getActivity()!=null && getActivity() instanceof MyWinesActivity)
            ((MyWinesActivity) getActivity()).setSelected(4);
        Utils.becons("ViewProfile");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to the authentication presenter before the request codes are
        // checked, so an editor's result reaches it as well.
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook log-in that the auto-share switch starts answers here.
        authenticationPresenter.onActivityResult(requestCode, resultCode, data);

        // The address row is redrawn on RESULT_OK or on the shipping fragment's cart-price result
        // code. Any other result, such as a cancel, leaves it unchanged.
        if (requestCode == REQUEST_CHANGED_ADDRESS
                && (resultCode == Activity.RESULT_OK || resultCode == ShippingAddressFragment.RESULT_UPDATE_CART_ITEM_PRICES)) {

            // The singleton is fetched again before the address is read, and the payment branch
            // later reads from this same instance.
            mCurrentIxverixAccount = IxverixAccount.getInstance(getActivity());
            if (mCurrentIxverixAccount.getShippingAddress() != null
                    && mCurrentIxverixAccount.getShippingAddress().isAddressComplete()) {
                mShippingAddressTextView.setText(mCurrentIxverixAccount.getShippingAddress().getStreetAddress1Str());
            } else {
                mShippingAddressTextView.setText(R.string.tap_to_edit);
            }

        } else if (requestCode == REQUEST_CHANGED_PAYMENT_INFO
                && resultCode == Activity.RESULT_OK) {

            // The card is read from mCurrentIxverixAccount, the instance fetched in onCreateView or
            // by the last accepted address result.
            CreditCard creditCard = mCurrentIxverixAccount.getCreditCard();
            // Uses the same fallback as onCreateView: a null card or a blank masked number shows
            // the edit prompt.
            if (creditCard == null || creditCard.hasBlankAbstractedCardNumber()) {
                mPaymentInfoTextView.setText(R.string.tap_to_edit);
            } else {
                mPaymentInfoTextView.setText(creditCard.getAbstractedCardNumber());
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
