/*
 * Gson-mapped wine record that pairs the wine id with its offers, read from the JSON "bottles"
 * array into WLVintage objects and stored and returned as given.
 */
package com.ixverix.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WLWine {

    @SerializedName("id")
    private String id;

    @SerializedName("bottles")
    private List<WLVintage> vintages;


    public WLWine() {}

    public void setId(String id){
        this.id = id;
    }
    public String getId(){
        return this.id;
    }

    public void setVintages(List<WLVintage> vintages) {
        this.vintages = vintages;
    }
    public List<WLVintage> getVintages() {
        return this.vintages;
    }

}
