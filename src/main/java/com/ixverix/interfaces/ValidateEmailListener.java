/*
 * Email validation outcome: a validity flag when the check ran, or a message when it failed.
 */
package com.ixverix.interfaces;

public interface ValidateEmailListener {
    public void onSuccessValidate(boolean isValid);
    public void onFailedValidate(String msg);

}
