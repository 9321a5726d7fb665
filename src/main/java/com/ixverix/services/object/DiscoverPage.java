/*
 * Represents the discover page response: it extends Resp with the ordered list of Component blocks
 * under "components", plus a string KEY constant.
 */
package com.ixverix.services.object;

import com.ixverix.services.response.Resp;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiscoverPage extends Resp {

    public static final String KEY = "spirited_belmont_discover_page";

    @SerializedName("components")
    private List<Component> components;

    public List<Component> getComponents() {
        return components;
    }
}
