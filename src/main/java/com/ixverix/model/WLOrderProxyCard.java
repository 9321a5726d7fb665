/*
 * Carries only a card's source for an order, built by newInstance from a CreditCard; WLPayOrder
 * holds it and copies that source into its credit_card_source field.
 */
package com.ixverix.model;

import com.ixverix.bean.CreditCard;
import com.google.gson.annotations.SerializedName;

public class WLOrderProxyCard {

	@SerializedName("card_source")
	private String cardSource;

	public void setCardSource(String cardSource) {
		this.cardSource = cardSource;
	}

	public String getCardSource() {
		return cardSource;
	}

	public static WLOrderProxyCard newInstance(CreditCard card) {
		WLOrderProxyCard mInstance = new WLOrderProxyCard();
		mInstance.setCardSource(card.getCard_source());
		return mInstance;
	}

}
