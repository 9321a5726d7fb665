package com.ixverix.tnb;

import android.content.Context;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.Fulfiller;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The app's local store: the database utilities write and read rows through the manifest's
 * content provider (IxverixContentProvider) and IxverixDatabase.
 */
public class DatabaseTest extends AppTest {

    @Test
    public void cartEntriesAreKeptPerStore() {
        Context context = RuntimeEnvironment.getApplication();
        CartEntryDBUtils.saveCartEntry(context, entry("b1", "w1", "u1", store("7")));
        CartEntryDBUtils.saveCartEntry(context, entry("b2", "w2", "u2", store("7")));
        CartEntryDBUtils.saveCartEntry(context, entry("b3", "w3", "u3", store("8")));

        List<CartEntry> atStore = CartEntryDBUtils.getAllCartEntriesAtCurrentFulfiller(context, "7");
        assertEquals(2, atStore.size());
        assertEquals("b1", atStore.get(0).getBottle_id());

        CartEntryDBUtils.removeAllCartEntriesAtCurrentFulfiller(context, "7");
        assertEquals(0, CartEntryDBUtils.getCartEntryCountFromCurrentFulfiller(context, "7"));
        assertEquals(1, CartEntryDBUtils.getCartEntryCountFromCurrentFulfiller(context, "8"));
    }

    // A wine's prices saved again (the bag's price lookup saves without clearing first) update its
    // vintages in place: the product page offers each vintage once.
    @Test
    public void vintagesSavedAgainAreUpdatedNotAddedTwice() {
        Context context = RuntimeEnvironment.getApplication();
        VintageDbUtils.saveVintages(context, "w1", Arrays.asList(vintage("b1", "10.99"), vintage("b2", "20.99")));
        VintageDbUtils.saveVintages(context, "w1", Arrays.asList(vintage("b1", "9.99"), vintage("b2", "20.99")));

        List<WLVintage> stored = VintageDbUtils.getVintagesForWine(context, "w1");
        assertEquals(2, stored.size());
        assertEquals("9.99", stored.get(0).getPrice());
    }

    private static WLVintage vintage(String bottleId, String price) {
        WLVintage vintage = new WLVintage();
        vintage.setBottleId(bottleId);
        vintage.setBottleYear(bottleId.equals("b1") ? "2016" : "2017");
        vintage.setPrice(price);
        return vintage;
    }

    private static Fulfiller store(String id) {
        Fulfiller fulfiller = new Fulfiller();
        fulfiller.setId(id);
        return fulfiller;
    }

    private static CartEntry entry(String bottleId, String wineId, String uuid, Fulfiller store) {
        CartEntry entry = new CartEntry();
        entry.setBottle_id(bottleId);
        entry.setWine_id(wineId);
        entry.setUuid(uuid);
        entry.setFor_sale(true);
        entry.setQuantity(1);
        entry.setFulfiller(store);
        return entry;
    }
}
