package com.ixverix.bean;

import android.content.Context;
import android.location.Location;

import com.ixverix.database.AppAddressDBUtils;
import com.ixverix.database.CreditCardDBUtils;
import com.ixverix.database.FulfillerDBUtils;
import com.ixverix.database.SessionDBUtils;
import com.ixverix.database.UserDbUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLOrder;
import com.ixverix.preference.IxverixPref;
import com.ixverix.utilities.StringUtils;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/**
 * The signed-in (or guest) user's state, shared by the whole app: the user, the current store,
 * the shipping addresses, the card, the open order and the sign-in records.
 *
 * Where each part is kept:
 * - user: the user table (UserDbUtils), read back by loadCurrentUser;
 * - store: the fulfiller table (FulfillerDBUtils), read back by loadCurrentFulfiller;
 * - saved shipping addresses: the address table (AppAddressDBUtils);
 * - current and selected shipping address: IxverixPref;
 * - addresses used before: Hawk;
 * - card: the card table, as the card marked currently used;
 * - skip, logout and notification records: IxverixPref.
 * The open order, the device location and the storefront refresh flag live only in memory.
 */
public class IxverixAccount {

    private static final String KEY_PREVIOUS_ADDRESSES = "PREVIOUS_ADDRESSES";

    private static IxverixAccount sInstance;

    private final Context context;
    private final IxverixPref pref;

    private UserBean currentUser;
    private Fulfiller currentFulfiller;
    private AppAddress shippingAddress = new AppAddress();
    private AppAddress selectedShippingAddress;
    private ArrayList<AppAddress> shippingAddresses = new ArrayList<AppAddress>();
    private ArrayList<AppAddress> previousAddresses = new ArrayList<AppAddress>();
    private CreditCard creditCard;
    private WLOrder currentOrder;
    private Location userLocation;
    // True until a storefront page for the current store has been loaded.
    private boolean isStoreFrontShouldRefresh = true;

    private IxverixAccount(Context context) {
        this.context = context;
        this.pref = new IxverixPref(context);
    }

