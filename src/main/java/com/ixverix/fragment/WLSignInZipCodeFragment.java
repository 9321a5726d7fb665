/*
 * Takes a shopping zip code during sign-in and sends it through the inherited
 * authenticationPresenter as part of the current user. Tapping continue checks the connection,
 * copies the typed zip into the current UserBean, asks for the update and shows progress.
 * onFailure lets the inherited handling run and then re-enables the button so the user can retry.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.AuthenticationView;

public class WLSignInZipCodeFragment extends BaseAuthLocationFragment implements AuthenticationView {

    private Button buttonContinue;
    private EditText editZipcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.f_wl_signin_zip_code, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The views are found through the host activity rather than this fragment's root, so the
        // layout must already be attached, as it is by the time onActivityCreated runs.
        buttonContinue = (Button) getActivity().findViewById(R.id.buttonContinueZipCode);
        editZipcode = (EditText) getActivity().findViewById(R.id.editZipCode);

        buttonContinue.setEnabled(true);

        buttonContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // When offline, an error dialog is shown and the button stays usable.
                if (Utils.checkInternet(getContext())) {
                    try {

                        // The button is disabled before the request to block repeated taps; the
                        // catch block turns it back on.
                        buttonContinue.setEnabled(false);

                        editZipcode.clearFocus();

                        hideSoftKeyboard();

                        // The text is used exactly as typed; an empty field is sent as an empty
                        // zip code.
                        String zipcode = editZipcode.getText().toString();
                        // The zip is written onto the shared current-user object, and that whole
                        // user is sent.
                        UserBean user = IxverixAccount.getInstance(getContext()).getCurrentUser();
                        user.setShopping_zipcode(zipcode);

                        authenticationPresenter.updateUserZipcode(user);

                        buttonContinue.setEnabled(false);
                        showProgress(getString(R.string.loading));

                    } catch (Exception e) {
                        Utils.log("exception : " + e.getMessage());
                        buttonContinue.setEnabled(true);
                    }

                } else {
                    Utils.displayErrorMessage(getContext(), getString(R.string.netcheck_msg), getString(R.string.netcheck_title));
                    buttonContinue.setEnabled(true);
                }
            }
        });

    }

    @Override
    public void onFailure(String message) {

        super.onFailure(message);

        // Re-enabled after the inherited failure handling, so the user can submit again.
        buttonContinue.setEnabled(true);

    }
}
