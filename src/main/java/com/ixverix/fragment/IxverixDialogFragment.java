/*
 * Builds an alert dialog whose buttons and actions are chosen by an integer code passed to
 * newInstance together with a message, a title and a context. newInstance stores the code and
 * texts in the fragment arguments. onCreateDialog reads them back, keeps the code in a field for
 * the click listeners and returns the AlertDialog for that code. Codes 1001, 1002 and 1003 each
 * get their own buttons, and every other code gets a single OK button, which for code 1000 opens
 * MyWinesActivity and finishes the host.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

public class IxverixDialogFragment extends DialogFragment {

    /**
     * Copied from the arguments in onCreateDialog; the click listeners read it later, after the
     * dialog has been built.
     */
    private int title;
    /**
     * Holds the context passed to newInstance; onCreateDialog replaces it with the hosting
     * activity. The click handlers cast it to the caller's activity type.
     */
    private Context mContext;

    /**
     * The code, message and title go into the arguments bundle, which the framework keeps when it
     * recreates the fragment, while mCon is held only in a plain field. For example,
     * newInstance(msg, heading, 1003, activity) yields a dialog with Continue and Cancel buttons.
     */
    public static IxverixDialogFragment newInstance(String msg, String dtitle,
                                                  int title, Context mCon) {
        IxverixDialogFragment mIxverixDialogFragment = new IxverixDialogFragment();
        mIxverixDialogFragment.mContext = mCon;
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("msg", msg);
        args.putString("dialogtitle", dtitle);
        mIxverixDialogFragment.setArguments(args);

        return mIxverixDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        title = getArguments().getInt("title");
        // Refreshing mContext here covers a fragment recreated by the framework, where the field
        // set in newInstance is not restored.
        mContext = getActivity();
        String dialogtitle = getArguments().getString("dialogtitle");
        String strMsg = getArguments().getString("msg");
        AlertDialog builder = null;
        // Code 1001 uses the passed message as the title and the fixed forgotpass string as the
        // body, with one OK button.
        if (title == 1001) {
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(strMsg)
                    .setMessage(
                            mContext.getResources().getString(
                                    R.string.forgotpass))
                    .setPositiveButton(R.string.dialogok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // user clicked ok

                                    if (title == 1000) {
                                        String from = getActivity().getIntent()
                                                .getStringExtra("from");
                                        if (from != null
                                                && from.equals("wine_details")) {
                                            IxverixDialogFragment.this
                                                    .getActivity().setResult(
                                                    103);

                                            IxverixDialogFragment.this.getActivity()
                                                    .finish();
                                        } else {
                                            // go to my wines
                                            Intent myWinesIntent = new Intent(
                                                    mContext,
                                                    MyWinesActivity.class);
                                            startActivity(myWinesIntent);
                                            IxverixDialogFragment.this.getActivity()
                                                    .setResult(SignUpActivity.RESULT_SIGNUP_ACTIVITY);
                                            ((SignUpActivity) mContext).finish();
                                        }
                                    }
                                }
                            }).create();

        } else if (title == 1002) {

            // Code 1002 offers Try Again, whose empty handler only lets the dialog close, and Sign
            // Up, which calls setCurrentPage on the host, so the host must be a SignUpActivity.
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialogtitle)
                    .setMessage(strMsg)
                    .setPositiveButton("Try Again",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            })
                    .setNegativeButton("Sign Up",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    ((SignUpActivity) mContext)
                                            .setCurrentPage();

                                }
                            }).create();
        } else if (title == 1003) {
            // Code 1003 asks for confirmation: Continue calls Utils.logout with the host activity,
            // and Cancel only closes the dialog. Button labels in these branches are fixed English
            // text rather than string resources.
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialogtitle)
                    .setMessage(strMsg)
                    .setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Uses the context of the activity hosting this dialog.
                                    Utils.logout(mContext);
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).create();
        } else {
            // Every other code shows the dialog title and message with one OK button.
            builder = new AlertDialog.Builder(getActivity())
                    .setTitle(dialogtitle)
                    .setMessage(strMsg)
                    .setPositiveButton(R.string.dialogok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // user clicked ok

                                    if (title == 1000) {
                                        // go to my wines
                                        Intent myWinesIntent = new Intent(
                                                mContext, MyWinesActivity.class);
                                        // For code 1000, OK opens MyWinesActivity and then
                                        // finishes the host activity, so that activity leaves the
                                        // back stack.
                                        startActivity(myWinesIntent);
                                        ((Activity) mContext).finish();
                                    }
                                    if (title == 1002) {
                                    }
                                }
                            }).create();

        }

        // Every branch assigns a created AlertDialog, so the returned dialog is never null.
        return builder;
    }

}
