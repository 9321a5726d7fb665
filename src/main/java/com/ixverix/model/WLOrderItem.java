/*
 * Holds one order line in the JSON shape the Gson keys give it: bottle and cork identifiers, the
 * item uuid, a quantity, a referer and a current-vintage flag. newInstance builds one from a
 * CartEntry by copying each field through the setters. WLPayOrder calls it for each cart entry to
 * fill its items list, and Gson then writes the fields under the SerializedName keys.
 */
package com.ixverix.model;

import com.ixverix.bean.CartEntry;
import com.ixverix.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WLOrderItem implements Serializable {

	@SerializedName("bottle_id")
	private String bottleId;

	@SerializedName("cork_uuid")
	private String corkUuid;

	@SerializedName("cork_id")
	private String corkId;

	@SerializedName("current_vintage")
	private boolean currentVintage;

	@SerializedName("quantity")
	private int quantity;

	@SerializedName("referer")
	private String referer;

	@SerializedName("uuid")
	private String uuid;

	/**
	 * The String setter of currentVintage compares against this case-insensitively; being static,
	 * Gson leaves it out of the item's JSON.
	 */
	private static final String TRUTHY = "true";

	public WLOrderItem() {
	}

	public void setBottleId(String bottle_id) {
		this.bottleId = bottle_id;
	}

	public String getBottleId() {
		return this.bottleId;
	}

	public void setCorkUuid(String corkUuid) {
		this.corkUuid = corkUuid;
	}

	public String getCorkUuid() {
		return corkUuid;
	}

	public void setCorkId(String corkId) {
		this.corkId = corkId;
	}

	public String getCorkId() {
		return this.corkId;
	}

	public void setCurrentVintage(boolean vintage) {
		this.currentVintage = vintage;
	}

	/**
	 * Only a case-insensitive "true" gives true; null, blank or any other text such as "yes" or
	 * "1" gives false. The blank check runs first, so a null never reaches equalsIgnoreCase.
	 */
	public void setCurrentVintage(String mVintage) {
		this.currentVintage = !StringUtils.isBlank(mVintage)
				&& mVintage.equalsIgnoreCase(TRUTHY);
	}

	public boolean getCurrentVintage() {
		return this.currentVintage;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getReferer() {
		return this.referer;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return this.uuid;
	}

	/**
	 * Copies every field of the cart entry one to one, with no defaults or checks; the entry must
	 * be non-null.
	 */
	public static WLOrderItem newInstance(CartEntry item) {
		WLOrderItem mInstance = new WLOrderItem();
		mInstance.setBottleId(item.getBottle_id());
		mInstance.setCorkUuid(item.getCorkUuid());
		mInstance.setCorkId(item.getCork_id());
		mInstance.setUuid(item.getUuid());
		mInstance.setCurrentVintage(item.getCurrent_vintage());
		mInstance.setQuantity(item.getQuantity());
		mInstance.setReferer(item.getReferer());

		return mInstance;
	}

}
