/*
 * Builds an AlertDialog whose text and buttons depend on an integer code stored as "title" in the
 * arguments, with the string stored as "message". Code 1001 uses the message as the dialog title
 * over the forgotpass text. Code 1002 offers Try Again and Sign Up, where Sign Up asks the host
 * SignUpActivity to change page. Code 1003 confirms before logging out, and any other code shows
 * the message with an OK button.
 */
package com.ixverix.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixverix.activity.MyWinesActivity;
import com.ixverix.activity.SignUpActivity;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

/**
 * Alert whose text and buttons depend on the title code stored in the arguments. newInstance creates
 * a new instance on each call, so the given msg and title values are always applied.
 */
public class WLIxverixDialogFragment extends DialogFragment {
    /**
     * Assigned from the arguments in onCreateDialog and read later by the button listeners when
     * they are clicked.
     */
    private int title;

    public WLIxverixDialogFragment() {
    }

    public WLIxverixDialogFragment(String message, int title) {
        // Values go into the arguments Bundle because the framework restores arguments when it
        // recreates the fragment through the empty constructor, and onCreateDialog reads nothing
        // else.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("message", message);
        setArguments(args);
    }

    public static WLIxverixDialogFragment newInstance(String msg, int title) {
        return new WLIxverixDialogFragment(msg, title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog alertDialog;

        this.title = getArguments().getInt("title");
        String message = getArguments().getString("message");

        switch (title) {
            case 1001:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(message)
                        .setMessage(getResources().getString(R.string.forgotpass))
                        .setPositiveButton(R.string.dialogok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (title == 1000) {
                                    String from = getActivity().getIntent().getStringExtra("from");
                                    if (from != null && from.equals("wine_details")) {
                                        getActivity().setResult(103);
                                        getActivity().finish();
                                    } else {
                                        Intent myWinesIntent = new Intent(getActivity(), MyWinesActivity.class);
                                        startActivity(myWinesIntent);
                                        getActivity().setResult(101);
                                        getActivity().finish();
                                    }

                                }
                            }
                        }).create();
                break;
            case 1002:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("Try Again", null)
                        .setNegativeButton("Sign Up", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((SignUpActivity) getActivity()).setCurrentPage();
                            }
                        }).create();
                break;
            case 1003:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Continue logs out through the host activity; Cancel has no
                                // listener and only dismisses.
                                Utils.logout(getActivity());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();
                break;
            default:
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message).setPositiveButton(R.string.dialogok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // For example, newInstance("Saved", 1000) makes OK start
                                // MyWinesActivity and finish the host activity. With any other
                                // code, OK only dismisses the dialog.
                                if (title == 1000) {
                                    Intent myWinesIntent = new Intent(getActivity(), MyWinesActivity.class);
                                    startActivity(myWinesIntent);
                                    getActivity().finish();
                                }
                            }
                        }).create();
                break;
        }
        return alertDialog;
    }
}
