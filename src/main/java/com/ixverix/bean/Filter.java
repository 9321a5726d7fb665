package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Search filter values. Read from JSON (the "filters" object of a discover filter link) and from
 * XML (the "filters" element of a bottle property). Missing values stay null.
 */
@Root(name = "filters", strict = false)
public class Filter implements Serializable {

    @SerializedName("category")
    @Element(name = "category", required = false)
    private String category;

    @SerializedName("grape")
    @Element(name = "grape", required = false)
    private String grape;

    @SerializedName("region")
    @Element(name = "region", required = false)
    private String region;

    @SerializedName("style")
    @Element(name = "style", required = false)
    private String style;

    public String getCategory() {
        return category;
    }

    public String getGrape() {
        return grape;
    }

    public String getRegion() {
        return region;
    }

    public String getStyle() {
        return style;
    }
}
