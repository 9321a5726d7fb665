/*
 * Defines the content URIs and column-name keys for the app's local tables under the authority
 * com.ixverix.spirited_gourmet.content. Each table pairs a column interface, whose String fields
 * are implicitly public static final, with a static class that implements it and adds a
 * CONTENT_URI. Callers therefore reach both the keys and the URI through one name, such as
 * IxverixCart.QUANTITY and IxverixCart.CONTENT_URI. Every CONTENT_URI is the private base URI with
 * one PATH_ segment appended, and each of the sixteen path constants feeds exactly one such class.
 * Only constants live here, so there is no state and no call order.
 */
package com.ixverix.database;

import android.net.Uri;

public class IxverixContract {
    /**
     * Public while the base URI is private; every CONTENT_URI below is built from this string, so
     * changing it moves all sixteen tables to a new authority at once.
     */
    public static final String CONTENT_AUTHORITY = "com.ixverix.spirited_gourmet.content";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /*
     * Paths
     */
    private static final String PATH_CREDIT_CARD = "credit_card";
    /**
     * Each segment is passed once to appendPath, which encodes it, so a value containing a slash
     * would become one encoded segment rather than two path levels.
     */
    private static final String PATH_MY_WINE = "my_wine";
    private static final String PATH_PURCHASED_WINE = "purchased_wine";
    private static final String PATH_ORDER = "order";
    private static final String PATH_CART_ENTRY = "cart_entry";
    private static final String PATH_CART = "cart";
    private static final String PATH_VENUE_BOTTLES = "venue_bottle";
    private static final String PATH_VENUE = "venue";
    private static final String PATH_APP_ADDRESS = "app_address";
    private static final String PATH_FULFILLER="fulfiller";
    private static final String PATH_STATE = "state";
    private static final String PATH_REQUEST_QUEUE = "request_queue";
    private static final String PATH_APP_SESSION = "app_session";
    private static final String PATH_USER = "user";
    private static final String PATH_VINTAGES = "vintages";
    private static final String PATH_PRICES = "prices";


    /**
     * Keys for the vintages table reached through IxverixWLVintage. NAME, BOTTLE_ID, WINE_ID,
     * QUANTITIES and others reuse strings found in other interfaces, so a key only has meaning
     * together with the URI it is used against.
     */
    public interface VintageColumns {
        String NAME = "name";
        String PRICE = "price";
        String CURRENT = "current";
        String DISCOUNT_MESSAGE = "discount_message";
        String PREVIOUS_PRICE = "previous_price";
        String AVAILABILITY = "availability";
        String BOTTLE_YEAR = "bottle_year";
        String BOTTLE_ID = "bottle_id";
        String WINE_ID="wine_id";
        String IN_STOCK = "in_stock";
        String FULFILLMENT_METHODS = "fulfillment_methods";
        String QUANTITIES = "quantities";
        String VINTAGE_DATA = "vintage_data";
    }

    /**
     * Keys for the prices table, written as camelCase strings unlike most interfaces here. ID is
     * the string "bottleID", the same one MyWineColumns and PurchasedWineColumns use for
     * BOTTLE_ID.
     */
    public interface IxverixPriceColumns{
        String ID = "bottleID";
        String PROMOTIONAL_TEXT="promotionalText";
        String PROMOTIONAL_IMAGE="promotionalImage";
        String AVERAGE_RETAIL_PRICE="avgRetailPrice";
        String IXVERIX_RETAIL_PRICE="ixverixRetailPrice";
        String STATE_CODE="stateCode";
        String SHIPPING_SPEED="shippingSpeed";
        String QUANTITIES="quantities";
        String PRICE_FETCH_KEY="priceFetchKey";
    }

