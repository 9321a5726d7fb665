/*
 * Defines the app's local SQLite schema and brings files from older schema versions up to it.
 * SQLiteOpenHelper calls onCreate when the file has no prior version, building every table at its
 * current layout. It calls onUpgrade when the stored version is lower than DB_VERSION, where a
 * fall-through switch replays ALTER, DROP and CREATE steps from the old version onward. Both paths
 * name tables through the TABLE constants and share the address table string. Every upgrade
 * statement goes through the private execSQL, which swallows SQLite errors so that a step already
 * applied does not stop the rest, and getInstance caches one helper per Context object.
 */
package com.ixverix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class IxverixDatabase extends SQLiteOpenHelper {

    public static final String DB_DATA_ROOT = "com.ixverix.spirited_gourmet";

    /**
     * Raising this needs a matching case in onUpgrade for the old value. For example, a file at 16
     * opened as 17 would match no numbered case and run the default branch and then every numbered
     * step.
     */
    public static final int DB_VERSION = 16;

    /**
     * SQLiteOpenHelper opens or creates a file with this name; a different name would start from
     * an empty file through onCreate and leave the old file in place.
     */
    public static final String DB_NAME = "ixverix_spirited_gourmetdb.sqlite";

    /**
     * Kept so getInstance can tell whether the cached helper was built for the same Context.
     */
    private Context mContext;

    private static IxverixDatabase instance;

    /**
     * The null factory gives default cursors. Constructing the helper does not open the file;
     * onCreate or onUpgrade runs on the first getWritableDatabase or getReadableDatabase call.
     */
    public IxverixDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Context.equals is identity unless overridden, so a call with an Activity after one with the
     * Application context builds a new helper and replaces the cached one. Alternating between two
     * contexts therefore creates a new helper on every call.
     */
    public static IxverixDatabase getInstance(Context ctx) {
        if (instance == null || !ctx.equals(instance.mContext)) {
            instance = new IxverixDatabase(ctx);
        }
        return instance;
    }

    /**
     * Runs only when the file has no version yet, and must produce the full current schema, so a
     * column added for a new version goes both here and as an ALTER step in onUpgrade. These
     * statements call db.execSQL directly, so a bad statement throws and the helper's creation
     * transaction is rolled back.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on bottleID means a second insert for the same bottle deletes the
        // old row first; for example, saving prices for bottle 7 twice leaves only the second. The
        // embedded tabs are plain whitespace to SQLite.
        String createPricesTableSql = "CREATE TABLE " + TABLE.IXVERIX_PRICES + " (bottleID NUMERIC"
                + " \t, avgRetailPrice TEXT, ixverixRetailPrice TEXT, priceFetchKey TEXT,"
                + " shippingSpeed TEXT, promotionalImage TEXT, promotionalText TEXT, quantities TEXT, stateCode TEXT "
                + ", " + "UNIQUE(bottleID)" + " ON CONFLICT REPLACE);";
        String createVenueBottleTableSql = "CREATE TABLE " + TABLE.IXVERIX_VENUE_BOTTLES
                + " (url TEXT" +
                " \t, response TEXT " +
                ", UNIQUE(url) ON CONFLICT REPLACE);";
        db.execSQL(createPricesTableSql);
        String createMyWinesTableSql = "CREATE TABLE " + TABLE.IXVERIX_MY_WINES + " (bottleID NUMERIC"
                + " \t, _id NUMERIC PRIMARY KEY" + "\t, uuid TEXT" + " \t, is_favorited NUMERIC "
                + ", is_purchased NUMERIC , cork_created_at NUMERIC , data TEXT ," + " UNIQUE("
                + "_id" + ")" + " ON CONFLICT REPLACE)"
                ;
        // This local string shadows the field of the same name further down. onCreate therefore
        // uses this definition, with UNIQUE(bottleID) ON CONFLICT REPLACE, while case 10 of
        // onUpgrade uses the field's shorter one.
        String createPurchasedWinesTableSql = "CREATE TABLE " + TABLE.IXVERIX_PURCHASED_WINES + " ("
                + "bottleID" + " NUMERIC PRIMARY KEY , uuid TEXT" + " \t, data TEXT , " + "UNIQUE("
                + "bottleID" + ")" + " ON CONFLICT REPLACE)";
        db.execSQL(createMyWinesTableSql);
        db.execSQL(createPurchasedWinesTableSql);
        db.execSQL(createVenueBottleTableSql);
        String createAppSessionTableSql = "CREATE TABLE " + TABLE.IXVERIX_APP_SESSION +
                " (id NUMERIC" +
                " \t, user_name TEXT, cork_count TEXT, email TEXT, has_facebook_connect TEXT" +
                ", has_password TEXT, open_view TEXT, full_name TEXT, shipping_street TEXT" +
                ", shipping_city TEXT, shipping_state TEXT, shipping_zipcode TEXT" +
                ", shipping_email TEXT, shipping_phonenumber TEXT, enabled_features TEXT, has_google_plus TEXT" +
                " ,"
                + " UNIQUE(id)" + " ON CONFLICT REPLACE);";

        db.execSQL(createAppSessionTableSql);
        // Keyed by wine_list_url. The column is spelled lattitude here, and readers must use that
        // exact name.
        String createVenuesTableSql = "CREATE TABLE " + TABLE.IXVERIX_VENUE
                + " (wine_list_url TEXT \t, banner_image TEXT, banner_url TEXT, label TEXT"
                + ", lattitude TEXT, longitude TEXT, venue_address TEXT, venue_type TEXT, venue_image TEXT " +
                ", "
                + "UNIQUE(wine_list_url)" + " ON CONFLICT REPLACE);";
        db.execSQL(createVenuesTableSql);
        // Rows replace one another only on a matching id. SQLite treats NULLs as distinct in a
        // UNIQUE column, so cards inserted without an id never replace each other and stay as
        // separate rows.
        String createCreditCardSql = "CREATE TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ("
                + "card_number" + " NUMERIC" + " \t, "
                + "abstract_card_number" + " TEXT, " + "cvv"
                + " TEXT, " + "expiration_month" + " TEXT, "
                + "expiration_year" + " TEXT, " + "firstName"
                + " TEXT, " + "lastname" + " TEXT, is_scan_io NUMERIC, source TEXT," +
                " is_currently_used NUMERIC, bill_address TEXT, last_four_digit TEXT, " +
                "nonce TEXT, type TEXT, id TEXT, is_saved NUMERIC, uuid TEXT, zipcode TEXT ," + " UNIQUE(id)" + " ON CONFLICT REPLACE);";
        db.execSQL(createCreditCardSql);

        // One row per bottle_id: inserting the same bottle again replaces the whole row, quantity
        // included, rather than adding to it. For example, quantity 2 and then quantity 3 for one
        // bottle leaves 3.
        String createCartTableSql = "CREATE TABLE " + TABLE.IXVERIX_CART + " (bottle_id NUMERIC" +
                " \t, cart_item_is TEXT, persisted_to_server TEXT, quantity NUMERIC, " +
                "price_per_bottle TEXT, synchronization_status TEXT, uuid TEXT, " +
                "bottle_data TEXT, vintage_data TEXT , " +
                "UNIQUE(bottle_id) ON CONFLICT REPLACE);";
        db.execSQL(createCartTableSql);

        // Keyed by uuid, with the same NULL rule as the card table: entries without a uuid never
        // conflict.
        String createCartEntryTableSql = "CREATE TABLE " + TABLE.IXVERIX_CART_ENTRY
                + " (id TEXT" +
                " \t, bottle_id TEXT" +
                " \t, wine_id TEXT" +
                " \t, cork_id TEXT" +
                " \t, wine_name TEXT" +
                " " +
                "\t, bottle_year TEXT " +
                ", bottle_url TEXT" +
                " \t, price_per_bottle TEXT " +
                ", quantity NUMERIC " +
                ", current_vintage TEXT " +
                ", referer TEXT" +
                " \t, fulfiller TEXT " +
                "\t, uuid TEXT" + " \t  " +
                "  , wine_label TEXT \t, previous_price TEXT " +
                ", for_sale TEXT \t, availability TEXT " +
                ", error_message TEXT " +
                ", allowed_quantities TEXT "
                + ", " +
                "UNIQUE(uuid)" + " ON CONFLICT REPLACE);";
        db.execSQL(createCartEntryTableSql);

        // Uses the shared field rather than a local string, so a change to createAddressTableSql
        // also changes what cases 8 and 9 of onUpgrade rebuild. The field is set during
        // construction, before SQLiteOpenHelper can call onCreate.
        db.execSQL(createAddressTableSql);

        String createShipToSql = "CREATE TABLE " + TABLE.IXVERIX_STATE + " (state TEXT \t, " +
                "is_ship_state NUMERIC ,code TEXT , UNIQUE(code) ON CONFLICT REPLACE);";
        db.execSQL(createShipToSql);

        // Uniqueness is on the whole data text, not on order_id. Two rows with the same order_id
        // but different data both stay, and only an identical data string replaces a row.
        String createOrderTableSql = "CREATE TABLE " + TABLE.IXVERIX_ORDER + " (order_id TEXT \t, data TEXT ," +
                " UNIQUE(data)" + " ON CONFLICT REPLACE);";
        db.execSQL(createOrderTableSql);

        String createUsersTableSql = "CREATE TABLE " + TABLE.IXVERIX_USER + " (id NUMERIC" +
                " \t, activation TEXT, anonymous TEXT, auto_accept_follow_request TEXT, auto_follow TEXT," +
                " avatar_url TEXT, cellar_updates_visible TEXT, cellar_count TEXT, cork_count TEXT, email " +
                "TEXT, " +
                "errormsg TEXT, facebookAutoShare TEXT, first_name TEXT, follower_count TEXT, followers_only TEXT, following_count TEXT, gender TEXT, " +
                "glasses_per_week TEXT, has_facebook_connect TEXT, has_google_plus TEXT, has_password TEXT, " +
                "income TEXT, last_name TEXT, ok TEXT, notifications TEXT, rating_count TEXT, short_bio TEXT, " +
                "user_name TEXT, visible TEXT, shopping_zipcode TEXT, shipping_phone_number TEXT, enabled_features TEXT, contact_info TEXT, zipcode TEXT" +
                ",  " +
                "UNIQUE(id)" + " ON CONFLICT " +
                "REPLACE);";
        db.execSQL(createUsersTableSql);

        // The only table here with no UNIQUE constraint or primary key, so each insert adds a row,
        // even for a repeated uuid.
        String createRequestQueuSql = "CREATE TABLE " + TABLE.IXVERIX_REQUEST_QUEUE +
                " (bottle_id TEXT \t, cork_id TEXT, image TEXT, params TEXT, synchronization_attempt TEXT, timestamp TEXT, bottle_data TEXT, uuid TEXT);";
        db.execSQL(createRequestQueuSql);

        // Column names are the ones FulfillerDBUtils writes and reads. A new column needs an entry
        // here, an ALTER step in onUpgrade, and the matching put and setter there.
        String createFulfiller = "CREATE TABLE " + TABLE.IXVERIX_FULFILLER + " (id NUMERIC PRIMARY KEY , city TEXT , display_photo TEXT " +
                ", distance TEXT , latitude TEXT , longitude TEXT , logo_url TEXT , name TEXT , phone TEXT , state TEXT " +
                ", street TEXT , tagline TEXT , url TEXT , fulfiller_type TEXT , zip TEXT , allows_special_order TEXT " +
                ", contact_email TEXT , allows_delivery TEXT , deliver_to_user_address TEXT , description TEXT , short_name TEXT " +
                ", UNIQUE(id)" + " ON CONFLICT REPLACE)";
        db.execSQL(createFulfiller);

        // A wine's bottle is stored once: saving it again replaces its row.
        String createVintages = "CREATE TABLE " + TABLE.WL_VINTAGES + " (wine_id TEXT, bottle_id TEXT, name TEXT, bottle_year TEXT, price TEXT, previous_price TEXT, availability TEXT, in_stock TEXT, current TEXT, discount_message TEXT, quantities TEXT, fulfillment_methods TEXT, vintage_data TEXT, UNIQUE(wine_id, bottle_id) ON CONFLICT REPLACE)";
        db.execSQL(createVintages);
    }

    /**
     * Shared by onCreate and by cases 8 and 9 of onUpgrade, so it always describes the current
     * address layout, latitude and longitude included.
     */
    private String createAddressTableSql = "CREATE TABLE " + TABLE.IXVERIX_APPADDRESS
            + " (uuid TEXT PRIMARY KEY" +
            ",id TEXT" +
            ",state_code TEXT" +
            ", state TEXT" +
            ", full_name TEXT" +
            ", street TEXT" +
            ", street_2 TEXT" +
            ", city TEXT" +
            ", zip_code TEXT" +
            ", address_type TEXT" +
            ", phone_no TEXT" +
            ", email_id TEXT" +
            ", country TEXT" +
            ", latitude TEXT" +
            ", longitude TEXT);";

    /**
     * Used only by case 10 of onUpgrade; inside onCreate the local string of the same name takes
     * precedence.
     */
    private String createPurchasedWinesTableSql = "CREATE TABLE " + TABLE.IXVERIX_PURCHASED_WINES
            + " (bottleID NUMERIC PRIMARY KEY,uuid TEXT,data TEXT);";

    /**
     * Called only when the stored version is below DB_VERSION. newVersion is not consulted, since
     * the switch always runs from oldVersion through the last case.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Numbered cases fall through so every later migration is applied as well
        switch (oldVersion) {
            // default matches only versions with no case below, for example 1 to 3, or 16. Its
            // position in the switch does not matter, so case 4 never enters it. It applies the
            // older column adds and falls through, so every numbered step runs after it.
            default:
                // The inner execSQL already swallows SQLiteException, so this catch only stops
                // other exceptions. A column that already exists makes its ALTER fail quietly, and
                // the next line still runs.
                try {
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " ADD phone_no TEXT");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " ADD " + "email_id TEXT");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_STATE + " ADD " + "is_ship_state NUMERIC");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_PRICES + " ADD promotionalImage TEXT");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_PRICES + " ADD promotionalText TEXT");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_PRICES + " ADD quantities TEXT");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD is_scan_io NUMERIC");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_USER + " ADD enabled_features NUMERIC");
                    execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APP_SESSION + " ADD enabled_features NUMERIC");
                } catch (Exception ignored) {

                }

            case 4:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_MY_WINES + " ADD is_favorited NUMERIC");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_MY_WINES + " ADD is_purchased NUMERIC");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_MY_WINES + " ADD cork_created_at NUMERIC");

            case 5:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_USER + " ADD contact_info TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD source TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD is_currently_used NUMERIC");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD bill_address TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD last_four_digit TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD nonce TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD type TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD id TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD is_saved NUMERIC");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_USER + " ADD first_name TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_USER + " ADD last_name TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_USER + " ADD shipping_phone_number TEXT");
            case 6:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD fulfiller_type TEXT");
            case 7:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " ADD street_2 TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CREDIT_CARD + " ADD uuid TEXT");
            case 8:
                // Dropping and recreating empties the address table, so a file entering at case 8
                // loses its saved addresses, and case 9 then copies from this empty table.
                execSQL(db, "DROP TABLE " + TABLE.IXVERIX_APPADDRESS);
                execSQL(db, createAddressTableSql);
            case 9:
                // Renames the old table aside, recreates it from the current string and copies the
                // listed columns. uuid, id, latitude and longitude are not in the copy list, so
                // copied rows get NULL in those columns. Because the recreated table already has
                // latitude and longitude, the ALTERs in case 12 then fail on duplicate columns and
                // execSQL skips them.
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " RENAME TO tmp;");
                execSQL(db, createAddressTableSql);
                execSQL(db, "INSERT INTO " + TABLE.IXVERIX_APPADDRESS
                        + "(state_code, state, full_name, street" +
                        ", street_2, city, zip_code, address_type" +
                        ", phone_no, email_id, country) SELECT state_code" +
                        ", state, full_name, street, street_2, city" +
                        ", zip_code, address_type, phone_no, email_id, country FROM tmp;");
                execSQL(db, "DROP TABLE tmp;");
            case 10:
                // If purchased_wine already exists, this CREATE fails and is ignored, so the
                // existing table keeps its old definition.
                execSQL(db, createPurchasedWinesTableSql);
            case 11:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CART_ENTRY + " ADD previous_price TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CART_ENTRY + " ADD for_sale TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CART_ENTRY + " ADD availability TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CART_ENTRY + " ADD error_message TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_CART_ENTRY + " ADD allowed_quantities TEXT");
            case 12:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " ADD latitude TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_APPADDRESS + " ADD longitude TEXT");
            case 13:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD allows_special_order TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD contact_email TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD short_name TEXT");
            case 14:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD allows_delivery TEXT");
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD deliver_to_user_address TEXT");
            // The last numbered case: a new version's migration goes after this one so that older
            // files fall through into it.
            case 15:
                execSQL(db, "ALTER TABLE " + TABLE.IXVERIX_FULFILLER + " ADD description TEXT");
        }
    }

    /**
     * Only SQLiteException is swallowed; any other runtime exception still propagates out of
     * onUpgrade.
     */
    private void execSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Table names are spliced unquoted into the SQL above, so each value must be a valid SQLite
     * identifier. Changing one leaves existing files with the old table name, and upgrade steps
     * against the new name would fail silently through execSQL.
     */
    public interface TABLE {

        String IXVERIX_PRICES = "prices";

        String IXVERIX_MY_WINES = "my_wine";

        String IXVERIX_PURCHASED_WINES = "purchased_wine";

        String IXVERIX_VENUE_BOTTLES = "venue_bottle";

        String IXVERIX_APP_SESSION = "app_session";

        String IXVERIX_VENUE = "venue";

        String IXVERIX_CREDIT_CARD = "credit_card";

        String IXVERIX_CART = "cart";

        String IXVERIX_REQUEST_QUEUE = "request_queue";

        String IXVERIX_CART_ENTRY = "cart_entry";

        String IXVERIX_APPADDRESS = "app_address";

        String IXVERIX_STATE = "state";

        String IXVERIX_ORDER = "order_item";

        String IXVERIX_USER = "user";

        String IXVERIX_FULFILLER = "fulfiller";
        String WL_VINTAGES = "vintages";
    }

}
