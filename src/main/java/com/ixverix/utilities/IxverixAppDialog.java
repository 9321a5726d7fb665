/*
 * Progress dialog with the app's WLAppDialog style, built through the static show factory.
 */
package com.ixverix.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixverix.tnb.R;

public class IxverixAppDialog extends ProgressDialog {

    public IxverixAppDialog(Context context) {
        super(context);
    }

    public IxverixAppDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Despite its name, this does not display the dialog; callers must call show() on the result,
     * as DownloadImage does. The title is blank, a null or empty message is left unset, and the
     * dialog is made cancelable, with cancelListener receiving the cancel.
     */
    public static IxverixAppDialog show(Context context, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        IxverixAppDialog dialog = new IxverixAppDialog(context, R.style.WLAppDialog);
        dialog.setTitle("");
        if (message != null && !message.isEmpty()) {
            dialog.setMessage(message);
        }
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
