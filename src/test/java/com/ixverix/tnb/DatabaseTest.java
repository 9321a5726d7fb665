/*
 * Checks the local store against a Robolectric application context. Cart entries are saved,
 * listed, counted and removed by store id. A wine's vintages saved a second time replace the
 * earlier rows instead of adding more. A database file written at schema version 3 gains the later
 * columns when the current helper opens it. The small factories at the bottom fill only the fields
 * these checks rely on.
 */
package com.ixverix.tnb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixverix.bean.CartEntry;
import com.ixverix.bean.Fulfiller;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.IxverixDatabase;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's local store: the database utilities write and read rows through the manifest's
 * content provider (IxverixContentProvider) and IxverixDatabase.
 */
public class DatabaseTest extends AppTest {

    @Test
    public void cartEntriesAreKeptPerStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Entries b1 and b2 go to store 7 and b3 to store 8, so store 7 should list two rows and
        // store 8 should count one.
        CartEntryDBUtils.saveCartEntry(context, entry("b1", "w1", "u1", store("7")));
        CartEntryDBUtils.saveCartEntry(context, entry("b2", "w2", "u2", store("7")));
        CartEntryDBUtils.saveCartEntry(context, entry("b3", "w3", "u3", store("8")));

        List<CartEntry> atStore = CartEntryDBUtils.getAllCartEntriesAtCurrentFulfiller(context, "7");
        assertEquals(2, atStore.size());
        // The first row is b1, so the query must return rows in the order they were saved.
        assertEquals("b1", atStore.get(0).getBottle_id());

        // Removing store 7's entries must leave store 8's single entry in place; the counts 0 and
        // 1 below show the delete is limited to one store id.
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
        // The second save drops b1 from 10.99 to 9.99 and repeats b2 unchanged; if saving
        // duplicated rows, four rows would be read back instead of two.
        VintageDbUtils.saveVintages(context, "w1", Arrays.asList(vintage("b1", "9.99"), vintage("b2", "20.99")));

        List<WLVintage> stored = VintageDbUtils.getVintagesForWine(context, "w1");
        assertEquals(2, stored.size());
        // The first stored vintage is b1, and it now carries the newer price.
        assertEquals("9.99", stored.get(0).getPrice());
    }

    // A file left by an early version (3) gets every later step's columns when this version opens it.
    @Test
    public void earlyDatabaseFileIsUpgradedToTheLatestColumns() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first means the helper below finds only the hand-made early file, not one left
        // by another test.
        context.deleteDatabase(IxverixDatabase.DB_NAME);
        SQLiteDatabase early = context.openOrCreateDatabase(IxverixDatabase.DB_NAME, Context.MODE_PRIVATE, null);
        // The table gets only id and name, and user_version 3 marks the file as early, so opening
        // it with the current helper must run the upgrade steps.
        early.execSQL("CREATE TABLE fulfiller (id NUMERIC PRIMARY KEY, name TEXT)");
        early.setVersion(3);
        early.close();

        List<String> columns = new ArrayList<>();
        try (Cursor cursor = new IxverixDatabase(context).getReadableDatabase().rawQuery("PRAGMA table_info(fulfiller)", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        // The column list is the failure message, so a failing run shows which columns the upgrade
        // actually produced.
        assertTrue(columns.toString(), columns.containsAll(Arrays.asList("fulfiller_type", "allows_special_order", "description")));
    }

    private static WLVintage vintage(String bottleId, String price) {
        WLVintage vintage = new WLVintage();
        vintage.setBottleId(bottleId);
        // The year follows the id: b1 gives 2016 and anything else gives 2017, so both saves of a
        // bottle carry the same year.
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
        // For-sale and a quantity of 1 are the same for every entry; only the bottle, wine, uuid
        // and store differ.
        entry.setFor_sale(true);
        entry.setQuantity(1);
        entry.setFulfiller(store);
        return entry;
    }
}
