/*
 * Gson answer whose states array is read into State objects, next to the shared Resp keys.
 */
package com.ixverix.services.response;

import com.ixverix.bean.State;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseStates extends Resp {

    @SerializedName("states")
    private List<State> states;

    public List<State> getStates() {
        return states;
    }

}
