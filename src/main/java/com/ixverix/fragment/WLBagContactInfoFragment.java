/*
 * Shows a full-screen form for the order's contact details (first name, last name, mobile number
 * and email) and saves them through AuthenticationPresenter. onCreate loads the current user's
 * contact info. onCreateView can replace it with a "FilledContactInfo" argument and switch to
 * settings mode through the "from" argument, then registers for sticky ContactInfoUpdatedEvent
 * posts until onDestroyView. loadInfo fills the fields, shows only the rows its flags allow, and
 * can first ask the server whether the email is already registered before it enables Save. Save
 * validates the fields (except in settings mode) and calls saveContactInfo. The presenter's
 * onResponseSignUpBody hands the info to the OrderContactInfoListener and closes the dialog, while
 * onFailure re-enables Save.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.UserDbUtils;
import com.ixverix.event.ContactInfoUpdatedEvent;
import com.ixverix.interfaces.OrderContactInfoListener;
import com.ixverix.interfaces.ValidateEmailListener;
import com.ixverix.model.WLContactInfo;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.AuthenticationPresenter;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.AuthenticationView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WLBagContactInfoFragment extends DialogFragment implements AuthenticationView {

    private LinearLayout layoutFirstName;
    private EditText editFirstName;
    private LinearLayout layoutLastName;
    private EditText editLastName;
    private LinearLayout layoutPhoneNumber;
    private EditText editMobileNumber;
    private LinearLayout layoutEmail;
    private EditText editEmail;
    private AppCompatButton buttonSave;
    private WLContactInfo contactInfo;
    private OrderContactInfoListener listener;
    private IxverixPref ixverixPref;
    private IxverixAccount mAccount;
    private AuthenticationPresenter authenticationPresenter;
    private IxverixAppDialog progressDialog = null;
    private UserDbUtils userDbUtil;
    private UserBean user;
    private boolean isGuest;
    private boolean emailAlreadyRegistered;
    /**
     * True by default: Save checks every field. A "from" argument equal to "Settings" turns it off
     * and shows all rows.
     */
    private boolean isShouldValidateAllFields = true;
    private boolean isShouldShowAllFields = false;

    /**
     * Per-row visibility used by toggleFields when not in settings mode; all start false, so rows
     * stay hidden unless a setter or showOnlyEmptyField turns them on before loadInfo runs.
     */
    private boolean firstNameVisible;
    private boolean lastNameVisible;
    private boolean mobileNumberVisible;
    private boolean emailVisible;

    /**
     * Set only through setValidateEmail; it makes loadInfo check the email with the server before
     * enabling Save.
     */
    private boolean validateEmail;

    /**
     * The email shown after loading; cleared when the server reports it as already registered.
     */
    private String email = "";

    public WLBagContactInfoFragment() {
    }

    /**
     * Stores the flag under "ShowDialog"; the no-argument overload passes true.
     */
    public static WLBagContactInfoFragment newInstance(boolean showDialog) {
        WLBagContactInfoFragment f = new WLBagContactInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean("ShowDialog", showDialog);
        f.setArguments(args);
        return f;

    }

    public static WLBagContactInfoFragment newInstance() {
        return WLBagContactInfoFragment.newInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each helper is created once per instance; isGuest is read only when the preferences
        // object is first made.
        if (ixverixPref == null) {
            ixverixPref = new IxverixPref(getContext());
            isGuest = ixverixPref.getIsGuest();
        }

        if (userDbUtil == null) {
            userDbUtil = new UserDbUtils(getContext());
        }

        if (authenticationPresenter == null) {
            authenticationPresenter = new AuthenticationPresenter(getContext(), this);
        }
        setHasOptionsMenu(true);
        mAccount = IxverixAccount.getInstance(getContext());
        // With no signed-in user the form starts from an empty WLContactInfo.
        contactInfo = mAccount.getCurrentUser() != null ? mAccount.getCurrentUser().getContactInfo() : new WLContactInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with no parent because the dialog window hosts the layout.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_bag_contact_info, null);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_your_contact_info);
        toolbar.setNavigationIcon(com.facebook.R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        buttonSave = (AppCompatButton) view.findViewById(R.id.buttonSave);
        layoutFirstName = (LinearLayout) view.findViewById(R.id.layoutFirstName);
        editFirstName = (EditText) view.findViewById(R.id.editFirstName);
        layoutLastName = (LinearLayout) view.findViewById(R.id.layoutLastName);
        editLastName = (EditText) view.findViewById(R.id.editLastName);
        layoutPhoneNumber = (LinearLayout) view.findViewById(R.id.layoutPhoneNumber);
        editMobileNumber = (EditText) view.findViewById(R.id.editMobileNumber);
        layoutEmail = (LinearLayout) view.findViewById(R.id.layoutEmail);
        editEmail = (EditText) view.findViewById(R.id.editEmail);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShouldValidateAllFields) {
                    validate();
                } else {
                    saveInfo();
                }
            }
        });

        Bundle arg = getArguments();
        if (arg != null) {
            // A "from" of "Settings" (any case) turns off validation and shows every row; any
            // other non-blank value sets the reverse, and a blank or missing value keeps the
            // defaults.
            if (!StringUtils.isBlank(arg.getString("from"))) {
                if (arg.getString("from").equalsIgnoreCase("Settings")) {
                    isShouldValidateAllFields = false;
                    isShouldShowAllFields = true;
                } else {
                    isShouldValidateAllFields = true;
                    isShouldShowAllFields = false;
                }
            }

            // Details passed in by the caller replace the account's info only when present and not
            // empty.
            WLContactInfo filledInfo = (WLContactInfo) arg.getSerializable("FilledContactInfo");
            if (filledInfo != null && !filledInfo.isEmpty()) {
                Utils.log("#contact filled");
                contactInfo = filledInfo;
            }
        }

        Utils.log("#contact " + contactInfo.toString());

        // Registered after the views are bound, because a sticky event is delivered on
        // registration and can call loadInfo immediately.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    /*
    Validate fields
     */
    private void validate() {
        // Gathers the label of every blank field so one message can name them all.
        List<String> errorLabels = new ArrayList<>();

        if (StringUtils.isBlank(editFirstName.getText().toString())) {
            errorLabels.add("first name");
        }

        if (StringUtils.isBlank(editLastName.getText().toString())) {
            errorLabels.add("last name");
        }

        if (StringUtils.isBlank(editMobileNumber.getText().toString())) {
            errorLabels.add("mobile number");
        }

        if (StringUtils.isBlank(editEmail.getText().toString())) {
            errorLabels.add("email");
        }

        // Format checks run only when nothing is blank, email before phone, and only the first
        // failure is reported.
        if (errorLabels.isEmpty()) {
            if (!isEmailValid(editEmail.getText().toString())) {
                Utils.displayErrorMessage(getContext(), getString(R.string.invalid_email_format), "");
            } else if (!isPhoneNumberValid(editMobileNumber.getText().toString())) {
                Utils.displayErrorMessage(getContext(), getString(R.string.invalid_phone_number_format), "");
            } else {
                saveInfo();
            }
        } else {
            String errorTitle = getString(R.string.title_required_field);
            // Uses "an" only when the first missing label starts with "e", e.g. only email missing
            // gives "Please enter an email to continue."
            StringBuilder e = new StringBuilder("Please enter a" + (errorLabels.get(0).startsWith("e") ? "n" : "") + " ");
            int index = 0;
            for (String label : errorLabels) {
                e.append(label).append(", ");

                // identify last label
                if (errorLabels.size() > 1 && index == errorLabels.size() - 2) {
                    e.append("and ");
                }
                index++;
            }

            // Drops the trailing ", ". With first name and email missing, the loop builds "Please
            // enter a first name, and email, " and the message becomes "Please enter a first name,
            // and email to continue."
            StringBuilder errorMessage = new StringBuilder(e.substring(0, e.length() - 2));
            errorMessage.append(" to continue.");
            Utils.displayErrorMessage(getContext(), errorMessage.toString(), errorTitle);
        }
    }

    /**
     * Null and empty strings return false before the Android email pattern is tried.
     */
    public static boolean isEmailValid(String email) {
        return email != null && !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Needs at least ten characters as well as a match with Android's phone pattern, so "555-1234"
     * (eight characters) fails.
     */
    public static boolean isPhoneNumberValid(String number) {
        return !StringUtils.isBlank(number) && number.length() >= 10 && Patterns.PHONE.matcher(number).matches();
    }

    private void saveInfo() {
        showProgress(getString(R.string.loading));
        // Save stays disabled until onFailure re-enables it or the dialog closes, which blocks
        // duplicate submissions.
        buttonSave.setEnabled(false);
        // Rebuilt from all four fields, hidden ones included; those still hold the values loadInfo
        // filled in.
        contactInfo = new WLContactInfo(
                editFirstName.getText().toString(),
                editLastName.getText().toString(),
                editMobileNumber.getText().toString(),
                editEmail.getText().toString());

        authenticationPresenter.saveContactInfo(contactInfo, true);
    }

    @Override
    public void onResume() {
        if (getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setListener(OrderContactInfoListener listener) {
        this.listener = listener;
    }

    private void loadInfo() {
        // Save is disabled and the email row hidden until loading finishes in processLoadInfo.
        buttonSave.setEnabled(false);
        layoutEmail.setVisibility(View.GONE);

        email = contactInfo.email;
        editFirstName.setText(contactInfo.firstName);
        editLastName.setText(contactInfo.lastName);
        editMobileNumber.setText(contactInfo.getMobileNumber());
        editEmail.setText(email);
        toggleFields();

        // The spinner shows on both paths; processLoadInfo closes it.
        showProgress(getString(R.string.loading));

        if (validateEmail) {
            validateEmailBeforeLoadContactInfo();
        } else {
            processLoadInfo();
        }
    }

    /**
     * Ends every load path: writes email again (it may have been cleared), reapplies visibility
     * (emailVisible may have changed) and enables Save.
     */
    private void processLoadInfo() {
        hideProgress();
        editEmail.setText(email);
        toggleFields();
        buttonSave.setEnabled(true);
    }

    private void validateEmailBeforeLoadContactInfo() {
        // With no email there is nothing to check, so loading finishes at once.
        if (StringUtils.isBlank(contactInfo.email)) {
            processLoadInfo();
        } else {
            emailAlreadyRegistered = false;
            // Sends the stored user, renamed with the contact's first name, along with the email
            // to the registration check.
            user = userDbUtil.getUser();
            user.setUser_name(contactInfo.firstName);

            authenticationPresenter.checkRegisteredEmail(user, contactInfo.email, new ValidateEmailListener() {
                @Override
                public void onSuccessValidate(boolean emailRegistered) {
                    // A registered email is blanked and its row shown so the user enters another;
                    // a failed check keeps the email and continues.
                    if (emailRegistered) {
                        email = "";
                        emailVisible = true;
                    }
                    processLoadInfo();
                }

                @Override
                public void onFailedValidate(String e) {
                    processLoadInfo();
                }
            });
        }
    }

    public void showProgress(String message) {
        // Keeps one spinner per fragment and only shows it again when it is hidden, so repeated
        // calls never stack dialogs.
        if (progressDialog == null) {
            progressDialog = IxverixAppDialog.show(getActivity(), message, true, false, null);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResponseSignIn(Resp<UserBean> response) {

    }

    @Override
    public void onResponseSignUp(UserBean user) {

    }

    @Override
    public void onResponseSignUpBody(Resp body) {
        // Closes the form on this presenter callback.
        dismissPage();
    }

    @Override
    public void onResponseLoginSocialMedia() {

    }

    @Override
    public void onResponseForgotPassword(String response) {

    }

    @Override
    public void onGoogleAuthFailed() {

    }

    @Override
    public void onFacebookAuthFailed() {

    }

    @Override
    public void onFacebookAuthCanceled() {

    }

    @Override
    public void onFailure(String message) {
        // Re-enables Save so the user can retry after a failed save.
        buttonSave.setEnabled(true);
        hideProgress();
        Utils.displayErrorMessage(getContext(), message, R.string.common_error_title);
    }

    /**
     * Passes the info built in saveInfo to the listener before closing, so the caller sees exactly
     * what was sent.
     */
    private void dismissPage() {
        hideProgress();
        if (listener != null) {
            listener.onContactInfoSaved(contactInfo);
        }
        dismiss();
    }

    private void toggleFields() {
        // Settings mode shows every row; otherwise each row follows its own flag.
        if (isShouldShowAllFields) {
            layoutFirstName.setVisibility(View.VISIBLE);
            layoutLastName.setVisibility(View.VISIBLE);
            layoutPhoneNumber.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.VISIBLE);
        } else {
            layoutFirstName.setVisibility(firstNameVisible ? View.VISIBLE : View.GONE);
            layoutLastName.setVisibility(lastNameVisible ? View.VISIBLE : View.GONE);
            layoutPhoneNumber.setVisibility(mobileNumberVisible ? View.VISIBLE : View.GONE);
            layoutEmail.setVisibility(emailVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks only the blank fields of the given info as visible; e.g. info with names and email but
     * no phone leaves only the phone row for the next toggleFields.
     */
    public void showOnlyEmptyField(WLContactInfo contactInfo) {
        firstNameVisible = StringUtils.isBlank(contactInfo.firstName);
        lastNameVisible = StringUtils.isBlank(contactInfo.lastName);
        mobileNumberVisible = StringUtils.isBlank(contactInfo.getMobileNumber());
        emailVisible = StringUtils.isBlank(contactInfo.email);
    }

    public void setFirstNameVisible(boolean firstNameVisible) {
        this.firstNameVisible = firstNameVisible;
    }

    public void setLastNameVisible(boolean lastNameVisible) {
        this.lastNameVisible = lastNameVisible;
    }

    public void setMobileNumberVisible(boolean mobileNumberVisible) {
        this.mobileNumberVisible = mobileNumberVisible;
    }

    public void setEmailVisible(boolean emailVisible) {
        this.emailVisible = emailVisible;
    }

    /**
     * Has no effect until the next loadInfo, either from onViewCreated or from a sticky event.
     */
    public void setValidateEmail() {
        validateEmail = true;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onContactInfoUpdated(ContactInfoUpdatedEvent event) {
        // Compares references, so reposting the same object does not reload, while a new object
        // (even an equal one) reloads the form.
        if (contactInfo != event.contactInfo) {
            contactInfo = event.contactInfo;
            loadInfo();
        }
    }
}
