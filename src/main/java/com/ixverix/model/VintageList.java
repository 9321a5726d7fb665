/*
 * Holds the vintages of one wine, named by wineId, and compares vintages by bottle id. contains
 * gathers the bottle ids of the non-null items and checks membership. getSimilar uses contains to
 * pick, from another list for the same wine, the vintages whose bottle ids also appear here.
 */
package com.ixverix.model;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class VintageList {
    private String wineId;
    private List<WLVintage> items;

    public VintageList(String wineId, List<WLVintage> items) {
        this.wineId = wineId;
        setItems(items);
    }

    /**
     * items stays null here; isEmpty treats that as empty, and setItems or addItem creates the
     * list.
     */
    public VintageList(String wineId) {
        this.wineId = wineId;
    }

    public void setItems(List<WLVintage> items) {
        clearItems();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void clearItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
    }

    /**
     * isEmpty is also true when items is null, so clearItems runs first to create the list before
     * the add.
     */
    public void addItem(WLVintage item) {
        if (isEmpty()) {
            clearItems();
        }
        items.add(item);
    }

    public boolean isEmpty() {
        return items == null || (items != null && items.isEmpty());
    }

    public List<WLVintage> getItems() {
        return items;
    }

    public String getWineId() {
        return wineId;
    }


    public boolean contains(WLVintage vintage) {
        return contains(vintage.getBottleId());
    }

    /**
     * The bottle-id list is rebuilt on every call, skipping null vintages; an empty list answers
     * false.
     */
    public boolean contains(String bottleId) {
        boolean hasId = false;

        if (!isEmpty()) {
            List<String> botllesId = getBotllesId();
            if (botllesId.isEmpty()) {
                return false;
            }
            hasId = botllesId.contains(bottleId);
        }

        return hasId;
    }

    private List<String> getBotllesId() {
        List<String> botllesId = new ArrayList<>();
        for (int i = 0;  i < getItemsCount(); i++) {
            WLVintage vintage = getItemAt(i);
            if (vintage != null) {
                botllesId.add(vintage.getBottleId());
            }
        }
        return botllesId;
    }

    public int getItemsCount() {
        return !isEmpty() ? items.size() : 0;
    }

    @Nullable
    public WLVintage getItemAt(int position) {
        return isEmpty() ? null : items.get(position);
    }

    /**
     *
     * @param vintageToTestList: vintage list to test is something similar is contained
     * @return the vintages of the given list whose bottle ids are also in this list
     */
    public List<WLVintage> getSimilar(VintageList vintageToTestList) {
        // similarList starts without a backing list, so the getItems it returns is null unless at
        // least one vintage is added to it.
        VintageList similarList = new VintageList(vintageToTestList.getWineId());

        // Example: if this list belongs to wine A and the other to wine B, nothing is matched even
        // when their bottle ids overlap.
        if (isEmpty() || (!wineId.equals(vintageToTestList.getWineId()))) {
            return similarList.getItems();
        }

        for (int idx = 0; idx < vintageToTestList.getItemsCount(); idx++) {
            WLVintage test = vintageToTestList.getItemAt(idx);
            if (contains(test)) {
                similarList.addItem(test);
            }
        }

        return similarList.getItems();
    }
}
