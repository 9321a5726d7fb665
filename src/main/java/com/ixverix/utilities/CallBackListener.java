package com.ixverix.utilities;

/**
 * Action run when the user confirms or retries from one of the Utils dialogs.
 */
public interface CallBackListener {
    void callBack();
}
