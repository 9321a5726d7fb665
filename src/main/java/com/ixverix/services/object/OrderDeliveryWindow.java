package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A delivery time slot offered for an order. The selected flag is set on the device only.
 */
public class OrderDeliveryWindow implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("description")
    private String description;

    private transient boolean selected;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
