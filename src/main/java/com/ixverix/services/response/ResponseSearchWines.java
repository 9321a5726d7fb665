/*
 * Gson answer for a wine search that holds meta, title, bottles, segments and links, each read
 * from the JSON key of the same name. It does not extend Resp, so it carries no error or status
 * fields. Only segments has a setter, so callers can replace that list after parsing.
 */
package com.ixverix.services.response;

import com.ixverix.bean.Bottle;
import com.ixverix.services.object.Meta;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseSearchWines
{
    @SerializedName("meta")
    private Meta meta;
    @SerializedName("bottles")
    private List<Bottle> bottles;
    @SerializedName("title")
    private String title;
    @SerializedName("segments")
    private List<Segment> segments;
    @SerializedName("links")
    private Link links;

    public List<Bottle> getBottles()
    {
        return bottles;
    }

    public String getTitle()
    {
        return title;
    }

    public List<Segment> getSegments()
    {
        return segments;
    }

    public Link getLinks()
    {
        return links;
    }

    public void setSegments(List<Segment> segments)
    {
        this.segments = segments;
    }


    public Meta getMeta() {
        return meta;
    }

}
