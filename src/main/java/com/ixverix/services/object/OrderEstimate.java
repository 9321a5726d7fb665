/*
 * Holds one fulfillment option's estimate: time, cost, title, subtitle, error and three flags
 * parsed by Gson, plus transient client state for the method name and the checked and hidden
 * flags. The getters turn null strings into "" and null flags into false, so the JSON-backed
 * getters never return null.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class OrderEstimate {
    @SerializedName("time")                 private String time;
    @SerializedName("cost")                 private String cost;
    @SerializedName("title")                private String title;
    @SerializedName("subtitle")             private String subtitle;
    @SerializedName("error")                private String error;
    @SerializedName("allowed")              private Boolean allowed;
    @SerializedName("complete")             private Boolean complete;
    @SerializedName("enable_selection")     private Boolean enableSelection;
    /**
     * transient keeps these fields out of Gson; on parsed objects they hold only what the setters
     * put there.
     */
    private transient String fulfillmentMethod;
    private transient boolean isChecked;
    private transient boolean shouldHide;

    /**
     * Builds an estimate locally instead of from JSON. allowed is set to true, while time, error,
     * complete and enable_selection stay null, so their getters return "" or false.
     */
    public OrderEstimate(String fulfillmentMethod, String title, String subtitle, String cost){
        this.fulfillmentMethod = fulfillmentMethod;
        this.title = title;
        this.subtitle = subtitle;
        this.cost = cost;
        this.allowed = true;
        this.isChecked = false;
        this.shouldHide = false;
    }

    public void setFulfillmentMethod(String fulfillmentMethod){
        this.fulfillmentMethod = fulfillmentMethod;
    }

    public String getFulfillmentMethod(){return fulfillmentMethod;}

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isShouldHide() {
        return shouldHide;
    }

    public void setShouldHide(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }

    public String getCost() {
        return cost != null ? cost : "";
    }

    public String getTime() {
        return time != null ? time : "";
    }

    public Boolean getAllowed() {
        // An estimate parsed without an "allowed" key reads as not allowed.
        return allowed != null ? allowed : false;
    }

    public Boolean getComplete() {
        return complete != null ? complete : false;
    }

    public String getError() {
        return error != null ? error : "";
    }

    public String getTitle(){
        return title != null ? title : "";
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    public Boolean getEnableSelection() {
        return enableSelection != null ? enableSelection : false;
    }
}
