/*
 * Gives access to the ApiService, toasts from text or an int message id, and hiding the soft
 * keyboard.
 */
package com.ixverix.interfaces;

import com.ixverix.services.ApiService;

public interface ClassInterface {
    public ApiService getService();
    public void showToast(String msg);
    public void showToast(int msgId);
    public void hideSoftKeyboard();
}
