/*
 * Holds one keyed amount of an order as an int, with a title and name derived from the key. It
 * formats the amount for display through CurrencyUtils. It implements Serializable and maps to
 * JSON through Gson names.
 */
package com.ixverix.services.object;

import com.ixverix.utilities.CurrencyUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class OrderAmount implements Serializable{

    @SerializedName("key")          private String key = "";
    @SerializedName("title")        private String title;
    @SerializedName("name")         private String name;
    @SerializedName("amount")       private int amount = 0;

    // constructors
    public OrderAmount(String key, int amount) {
        // title and name are the key with its first letter capitalized
        StringBuilder sb = new StringBuilder(key);
        // The key must be non-null and at least one character long, or setCharAt(0) throws; for
        // example, "shipping" gives the title and name "Shipping".
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        this.key = key;
        this.title = sb.toString();
        this.name = sb.toString();
        this.amount = amount;
    }

    // getters & setters
    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public String getDisplayAmount() {
        return CurrencyUtils.toCurrency(this.amount);
    }

}
