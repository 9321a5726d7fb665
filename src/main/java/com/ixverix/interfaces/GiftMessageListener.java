/*
 * Single callback that receives the gift message text once it has been saved.
 */
package com.ixverix.interfaces;

public interface GiftMessageListener {
    void onGiftMessageSaved(String message);
}
