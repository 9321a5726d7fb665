/*
 * Holds one order line for serialization. Gson @SerializedName supplies the snake_case keys, and
 * Jackson is told to ignore unknown properties. The CartItem constructor copies bottle id, referer
 * and quantity, turning the number into text (3 becomes "3"), and leaves name and price null for
 * the setters to fill.
 */
package com.ixverix.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderItem {

    @SerializedName("bottle_id")
    private String bottleId;
    @SerializedName("bottle_name")
    private String bottleName;
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("price_per_bottle")
    private String pricePerBottle;
    @SerializedName("referer")
    private String referer;

    public OrderItem(){

    }

    public OrderItem(CartItem cartItem){
        this.bottleId = cartItem.getBottleId();
        this.quantity = cartItem.getQuantity()+"";
        this.referer = cartItem.getBottleReferer();
    }

    /**
     * The accessors use snake_case names while the fields are camelCase, so tools that derive
     * properties from method names see bottle_id rather than bottleId.
     */
    public String getBottle_id() {
        return bottleId;
    }

    public void setBottle_id(String bottle_id) {
        this.bottleId = bottle_id;
    }

    public String getBottle_name() {
        return bottleName;
    }

    public void setBottle_name(String bottle_name) {
        this.bottleName = bottle_name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice_per_bottle() {
        return pricePerBottle;
    }

    public void setPrice_per_bottle(String price_per_bottle) {
        this.pricePerBottle = price_per_bottle;
    }


}
