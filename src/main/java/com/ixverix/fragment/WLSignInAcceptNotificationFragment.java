/*
 * Final sign-up screen that records the user's notification choice. Continue stores notifications
 * as allowed and Skip as not allowed; both mark the choice as recorded, open WLMainActivity, and
 * finish the host with RESULT_OK.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.tnb.R;

public class WLSignInAcceptNotificationFragment extends Fragment  {

    private Button buttonContinue;
    private TextView textSkip;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_wl_signin_accept_notification, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Hides the sign-up activity's progress indicator; this needs the host to be a
        // WLSignUpActivity while attached.
        hideProgress();
		// The buttons are found through the activity's view hierarchy rather than through the
		// fragment's own view.
		buttonContinue = (Button) getActivity().findViewById(R.id.buttonSendNotification);
        textSkip = (TextView) getActivity().findViewById(R.id.textSkipNotification);

        // Each handler disables its control after the tap, so the main activity is not started
        // twice.
        buttonContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                IxverixAccount.getInstance(getContext()).setHasNotificationPermissionRecord(true);
                IxverixAccount.getInstance(getContext()).setNotificationAllowed(true);
                goToMainActivity();
				buttonContinue.setEnabled(false);
			}
		});

        textSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IxverixAccount.getInstance(getContext()).setHasNotificationPermissionRecord(true);
                IxverixAccount.getInstance(getContext()).setNotificationAllowed(false);
                goToMainActivity();
                textSkip.setClickable(false);
            }
        });
	}

    private void goToMainActivity() {
        Intent intent = new Intent(getContext(), WLMainActivity.class);
        startActivity(intent);
        // The result is set before finish so that the activity which started sign-up receives
        // RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK, null);
        getActivity().finish();
    }

    private void hideProgress() {
        if (getActivity() != null) {
            ((WLSignUpActivity)getActivity()).hideProgress();
        }
    }
}
