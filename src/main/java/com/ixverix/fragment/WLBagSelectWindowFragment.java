/*
 * Lets the user pick a delivery or shipping address from an embedded address list and, for local
 * delivery, one of the delivery windows the server returns for that address. The host must call
 * setOrder, and may call setForShipIt, setSelectedAddress and setShowAddressList, before the view
 * is created, because onViewCreated reads that state. Picking an address runs
 * SetShippingAddressTask, and its callback starts OrderPresenter validation. The presenter answers
 * through processResponse or onFailure, which fill the shared windows list that the adapter
 * displays. When the server reports an incomplete estimate with no windows, validation is retried
 * with growing delays until windows arrive or a 30 s timeout fires.
 */
package com.ixverix.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ixverix.adapter.WLDeliveryWindowAdapter;
import com.ixverix.asynctask.SetShippingAddressTask;
import com.ixverix.bean.AppAddress;
import com.ixverix.bean.Order;
import com.ixverix.interfaces.LocalDeliveryListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.interfaces.SettingAddressListener;
import com.ixverix.model.WLOrder;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.services.object.OrderDeliveryWindow;
import com.ixverix.services.response.ResponseWLOrder;
import com.ixverix.tnb.R;
import com.ixverix.utilities.IxverixAppDialog;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.OrderView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class WLBagSelectWindowFragment extends DialogFragment implements OrderView, SetShippingAddressTask.Callback {
    /**
     * Retry delays for revalidation start at 100 ms, double after each attempt and stop growing at
     * 1000 ms; REVALIDATE_TIMEOUT bounds a whole retry run.
     */
    private static final long START_DELAY_TIME = 100;
    private static final long MAX_DELAY_TIME = 1000;
    private static final long REVALIDATE_TIMEOUT = 30000;
    /**
     * The adapter is built on this same list, so its contents are changed in place and followed by
     * notifyDataSetChanged rather than the list being replaced.
     */
    private ArrayList<OrderDeliveryWindow> windows = new ArrayList<>();
    private WLOrder order;
    /**
     * False in ship-it mode (set by setForShipIt): the window section stays hidden and no window
     * is required to save.
     */
    private boolean deliveryWindowEnabled = true;
    private OrderPresenter orderPresenter;
    private WLSettingsAddressFragment fAddresses;
    private WLDeliveryWindowAdapter<OrderDeliveryWindow> windowAdapter;
    private RecyclerView listWindow;
    /**
     * True when the order given to setOrder already had a selected window; the first
     * onShippingAddressSet consumes it so that call can skip validation.
     */
    private boolean hasSelectedValue;
    private AppCompatButton buttonSave;
    private OrderDeliveryWindow selectedWindow;
    /**
     * Set while a validation request is outstanding; address clicks are ignored while this or
     * revalidatingAddress is true.
     */
    private boolean validatingAddress;
    private ViewFlipper flipperWindow;
    private LinearLayout layoutWindow;
    private IxverixAppDialog progressDialog;
    /**
     * The fulfillment method the order had when setOrder ran; if it was null, dismissing resets
     * the method to null.
     */
    private String previousFulfillmentMethod;
    private LocalDeliveryListener listener;
    private Handler requestHandler;
    /**
     * The current retry delay, reset to START_DELAY_TIME whenever a new revalidation run begins.
     */
    private long delayTime = START_DELAY_TIME;
    private Handler timeoutHandler;
    /**
     * revalidatingAddress marks an active retry run; doneRevalidateAddress blocks further runs
     * after a timeout until a new address is picked; revalidatePaused records a run cut short by
     * onPause so onResume can restart it.
     */
    private boolean revalidatingAddress;
    private boolean doneRevalidateAddress;
    private boolean revalidatePaused;

    private boolean forShipIt;
    private boolean showAddressList = true;
    private AppAddress selectedAddress;

    private AppAddress tempSelectedAddress;

    public static WLBagSelectWindowFragment newInstance() {
        return newInstance(true);
    }

    /**
     * The flag is stored in the arguments under "ShowDialog"; the no-argument overload passes
     * true.
     */
    public static WLBagSelectWindowFragment newInstance(boolean showAsDialog) {
        WLBagSelectWindowFragment fragment = new WLBagSelectWindowFragment();
        Bundle args = new Bundle();
        args.putBoolean("ShowDialog", showAsDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        tempSelectedAddress = null;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter reports back to this fragment through the OrderView callbacks.
        orderPresenter = new OrderPresenter(getContext(), this);
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is cleared first, and the layout is inflated without attaching it because
        // the fragment manager adds the returned view to the container itself.
        if (container != null) {
            container.removeAllViews();
        }
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.f_wl_select_delivery_window, container, false);

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatTextView textBagTitle = (AppCompatTextView) view.findViewById(R.id.textBagTitle);
        FrameLayout frameAddress = (FrameLayout) view.findViewById(R.id.frameAddress);
        listWindow = (RecyclerView) view.findViewById(R.id.listWindow);
        buttonSave = (AppCompatButton) view.findViewById(R.id.buttonSaveWindow);
        layoutWindow = (LinearLayout) view.findViewById(R.id.layoutWindow);
        flipperWindow = (ViewFlipper) view.findViewById(R.id.flipperWindow);
        View refreshButton = view.findViewById(R.id.buttonRefresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.log("/// validate from refreshButton");
                validateAddress();
            }
        });

        textBagTitle.setText(forShipIt ? R.string.title_ship_to : R.string.title_deliver_to);
        textBagTitle.setAllCaps(true);
        textBagTitle.setVisibility(showAddressList ? View.VISIBLE : View.GONE);
        toolbar.setTitle((showAddressList ? (forShipIt ? R.string.settings_select_address : R.string.title_local_delivery) : R.string.title_delivery_window));
        toolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The child list is created once per fragment instance; when the view is rebuilt, the
        // existing list is reused and given the current address to highlight.
        if (fAddresses == null) {
            fAddresses = new WLSettingsAddressFragment();
            fAddresses.disableModification();
        } else if (selectedAddress != null) {
            fAddresses.setSelectedAddress(selectedAddress);
        }
        fAddresses.setForShipIt(forShipIt);
        fAddresses.setSaveOnSelectNotAllowed();
        // commitNow adds the child synchronously, so it is attached before its listener and the
        // frame visibility are set below.
        getChildFragmentManager().beginTransaction().add(frameAddress.getId(), fAddresses).commitNow();
        fAddresses.setListener(new SettingAddressListener() {
            @Override
            public void onAddressSelected(AppAddress address) {
                // Clicks during a validation or a retry run are dropped; a fresh pick clears
                // doneRevalidateAddress so polling may run again for the new address.
                if (!validatingAddress && !revalidatingAddress) {
                    doneRevalidateAddress = false;
                    selectAddress(address);
                }
            }

        });
        frameAddress.setVisibility(showAddressList ? View.VISIBLE : View.GONE);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddressAndWindow();
            }
        });
        // Ship-it mode starts with Save enabled; delivery mode waits until a validation response
        // allows delivery.
        setSaveButtonEnabled(!deliveryWindowEnabled);

        // The order's method and address are overwritten before any validation so the server
        // checks the chosen mode; onDismiss undoes the method if the order had none.
        order.setFulfillmentMethod(forShipIt ? "shipping" : "delivery");
        order.clearShippingAddress();

        setupAdapter();
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a method that was null before setOrder is reset; an existing method is left as this
        // fragment set it.
        if (previousFulfillmentMethod == null) {
            order.setFulfillmentMethod(null); //clear the fulfillment method
        }
    }

    /**
     * Progress is shown before the request, and validatingAddress is set after the presenter call;
     * the result arrives through processResponse or onFailure.
     */
    private void validateAddress() {
        showProgress();
        order.setShippingAddress(selectedAddress);
        orderPresenter.validateWLOrder(order);
        validatingAddress = true;
    }

    /**
     * Checks run in order: the address first, then a window only in delivery mode, so in ship-it
     * mode the listener may receive a null window. The final window list is copied back into the
     * order before dismissing.
     */
    private void saveAddressAndWindow() {
        if (selectedAddress == null) {
            Utils.displayErrorMessage(getContext(), "Please select an address to continue", "Required Field");
        } else if (deliveryWindowEnabled && selectedWindow == null) {
            Utils.displayErrorMessage(getContext(), "Please select a window to continue", "Required Field");
        } else {
            fAddresses.saveAddress(selectedAddress);
            if (listener != null) {
                listener.onAddressAndWindowSelected(selectedAddress, selectedWindow);
            }
            order.setDeliveryWindows(windows);
            dismiss();
        }
    }

    /**
     * The window section starts hidden; the adapter wraps the windows field itself and reports
     * taps by position.
     */
    private void setupAdapter() {
        setWindowLayoutVisibility(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listWindow.setLayoutManager(layoutManager);
        listWindow.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));
        windowAdapter = new WLDeliveryWindowAdapter<>(windows, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectWindow(position);
            }
        });
        listWindow.setAdapter(windowAdapter);
    }

    /**
     * Keeps exactly one window flagged: positions at or beyond the size are ignored, otherwise
     * every flag is cleared before the chosen one is set. Example: with three windows, position 1
     * leaves only the second selected and position 3 changes nothing.
     */
    private void selectWindow(int position) {
        if (position < windows.size()) {
            selectedWindow = windows.get(position);
            for (OrderDeliveryWindow window : windows) {
                window.setSelected(false);
            }
            selectedWindow.setSelected(true);
            if (windowAdapter != null) windowAdapter.notifyDataSetChanged();
        }
    }

    private void selectAddress(AppAddress selectedAddress) {
        // The previous address is kept in tempSelectedAddress before the new one is stored; this
        // fragment is passed to the task as its Callback, so onShippingAddressSet continues the
        // flow.
        tempSelectedAddress = this.selectedAddress;
        this.selectedAddress = selectedAddress;
        new SetShippingAddressTask(getContext(), this, order).execute(selectedAddress);
    }

    @Override
    public void onResponseOrderSuccess(String json) {
        //nothing to do
    }

    @Override
    public void onShippingAddressSet() {
        // When setOrder found a preselected window and windows exist, the first call only reveals
        // them without contacting the server; the flag is then cleared, so later address changes
        // always validate.
        if (hasSelectedValue && !windows.isEmpty()) {
            hasSelectedValue = false;
            setWindowLayoutVisibility(true);
            setSaveButtonEnabled(true);
        } else {
            Utils.log("/// validate from onShippingAddressSet");
            validateAddress();
        }
    }

    @Override
    public void onResume() {
        // The dialog window is stretched to full screen each time the fragment resumes;
        // getAttributes returns WindowManager.LayoutParams, so the cast back holds.
        if (getDialog() != null && getDialog().getWindow() != null) {
            ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        }
        super.onResume();
        // A retry run interrupted by onPause restarts here from the first delay with a new
        // timeout, unless a request is already in flight.
        if (revalidatePaused) {
            revalidatePaused = false;
            if (!revalidatingAddress && !validatingAddress) {
                revalidateAddress();
            }
        }
    }

    @Override
    public void onPause() {
        // Stops the pending 30 s timeout, any scheduled retry and the loading dialog while the
        // fragment is paused.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        // Only an active retry run is marked paused; a single outstanding validation is not
        // cancelled.
        if (revalidatingAddress) {
            if (requestHandler != null) {
                requestHandler.removeCallbacksAndMessages(null);
            }
            revalidatingAddress = false;
            revalidatePaused = true;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResponseOrderValidation(ResponseWLOrder order) {
        processResponse(order);
    }

    @Override
    public void onResponseOrderValidationSuccess(ResponseWLOrder order) {
        processResponse(order);
    }

    public void setListener(LocalDeliveryListener listener) {
        this.listener = listener;
    }

    public void setForShipIt(boolean forShipIt) {
        this.forShipIt = forShipIt;
        deliveryWindowEnabled = !forShipIt;
    }

    public void setSelectedAddress(AppAddress shippingAddress) {
        selectedAddress = shippingAddress;
    }

    /**
     * Copies the order's windows into the shared list. If none is flagged, the first becomes
     * selected; otherwise the flags are re-derived from the order's deliveryWindowId.
     * previousFulfillmentMethod is recorded here, before onViewCreated changes the method.
     */
    public void setOrder(WLOrder order) {
        this.order = order;
        OrderPresenter.saveTemporaryOrder(order);
        windows.clear();
        List<OrderDeliveryWindow> orderWindows = order.getDeliveryWindows();
        if (orderWindows != null && !orderWindows.isEmpty()) {
            windows.addAll(orderWindows);
            hasSelectedValue = false;
            for (OrderDeliveryWindow window : windows) {
                if (window.isSelected()) {
                    hasSelectedValue = true;
                    break;
                }
            }
            if (!hasSelectedValue) {
                selectWindow(0);
            } else {
                setSelectedWindowFromId();
            }
        }
        previousFulfillmentMethod = order.getFulfillmentMethod();
    }

    /**
     * With a non-blank id, each window's flag becomes whether its id matches, so an unmatched id
     * leaves none selected; a blank id leaves the flags unchanged. Example: ids A, B, C with id B
     * select only B.
     */
    private void setSelectedWindowFromId() {
        if (!StringUtils.isBlank(order.getDeliveryWindowId())) {
            for (OrderDeliveryWindow orderDeliveryWindow : windows) {
                orderDeliveryWindow.setSelected(order.getDeliveryWindowId().equals(orderDeliveryWindow.getId()));
            }
        }
    }

    private void showProgress() {
        setWindowLayoutVisibility(true);
        // Flipper child 1 shows while loading; hideProgress switches to child 0 when windows exist
        // or to 3 when the list is empty, and showRefreshButton switches to child 2.
        flipperWindow.setDisplayedChild(1);
        // The dialog is shown only while attached and while the activity is not finishing;
        // otherwise any existing dialog is dismissed and dropped, so a fresh one is created next
        // time.
        if (isAdded() && (getActivity() == null || !getActivity().isFinishing())) {
            if (progressDialog == null) {
                progressDialog = IxverixAppDialog.show(getActivity(), "Loading...", true, false, this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideProgress() {
        Utils.log("/// hideProgress");
        flipperWindow.setDisplayedChild(windows.isEmpty() ? 3 : 0);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showRefreshButton() {
        flipperWindow.setDisplayedChild(2);
    }

    private void processResponse(ResponseWLOrder orderResponse) {
        Utils.log("/// entering processResponse");

        validatingAddress = false;

        // Ship-it is always allowed; for delivery the allowance is read from the held order, not
        // from the response.
        boolean optionAllowed = forShipIt || order.getDeliveryAllowed();
        hideProgress();
        if (!optionAllowed) {
            if (isAdded()) {
                Utils.displayErrorMessage(getContext(), MessageFormat.format(getString(R.string.alert_delivery_not_available_message), order.getDeliveryErrorMessage()), getString(R.string.alert_delivery_not_available_title));
            }
            setSaveButtonEnabled(false);
            setWindowLayoutVisibility(false);
        } else {
            // On success, the chosen address is marked valid and pushed back to the list so it
            // shows as selected.
            selectedAddress.setValid(true);
            setSaveButtonEnabled(true);
            setWindowLayoutVisibility(true);
            fAddresses.setSelectedAddress(selectedAddress);
            if (!deliveryWindowEnabled) {
                hideProgress();
            } else {
                // The response's windows replace the list in place; if the order names a window
                // id, the flags are matched to it.
                windows.clear();
                windows.addAll(orderResponse.getData().getDeliveryWindows());
                if (!StringUtils.isBlank(order.getDeliveryWindowId())) {
                    setSelectedWindowFromId();
                    windowAdapter.notifyDataSetChanged();
                }
                // Whenever windows come back, the window matched by id above is selected, or the
                // first one if none matched.
                if (!windows.isEmpty()) {
                    // index stays 0 unless the id is set and a window is flagged; for example,
                    // flags false, true, false give index 1.
                    int index = 0;
                    if (!StringUtils.isBlank(order.getDeliveryWindowId())) {
                        for (int i = 0; i < windows.size(); i++) {
                            if (windows.get(i).isSelected()) {
                                index = i;
                                break;
                            }
                        }
                    }
                    selectWindow(index);
                } else {
                    // No windows plus an incomplete estimate starts or continues polling, unless a
                    // run already timed out; returning here skips the timeout cancel below, so the
                    // run stays active.
                    if (!orderResponse.getData().getDeliveryEstimate().getComplete() && !doneRevalidateAddress) {
                        revalidateAddress();
                        return;
                    } else {
                        windowAdapter.notifyDataSetChanged();
                    }
                }
                // A response that ends polling cancels the 30 s timeout and closes the run.
                if (revalidatingAddress) {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    revalidatingAddress = false;
                }
                hideProgress();
            }
        }
    }

    /**
     * Schedules one more validation. The first call of a run sets the flag, resets the delay and
     * arms a single 30 s timeout, and every call posts the next request after delayTime. The delay
     * doubles when each request fires, so the gaps run 100, 200, 400 and 800 ms, then 1000 ms
     * each, because 1600 is capped.
     */
    private void revalidateAddress() {
        if (!doneRevalidateAddress) {
            if (!revalidatingAddress) {
                revalidatingAddress = true;
                delayTime = START_DELAY_TIME;
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On timeout the user sees a generic error, the pending retry is removed,
                        // and doneRevalidateAddress blocks further runs until another address is
                        // picked.
                        if (revalidatingAddress) {
                            if (isAdded()) {
                                Utils.displayErrorMessage(getContext(), R.string.common_error_msg, R.string.common_error_title);
                                hideProgress();
                            }
                            revalidatingAddress = false;
                            doneRevalidateAddress = true;
                            requestHandler.removeCallbacksAndMessages(null);
                        }
                    }
                }, REVALIDATE_TIMEOUT);
            }
            // Each call replaces the Handler field, so the timeout clears whichever handler is
            // current.
            requestHandler = new Handler();
            requestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (delayTime < MAX_DELAY_TIME) {
                        delayTime *= 2;
                    }
                    if (delayTime > MAX_DELAY_TIME) {
                        delayTime = MAX_DELAY_TIME;
                    }
                    if (isAdded()) {
                        Utils.log("/// validate from revalidate");
                        validateAddress();
                    }
                }
            }, delayTime);
        }
    }

    @Override
    public void setOrders(List<Order> orders) {
        //Nothing here
    }

    @Override
    public void onFailure(final String message) {
        // A failure shows the refresh control, whose click calls validateAddress again.
        validatingAddress = false;
        hideProgress();
        showRefreshButton();
        Utils.displayErrorMessage(getContext(), message, "");
    }

    @Override
    public void onResponsePurchasedWines() {

    }

    @Override
    public void onResponsePaymentToken() {

    }

    private void setSaveButtonEnabled(boolean enabled) {
        // Skipped when the fragment is detached and has no context.
        if (getContext() != null) {
            buttonSave.setEnabled(enabled);
        }
    }

    private void setWindowLayoutVisibility(boolean visible) {
        // The window section can be visible only in delivery mode, whatever the visible argument
        // says.
        layoutWindow.setVisibility((deliveryWindowEnabled && visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Must be set before the view is created; when false, the address list and its title are
     * hidden and the toolbar shows the delivery-window title.
     */
    public void setShowAddressList(boolean showAddressList) {
        this.showAddressList = showAddressList;
    }
}
