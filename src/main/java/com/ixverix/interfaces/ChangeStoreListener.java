package com.ixverix.interfaces;

import com.ixverix.bean.Fulfiller;

/**
 * Interface to handle the selected store
 */

public interface ChangeStoreListener {
   /**
    * Receives the store the user picked as a Fulfiller.
    */
   void onStoreSelected(Fulfiller fulfiller);
}
