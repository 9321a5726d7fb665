/*
 * Carries a cart entry and a flag saying whether it was added. Both values are set at
 * construction, and the setters can replace either of them afterwards.
 */
package com.ixverix.event;

import com.ixverix.bean.CartEntry;

public class AddToBagEvent {

  private CartEntry cartEntry;
  private boolean added;

  public AddToBagEvent(CartEntry cartEntry, boolean added) {
    this.cartEntry = cartEntry;
    this.added = added;
  }

  public CartEntry getCartEntry() {
    return cartEntry;
  }

  public void setCartEntry(CartEntry cartEntry) {
    this.cartEntry = cartEntry;
  }

  public boolean isAdded() {
    return added;
  }

  public void setAdded(boolean added) {
    this.added = added;
  }
}