    /**
     * Inherits every VintageColumns name, so IxverixWLVintage.PRICE and IxverixWLVintage.CONTENT_URI
     * come from one class.
     */
    public static class IxverixWLVintage implements VintageColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VINTAGES).build();

    }
    /**
     * Keys for the fulfiller table. LATITUDE here is "latitude" while VenueColumns.LATITUDE is
     * "lattitude", so the same Java name maps to different strings in the two tables.
     */
    public interface FulfillerColumns {
        String ID = "id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String FULFILLER_TYPE = "fulfiller_type";
        String DELIVER_TO_USER_ADDRESS = "deliver_to_user_address";
        String ALLOWS_DELIVERY = "allows_delivery";
        String ALLOWS_SPECIAL_ORDER = "allows_special_order";
        String SHORT_NAME="short_name";
        String URL="url";
        String LATITUDE="latitude";
        String LOGO_URL="logo_url";
        String CONTACT_EMAIL="contact_email";
        String DISTANCE="distance";
        String TAGLINE="tagline";
        String PHONE="phone";
        String LONGITUDE="longitude";
        String ZIP="zip";
        String STREET="street";
        String STATE="state";
        String CITY="city";
        String DISPLAY_PHOTO="display_photo";
    }

    public static class IxverixFulfiller implements FulfillerColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_FULFILLER)
                .build();

    }


    /**
     * BOTTLE_ID and CORK_ID match the snake_case strings of CartColumns and CartEntryColumns but
     * not those of MyWineColumns, whose bottle key is "bottleID" and whose cork key is "_id".
     */
    public interface RequestQueueColumns {
        String BOTTLE_ID = "bottle_id";
        String CORK_ID = "cork_id";
        String BOTTLE_DATA = "bottle_data";
        String PARAMETERS = "params";
        String SYNCHRONIZATION_ATTEMPT = "synchronization_attempt";
        String TIMESTAMP = "timestamp";
        String UUID = "uuid";
        String IMAGEPATH="image";
    }

    /**
     * Exposes the RequestQueueColumns keys together with the request_queue URI.
     */
    public static class Dryncrequestqueue implements RequestQueueColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REQUEST_QUEUE)
                .build();

    }
    /**
     * FACEBOOKSHARE maps to the camelCase string "facebookAutoShare", and CELLER_COUNT maps to
     * "cellar_count". Keys must therefore be taken from these constants, not rebuilt from the
     * field names.
     */
    public interface IxverixUserColumns {
        String ID = "id";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String USER_NAME = "user_name";
        String EMAIL = "email";
        String AVATAR_URL = "avatar_url";
        String FACEBOOKSHARE = "facebookAutoShare";
        String VISIBLE = "visible";
        String GLASSES_PER_WEEK = "glasses_per_week";
        String AUTO_FOLLOW = "auto_follow";
        String AUTO_ACCEPT_FOLLOW_REQUEST = "auto_accept_follow_request";
        String NOTIFICATIONS = "notifications";
        String CELLER_COUNT = "cellar_count";
        String CORK_COUNT = "cork_count";
        String FOLLOWING_COUNT = "following_count";
        String FOLLOWER_COUNT = "follower_count";
        String RATING_COUNT = "rating_count";
        String CELLAR_UPDATES_VISIBLE = "cellar_updates_visible";
        String FOLLOWERS_ONLY = "followers_only";
        String GENDER = "gender";
        String INCOME = "income";
        String SHORT_BIO = "short_bio";
        String ZIPCODE = "zipcode";
        String OK = "ok";
        String ERRORMSG = "errormsg";
        String ACTIVATION = "activation";
        String CONTACT_INFO = "contact_info";
        String SHIPPING_PHONE_NUMBER = "shipping_phone_number";
        String SHOPPING_ZIPCODE = "shopping_zipcode";
        String ANONYMOUS="anonymous";

        /**
         * These four keys carry the same strings as the matching AppSessionColumns keys, so a
         * value moved between the user and session tables can keep its key.
         */
        String HAS_GOOGLE_PLUS="has_google_plus";
        String HAS_FACEBOOK_CONNECT="has_facebook_connect";
        String HAS_PASSWORD="has_password";
        String ENABLED_FEATURES="enabled_features";
    }

    /**
     * Content URI of the Ixverix user table. See {@link IxverixContract.IxverixUserColumns} for
     * definitions of the columns stored.
     */
    public static class IxverixUser implements IxverixUserColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_USER)
                .build();
    }

    /**
     * Pairs IxverixPriceColumns with the prices path, so the bottle key is reached as
     * IxverixPrices.ID.
     */
    public static class IxverixPrices implements IxverixPriceColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_PRICES).build();
    }

    /**
     * Keys for the app session table. ID, USER_NAME, EMAIL and CORK_COUNT repeat
     * IxverixUserColumns strings. The shipping keys carry a shipping_ prefix except
     * SHIPPING_FULL_NAME, whose string "full_name" equals AppAddressColumns.FULL_NAME.
     */
    public interface AppSessionColumns {
        String ID = "id";
        String USER_NAME = "user_name";
        String EMAIL = "email";

        String CORK_COUNT = "cork_count";
        String SHIPPING_FULL_NAME = "full_name";
        String SHIPPING_EMAIL = "shipping_email";

        /**
         * Differs from IxverixUserColumns.SHIPPING_PHONE_NUMBER ("shipping_phone_number"), so the
         * two tables cannot share this key by string.
         */
        String SHIPPING_PHONE_NUMBER = "shipping_phonenumber";
        String SHIPPING_STREET = "shipping_street";
        String SHIPPING_CITY="shipping_city";
        /**
         * "shipping_zipcode" differs by one word from IxverixUserColumns.SHOPPING_ZIPCODE, which
         * is "shopping_zipcode".
         */
        String SHIPPING_ZIPCODE = "shipping_zipcode";
        String SHIPPING_STATE = "shipping_state";
        String OPEN_VIEW="open_view";

        String HAS_GOOGLE_PLUS="has_google_plus";
        String HAS_FACEBOOK_CONNECT="has_facebook_connect";
        String HAS_PASSWORD="has_password";
        String ENABLED_FEATURES="enabled_features";

    }

    /**
     * Content URI of the app session table. See {@link IxverixContract.AppSessionColumns} for
     * definitions of the columns stored.
     */
    public static class AppSession implements AppSessionColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APP_SESSION)
                .build();
    }


    /**
     * The string "state" also names a column in FulfillerColumns and AppAddressColumns. The
     * address keys pair it with a separate STATE_CODE key, while here the code lives under CODE.
     */
    public interface StateColumns {
        String CODE = "code";
        String STATE = "state";
        String IS_SHIP_STATE = "is_ship_state";
    }

    /**
     * Content URI of the state table.
     */
    public static class IxverixState implements StateColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATE).build();
    }


    /**
     * ZIPCODE maps to "zip_code", unlike the "zipcode" of the user and credit card keys and the
     * "zip" of the fulfiller keys.
     */
    public interface AppAddressColumns {
        String ID = "id";
        String FULL_NAME = "full_name";
        String PHONE_NO = "phone_no";
        String STREET = "street";
        String STREET_2 = "street_2";
        String CITY = "city";
        String STATE = "state";
        String COUNTRY = "country";
        String EMAIL_ID = "email_id";
        String UUID = "uuid";
        String ADDRESS_TYPE = "address_type";
        String ZIPCODE = "zip_code";
        String STATE_CODE = "state_code";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
    }

    /**
     * Content URI of the app address table. See {@link IxverixContract.AppAddressColumns} for
     * definitions of the columns stored.
     */
    public static class AppAddress implements AppAddressColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_APP_ADDRESS).build();
    }

    /**
     * LATITUDE maps to "lattitude". Venue queries must use this constant, because the string
     * differs from the "latitude" used by the fulfiller and address keys.
     */
    public interface VenueColumns {
        String LABEL = "label";
        String VENUE_ADDRESS = "venue_address";
         String VENUE_TYPE = "venue_type";
        String BANNER_IMAGE = "banner_image";
        String BANNER_URL = "banner_url";
        String VENUE_IMAGE = "venue_image";
        String WINE_LIST_URL = "wine_list_url";
        String LATITUDE = "lattitude";
        String LONGITUDE = "longitude";

    }

    /**
     * Content URI of the venue table. See {@link IxverixContract.VenueColumns} for
     * definitions of the columns stored.
     */
    public static class IxverixVenue implements VenueColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VENUE).build();
    }

    /**
     * The name keys mix casings, "firstName" and "lastname". CARD_TYPE is the bare string "type"
     * and PAYMENT_NONCE is "nonce", so none of these strings can be inferred from its Java name.
     */
    public interface CreditCardColumns {
        String ID = "id";
        String FIRST_NAME = "firstName";
        String LAST_NAME = "lastname";
        String CVV = "cvv";
        String BILLING_ADDRESS = "bill_address";
        String IS_SCAN_IO = "is_scan_io";
        String CARD_NUMBER = "card_number";
        String ABSTRACT_CARD_NUMNBER = "abstract_card_number";
        String EXPIRATION_MONTH = "expiration_month";
        String EXPIRATION_YEAR = "expiration_year";
        String PAYMENT_NONCE = "nonce";
        String ZIP_CODE = "zipcode";
        String SAVED = "is_saved";
        String SOURCE = "source";
        String UUID = "uuid";
        String LAST_FOUR_DIGIT = "last_four_digit";
        String CARD_TYPE = "type";
        String CURRENTLY_USED="is_currently_used";
    }

    public static class IxverixCreditCard implements CreditCardColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CREDIT_CARD).build();

    }

    /**
     * CORK_ID maps to "_id", the only key in this contract with that string; "_id" is also the
     * column name Android's CursorAdapter requires.
     */
    public interface MyWineColumns {
        String BOTTLE_ID = "bottleID";
        String BOTTLE_UUID = "uuid";
        String BOTTLE_DATA = "data";
        String FAVORITED = "is_favorited";
        String CORK_ID = "_id";
        String CORK_CREATED_AT = "cork_created_at";
        /**
         * Purchased bottles also have their own table, IxverixPurchasedWine, whose three keys
         * repeat the first three strings here.
         */
        String PURCHASED="is_purchased";

    }


    /**
     * Only two keys. The venue_bottle segment differs from PATH_VENUE, so this table and the venue
     * table get separate URIs.
     */
    public interface VenueBottleColumns {
        String RESPONSE = "response";
        String URL = "url";
    }

    public static class IxverixVenueBottle implements VenueBottleColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VENUE_BOTTLES)
                .build();
    }

    /**
     * BOTTLE_ID, BOTTLE_UUID and BOTTLE_DATA use exactly the same strings as in MyWineColumns.
     */
    public interface PurchasedWineColumns{
        String BOTTLE_ID = "bottleID";
        String BOTTLE_UUID = "uuid";
        String BOTTLE_DATA = "data";
    }

    /**
     * Content URI of the my wine table. See {@link MyWineColumns} for
     * definitions of the columns stored.
     */

    public static class IxverixMyWine implements MyWineColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_MY_WINE).build();

    }


    public static class IxverixPurchasedWine implements PurchasedWineColumns{
        public static final Uri CONTENT_URI=BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_PURCHASED_WINE).build();
    }

    /**
     * Orders carry just an order id and a data column.
     */
    public interface OrderColumns {
        String DATA = "data";
        String ORDER_ID = "order_id";
    }

    /**
     * Unlike CartColumns, which keeps BOTTLE_DATA and VINTAGE_DATA under one key each, these keys
     * name single fields such as price, quantity and fulfiller. Both interfaces carry a UUID key
     * with the string "uuid".
     */
    public interface CartEntryColumns {
        String ID = "id";
        String BOTTLE_ID = "bottle_id";
        String WINE_ID = "wine_id";
        String WINE_LABEL = "wine_label";
        String WINE_NAME = "wine_name";
        String PREVIOUS_PRICE = "previous_price";
        String PRICE_PER_BOTTLE = "price_per_bottle";
        String BOTTLE_YEAR = "bottle_year";
        String ERROR_MESSAGE = "error_message";
        String QUANTITY = "quantity";
        String REFERER = "referer";
        String FULFILLER = "fulfiller";
        String AVAILABILITY = "availability";
        String ALLOWED_QUANTITIES = "allowed_quantities";
        String FOR_SALE = "for_sale";
        String BOTTLE_URL = "bottle_url";
        String CURRENT_VINTAGE = "current_vintage";
        String UUID="uuid";
        String CORK_ID="cork_id";

    }

    public static class IxverixOrder implements OrderColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ORDER)
                .build();
    }

    public interface CartColumns {
        String BOTTLE_DATA = "bottle_data";
        String VINTAGE_DATA = "vintage_data";
        String PRICE_PER_BOTTLE = "price_per_bottle";
        String QUANTITY = "quantity";
        String BOTTLE_ID = "bottle_id";
        /**
         * Maps to the string "cart_item_is", so the column must be referred to through this
         * constant.
         */
        String CART_ITEM_ID = "cart_item_is";
        String PERSISTED_TO_SERVER = "persisted_to_server";
        String UUID = "uuid";
        String SYNCHRONIZATION_STATUS = "synchronization_status";
    }

    public static class IxverixCart implements CartColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CART)
                .build();

    }

    public static class IxverixCartEntry implements CartEntryColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_CART_ENTRY).build();

    }

}