    /**
     * The one account of the process, kept with the application context. The first call reads
     * back everything that was stored.
     */
    public static synchronized IxverixAccount getInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Assigned before loading, so the database helpers it calls find this same instance.
            sInstance = new IxverixAccount(appContext);
            sInstance.load();
        }
        return sInstance;
    }

    private void load() {
        loadCurrentUser();
        loadCurrentFulfiller();
        loadShippingAddress();
        selectedShippingAddress = pref.getPrefSelectedShippingAddress();
        ArrayList<AppAddress> previous = Hawk.get(KEY_PREVIOUS_ADDRESSES);
        if (previous != null) {
            previousAddresses = previous;
        }
        CreditCardDBUtils cards = CreditCardDBUtils.getInstance(context);
        if (cards != null) {
            creditCard = cards.getCurrentUsed();
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * User
     * -------------------------------------------------------------------------------------------*/

    public UserBean getCurrentUser() {
        return currentUser;
    }

    /**
     * Reads the stored user again; null when none is stored.
     */
    public void loadCurrentUser() {
        currentUser = new UserDbUtils(context).getUser();
    }

    /**
     * Makes this the current user. A current user already loaded keeps its other fields and takes
     * this one's identity and contact fields. The email is remembered. Storing the user in the
     * user table is the caller's part.
     */
    public void saveUserInfo(UserBean user) {
        if (user == null) {
            return;
        }
        if (currentUser == null) {
            currentUser = user;
        } else {
            currentUser.updateUserInfo(user);
        }
        if (!StringUtils.isBlank(currentUser.getEmail())) {
            pref.setPrefCurrentUserEmail(currentUser.getEmail());
        }
    }

    /**
     * A registered user is stored: one with an email, and the device is not marked as a guest.
     */
    public boolean isHasAccount() {
        return currentUser != null && !StringUtils.isBlank(currentUser.getEmail()) && !pref.getIsGuest();
    }

    public boolean isHasEmail() {
        if (currentUser != null && !StringUtils.isBlank(currentUser.getEmail())) {
            return true;
        }
        return !StringUtils.isBlank(pref.getPrefCurrentUserEmail());
    }

    /**
     * Removes what belongs to the user: the user and session rows, the saved, current, selected
     * and previous addresses with their pending sync lists, the cards and the open order. The
     * store is kept.
     */
    public void clearUserData(Context ctx) {
        new UserDbUtils(ctx).deleteUser();
        SessionDBUtils.deleteAppSession(ctx);

        pref.setPrefDefaultShippingAddress(null);
        pref.setPrefSelectedShippingAddress(null);
        pref.setPrefCurrentUserEmail("");
        selectedShippingAddress = null;
        Hawk.delete("EXTRA_ADDRESS_DEFAULT");
        Hawk.delete("EXTRA_ADDRESS_EDIT");
        Hawk.delete("EXTRA_ADDRESS_DESTROY");
        Hawk.delete(KEY_PREVIOUS_ADDRESSES);
        previousAddresses = new ArrayList<AppAddress>();
        // Reloads the addresses, now none.
        AppAddressDBUtils.deleteAllAddresses(ctx);

        CreditCardDBUtils.deleteCreditCard(ctx);
        creditCard = null;
        currentOrder = null;
    }

    /**
     * Whether the intro screen hides "continue as guest". Guest access is always offered.
     */
    public boolean shouldDisableGuest() {
        return false;
    }

    /**
     * The sign-in screen is needed when there is no account and either no skip record or a
     * logout record.
     */
    public boolean needToShowLoginView() {
        return !isHasAccount() && (!isHasSkipRecord() || isHasLogoutRecord());
    }

    public boolean isHasSkipRecord() {
        return pref.getHasSkipRecord();
    }

    public void setIsHasSkipRecord(boolean hasSkipRecord) {
        pref.setHasSkipRecord(hasSkipRecord);
    }

    public boolean isHasLogoutRecord() {
        return pref.getHasLogoutRecord();
    }

    public boolean isHasNotificationPermissionRecord() {
        return pref.getHasNotificationPermissionRecord();
    }

    public void setHasNotificationPermissionRecord(boolean hasRecord) {
        pref.setHasNotificationPermissionRecord(hasRecord);
    }

    public boolean isNotificationAllowed() {
        return pref.isNotificationAllowed();
    }

    public void setNotificationAllowed(boolean allowed) {
        pref.setNotificationAllowed(allowed);
    }

    public boolean isFacebookAutoShareEnabled() {
        return currentUser != null && "true".equals(currentUser.isFacebookAutoShare());
    }

    public void enableFacebookAutoShare() {
        setFacebookAutoShare(true);
    }

    public void disableFacebookAutoShare() {
        setFacebookAutoShare(false);
    }

    /**
     * Stored with the user, so nothing changes while no user is stored.
     */
    private void setFacebookAutoShare(boolean enabled) {
        if (currentUser != null) {
            UserBean user = currentUser;
            user.setFacebookAutoShare(enabled);
            // saveUser reloads the current user from the table.
            new UserDbUtils(context).saveUser(user);
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Store
     * -------------------------------------------------------------------------------------------*/

    public Fulfiller getCurrentFulfiller() {
        return currentFulfiller;
    }

    /**
     * Reads the stored store again; null when none is stored.
     */
    public void loadCurrentFulfiller() {
        currentFulfiller = new FulfillerDBUtils().getFulfiller(context);
    }

    /**
     * Stores the store as the current one; null removes it. Another store than before asks the
     * storefront to load again.
     */
    public void setCurrentFulfiller(Fulfiller fulfiller) {
        if (fulfiller == null) {
            FulfillerDBUtils.deleteFulfiller(context);
            return;
        }
        boolean isOtherStore = currentFulfiller == null || currentFulfiller.getId() == null
                || !currentFulfiller.getId().equals(fulfiller.getId());
        // saveFulfillers reloads the (then empty) table before it inserts, so the field is set after.
        FulfillerDBUtils.saveFulfillers(context, fulfiller);
        currentFulfiller = fulfiller;
        if (isOtherStore) {
            isStoreFrontShouldRefresh = true;
        }
    }

    /**
     * Removes what belongs to the current store before another is chosen: the store itself, its
     * prices, its cached storefront page and the open order.
     */
    public void clearFulfillerData(Context ctx) {
        FulfillerDBUtils.deleteFulfiller(ctx);
        VintageDbUtils.deleteAllSavedVintages(ctx);
        Hawk.delete("spirited_belmont_discover_page");
        currentOrder = null;
    }

    public boolean getIsStoreFrontShouldRefresh() {
        return isStoreFrontShouldRefresh;
    }

    public void setIsStoreFrontShouldRefresh(boolean shouldRefresh) {
        isStoreFrontShouldRefresh = shouldRefresh;
    }

    /* ---------------------------------------------------------------------------------------------
     * Addresses and state
     * -------------------------------------------------------------------------------------------*/

    /**
     * The current shipping address; a blank AppAddress, not null, when there is none.
     */
    public AppAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(AppAddress address) {
        shippingAddress = address != null ? address : new AppAddress();
        pref.setPrefDefaultShippingAddress(address);
    }

    /**
     * Reads the saved addresses and the current shipping address again. Without a stored current
     * address the first saved one is used, or a blank one when none is saved.
     */
    public void loadShippingAddress() {
        loadShippingAdresses();
        AppAddress stored = pref.getPrefDefaultShippingAddress();
        if (stored != null) {
            shippingAddress = stored;
        } else if (!shippingAddresses.isEmpty()) {
            shippingAddress = shippingAddresses.get(0);
        } else {
            shippingAddress = new AppAddress();
        }
    }

    /**
     * Reads the saved addresses again, the server's default first, without those waiting to be
     * deleted.
     */
    public void loadShippingAdresses() {
        shippingAddresses = AppAddressDBUtils.getAllAppAddress(context);
    }

    public ArrayList<AppAddress> getShippingAddresses() {
        return shippingAddresses;
    }

    public void addShippingAddress(AppAddress address) {
        AppAddressDBUtils.addAddress(context, address);
    }

    /**
     * Replaces a saved address; with isSelectedAddress it also becomes the current one.
     */
    public void updateShippingAddress(AppAddress oldAddress, AppAddress newAddress, boolean isSelectedAddress) {
        if (isSelectedAddress) {
            setShippingAddress(newAddress);
        }
        AppAddressDBUtils.updateAddressToSync(context, oldAddress, newAddress);
    }

    /**
     * Deletes a saved address. When it was the current one, the first remaining address (or none)
     * takes its place.
     */
    public void deleteShippingAddress(AppAddress address, boolean isCurrentShippingAddress) {
        if (isCurrentShippingAddress) {
            pref.setPrefDefaultShippingAddress(null);
        }
        AppAddressDBUtils.deleteOneAddress(context, address);
    }

    /**
     * The address picked during sign-in to find stores; null when none was picked.
     */
    public AppAddress getSelectedShippingAddress() {
        return selectedShippingAddress;
    }

    public void setSelectedShippingAddress(AppAddress address) {
        selectedShippingAddress = address;
        pref.setPrefSelectedShippingAddress(address);
    }

    public ArrayList<AppAddress> getPreviousAddresses() {
        return previousAddresses;
    }

    /**
     * Remembers an address the user picked, once: one with the same full text is not added again.
     */
    public void addPreviousAddress(AppAddress address) {
        if (address == null) {
            return;
        }
        for (AppAddress previous : previousAddresses) {
            if (previous.getPredictionFullText().equalsIgnoreCase(address.getPredictionFullText())) {
                return;
            }
        }
        previousAddresses.add(address);
        Hawk.put(KEY_PREVIOUS_ADDRESSES, previousAddresses);
    }

    /**
     * The state code prices and availability are asked for: the current shipping address's, else
     * the selected address's; null when neither has one.
     */
    public String currentStateCode() {
        AppAddress address = stateAddress();
        return address == null ? null : address.getCodeStateStr();
    }

    public boolean noShippingState() {
        return stateAddress() == null;
    }

    /**
     * The state of currentStateCode; null when there is none.
     */
    public State shippingState() {
        AppAddress address = stateAddress();
        return address == null ? null : address.getState();
    }

    /**
     * Sets the state of the current shipping address and stores it.
     */
    public void setShippingState(State state) {
        shippingAddress.setState(state);
        setShippingAddress(shippingAddress);
    }

    private AppAddress stateAddress() {
        if (!StringUtils.isBlank(shippingAddress.getCodeStateStr())) {
            return shippingAddress;
        }
        if (selectedShippingAddress != null && !StringUtils.isBlank(selectedShippingAddress.getCodeStateStr())) {
            return selectedShippingAddress;
        }
        return null;
    }

    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * The device's last known location; null when it is unknown or not allowed.
     */
    public void setUserLocation(Location location) {
        userLocation = location;
    }

    /* ---------------------------------------------------------------------------------------------
     * Card and order
     * -------------------------------------------------------------------------------------------*/

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard card) {
        setCreditCard(card, false);
    }

    /**
     * Makes this the card to pay with. With save, it is also marked as the currently used card in
     * the card table (if the table holds it), so it is the account's card again after a restart.
     */
    public void setCreditCard(CreditCard card, boolean save) {
        creditCard = card;
        if (save && card != null) {
            CreditCardDBUtils cards = CreditCardDBUtils.getInstance(context);
            if (cards != null) {
                cards.setCurrent(card);
            }
        }
    }

    public String getCreditCardID() {
        return creditCard == null ? null : creditCard.getId();
    }

    public String getCreditCardUUID() {
        return creditCard == null ? null : creditCard.getUuid();
    }

    public WLOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(WLOrder order) {
        currentOrder = order;
    }
}
