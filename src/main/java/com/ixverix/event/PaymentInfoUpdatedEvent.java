/*
 * Holds the credit card list given to the constructor and returns that same reference from the
 * getter.
 */
package com.ixverix.event;

import com.ixverix.bean.CreditCard;

import java.util.List;

public class PaymentInfoUpdatedEvent {

  private List<CreditCard> creditCards;

  public PaymentInfoUpdatedEvent(List<CreditCard> creditCards) {
    this.creditCards = creditCards;
  }

  public List<CreditCard> getCreditCards() {
    return creditCards;
  }
}
