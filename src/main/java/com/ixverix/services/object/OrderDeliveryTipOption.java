/*
 * One delivery tip choice, with an amount string and a display name taken from JSON, plus UI state
 * that records whether it is the custom amount and whether it is selected.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class OrderDeliveryTipOption {
    @SerializedName("amount")
    private String amount;

    @SerializedName("display_name")
    private String displayName;

    /**
     * transient keeps these two flags out of Gson parsing and serialization; they start false and
     * change only through their setters.
     */
    private transient boolean customAmount;

    private transient boolean selected;

    public boolean isCustomAmount() {
        return customAmount;
    }

    public void setCustomAmount(boolean customAmount) {
        this.customAmount = customAmount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public OrderDeliveryTipOption(String amount, String displayName){
        this.amount = amount;
        this.displayName = displayName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
