/*
 * Holds one list of Bottle objects with display data for it (banner and list images, banner URL,
 * venue name, next-page URL) and a key that marks a cellar list. The list is created lazily:
 * addBottles replaces its contents, addBottle appends to it, and isEmpty, find and contains treat
 * a null list as empty. The static helpers work on the lists passed to them, picking wine ids or
 * dropping bottles by whether getDisplayPrice is blank, and leave those input lists unchanged.
 */
package com.ixverix.bean;

import android.support.annotation.Nullable;

import com.ixverix.utilities.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BottleList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bannerImage;
    private String bannerUrl;
    private String listImage;
    private boolean needsRefresh;
    private String nextUrl;
    private String venueName;
    /**
     * Null until addBottle, clearBottles, setBottels or addBottles with a non-null list sets it;
     * getBottels hands out this same list, so callers edit it in place.
     */
    private ArrayList<Bottle> bottels;

    private String key;

    public BottleList() {
    }

    public BottleList(List<Bottle> bottle) {
        addBottles(bottle);
    }

    public BottleList(List<Bottle> bottle, String label) {
        addBottles(bottle);
        key = label;
    }

    /**
     * True only for a key exactly equal to "cellar".
     */
    public boolean isCellar() {
        return (key != null) && (key.length() > 0) && (key.equals("cellar"));
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getListImage() {
        return listImage;
    }

    public void setListImage(String listImage) {
        this.listImage = listImage;
    }

    public ArrayList<Bottle> getBottels() {
        return bottels;
    }

    public void setBottels(ArrayList<Bottle> bottels) {
        this.bottels = bottels;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addBottle(Bottle b) {
        if (bottels == null) /* guard against null */ {
            bottels = new ArrayList<Bottle>();
        }

        bottels.add(b);
    }

    public void bottleListDidLoadFromCache(ArrayList<Bottle> cachedBottles) {
    }


    public void bottleListDidFinishLoading(ArrayList<Bottle> newBottles) {
    }


    public int indexOfBottle(Bottle bottle, ArrayList<Bottle> bottles) {
        return 0;
    }


    public void commitBottle(Bottle bottl, ArrayList<Bottle> commitedBottles) {
    }


    public void vinitWithBottles(ArrayList<Bottle> bottles) {
    }

    public void initWithUrl(URL url, String keyString, boolean fromCacheFirst) {
    }


    public void setURL(URL urlFromLocal) {
    }

    public boolean startLoading(boolean isReloading) {
        return isReloading;
    }

    public void stopLoading() {
    }

    public void resetPreviousAndCache() {
    }

    public boolean searchBottlesWithQuery(String searchKey) {
        return needsRefresh;
    }

    public List<Bottle> wishlistBottles() {
        return null;
    }

    public List<Bottle> ratedBottles() {
        return null;
    }

    public boolean isBottleListForWineList() {
        return needsRefresh;
    }


    public boolean isBottleListForCellar() {
        return needsRefresh;
    }

    public boolean isBottleListForPurchasedBottles() {
        return needsRefresh;
    }

    public boolean isBottleListForWinerySearch() {
        return needsRefresh;
    }

    public void cellarCommitBottle(Bottle bottle, Bottle b) {
    }

    public void cellarDeleteBottle(Bottle bottle) {
    }

    public void commitBottle(Bottle b, boolean isCellarSharingEnabled, boolean clearData) {
    }

    public Bottle bottleWithTheSameBottleIDWith(Bottle aBottle, List<Bottle> recentLists) {
        return aBottle;
    }

    public Bottle equivalentBottleInTheCellar(Bottle b) {
        return b;
    }

    public Bottle bottleWithUniqueId(String b_id) {
        return null;
    }

    public boolean hasNextPage() {
        return needsRefresh;
    }

    public List<Bottle> corkLocations() {
        return bottels;
    }

    public void persistArchive() {
    }

    public void cancelAllOperations() {
    }

    public enum BottleEnum {
        BottleListForWineList,
        BottleListForWinerySearch,
        BottleListForCellar,
        BottleListForPurchasedBottles
    }

    /**
     * With withoutPrice false, every wine id is taken in order; with true, only bottles with a
     * blank display price are taken, packed at the front. The array keeps the full list size, so
     * three bottles where only the second has a price give [id1, id3, null]. A null or empty list
     * gives an empty array.
     */
    public static String[] getWineIds(List<Bottle> itemsInBottle, boolean withoutPrice) {
        String wineIds[] = {};
        if (itemsInBottle != null && !itemsInBottle.isEmpty()) {
            wineIds = new String[itemsInBottle.size()];
            List<Bottle> bottleItem = new ArrayList<Bottle>();
            bottleItem.addAll(itemsInBottle);
            int counter = 0;

            for (Bottle bt : bottleItem) {
                if (!withoutPrice || StringUtils.isBlank(bt.getDisplayPrice()))
                    wineIds[counter++] = bt.getWine_id();
            }
        }

        return wineIds;
    }

    /**
     * Returns a new list. When isCartItem is true, it drops every non-null bottle with a display
     * price, through List.remove on the first equal element. The loop walks the original while
     * removing from the copy, which avoids a ConcurrentModificationException.
     */
    public static List<Bottle> getWines(List<Bottle> itemsInBottle, boolean isCartItem) {
        List<Bottle> itemsInBottles;
        if (itemsInBottle == null) {
            itemsInBottles = new ArrayList<Bottle>();
        } else {
            itemsInBottles = new ArrayList<Bottle>();
            itemsInBottles.addAll(itemsInBottle);
            for (Bottle bt : itemsInBottle) {
                if (bt != null && isCartItem && !StringUtils.isBlank(bt.getDisplayPrice()))
                    itemsInBottles.remove(bt);
            }
        }
        return itemsInBottles;
    }

    /**
     * The list must be non-null; null entries are skipped, so the result can be shorter.
     */
    public static List<String> getIdFromWines(List<Bottle> wishlistItem) {
        List<String> wishlist = new ArrayList<String>();
        for (Bottle bt : wishlistItem) {
            if (bt != null)
                wishlist.add(bt.getWine_id());
        }
        return wishlist;
    }

    /**
     * Checks a throwaway copy, so a null or empty list gives true.
     */
    public static boolean isEmpty(List<Bottle> itemsInCart) {
        BottleList sInstance = new BottleList(itemsInCart);
        return sInstance.isEmpty();
    }

    /**
     * A null argument leaves the contents alone; otherwise they are replaced by a copy of the
     * caller's list.
     */
    public void addBottles(List<Bottle> bottles) {
        if (bottles != null) {
            clearBottles();
            bottels.addAll(bottles);
        }
    }

    /**
     * Creates the list if needed, so addBottles can add to it right after.
     */
    public void clearBottles() {
        if (bottels == null) {
            /* The list may not have been created yet */
            bottels = new ArrayList<>();
        }
        bottels.clear();
    }

    /**
     * Scans to the end without stopping, so with several matches the last one wins; its position
     * comes from indexOf, which returns the first element equal to it. bottleId must be non-null.
     */
    @Nullable
    public Bottle find(String bottleId) {
        Bottle foundBottle = null;
        if (!isEmpty()) {
            int foundBottleIndex = -1;
            for (Bottle bottle : getBottels()) {
                if (bottleId.equals(bottle.getBottle_id()))
                    foundBottleIndex = getBottels().indexOf(bottle);
            }
            if (foundBottleIndex >= 0) foundBottle = getBottels().get(foundBottleIndex);
        }
        return foundBottle;
    }

    /**
     * Matches by bottle id through find, not by object equality.
     */
    public boolean contains(Bottle bottle) {
        return find(bottle.getBottle_id()) != null;
    }

    public boolean isEmpty() {
        boolean isEmpty = bottels == null || (bottels != null && bottels.isEmpty());
        return isEmpty;
    }
}
