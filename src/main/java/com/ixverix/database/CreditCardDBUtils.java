/*
 * Stores and reads credit card rows through the Android ContentResolver at one content URI,
 * turning CreditCard objects into ContentValues on write and cursor rows back into CreditCard on
 * read. Most query methods close the cursor held in mCursor, store the new query's cursor there,
 * and then read it through getResults, isAny or isEmpty, so those helpers work on whichever query
 * ran last. The static helpers share one instance: getInstance creates it only when none exists,
 * while newInstance always replaces it. Saving first looks for an existing row by uuid, or by
 * number, source and expiry, then updates that row or inserts a new one.
 */
package com.ixverix.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.CreditCard;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreditCardDBUtils {
    private static final Uri URI = IxverixContract.IxverixCreditCard.CONTENT_URI;
    /**
     * getCardFromCursor looks columns up by name, so each name it reads must appear in this list.
     */
    private static final String[] FULL_PROJECTION = {"firstName", "lastname", "zipcode", "card_number", 
        "abstract_card_number", "cvv", "expiration_month", "expiration_year", 
        "is_scan_io", "source", "is_currently_used", "bill_address", 
        "last_four_digit", "nonce", "type", "id", "is_saved", "uuid"};
    private static final String[] SECURED_PROJECTION = {"id", "uuid", "last_four_digit", 
        "source", "type", "expiration_month", 
        "expiration_year", "is_currently_used", "is_saved"};

    private static final String NUMBER_ORDER = String.format("%s ASC", "last_four_digit");
    /**
     * Sorting the flag in descending order puts rows with is_currently_used = 1 ahead of rows with
     * 0; this is also the default order.
     */
    private static final String CURRENTLY_USED_ORDER = String.format("%s DESC", "is_currently_used");
    private static final String LONGEST_EXPIRY_ORDER = String.format("%s DESC", "expiration_year");
    private static final String DEFAULT_ORDER = CURRENTLY_USED_ORDER;

    /**
     * Set only by newInstance and read by the static helpers; it keeps the Context it was built
     * with until newInstance replaces it.
     */
    private static CreditCardDBUtils mInstance;
    private Context mContext;
    private Cursor mCursor;
    private ContentResolver mResolver;

    /**
     * The context is checked before anything else because getResolver needs it; the resolver is
     * fetched here and cached.
     */
    public CreditCardDBUtils(Context context) throws NullPointerException {
        this.mContext = context;
        if (mContext == null) {
            throw new NullPointerException();
        }
        getResolver();
    }
    
    @Nullable
    public static CreditCardDBUtils getInstance(Context context) {
        return context == null ? null :
            (mInstance == null ? CreditCardDBUtils.newInstance(context) : mInstance);
    }
    
    /**
     * Always builds a fresh instance and makes it the shared one, so later getInstance calls
     * return this one.
     */
    public static CreditCardDBUtils newInstance(Context context) {
        mInstance = new CreditCardDBUtils(context);
        return mInstance;
    }
    
    /**
     * Null selection and arguments delete every row at URI; getInstance runs first so that
     * mInstance is set before it is used.
     */
    public static void deleteCreditCard(Context context) {
        CreditCardDBUtils.getInstance(context);
        mInstance.getResolver().delete(URI, null, null);
    }

    /**
     * Replaces the whole table: all rows are deleted, then only cards whose isSaved is true are
     * written back through saveCard, so unsaved cards in the list are dropped. After the delete,
     * saveCard can only match a card written earlier in this same loop, e.g. two entries with the
     * same uuid end up as one row that is updated twice.
     */
    public static void updateAll(Context context, List<CreditCard> cards) {
        CreditCardDBUtils.deleteCreditCard(context);
        CreditCardDBUtils.getInstance(context);
        
        for (int i = 0; i < cards.size(); i++) {
            CreditCard card = cards.get(i);
            if (card.isSaved()) {
                mInstance.saveCard(card);
            }
        }
    }

    /**
     * Counts by loading every row through getAll on a newly created shared instance.
     */
    public static int getAvailableCardsCount(Context context) {
        CreditCardDBUtils cardUtils = CreditCardDBUtils.newInstance(context);
        return cardUtils.getAll().size();
    }

    @Nullable
    public CreditCard findCard(String cardNumberOrPrefix, String source, String year, String month) {
        CreditCard card = null;
        if (cardNumberOrPrefix != null) {
            String cSource = (source == null) ? "" : source;
            String cMonth = (month == null) ? "" : month;
            String cYear = (year == null) ? "" : year;

            String selection = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?",
                    (cardNumberOrPrefix.length() <= 4) ? "last_four_digit" : "card_number",
                    "source", "expiration_year", "expiration_month");
            String[] selArgs = new String[] { cardNumberOrPrefix, cSource, cYear, cMonth };
            
            closeCursor();
            mCursor = getResolver().query(URI, FULL_PROJECTION, selection, selArgs, null);
            card = isAny() ? getResults().get(0) : null;
        }
        return card;
    }

    @Nullable
    public CreditCard findCard(String uuid) {
        CreditCard card = null;
        if (!StringUtils.isBlank(uuid)) {
            String selection = String.format("%s = ? ", "uuid");
            String[] selArgs = new String[] { uuid };

            closeCursor();
            mCursor = getResolver().query(URI, FULL_PROJECTION, selection, selArgs, DEFAULT_ORDER);
            List<CreditCard> results = isAny() ? getResults() : null;
            card = results == null || results.isEmpty() ? null : results.get(0);
        }
        return card;
    }

    @Nullable
    public CreditCard findCardByID(String id) {
        CreditCard card = null;
        if (!StringUtils.isBlank(id)) {
            String selection = String.format("%s = ? ", "id");
            String[] selArgs = new String[] { id };

            closeCursor();
            mCursor = getResolver().query(URI, FULL_PROJECTION, selection, selArgs, DEFAULT_ORDER);
            card = isAny() ? getResults().get(0) : null;
        }
        return card;
    }

    @Nullable
    public CreditCard getFirst() {
        return isEmpty() ? null : getResults().get(0);
    }

    public List<CreditCard> getAll() {
        this.closeCursor();
        mCursor = getResolver().query(URI, FULL_PROJECTION, null, null, DEFAULT_ORDER);
        return getResults();
    }

    /**
     * A card with a uuid is matched by uuid alone; otherwise the key is the card number, or the
     * last four digits when the number is blank. Example: no uuid, blank number, last four "1234"
     * searches last_four_digit with the card's source and expiry; if no row matches, insertCard
     * assigns a uuid and inserts the card.
     */
    public void saveCard(CreditCard newCard) {
        String cardNumber = StringUtils.isBlank(newCard.getCardNumber()) ? newCard.getLastFourDigit() : newCard.getCardNumber();
        CreditCard oldCard = newCard.hasUUID() 
                ? findCard(newCard.getUuid()) 
                : findCard(cardNumber, newCard.getCard_source(), newCard.getExpirationYear(), newCard.getExpirationMonth());
        
        if (oldCard != null) {
            updateCard(oldCard, newCard);
        } else {
            insertCard(newCard);
        }
    }

    private void insertCard(CreditCard newCard) {
        // The uuid is generated on the caller's card object before the insert, so that card
        // carries the new uuid afterwards.
        if(!newCard.hasUUID()) {
            newCard.generateUuid(this.mContext);
        }
        getResolver().insert(URI, convertToValues(newCard));
    }

    /**
     * Chooses which rows to overwrite. By default it matches card_number and source from newCard,
     * and falls back to last_four_digit when the number is blank but the last four digits are not.
     * A uuid on oldCard overrides both and is matched alone. Every column of newCard is written to
     * every matching row, including newCard's uuid.
     */
    public void updateCard(CreditCard oldCard, CreditCard newCard) {
        String cardNumber = newCard.getCardNumber();
        String selection = String.format("%s = ? AND %s = ?", "card_number", "source");

        if (StringUtils.isBlank(cardNumber) && !StringUtils.isBlank(newCard.getLastFourDigit())) {
            cardNumber = newCard.getLastFourDigit();
            selection = String.format("%s = ? AND %s = ?", "last_four_digit", "source");
        }
        String[] selectionArgs = new String[] { cardNumber, newCard.getCard_source() };
        if (oldCard != null && oldCard.hasUUID()) {
            selection = String.format("%s = ?", "uuid");
            selectionArgs = new String[] { oldCard.getUuid() };
        }

        getResolver().update(URI, convertToValues(newCard), selection, selectionArgs);
    }

    public void deleteCard(CreditCard card) {
        // Deletes every row that has this card's uuid.
        deleteCard(card.getUuid());
    }

    /**
     * Uses the same four-character rule as findCard: "1234" deletes by last_four_digit and source,
     * while a longer key deletes by card_number and source; every matching row is removed.
     */
    public void deleteCard(String cardNumberOrPrefix, String source) {
        String selection = String.format("%s = ? AND %s = ?", "card_number", "source");
        String[] selectionArgs = new String[] { cardNumberOrPrefix, source };

        if (cardNumberOrPrefix.length() <= 4) {
            selection = String.format("%s = ? AND %s = ?", "last_four_digit", "source");
        }
        getResolver().delete(URI, selection, selectionArgs);
    }

    public void deleteCard(String uuid) {
        String selection = String.format("%s = ?", "uuid");
        String[] selectionArgs = new String[] { uuid };
        getResolver().delete(URI, selection, selectionArgs);
    }

    @Nullable
    public ContentResolver getResolver() {
        if (mResolver == null) {
            try {
                mResolver = mContext.getContentResolver();
            } catch (NullPointerException e) {}
        }
        return mResolver;
    }

    /**
     * Closes only the cursor held in mCursor; cardUUIDExists and getDuplicates open their own
     * cursors and close them there.
     */
    public void closeCursor() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    /**
     * Booleans are stored as 1 or 0, with is_scan_io as the strings "1" and "0" and the others as
     * integers. The card must have a bill address, because toJsonString is called on it;
     * getCardFromCursor parses this JSON back.
     */
    public ContentValues convertToValues(CreditCard card) {
        ContentValues cv = new ContentValues();
        cv.put("firstName", card.getFirstName());
        cv.put("lastname", card.getLastName());
        cv.put("zipcode", card.getZipCode());
        cv.put("card_number", card.getCardNumber());
        cv.put("abstract_card_number", card.getAbstractedCardNumber());
        cv.put("cvv", card.getCvv());
        cv.put("expiration_month", card.getExpirationMonth());
        cv.put("expiration_year", card.getExpirationYear());
        cv.put("is_scan_io", card.isScanIO() ? "1" : "0");
        cv.put("source", card.getCard_source());
        cv.put("is_currently_used", card.getCurrentlyUsed() ? 1 : 0);
        cv.put("bill_address", card.getBillAddress().toJsonString());
        cv.put("last_four_digit", card.getLastFourDigit());
        cv.put("nonce", card.getPaymentNonce());
        cv.put("type", card.getCardType());
        cv.put("id", card.getId());
        cv.put("is_saved", card.isSaved() ? 1 : 0);
        cv.put("uuid", card.getUuid());

        return cv;
    }

    /*** Helper ***/
    public List<CreditCard> getResults() {
        List<CreditCard> results = new ArrayList<>();
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    try {
                        mCursor.moveToPosition(i);
                        results.add(getCardFromCursor(mCursor));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return results;
    }

    private boolean isAny() {
        return !isEmpty();
    }

    private boolean isEmpty() {
        return mCursor == null || mCursor.getCount() == 0;
    }

    @Nullable
    public CreditCard getCurrentUsed() {
        CreditCard card = null;
        // The flag value is formatted straight into the selection instead of being bound, which
        // gives "is_currently_used = 1".
        String selection = String.format("%s = %d", "is_currently_used", 1);

        closeCursor();
        mCursor = getResolver().query(URI, FULL_PROJECTION, selection, null, CURRENTLY_USED_ORDER);
        if (!isEmpty()) {
            List<CreditCard> res = getResults();
            Utils.log("***>>> getCurrentUsed from DB count = " + res.size());

            card = res.isEmpty() ? null : res.get(0);
            if (card != null && !card.getCurrentlyUsed()) {
                setCurrent(card);
            }
        }
        return card;
    }

    /**
     * Order matters here: all flags are cleared first, then the card is marked and written back
     * through updateCard, so afterwards only the rows that updateCard matches carry the flag.
     */
    public void setCurrent(CreditCard card) {
        clearSelectedCard();
        card.setCurrentlyUsed(true);
        updateCard(card, card);
    }

    private void clearSelectedCard() {
        // With no selection, every row gets is_currently_used = 0.
        ContentValues cv = new ContentValues();
        cv.put("is_currently_used", 0);
        getResolver().update(URI, cv, null, null);
    }

    /**
     * Uses a local cursor and closes it, leaving mCursor untouched, so getFirst still sees the
     * previous query; a null cursor counts as not found.
     */
    public boolean cardUUIDExists(String uuid) {
        String selection = String.format("%s = ?", "uuid");
        String[] selectionArgs = new String[] { uuid };
        Cursor cursor = getResolver().query(URI, FULL_PROJECTION, selection, selectionArgs, DEFAULT_ORDER);

        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Returns rows only when at least two share the card's uuid, and then returns each of those
     * that isEquivalentTo the card. With one matching row, none, or a card without a uuid, the
     * list is empty. The local cursor is closed before returning.
     */
    public List<CreditCard> getDuplicates(CreditCard card) {
        List<CreditCard> duplicates = new ArrayList<>();
        if (card.hasUUID()) {
            String selection = String.format("%s = ?", "uuid");
            String[] selectionArgs = new String[] { card.getUuid() };
            Cursor cursor = getResolver().query(URI, FULL_PROJECTION, selection, selectionArgs, DEFAULT_ORDER);

            boolean notFound = cursor == null || cursor != null && cursor.getCount() < 2;
            if (!notFound) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    CreditCard tmp = getCardFromCursor(cursor);
                    if (tmp.isEquivalentTo(card)) {
                        duplicates.add(tmp);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return duplicates;
    }

    /**
     * Maps the current row into a new CreditCard, setting id, last four digits, type, source,
     * expiry, both flags, address and uuid. Card number, cvv, names, zip code and nonce are not
     * set on the result. A flag is true only when its stored value is exactly 1.
     */
    private CreditCard getCardFromCursor(Cursor cursor) {
        cursor.getString(cursor.getColumnIndex("firstName"));
        cursor.getString(cursor.getColumnIndex("lastname"));
        cursor.getString(cursor.getColumnIndex("zipcode"));
        cursor.getString(cursor.getColumnIndex("card_number"));
        String lastDigits = cursor.getString(cursor.getColumnIndex("last_four_digit"));
        cursor.getString(cursor.getColumnIndex("cvv"));
        String month = cursor.getString(cursor.getColumnIndex("expiration_month"));
        String year = cursor.getString(cursor.getColumnIndex("expiration_year"));
        cursor.getInt(cursor.getColumnIndex("is_scan_io"));
        String cardSource = cursor.getString(cursor.getColumnIndex("source"));
        int curr = cursor.getInt(cursor.getColumnIndex("is_currently_used"));
        String addrStr = cursor.getString(cursor.getColumnIndex("bill_address"));
        cursor.getString(cursor.getColumnIndex("nonce"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        int isSaved = cursor.getInt(cursor.getColumnIndex("is_saved"));

        CreditCard tmp = new CreditCard();
        tmp.setId(id);
        tmp.setLastFourDigit(lastDigits);
        tmp.setCardType(type);
        tmp.setCard_source(cardSource);
        tmp.setCurrentlyUsed(curr == 1);
        tmp.setExpirationMonth(month);
        tmp.setExpirationYear(year);
        tmp.setSaved(isSaved == 1);

        AppAddress billAddress = new AppAddress();
        // A blank address column gives an empty AppAddress instead of null, so the card always has
        // an address that convertToValues can serialize.
        if (!StringUtils.isBlank(addrStr)) {
            billAddress = AppAddress.fromJson(addrStr);
        }
        tmp.setBillAddress(billAddress);
        tmp.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));

        return tmp;
    }
}
