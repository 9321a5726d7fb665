/*
 * A named link for a discover block, holding its display name and the Filter it applies; Gson
 * parses both, and they are read-only.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

public class FilterLink {

    @SerializedName("name")
    private String name;

    @SerializedName("filters")
    private Filter filters;

    public String getName() {
        return name;
    }

    public Filter getFilters() {
        return filters;
    }
}
