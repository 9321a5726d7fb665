/*
 * Keeps a list of State objects together with two derived lists of their names and codes. Both are
 * built in item order, so index i in one matches index i in the other. The no-argument constructor
 * seeds the items from AppConstants.STATE_MAP and the other constructor from a given list; both
 * then log the count and the codes. getStateCode and getStateName search one derived list
 * case-insensitively and return the entry at the same index in the other.
 */
package com.ixverix.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixverix.bean.State;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatesList {
    private List<State> items;
    private List<String> statesName;
    private List<String> statesCode;

    public StatesList() {
        clearItems();
        for (Map.Entry<String, String> entry : AppConstants.STATE_MAP.entrySet()) {
            State mState = new State(entry.getKey(), entry.getValue());
            addItem(mState);
        }

        Utils.log(String.format("#statelist items seeded %d : %s",
                getItemsCount(), TextUtils.join(",", getStatesCode())));
    }

    public StatesList(List<State> items) {
        setItems(items);
        Utils.log(String.format("#statelist items seeded %d : %s",
                getItemsCount(), TextUtils.join(",", getStatesCode())));
    }

    public void setItems(List<State> items) {
        clearItems();
        this.items.addAll(items);

        getStatesName();
        getStatesCode();
    }

    /**
     * Both derived lists are nulled before they are rebuilt, because the getters keep any
     * non-empty list and would otherwise miss the new item.
     */
    public void addItem(State item) {
        items.add(item);
        statesName = null;
        statesCode = null;
        getStatesName();
        getStatesCode();
    }

    public List<State> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items == null || (items != null && items.isEmpty());
    }

    /**
     * The existing ArrayList is emptied rather than replaced, so a list already returned by
     * getItems also sees the clear.
     */
    public void clearItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        statesName = null;
        statesCode = null;
    }

    public List<String> getStatesName() {
        // The list is rebuilt only while it is null or empty. clearItems, setItems and addItem reset
        // it so that it follows items.
        if (statesName == null || (statesName != null && statesName.isEmpty())) {
            statesName = new ArrayList<>();
            if (isEmpty()) {
                return statesName;
            }

            for (State item : items) {
                statesName.add(item.getStateName());
            }
        }

        return statesName;
    }

    public List<String> getStatesCode() {
        if (statesCode == null || (statesCode != null && statesCode.isEmpty())) {
            statesCode = new ArrayList<>();
            if (isEmpty()) {
                return statesCode;
            }

            for (State item : items) {
                statesCode.add(item.getStateCode());
            }
        }

        return statesCode;
    }

    /**
     * Example: with names [Alabama, Alaska] and codes [AL, AK], the input "alaska" matches index 1
     * and returns AK. An empty list or no match returns an empty string.
     */
    public String getStateCode(String name) {
        int foundIdx = -1;
        if (isEmpty()) {
            return "";
        }

        for(int i = 0; i<statesName.size(); i++) {
            String n = statesName.get(i);
            if (n.equalsIgnoreCase(name)){
                foundIdx = i;
                break;
            }
        }

        return foundIdx >= 0 ? getStatesCode().get(foundIdx) : "";
    }

    public String getStateName(String code) {
        int foundIdx = -1;
        if (isEmpty()) {
            return "";
        }

        // Same index search as getStateCode, run the other way: a matching code picks the name at
        // the same position.
        for(int i = 0; i<statesCode.size(); i++) {
            String n = statesCode.get(i);
            if (n.equalsIgnoreCase(code)){
                foundIdx = i;
                break;
            }
        }

        return foundIdx >= 0 ? getStatesName().get(foundIdx) : "";
    }

    @Nullable
    public State get(int position) {
        // position is not range-checked; an index outside the list makes List.get throw.
        return isEmpty() ? null : items.get(position);
    }

    public int getItemsCount() {
        return !isEmpty() ? getItems().size() : 0;
    }
}
