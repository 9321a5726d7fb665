package com.ixverix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.ixverix.utilities.StringUtils;

/**
 * Suggested initialization method:
 *  WLBottleActionConfirmationDialog
 *                 .createDialog(...)
 *                 .show(); //or setCancelable
 *
 * - if no positive button is set, it's default text will be 'Yes'
 * - if no negative button is set, it's default text will be 'Cancel',
 * also it's onClickListener it has the default implementation
 *
 */

public class WLBottleActionConfirmationDialog extends DialogFragment {

    /**
     * These fields only feed build. This fragment is never shown itself, since callers get an
     * AlertDialog.Builder back.
     */
    private Context mContext;
    private String mTitle;
    private String mMessage;

    /**
     * positions 0 and 1 are Cancel and Yes respectively
     */
    private final static String[] DEFAULT_TEXT = new String[]
            {
                    "Cancel",   //for NegativeButton text
                    "Yes"       //for PositiveButton text

            };


    private WLBottleActionConfirmationDialog() {
        mContext = getContext();
    }

    private WLBottleActionConfirmationDialog(Context context) {
        mContext = context;
    }

    /**
     * Create a new Dialog upon the given parameters
     * If no negative onClickListener is set, the default one is used
     *
     * @param context the context
     * @param title of the dialog
     * @param message of the dialog
     * @param positiveAction the text for the PositiveButton
     * @param positiveListener the Action onClickListener
     * @param negativeAction the string for the negative action
     * @param negativeListener the onClickListener for the negative action
     * @return a new AlertDialog.Builder
     */

    public static AlertDialog.Builder createDialog(
            Context context,
            String title,
            String message,
            @Nullable String positiveAction,
            DialogInterface.OnClickListener positiveListener,
            @Nullable String negativeAction, @Nullable DialogInterface.OnClickListener negativeListener
    ) {

        WLBottleActionConfirmationDialog wlBottleActionConfirmationDialog = new WLBottleActionConfirmationDialog(context);

        wlBottleActionConfirmationDialog.mContext = context;
        wlBottleActionConfirmationDialog.mTitle = title;
        wlBottleActionConfirmationDialog.mMessage = message;

        return wlBottleActionConfirmationDialog.build(positiveAction, positiveListener, negativeAction, negativeListener);
    }


    public AlertDialog.Builder build(
            @Nullable String positiveAction,
            DialogInterface.OnClickListener positiveListener,
            @Nullable String negativeAction,
            @Nullable DialogInterface.OnClickListener negativeListener
    ){

        // A blank button text falls back to the defaults, "Cancel" and "Yes".
        String textNegativeAction = StringUtils.isBlank(negativeAction) ? DEFAULT_TEXT[0] : negativeAction;
        String textPositiveAction = StringUtils.isBlank(positiveAction) ? DEFAULT_TEXT[1] : positiveAction;

        // Without a negative listener, the button only dismisses the dialog.
        DialogInterface.OnClickListener onClickListener =
                negativeListener == null ?
                        getDefaultNegativeListener()
                        : negativeListener;

        // positiveListener may be null. An AlertDialog button click still closes the dialog in
        // that case.
        return new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(textPositiveAction, positiveListener)
                .setNegativeButton(textNegativeAction, onClickListener);
    }

    /**
     * Subclasses can replace the default negative behaviour, which only dismisses.
     */
    protected DialogInterface.OnClickListener getDefaultNegativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

}
