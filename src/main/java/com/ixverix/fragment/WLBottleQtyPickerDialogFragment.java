/*
 * Shows a dialog that cannot be cancelled, in which the user steps through a fixed array of
 * allowed quantities for one bottle and then adds that many to the cart. The four-argument
 * constructor finds the vintage, copies its price onto the bottle and loads the allowed
 * quantities, which fall back to a single 0. onCreateDialog wires the buttons around the shared
 * selectedIndex and selectedQuantity fields, which setDisplayQuantity keeps in step with the text
 * box. Confirming writes the cart entry, posts an AddToBagEvent, tells the listener the quantity
 * and shows a toast; cancelling tells the listener 0.
 */
package com.ixverix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.CartEntryDBUtils;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.event.AddToBagEvent;
import com.ixverix.interfaces.QuantityPickListener;
import com.ixverix.model.WLVintage;
import com.ixverix.presenter.CartEntryPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.views.CartView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WLBottleQtyPickerDialogFragment extends DialogFragment implements CartView, DialogInterface.OnDismissListener{
    public static final String DATA_KEY = "quantities";
    public static final String TAG = "quantity_picker";

    /**
     * Allowed quantities in display order; the increase and decrease buttons move through this
     * array by index.
     */
    private int[] quantities;
    private Bottle bottle;
    private WLVintage orderedVintage;
    private Context mContext;
    private EditText editQty;
    private CartEntryPresenter cartEntryPresenter;
    private int selectedQuantity;
    private int selectedIndex = 0;
    private boolean pickCanceled = false;
    private QuantityPickListener onQuantityPickListener;


    /**
     * For the fragment manager, which makes the picker again from this constructor when the screen
     * turns or the process is restored.
     */
    public WLBottleQtyPickerDialogFragment() {
    }

    /**
     * Order matters here: mContext and the bottle must be set before setOrderedVintage, which
     * reads both for its database lookup and for the price copy.
     */
    public WLBottleQtyPickerDialogFragment(Context context, Bottle bottle, WLVintage orderedVintage, QuantityPickListener onQuantityPickListener){
        mContext = context;
        setCancelable(false);
        setBottle(bottle);
        setOrderedVintage(orderedVintage);
        loadAllowedQuantities();
        this.onQuantityPickListener = onQuantityPickListener;
    }

    public void setBottleAndOrderedVintage(Bottle bottle, WLVintage orderedVintage) {
        setBottle(bottle);
        setOrderedVintage(orderedVintage);
    }

    public void setQuantities(int[] quantities) {
        this.quantities = quantities;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflates from mContext, which only the four-argument constructor sets.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.f_wl_dialog_bottle_qty_picker, null);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
            .setView(v)
            .create();

        alertDialog.setCancelable(false);

        ImageButton buttonIncrease = (ImageButton) v.findViewById(R.id.buttonIncreaseQty);
        ImageButton buttonDecrease = (ImageButton) v.findViewById(R.id.buttonDecreaseQty);
        Button buttonCancelPickQty = (Button) v.findViewById(R.id.buttonCancelPickQty);
        Button buttonPickThenAdd = (Button) v.findViewById(R.id.buttonPickThenAdd);

        editQty = (EditText) v.findViewById(R.id.editQty);
        cartEntryPresenter = new CartEntryPresenter(getContext(), this);

        // With no key listener and no focus, the box is display-only, so its value changes only
        // through the buttons.
        editQty.setKeyListener(null);
        editQty.setFocusable(false);

        buttonIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with quantities {1, 3, 6} and index 0, this gives index 1 and shows
                // 3. At index 2 the next index is 3, which fails the bound, so nothing changes.
                int newIndex = selectedIndex + 1;
                if (isValidIndex(newIndex) && newIndex < quantities.length) {
                    setDisplayQuantity(WLBottleQtyPickerDialogFragment.this.quantities[newIndex]);
                }

            }
        });

        buttonDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 gives -1, which fails the check, so the first quantity is the floor.
                int newIndex = selectedIndex - 1;
                if (isValidIndex(newIndex) && newIndex >= 0) {
                    setDisplayQuantity(WLBottleQtyPickerDialogFragment.this.quantities[newIndex]);
                }
            }
        });

        buttonCancelPickQty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCanceled = true;
                // A cancelled pick is reported as quantity 0.
                onQuantityPickListener.onQuantityPicked(0);
                dismiss();
            }
        });

        buttonPickThenAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCanceled = false;

                // Uses selectedQuantity, which always matches the number shown because both are
                // set together in setDisplayQuantity.
                CartEntry cartEntry = CartEntry.initWithBottle(bottle, selectedQuantity, getContext());
                IxverixAccount ixverixAccount = IxverixAccount.getInstance(getContext());
                if(ixverixAccount != null){
                    cartEntry.setFulfiller(IxverixAccount.getInstance(getContext()).getCurrentFulfiller());
                }

                // updating cart entry DB
                CartEntryDBUtils.updateOrInsertCartEntry(mContext, cartEntry, cartEntryPresenter);
                EventBus.getDefault().post(new AddToBagEvent(cartEntry, true));
                // pickCanceled was just set to false, so the listener receives selectedQuantity.
                onQuantityPickListener.onQuantityPicked(pickCanceled ? 0 : selectedQuantity);
                Toast.makeText(mContext, R.string.added_to_bag, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        // Must run after editQty is bound above, because setDisplayQuantity writes into it; it
        // shows the first allowed quantity at index 0.
        setInitialQuantity();
        return alertDialog;
    }

    private void setSelectedQuantity(int qty) {
        // A quantity that is not allowed stores 0 and index -1.
        this.selectedQuantity = isValidQuantity(qty) ? qty : 0;
        setSelectedIndex(getSelectedIndexOf(qty));
    }

    private void setDisplayQuantity(int qty){
        String stringQty = Integer.toString(qty);
        if (isValidQuantity(qty)){
            setSelectedQuantity(qty);
            editQty.setText(stringQty);
        }
    }

    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    private boolean isValidQuantity(int qty) {
        return getSelectedIndexOf(qty) > -1;
    }

    /**
     * Linear search that returns the first match, so with duplicates the earlier index wins;
     * returns -1 when qty is absent.
     */
    private int getSelectedIndexOf(int qty) {
        int index = -1;
        for (int i = 0; i < this.quantities.length; i++) {
            if (this.quantities[i] == qty) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void setInitialQuantity() {
        if(this.quantities == null || this.quantities.length == 0) return;
        setDisplayQuantity(this.quantities[0]);
    }

    private boolean isValidIndex(int index){
        return index >= 0 && index < this.quantities.length;
    }

    public void loadAllowedQuantities(){

        int[] dummyQty = {0};

        Utils.log("#qty on load " + orderedVintage.getQuantities());

        // A blank quantities string leaves the current array in place.
        if(!StringUtils.isBlank(orderedVintage.getQuantities())){
            setQuantities(orderedVintage.getQuantitiesArray());
        }

        // Falls back to {0}, so the picker always has at least one entry to show.
        if(quantities == null || quantities.length == 0){
            Utils.log("Qtys null should load manual");
            setQuantities(dummyQty);
        }

    }

    public void setBottle(Bottle bottle) {
        this.bottle = bottle;
    }

    @Override
    public void onResponseGetCartItems(List<CartEntry> cartEntry) {}

    @Override
    public void onResponseSuccess() {}

    @Override
    public void onResponseDeleteSuccess(CartEntry deleteCartEntry) {}

    /**
     * Called through the presenter created in onCreateDialog when the cart write fails; the error
     * is only logged.
     */
    @Override
    public void onFailure(String errorMessage) {
        try {
            Utils.log("[WLBottleQtyPicker#addToBag] error: " + errorMessage);
        } catch (Exception e) {
            Utils.log("exception : " + e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setOrderedVintage(WLVintage vintage) {
        // With no vintage given, looks it up by the bottle's wine and bottle ids, then builds one
        // from the bottle if the lookup also returns null.
        if (vintage == null) {
            this.orderedVintage = VintageDbUtils.getVintage(mContext, bottle.getWine_id(), bottle.getBottle_id(), null);
        } else {
            this.orderedVintage = vintage;
        }

        if (this.orderedVintage == null) {
            this.orderedVintage = WLVintage.initFromBottle(bottle);
        }
        // The bottle's retail price always takes the resolved vintage's price, and the allowed
        // quantities are reloaded from that vintage.
        bottle.setIxverix_retail_price(this.orderedVintage.getPrice());
        loadAllowedQuantities();
    }
}
