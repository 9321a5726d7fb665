package com.ixverix.services.response;

import com.google.gson.annotations.SerializedName;

/**
 * One value of a search facet: the name shown, the value sent as the search parameter (null means
 * no filter) and how many results have it (null when unknown). imageResId is set on the device.
 */
public class SegmentValue {

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    @SerializedName("count")
    private Integer count;

    private int imageResId;

    public SegmentValue() {
    }

    public SegmentValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getCount() {
        return count;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
