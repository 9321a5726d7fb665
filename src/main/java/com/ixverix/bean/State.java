/*
 * Represents a state with a display name, a code and a ship-to flag. Gson maps name and abbr, and
 * the flag is filled only by the constructors or the setter. Equality needs both code and name to
 * match and ignores the flag, and hashCode combines the same two fields so equal states hash
 * alike. toString returns the name.
 */
package com.ixverix.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class State implements Serializable {

    public State() {
    }

    public State(String stateName, String stateCode) {
        this.stateName = stateName;
        this.stateCode = stateCode;
    }

    public State(String stateName, String stateCode, boolean isShipToState) {
        this.stateName = stateName;
        this.stateCode = stateCode;
        this.isShipToState = isShipToState;
    }

    /**
     * The text flag is true only for "true" in any letter case: "TRUE" gives true, while "yes" or
     * null give false.
     */
    public State(String stateName, String stateCode, String isShipToState) {
        this.stateName = stateName;
        this.stateCode = stateCode;
        this.isShipToState = isShipToState != null && isShipToState.equalsIgnoreCase("true") ;
    }

    public boolean isShipToState() {
        return isShipToState;
    }

    public void setShipToState(boolean isShipToState) {
        this.isShipToState = isShipToState;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    private boolean isShipToState;

    @SerializedName("name")
    private String stateName;

    /**
     * Defaults to an empty string, so a State built with the no-arg constructor starts with a
     * non-null code.
     */
    @SerializedName("abbr")
    private String stateCode = "";

    @Override
    public boolean equals(Object o) {
        // A non-State argument throws ClassCastException. A null code or name on this side makes
        // the object unequal even to itself.
        if(o==null) {
            return false;
        }else {
            State s = (State) o;
            if (stateCode != null && stateCode.equals(s.getStateCode())
                    && stateName != null && stateName.equals(s.getStateName())) {
                return true;
            }else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example: code "OH" and name "Ohio" give 31 * hash("OH") + hash("Ohio"), and a null field
        // counts as 0.
        int result = stateCode != null ? stateCode.hashCode() : 0;
        result = 31 * result + (stateName != null ? stateName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return stateName;
    }
}
