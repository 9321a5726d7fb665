/*
 * Keeps the payment card list in step across the server, a card database and a Hawk-stored list of
 * unsaved cards, and reports results to a CardListChangeListener. postPaymentInfo and
 * removePaymentInfo send single-card changes to the server and copy them into the database and the
 * account's current card. getPaymentInfoList merges the server list with the local unsaved cards,
 * marks the last-used card and writes the merged list to the database. loadSavedPaymentInfo reads
 * only the database, and the static local-card helpers read and rewrite the whole "local_cards"
 * Hawk list on each call. Network results arrive in Retrofit callbacks, which call the view only
 * when it is non-null and otherwise just log errors.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.CreditCardDBUtils;
import com.ixverix.imagecaching.AsyncTask;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.model.WLOrder;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.request.WLPaymentInfoRequest;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentInfoPresenter extends BasePresenter<CardListChangeListener> {
    private IxverixPref mIxverixPref;
    /**
     * Filled on a background thread by loadSavedPaymentInfo, then handed to the view; it is
     * cleared and refilled on each load, so the view always receives this same list instance.
     */
    private List<CreditCard> localCardList = new ArrayList<>();
    private CreditCardDBUtils creditCardUtils;
    /**
     * Holds the card returned by the most recent successful save and is overwritten on each one.
     */
    private CreditCard mCard;

    public PaymentInfoPresenter(Context context, CardListChangeListener view) {
        super(context, view);
        this.creditCardUtils = CreditCardDBUtils.getInstance(context);
        mIxverixPref = new IxverixPref(context);
    }

    /**
     * A card without a UUID gets one first, so the server copy can later be matched against the
     * account's stored card UUID. The save call is built here, but it is only enqueued from the
     * task's onPostExecute.
     */
    public void postPaymentInfo(CreditCard card, String device_data) {
        if (!card.hasUUID()) card.generateUuid(context);

        WLPaymentInfoRequest request = new WLPaymentInfoRequest(context, card);

        request.setBraintreeDeviceData(device_data);

        final Call<CreditCard> call = service.savePaymentInfo(request);

        // doInBackground does no work, so this task only defers enqueueing the call until
        // onPostExecute.
        AsyncTask<Void, Void, Boolean> processingPayment = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // No authorization step; always proceeds to saving
                return true;
            }

            @Override
            protected void onPostExecute(Boolean authorized) {
                super.onPostExecute(authorized);
                // Saving

                call.enqueue(new Callback<CreditCard>() {

                    @Override
                    public void onResponse(Call<CreditCard> call, Response<CreditCard> response) {
                        // The default message is kept unless an error body is present, the code is
                        // not 404, and the body parses as CreditCard JSON. Every non-success path
                        // ends in onFailure, so the view gets exactly one onError.
                        if (!response.isSuccessful()) {
                            String errorMessage = "Could not authorized";

                            if (response.errorBody() != null) {
                                if (response.code() != 404) {
                                    try {
                                        Gson gson = new Gson();
                                        CreditCard creditCard = gson.fromJson(response.errorBody().string(), CreditCard.class);

                                        if (creditCard != null) {
                                            errorMessage = creditCard.getErrorMessage();
                                            Utils.log("Post PaymentInfo catch ex : " + errorMessage);
                                        }
                                    } catch (IOException e) {
                                        // Error body unreadable; keep the default message
                                    } catch (JsonParseException e) {
                                        // Error body is not JSON; keep the default message
                                    }
                                }
                            }
                            onFailure(call, new Exception(errorMessage));
                        } else {
                            mCard = response.body();

                            // The returned card is flagged as current when its UUID matches the
                            // account's stored card UUID, or failing that when its id matches the
                            // stored card id. Blank values never match.
                            String currentUUID = IxverixAccount.getInstance(context).getCreditCardUUID();
                            final String currentID = IxverixAccount.getInstance(context).getCreditCardID();

                            if (!StringUtils.isBlank(mCard.getUuid()) && mCard.getUuid().equals(currentUUID)) {
                                mCard.setCurrentlyUsed(true);
                            } else if (!StringUtils.isBlank(mCard.getId()) && mCard.getId().equals(currentID)) {
                                mCard.setCurrentlyUsed(true);
                            }
                            // Flagging the card as saved and typed tags it the same way
                            // getPaymentInfoList tags server cards, and this is done before it is
                            // written to the database.
                            mCard.setSaved(true); // saved on server
                            mCard.setCard_source("typed");

                            if (creditCardUtils != null) {
                                creditCardUtils.saveCard(mCard);
                            }

                            if (view != null) {
                                view.onCardAdded(mCard);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CreditCard> call, Throwable t) {
                        // Also reached from onResponse for non-success codes, with a wrapped
                        // message.
                        if (view != null) {
                            view.onError((Exception) t);
                        } else
                            Utils.log("#paymentinfo error " + t.getMessage());
                    }
                });
            }
        };
        processingPayment.execute();
    }

    public void getPaymentInfoList() {
        getPaymentInfoList(false);
    }

    /**
     * With reset false, unsaved local cards go ahead of the server cards: server [A, B] and local
     * [L] give [L, A, B]. With reset true the Hawk list is emptied and only [A, B] remain. In both
     * cases the result is written to the database and passed to onLoad.
     */
    public void getPaymentInfoList(final boolean reset) {
        WLPaymentInfoRequest request = new WLPaymentInfoRequest(context);
        final Call<List<CreditCard>> call = service.getPaymentInfoList(request.getDeviceId(), request.getProd(), request.getVersion());

        call.enqueue(new Callback<List<CreditCard>>() {

            @Override
            public void onResponse(Call<List<CreditCard>> call, Response<List<CreditCard>> response) {
                if (!response.isSuccessful()) {
                    // The message is built from the HTTP code and the body, for example "Response
                    // HTTP 500 null" when there is no body.
                    onFailure(call, new Exception(String.format("Response HTTP %d %s", response.code(), response.body()).trim()));
                } else {
                    List<CreditCard> cardList = response.body();
                    if (cardList == null){
                        cardList = new ArrayList<>();
                    }

                    // Get latest info from ixverixAccount
                    CreditCard lastUsedCreditCard = IxverixAccount.getInstance(context).getCreditCard();

                    // Server cards are tagged as saved, and getLocalCards flags local cards as
                    // unsaved, so the saved flag tells the two apart in the merged list.
                    for (CreditCard card : cardList) {
                        card.setCard_source("typed");
                        card.setSaved(true); // saved on server
                    }

                    Utils.log("***>>> Log card List from server : " + cardList.size());
                    logCreditCards(cardList);

                    // Merge from localCard
                    List<CreditCard> localCards = PaymentInfoPresenter.getLocalCards();

                    Utils.log("***>>> Log localCards : " + localCards.size());
                    logCreditCards(localCards);

                    if (reset){
                        PaymentInfoPresenter.clearLocalCards();
                    }else{
                        cardList.addAll(0, localCards);
                    }

                    if (lastUsedCreditCard != null) {
                        Utils.log("***>>> lastUsedCard uuid : " + lastUsedCreditCard.getUuid() + " - " + lastUsedCreditCard.getId() + " " + lastUsedCreditCard.getCurrentlyUsed());

                        // Each card's current flag is recomputed against the account's card, which
                        // clears stale flags. When there is no account card, the flags keep their
                        // incoming values. If a card matches and the account card has no id, the
                        // account card is replaced by the matched card from this list.
                        for (CreditCard card : cardList) {
                            boolean isLastUse = card.isEquivalentTo(lastUsedCreditCard);
                            card.setCurrentlyUsed(isLastUse);


                            if (isLastUse) {
                                Utils.log("***>>> get last Use !!!");
                            }

                            if (card.getCurrentlyUsed() && StringUtils.isBlank(lastUsedCreditCard.getId())) {
                                IxverixAccount.getInstance(context).setCreditCard(card, true);
                            }
                        }
                    }

                    // When reset is false, the database also receives the unsaved local cards that
                    // were prepended.
                    CreditCardDBUtils.updateAll(context, cardList);
                    if (view != null)
                        view.onLoad(cardList);
                }
            }

            @Override
            public void onFailure(Call<List<CreditCard>> call, Throwable t) {
                if (view != null) {
                    view.onError((Exception) t);
                } else
                    Utils.log("#paymentinfo error " + t.getMessage());
            }
        });
    }

    /**
     * Reads every database card off the main thread and passes them to onLoad when done.
     * removePaymentInfo's onFailure calls it to reload the view from the database.
     */
    public void loadSavedPaymentInfo() {
        final AsyncTask<Void, Void, Boolean> loadSavedCards = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                localCardList.clear();
                if (creditCardUtils != null) {
                    localCardList.addAll(creditCardUtils.getAll());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                super.onPostExecute(loaded);
                if (view != null)
                    view.onLoad(localCardList);
            }
        };
        loadSavedCards.execute();
    }


    /**
     * The card is deleted from the database, and the current order's card is reset to the
     * account's card, or to an empty CreditCard when there is none. Calling run() executes this
     * body directly on the calling thread, so both steps finish before the server request is
     * enqueued.
     */
    public void removePaymentInfo(final CreditCard card) {

        WLPaymentInfoRequest request = new WLPaymentInfoRequest(context);
        request.setId(card.getId());

        final Call<String> call = service.removePaymentInfo(request.getId(), request.getDeviceId(), request.getProd(), request.getVersion());

        Thread removeThread = new Thread() {
            @Override
            public void run() {
                CreditCardDBUtils creditCardDbUtils = CreditCardDBUtils.getInstance(context);

                if (creditCardDbUtils != null) {
                    creditCardDbUtils.deleteCard(card);
                }

                IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
                CreditCard creditCard = ixverixAccount.getCreditCard();

                WLOrder wlOrder = ixverixAccount.getCurrentOrder();

                if (wlOrder != null) {
                    wlOrder.setCreditCard(creditCard == null ? new CreditCard() : creditCard);
                }
            }
        };
        removeThread.run();

        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    // The response body, possibly null, becomes the exception message passed to
                    // onFailure.
                    onFailure(call, new Exception(response.body()));
                } else {
                    // The account card and last-used number are cleared only when the removed
                    // card was current.
                    if (card.getCurrentlyUsed()) {
                        // Clear current credit card
                        IxverixAccount.getInstance(context).setCreditCard(null);

                        // setup current card to none
                        mIxverixPref.setLastUsedPaymentCardNumber(null);
                    }

                    if (view != null) {
                        view.onCardRemoved(card);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (view != null) {
                    view.onError((Exception) t);
                    loadSavedPaymentInfo();
                } else
                    Utils.log("#paymentinfo error " + t.getMessage());
            }
        });
    }

    // Local card action
    public void saveLocalCard(CreditCard creditCard) {
        // The card is appended without checking for an existing entry with the same UUID or id, so
        // saving one card twice stores two entries. The card is flagged unsaved, then the whole
        // list is written back.
        List<CreditCard> localCreditCards = Hawk.get("local_cards");

        if (localCreditCards == null) {
            localCreditCards = new ArrayList<>();
        }

        // Mark as unsaved
        creditCard.setSaved(false);

        localCreditCards.add(creditCard);

        Hawk.put("local_cards", localCreditCards);
    }

    /**
     * When the key is absent, an empty list is stored and returned. The unsaved flag is set on the
     * returned objects only and is not written back here; callers that change the list must put it
     * back themselves.
     */
    public static List<CreditCard> getLocalCards() {
        List<CreditCard> localCrads = Hawk.get("local_cards");

        if (localCrads == null) {
            localCrads = new ArrayList<>();
            Hawk.put("local_cards", localCrads);
        }

        // Mark as unsaved
        for (CreditCard card : localCrads) {
            card.setSaved(false);
        }

        return localCrads;
    }

    public void removeLocalCard(CreditCard creditCard) {
        final List<CreditCard> localCrads = PaymentInfoPresenter.getLocalCards();
        CreditCard removeCard = null;

        // Cards are checked in order, and the first one whose UUID matches, or whose id matches,
        // is removed. If none match, remove(null) leaves the list unchanged, but it is still
        // written back.
        for (CreditCard card : localCrads) {
            if (card.getUuid() != null && creditCard.getUuid() != null && card.getUuid().equals(creditCard.getUuid())) {
                removeCard = card;
                break;
            }

            if (card.getId() != null && creditCard.getId() != null && card.getId().equals(creditCard.getId())) {
                removeCard = card;
                break;
            }
        }
        localCrads.remove(removeCard);

        Hawk.put("local_cards", localCrads);
    }

    public static void clearLocalCards() {
        final List<CreditCard> localCrads = PaymentInfoPresenter.getLocalCards();
        // The key is rewritten with an empty list rather than deleted, so getLocalCards then finds
        // an empty list.
        localCrads.clear();

        Hawk.put("local_cards", localCrads);
    }

    // Local storage of payment info
    public boolean hasLocallySavedPaymentInfo() {
        // Checks the card database, not the Hawk list of unsaved local cards.
        return creditCardUtils.getAll().size() > 0;
    }

    public List<CreditCard> getLocalSavedPaymentCards() {
        List<CreditCard> all = creditCardUtils.getAll();

        // A null or empty result is replaced with a new empty list, so callers never receive null.
        if (all == null || all != null && all.isEmpty()) {
            all = new ArrayList<>();
        }
        return all;
    }

    private void logCreditCards(List<CreditCard> creditCards){
        // Entries are numbered from 1 in the log output.
        int cnt = 1;
        for (CreditCard creditCard: creditCards){
            Utils.log("***>>> " + cnt + " " + creditCard.getUuid() + " | " + creditCard.getId() + " - " + creditCard.getExpiry() + " - " + creditCard.getCurrentlyUsed());
            cnt++;
        }
    }
}
