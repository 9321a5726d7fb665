/*
 * Shows the user's saved payment cards in a list and lets them pick one to use, delete one, or
 * open a form to add or edit a card. The card presenter loads cards from local storage and then
 * from the server, and onLoad merges the result with the last-used card from preferences to mark
 * which card is current. The shared cardList is the adapter's backing list, so changes to it are
 * followed by reloadAdapter or notifyDataSetChanged, and EventBus PaymentInfoUpdatedEvent posts
 * pass the same list to other subscribers. A Braintree fragment built from the stored payment
 * token asks whether Google Payment is ready, and the answer decides whether a wallet entry heads
 * the list.
 */
package com.ixverix.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLCreditCardAdapter;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.Order;
import com.ixverix.database.CreditCardDBUtils;
import com.ixverix.event.PaymentInfoUpdatedEvent;
import com.ixverix.imagecaching.AsyncTask;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.interfaces.PaymentInfoListener;
import com.ixverix.preference.IxverixPref;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PaymentInfoPresenter;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AndroidPayUtils;
import com.ixverix.utilities.CallBackListener;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the callback target for the card presenter (CardListChangeListener), the order
 * presenter (OrderView) for the payment token, and Braintree readiness and error callbacks.
 */
public class WLSettingsCreditCardFragment extends BaseAuthFragment implements CardListChangeListener, OrderView,
		BraintreeResponseListener<Boolean>, BraintreeErrorListener, PaymentMethodNonceCreatedListener {

	private RecyclerView listCreditCard;
	private TextView buttonAddCreditCard;
	/**
	 * The adapter holds this list by reference, so it is cleared and refilled in place rather than
	 * reassigned. Index 0 may hold a wallet entry added by addAndroidPayItem.
	 */
	private List<CreditCard> cardList = new ArrayList<>();
	private PaymentInfoListener mPaymentListener;
	/**
	 * The card last tapped or added. It is set to null after a removal, and saveCurrentPaymentCard
	 * and updateCardsList do nothing while it is null.
	 */
	private CreditCard selectedCard;
	private PaymentInfoPresenter mPresenter;
	private OrderPresenter orderPresenter;

	private IxverixPref mIxverixPref;
	private IxverixAccount mIxverixAccount;
	private Bundle mArg;
	private FragmentManager fm;
	/**
	 * When set, tapping a valid card selects it straight away instead of showing the select/delete
	 * dialog.
	 */
	private boolean disableModification;
	/**
	 * Caller tag read from the "from" argument. "FROM_BAG_REVIEW" and "FROM_BAG" change the form's
	 * container and what happens after a card is added.
	 */
	private String from;
	/**
	 * Set when a server list request starts in onActivityCreated. The next onLoad then skips
	 * updateCardsList once and resets the flag, and onFailure also resets it.
	 */
	private boolean fetching = false;
	private Fulfiller mFulfiller;

	/**
	 * Whether a wallet entry should head the list. It starts from the saved preference and is
	 * updated by the Braintree readiness answer.
	 */
	private boolean addAndroidPayItem;
	private WLCreditCardAdapter mAdapter;
	private BraintreeFragment btFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded because EventBus throws if the same subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		setHasOptionsMenu(true);
		mIxverixPref = new IxverixPref(context);
		mIxverixAccount = IxverixAccount.getInstance(context);
		mPresenter = new PaymentInfoPresenter(context, this);
		orderPresenter = new OrderPresenter(context, this);
		mFulfiller = IxverixAccount.getInstance(context).getCurrentFulfiller();
		addAndroidPayItem = mIxverixPref.getAndroidPayReady();

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_wl_bag_choose_credit_card, container, false);
		listCreditCard = (RecyclerView) view.findViewById(R.id.listCreditCard);
		buttonAddCreditCard = (TextView) view.findViewById(R.id.buttonAddCreditCard);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		if (bar != null)
			bar.setTitle(R.string.settings_select_credit_card);

		mArg = getArguments();
		fm = getFragmentManager();

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listCreditCard.getContext(), DividerItemDecoration.VERTICAL);
		listCreditCard.addItemDecoration(dividerItemDecoration);
		buttonAddCreditCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPaymentInfo(null);
			}
		});


		// An empty list means the first display, so locally saved cards are requested and a
		// progress message stays up until onLoad. Otherwise the list already in memory is redrawn.
		if (cardList.isEmpty()) {
			mPresenter.loadSavedPaymentInfo();
			showProgress(getString(R.string.state_loading_cards));
		} else {
			reloadAdapter();
		}

		if (Utils.checkInternet(context)) {
			// The fulfiller id is kept as a string and parsed to int here, so a non-numeric id
			// throws NumberFormatException.
			orderPresenter.getPaymentToken(Integer.parseInt(mFulfiller.getId()));
			// A fresh server list is fetched unless the tag is "FROM_BAG_REVIEW" and cards are
			// already held. For example, bag review with three cards in memory skips the fetch,
			// while any other tag or an empty list fetches.
			if (StringUtils.isBlank(from) || !from.equals("FROM_BAG_REVIEW") || cardList.isEmpty()) {
				mPresenter.getPaymentInfoList();
				fetching = true;
			}

		}

		// A token saved earlier lets the Braintree setup start now instead of waiting for the
		// network reply.
		if (!StringUtils.isBlank(mIxverixPref.getPaymentToken())) {
			onResponsePaymentToken();
		}

		// Read from the arguments only while still null, so a tag set earlier on this instance is
		// kept.
		if (from == null) {
			from = mArg != null ? mArg.getString("from") : "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				activity.onBackPressed();
				isSuccess = true;
				break;

			default:
				isSuccess = super.onOptionsItemSelected(item);
				break;
		}
		return isSuccess;
	}


	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}

	/**
	 * Reuses a form already registered under the tag "EnterCreditCard", or builds one that shares
	 * this fragment's argument bundle. A non-null card is put in the bundle under "CreditCard" so
	 * the form opens on it. This fragment is set as the form's listener.
	 */
	private void showAddPaymentInfo(CreditCard selectedCard) {
		if (fm == null) {
			fm = getFragmentManager();
		}
		if (fm != null) {
			WLSettingsPaymentInfoFragment pFragment = (WLSettingsPaymentInfoFragment) fm.findFragmentByTag("EnterCreditCard");
			if (pFragment == null) {
				if (mArg == null) {
					mArg = new Bundle();
				}
				pFragment = new WLSettingsPaymentInfoFragment();

				if (selectedCard != null) {
					mArg.putSerializable("CreditCard", selectedCard);
				}

				pFragment.setArguments(mArg);
			}

			if (selectedCard != null && pFragment.getArguments() != null) {
				pFragment.getArguments().putSerializable("CreditCard", selectedCard);
			}

			pFragment.setListener(this);
			int container = R.id.containerSettings;
			// In bag review the form goes into the nested container, and every other tag uses the
			// settings container. This choice only applies in the transaction branch below.
			if (!StringUtils.isBlank(from)) {
				switch (from) {
					case "FROM_BAG_REVIEW":
						container = R.id.nestedContainer;
						break;

				}
			}

			if (fm == null) {
				fm = getFragmentManager();
			}

			// WLMainActivity adds the form itself. Other hosts get a replace transaction on the
			// back stack, committed allowing state loss so a call after onSaveInstanceState does
			// not throw.
			if (activity instanceof WLMainActivity) {
				((WLMainActivity) activity).addFragment(pFragment);

			} else {
				if (fm != null) {
					fm.beginTransaction().
							setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout).
							replace(container, pFragment, "EnterCreditCard").addToBackStack(null).commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onCardSelected(final CreditCard creditCard) {
		selectedCard = creditCard;
		if (selectedCard.hasInvalidExpirationDate() && !selectedCard.isAndroidPayCard()) {
			Utils.displayRemoveCard(context,
					"Your card has expired. Remove card?", "Error", new CallBackListener() {
						@Override
						public void callBack() {
							removeSelectedCard();
						}
					});
		} else {
			EventBus.getDefault().post(new PaymentInfoUpdatedEvent(cardList));
			if (disableModification) {
				selectPaymentCard();
			} else showActionDialog();
		}
	}


	/**
	 * The tapped item's position maps to the action: 0 selects and 1 deletes. Delete is offered
	 * only while cardList has at least one entry.
	 */
	private void showActionDialog() {
		String[] actions;
		if (cardList.size() > 0) {
			actions = new String[]{getString(R.string.select), getString(R.string.delete)};
		} else {
			actions = new String[]{getString(R.string.select)};
		}
		new AlertDialog.Builder(context)
				.setCancelable(true)
				.setItems(actions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								selectPaymentCard();
								break;

							case 1:
								removeSelectedCard();
								break;
						}
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Online, a card with a server id is removed remotely and one without is removed locally by
	 * the presenter. Offline, the local database copy is deleted directly. In each case
	 * onCardRemoved then updates the list.
	 */
	private void removeSelectedCard() {
		if (selectedCard != null) {
			if (Utils.checkInternet(context)) {
				if (!StringUtils.isBlank(selectedCard.getId())) {
					mPresenter.removePaymentInfo(selectedCard);
				} else {
					mPresenter.removeLocalCard(selectedCard);
				}
			} else { //don't have internet
				if (context != null) {
					CreditCardDBUtils.getInstance(context).deleteCard(selectedCard);
				}
			}
			onCardRemoved(selectedCard);
		}
	}

	@Override
	public void onCardSelected(CreditCard creditCard, CheckBox currentlyUsed) {
		selectedCard = creditCard;
		saveCurrentPaymentCard();
		updateCardsList();
		if (mPaymentListener != null) {
			activity.onBackPressed();
			mPaymentListener.onPaymentInfoSaved(selectedCard);
		}
	}

	@Override
	public void onCardAdded(CreditCard creditCard) {
		selectedCard = creditCard;
		if (cardList.isEmpty()) {
			creditCard.setCurrentlyUsed(true);
			mIxverixAccount.setCreditCard(creditCard, true);
		}
		cardList.add(creditCard);
		EventBus.getDefault().post(new PaymentInfoUpdatedEvent(cardList));
		reloadAdapter();
		if (!StringUtils.isBlank(from) && (from.equals("FROM_BAG_REVIEW") || from.equals("FROM_BAG"))) {
			if (mPaymentListener != null) {
				onCardSelected(creditCard);
			}
		} else {
			activity.onBackPressed();
		}
	}

	@Override
	public void onCardRemoved(CreditCard creditCard) {
		showProgress(getString(R.string.state_loading_cards));
		cardList.remove(creditCard);
		selectedCard = null;
		mPresenter.getPaymentInfoList();
		EventBus.getDefault().post(new PaymentInfoUpdatedEvent(cardList));
	}


	@Override
	public void onLoad(List<CreditCard> creditCards) {
		Utils.log("***>>> onLoad ");
		hideProgress();
		if (cardList == null) {
			cardList = new ArrayList<>();
		}
		cardList.clear();

		selectedCard = mIxverixPref.getLastUserPaymentCardNumber();
		if (selectedCard != null) {
			for (CreditCard card : creditCards) {
				card.setCurrentlyUsed(false);
				if (!StringUtils.isBlank(card.getId()) && card.getId().equals(selectedCard.getId())) {
					card.setCurrentlyUsed(true);
				} else if (!StringUtils.isBlank(card.getUuid()) && card.getUuid().equals(selectedCard.getUuid())) {
					card.setCurrentlyUsed(true);
				} else if (!StringUtils.isBlank(card.getLastFourDigit()) && card.getLastFourDigit().equals(selectedCard.getLastFourDigit())
						&& !StringUtils.isBlank(card.getExpiry()) && card.getExpiry().equals(selectedCard.getExpiry())) {
					card.setCurrentlyUsed(true);
				}
			}
		}

		cardList.addAll(creditCards);
		// One response skips updateCardsList while the fetch flag is set, and the flag is reset so
		// later loads run it.
		if (!fetching) {
			updateCardsList();
		} else {
			fetching = false;
		}
		reloadAdapter();
	}


	@Override
	public void onResume() {
		super.onResume();

		// With no Braintree fragment yet, setup is retried if a token has since been saved.
		// Otherwise the listener removed in onPause is re-attached and the Braintree fragment is
		// resumed by hand.
		if (btFragment == null) {
			if (!StringUtils.isBlank(mIxverixPref.getPaymentToken())) {
				onResponsePaymentToken();
			}
		} else {
			btFragment.addListener(this);
			btFragment.onResume();
		}
	}

	@Override
	public void onPause() {
		hideProgress();
		if (btFragment != null) {
			btFragment.removeListener(this);
			btFragment.onPause();
		}
		super.onPause();
	}

	/**
	 * The adapter is created once over cardList itself, so later calls only insert the wallet
	 * entry, cache each card's ready state in readyForPayment and notify. onCreateView must have
	 * run first, because listCreditCard is dereferenced.
	 */
	private void reloadAdapter() {


		if (listCreditCard.getAdapter() == null) {
			mAdapter = new WLCreditCardAdapter(context,
					cardList, this);
			listCreditCard.setAdapter(mAdapter);
		}

		addAndroidPayItem();

		for (CreditCard card : cardList) {
			card.readyForPayment = card.isReadyForPayment();
		}

		listCreditCard.getAdapter().notifyDataSetChanged();

		Utils.log("***>>> ReloadAdapter ");
		logCreditCards();

	}

	/**
	 * Puts a wallet card at index 0 when the feature is on. If the first card already has type
	 * "Android Pay" but another source, its source is rewritten instead of inserting a second
	 * entry. Otherwise a placeholder from AndroidPayUtils is inserted. The entry is marked current
	 * when the last-used card was a wallet card.
	 */
	private void addAndroidPayItem() {
		if (addAndroidPayItem && ((!cardList.isEmpty() && !cardList.get(0).isAndroidPayCard()) || cardList.isEmpty())) {
			if (!cardList.isEmpty() && cardList.get(0).getCardType() != null && cardList.get(0).getCardType().equals("Android Pay")) {
				if (!cardList.get(0).isAndroidPayCard()) {
					cardList.get(0).setCard_source("android_pay");
				}
			} else {
				cardList.add(0, AndroidPayUtils.getDummyCreditCard());
			}
			CreditCard userPayment = mIxverixPref.getLastUserPaymentCardNumber();
			if (userPayment != null && userPayment.isAndroidPayCard()) {
				cardList.get(0).setCurrentlyUsed(true);
			}
		}
	}

	/**
	 * Clears the current flag on the account's previous card and writes it to the local database
	 * before the new card is made current. The chosen card is then returned to a waiting listener,
	 * which also closes this screen.
	 */
	private void selectPaymentCard() {
		Utils.log("***>>> selectPaymentCard ---");
		CreditCard oldCard = mIxverixAccount.getCreditCard();
		Utils.log("***>>> new selected : " + selectedCard.getId() + " - " + selectedCard.getExpiry());
		if (oldCard != null) {//remove old one
			Utils.log("***>>> old selected : " + oldCard.getId() + " - " + oldCard.getExpiry());
			oldCard.setCurrentlyUsed(false);
			if (context != null) {
				CreditCardDBUtils.getInstance(context).updateCard(mIxverixAccount.getCreditCard(), oldCard);
			}
		}

		saveCurrentPaymentCard();
		updateCardsList();
		if (mPaymentListener != null) {
			activity.onBackPressed();
			mPaymentListener.onPaymentInfoSaved(selectedCard);
		}
	}

	public void setListener(PaymentInfoListener listener) {
		mPaymentListener = listener;
	}

	@Override
	public void onError(Exception error) {
		hideProgress();
		if ("release".equalsIgnoreCase("Debug")) {
			onFailure(error.getMessage());
		} else {
			if (context != null) {
				Utils.displayErrorMessage(context, getString(R.string.error_connection), "Payment Info");
			}
		}

	}

	@Override
	public void onResponse(Boolean isReadyToPay) {
		Boolean isSupported = isReadyToPay && AndroidPayUtils.isAndroidPayAppInstalled(context);
		mIxverixPref.setAndroidPayReady(isSupported);
		addAndroidPayItem = isSupported;

	}

	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {

	}

	@Override
	public void onFailure(String errorMsg) {
		fetching = false;
		hideProgress();
		try {
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Utils.log("#payment error " + errorMsg);
		}
	}

	@Override
	public void onResponseOrderSuccess(String orderID) {

	}

	@Override
	public void onResponseOrderValidation(ResponseWLOrder response) {

	}

	@Override
	public void onResponseOrderValidationSuccess(ResponseWLOrder response) {

	}

	@Override
	public void setOrders(List<Order> orders) {

	}

	@Override
	public void onResponsePurchasedWines() {

	}

	@Override
	public void onResponsePaymentToken() {
		if (btFragment == null) {
			try {
				btFragment = BraintreeFragment.newInstance(activity, mIxverixPref.getPaymentToken());
				btFragment.addListener(this);
				GooglePayment.isReadyToPay(btFragment, this);


			} catch (InvalidArgumentException e) {
				onError(e);
			}
		}
	}

	/**
	 * Only changes a card that is not yet current. That card is flagged, stored on the account
	 * and, if it has a server id, saved to the local database on a plain background thread.
	 */
	private void saveCurrentPaymentCard() {
		if (selectedCard != null) {
			if (!selectedCard.getCurrentlyUsed()) {
				selectedCard.setCurrentlyUsed(true);
				mIxverixAccount.setCreditCard(selectedCard, true);
				if (!StringUtils.isBlank(selectedCard.getId())) {
					new Thread() {
						@Override
						public void run() {
							if (context != null) {
								CreditCardDBUtils.getInstance(context).saveCard(selectedCard);
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Recomputes each card's current flag off the main thread over a copy of the list, then
	 * redraws. Wallet cards match any wallet selection; other cards compare by server id, then
	 * uuid, then last four digits plus expiry, using the first identifier both cards have.
	 * Example: selected id "12" makes the card with id "12" current, while id "15" is not, even
	 * with the same digits. Cards with no shared identifier are set to false.
	 */
	private void updateCardsList() {
		if (selectedCard != null) {
			final List<CreditCard> cards = new ArrayList<>(cardList);
			final CreditCard selected = selectedCard;
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					for (CreditCard card : cards) {
						boolean currentlyUsed = false;
						if (card.isAndroidPayCard()) {
							currentlyUsed = selected.isAndroidPayCard();
						} else if (selected != null && card.getId() != null && selected.getId() != null) {
							currentlyUsed = card.getId().equals(selected.getId());
						} else if (selected != null && card.getUuid() != null && selected.getUuid() != null) {
							currentlyUsed = card.getUuid().equals(selected.getUuid());
						} else if (selected != null && card.getLastFourDigit() != null && selected.getLastFourDigit() != null &&
								card.getExpiry() != null && selected.getExpiry() != null) {
							if (card.getLastFourDigit().equals(selected.getLastFourDigit()) &&
									card.getExpiry().equals(selected.getExpiry())) {
								currentlyUsed = true;
							} else currentlyUsed = false;
						}
						card.setCurrentlyUsed(currentlyUsed);
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					super.onPostExecute(aBoolean);
					mAdapter.notifyDataSetChanged();
				}
			}.execute();

		}
	}

	/**
	 * Takes effect only for taps after the call, and cannot be turned off again on this instance.
	 */
	public void disableModification() {
		this.disableModification = true;
	}

	@Subscribe
	public void onPaymentInfoUpdated(PaymentInfoUpdatedEvent paymentInfoUpdatedEvent) {
		if (cardList != paymentInfoUpdatedEvent.getCreditCards()) {
			cardList.clear();
			cardList.addAll(paymentInfoUpdatedEvent.getCreditCards());
		}
	}

	/**
	 * Debug trace of the list order and current flags, numbered from 1.
	 */
	private void logCreditCards() {
		int index = 1;
		for (CreditCard card : cardList) {
			Utils.log("***>>> " + index + " " + card.getId() + " | " + card.getId() + " - " + card.getExpiry() + " - " + card.getCurrentlyUsed());
			index++;
		}
	}

}
