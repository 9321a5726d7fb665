package com.ixverix.interfaces;

import com.ixverix.bean.AppAddress;

/**
 * Address callback for Settings
 */

public interface SettingAddressListener {
    /**
     * Receives the address chosen in Settings.
     */
    void onAddressSelected(AppAddress address);
}
