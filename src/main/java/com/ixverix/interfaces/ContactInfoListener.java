/*
 * Reports whether saving contact info succeeded or failed, with no data passed either way.
 */
package com.ixverix.interfaces;

public interface ContactInfoListener {

    public void onSuccessSaveContactInfo();

    public void onFailureSaveContactInfo();

}
