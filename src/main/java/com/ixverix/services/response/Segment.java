package com.ixverix.services.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A search facet, e.g. "grape", with the values the results can be narrowed to. selectedValue
 * and imageResId are set on the device; an imageResId of 0 means no icon.
 */
public class Segment {

    @SerializedName("name")
    private String name;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("values")
    private List<SegmentValue> values;

    @SerializedName("selected_value")
    private String selectedValue;

    private int imageResId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<SegmentValue> getValues() {
        return values;
    }

    public void setValues(List<SegmentValue> values) {
        this.values = values;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
