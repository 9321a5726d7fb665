/*
 * Callbacks for a list of CreditCard objects: load, add, select (with or without the row's
 * CheckBox), remove, and errors reported as an Exception.
 */
package com.ixverix.interfaces;

import android.widget.CheckBox;

import com.ixverix.bean.CreditCard;

import java.util.List;

public interface CardListChangeListener {

    void onLoad(List<CreditCard> cards);

    void onCardAdded(CreditCard card);

    void onCardSelected(CreditCard card, CheckBox checkBox);

    void onCardSelected(CreditCard card);

    void onCardRemoved(CreditCard card);

    void onError(Exception e);

}
