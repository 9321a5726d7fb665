/*
 * Lets the user enter a gift message for the account's current order, showing how many of 250
 * characters remain. onCreateView fills the field from the order's stored message and immediately
 * writes it back with the gift flag set. The checkout button saves the text again and pops the
 * back stack. The "from" argument picks which fragment manager is popped, and an optional
 * GiftMessageListener receives the final text.
 */
package com.ixverix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.interfaces.GiftMessageListener;
import com.ixverix.model.WLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.Utils;

/**
 * Lets the user write the gift message for the account's current order; the text is stored on the
 * WLOrder held by IxverixAccount.
 */
public class WLBagGiftMessageFragment extends Fragment {
    /**
     * Used only for the remaining-character count, which is 250 minus the current text length; for
     * example, 40 typed characters show 210.
     */
    private static final int MAX_MESSAGE_CHARACTER = 250;

    private IxverixAccount ixverixAccount;
    /**
     * Order taken from the account singleton in onCreateView; it is edited in place and then
     * handed back through setCurrentOrder.
     */
    private WLOrder currentOrder;
    private EditText editGiftMessage;
    private TextView textRemainingCharacter;

    private IxverixAppDialog progressDialog;
    private InputMethodManager imm;
    private GiftMessageListener listener;

    /**
     * Set true only when the "from" argument equals "FROM_BAG_REVIEW"; it decides which fragment
     * manager checkoutButtonTapped pops.
     */
    private boolean isEditGiftMessage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps these fields across configuration changes, while
        // onCreateView still rebuilds the views each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_wl_bag_gift_message, container, false);

        // The view was inflated with attachToRoot false, so clearing the container removes
        // whatever it held before this fragment's view is added.
        if (container != null) {
            container.removeAllViews();
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            String from = bundle.getString("from");

            // A missing bundle, a missing key or any other value leaves the flag false.
            if (from != null && !from.isEmpty() && from.equals("FROM_BAG_REVIEW")) {
                isEditGiftMessage = true;
            }
        }

        editGiftMessage = (EditText) view.findViewById(R.id.editGiftMessage);
        textRemainingCharacter = (TextView) view.findViewById(R.id.textRemainingCharacter);
        Button checkoutButton = (Button) view.findViewById(R.id.checkoutButton);

        editGiftMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is added before setupGiftMessage calls setText, so the pre-filled
                // text also updates the counter.
                refreshMessageRemainingChar();
            }
        });

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field blocks checkout with an error dialog; any other text, including
                // only spaces, goes on to checkoutButtonTapped.
                if (editGiftMessage.getText().toString().isEmpty()) {
                    Utils.displayErrorMessage(getContext(), "Please enter a recipient name and gift message to continue", "Required Field");
                } else if (editGiftMessage.getText().toString().isEmpty()) {
                    Utils.displayErrorMessage(getContext(), "Please enter a gift message to continue", "Required Field");
                } else {
                    checkoutButtonTapped();
                }
            }
        });

        ixverixAccount = IxverixAccount.getInstance(getContext());
        currentOrder = ixverixAccount.getCurrentOrder();
        currentOrder = IxverixAccount.getInstance(getContext()).getCurrentOrder();
        // Order matters: the field is filled from the order first, so the write-back in
        // setupCheckoutButton stores the existing message rather than an empty string.
        setupGiftMessage();
        // Just opening this screen marks the current order as a gift.
        setupCheckoutButton();

        return view;
    }

    private void refreshMessageRemainingChar() {
        int message_length = editGiftMessage.getText().toString().length();
        textRemainingCharacter.setText(getString(R.string.hint_characters, MAX_MESSAGE_CHARACTER - message_length));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The following lines cast the host to WLMainActivity, so this fragment must live in that
        // activity; they disable the home button and set the title.
        super.onViewCreated(view, savedInstanceState);
        ((WLMainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((WLMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_gift_message);
    }

    @Override
    public void onPause () {
        super.onPause();
        // Dropping the keyboard when leaving the screen keeps it from staying open over the next
        // fragment; imm is cleared so the manager is not held.
        hideSoftKeyboard();
        imm = null;
    }

    public void hideSoftKeyboard() {
        if(getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                // Any exception while hiding the keyboard is logged and swallowed, so onPause
                // always finishes.
                try {
                    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } catch (Exception ex) {
                    Utils.log("exception : " + ex.getMessage());
                }
            }
        }
    }

    private void setupGiftMessage() {
        // With no current order the field stays empty and nothing is written back.
        if (currentOrder != null) {
            editGiftMessage.setText(currentOrder.getGiftMessage());
        }
    }

    private void setupCheckoutButton() {
        if (currentOrder != null) {
            // Gift flag 1 together with the field's text is stored on the order, and the order is
            // set back on the account.
            currentOrder.setGift(1);
            currentOrder.setGiftMessage(editGiftMessage.getText().toString());
            ixverixAccount.setCurrentOrder(currentOrder);
        }
    }

    /**
     * Stores the message on the order, then pops the back stack. onBackPressed runs only when a
     * listener is set, after the listener has received the text.
     */
    private void checkoutButtonTapped() {
        // The order is updated before navigation, so the message is kept whether or not a listener
        // is set.
        setupCheckoutButton();

        if (isEditGiftMessage) {
            // If Edit Gift Message, need to use "getSupportFragmentManager"
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            // This is the activity's platform FragmentManager, a separate stack from the support
            // manager used in the edit case.
            getActivity().getFragmentManager().popBackStack();
        }

        if (listener != null) {
            // The text is read after the pop; the view fields still hold the text the user
            // entered.
            listener.onGiftMessageSaved(editGiftMessage.getText().toString());
            getActivity().onBackPressed();
        }
    }

    /**
     * Reuses a fragment tagged "Review" if one exists; only a newly created one gets "from" =
     * "Bag" as its argument.
     */
    private void showOrderReviewPage() {
        WLBagReviewFragment bagRewvFragment = (WLBagReviewFragment)getFragmentManager().findFragmentByTag("Review");
        if (bagRewvFragment == null) {
            bagRewvFragment = new WLBagReviewFragment();

            Bundle bundle = new Bundle();
            bundle.putString("from", "Bag");
            bagRewvFragment.setArguments(bundle);
        }

        if (getActivity() != null) {
            ((WLMainActivity)getActivity()).addFragment(bagRewvFragment);
        }
    }

    /**
     * Same lookup pattern as the review page, using the "PaymentInfo" tag.
     */
    private void showPaymentInfoPage() {
        WLSettingsPaymentInfoFragment paymentInfoFragment = (WLSettingsPaymentInfoFragment)getFragmentManager().findFragmentByTag("PaymentInfo");
        if (paymentInfoFragment == null) {
            paymentInfoFragment = new WLSettingsPaymentInfoFragment();

            Bundle bundle = new Bundle();
            bundle.putString("from", "Bag");
            paymentInfoFragment.setArguments(bundle);
        }

        if (getActivity() != null) {
            ((WLMainActivity)getActivity()).addFragment(paymentInfoFragment);
        }
    }

    /**
     * Optional; when it is null, checkoutButtonTapped skips both the callback and onBackPressed.
     */
    public void setListener(GiftMessageListener giftMessageListener) {
        this.listener = giftMessageListener;
    }

}
