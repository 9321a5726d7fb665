/*
 * Lists shopping-bag entries. Each row shows the wine's label image, name, availability message,
 * unit and line prices, an optional struck-out earlier price, and a quantity spinner. The
 * spinner's first entry is a remove option. Picking it, or tapping the remove icon, asks for
 * confirmation and then hands the entry to the owning fragment for deletion. Picking a number sets
 * the entry's quantity and asks the fragment to update it, and both spinner actions first check
 * connectivity. setWineCart replaces the list and uses DiffUtil, matching entries by uuid, so only
 * changed rows are notified.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.CartEntry;
import com.ixverix.fragment.WLBagFragment;
import com.ixverix.model.WLVintage;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CurrencyUtils;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class WLBagItemAdapter extends RecyclerView.Adapter<WLBagItemAdapter.ItemViewHolder> {

    private Context context;
    private List<CartEntry> wineCart;
    private WLBagFragment fragment;

    public WLBagItemAdapter(Context context, List<CartEntry> wineCart, WLBagFragment fragment) {
        this.context = context;
        this.wineCart = wineCart;
        this.fragment = fragment;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_bag_item_new, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        holder.bind(context, wineCart.get(position), fragment);
    }

    @Override
    public int getItemCount() {
        return wineCart.size();
    }

    /**
     * Diffs the current list against the new one, dispatches the resulting insert, remove, move
     * and change notifications to this adapter, and then keeps the new list.
     */
    public void setWineCart(List<CartEntry> cartEntries) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CartEntriesCallback(this.wineCart, cartEntries));
        diffResult.dispatchUpdatesTo(this);
        this.wineCart = cartEntries;
    }

    public interface OnItemClickListener {
        void onItemClick(CartEntry cartEntry);
    }

    /**
     * Finds the spinner index that holds the given quantity. The search starts at 1 because index
     * 0 is the remove label, which is not a number. It returns 0 when the quantity is absent, and
     * callers read 0 as not found. For example, ["Remove from cart","1","2","6"] with 6 gives 3.
     */
    private static int getIndexOfQuantityArray(int qtt, List<String> array) {
        for (int i = 1; i < array.size(); i++) {
            if (Integer.valueOf(array.get(i)) == qtt) return i;
        }
        return 0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageItem, imageItemRemove;
        TextView textTitle, textPrice, textSingleUnitPrice, textSingleUnitPriceStrikeout, textVintage, textAvailability;
        SpinnerShowFirstItem spinnerQuantity;
        /**
         * Index of the quantity last applied. Selections equal to it are ignored, so a
         * setSelection back to it does not start another update.
         */
        int oldIndexQtt = -1;

        ItemViewHolder(View v) {
            super(v);
            imageItem = (ImageView) v.findViewById(R.id.imageItem);
            imageItemRemove = (ImageView) v.findViewById(R.id.imageItemRemove);
            textTitle = (TextView) v.findViewById(R.id.textTitle);
            textPrice = (TextView) v.findViewById(R.id.textPrice);
            textSingleUnitPrice = (TextView) v.findViewById(R.id.textSingleUnitPrice);
            textSingleUnitPriceStrikeout = (TextView) v.findViewById(R.id.textSingleUnitPriceStrikeout);
            textVintage = (TextView) v.findViewById(R.id.textVintage);
            textAvailability = (TextView) v.findViewById(R.id.textAvailable);
            spinnerQuantity = (SpinnerShowFirstItem) v.findViewById(R.id.spinnerQuantityBag);
        }

        void bind(final Context context, final CartEntry cartItem, final WLBagFragment fragment) {
            // Loads the label image with a placeholder and no fade, so a recycled row does not
            // animate the image swap.
            Glide.with(context).load(cartItem.getWine_label()).dontAnimate().placeholder(R.drawable.default_wine_image).into(imageItem);

            // A blank error message means the entry is available, shown in black. Otherwise the
            // message is shown in the accent color.
            if (StringUtils.isBlank(cartItem.getError_message())) {
                textAvailability.setText(R.string.label_available);
                textAvailability.setTextColor(ContextCompat.getColor(context, R.color.black));
            } else {
                textAvailability.setText(cartItem.getError_message());
                textAvailability.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }

            List<String> allowedQuantities = cartItem.getAllowed_quantities();

            if (allowedQuantities == null)
                allowedQuantities = new ArrayList<>();

            // The remove icon shows only for invalid entries or entries with no allowed
            // quantities. Valid entries are removed through the spinner's first item instead.
            boolean hasBottle = cartItem.getIsValid() && allowedQuantities.size() > 0;
            imageItemRemove.setVisibility(hasBottle ? View.GONE : View.VISIBLE);
            imageItemRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context).setTitle(R.string.title_remove_item).setMessage(R.string.confirm_to_remove_item)
                            .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Utils.log("delete cart entry");
                            fragment.deleteCartEntry(cartItem);
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();
                }
            });
            textTitle.setText(cartItem.getWine_name());
            // Prices are in cents: 2599 gives 25.99 per bottle, and with quantity 3 the line price
            // is 77.97.
            double singleUnitPrice = (double) cartItem.getPrice_per_bottle_int() / 100;
            double price = singleUnitPrice * cartItem.getQuantity();
            textPrice.setText(CurrencyUtils.toCurrency(price));
            textSingleUnitPrice.setText(CurrencyUtils.toCurrency(singleUnitPrice));

            WLVintage vintage = cartItem.getWlVintage(context);
            if (vintage != null) {
                textVintage.setVisibility(View.VISIBLE);
                textVintage.setText(vintage.getBottleName());
            } else
                textVintage.setVisibility(View.GONE);

            String prevPrice = "";
            // A previous price of 0 leaves the strikeout empty. Otherwise cents are divided to
            // dollars and printed with String.valueOf, so 3000 shows as "30.0".
            double previousPrice = cartItem.getPrevious_price_double();
            if (previousPrice != 0) {
                prevPrice = String.valueOf(previousPrice / 100);
            }

            textSingleUnitPriceStrikeout.setText(prevPrice);
            // The strike-through flag is ORed in so the view's other paint flags stay set.
            textSingleUnitPriceStrikeout.setPaintFlags(textSingleUnitPriceStrikeout.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // The insertion changes the list that the entry returned. The check stops a second
            // remove label from being added when the same entry is bound again.
            if (allowedQuantities.isEmpty() || !allowedQuantities.get(0).equals("Remove from cart")) {
                allowedQuantities.add(0, "Remove from cart");
            }

            final List<String> entryQuantities = allowedQuantities;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.wl_simple_spinner_item, entryQuantities) {
                @Override
                public @NonNull
                View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // Removes only the left padding of the closed spinner view; the dropdown rows
                    // keep their layout's padding.
                    if (position < entryQuantities.size()) {
                        // Drop the left padding of the spinner item
                        view.setPadding(0, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    }

                    return view;
                }
            };
            adapter.setDropDownViewResource(com.facebook.R.layout.support_simple_spinner_dropdown_item);
            spinnerQuantity.setAdapter(adapter);
            // When the current quantity is not among the allowed values, it is appended so the
            // spinner can still show it. For example, quantity 5 with [remove,1,2,3] appends "5"
            // at index 4.
            oldIndexQtt = getIndexOfQuantityArray(cartItem.getQuantity(), entryQuantities);
            if (oldIndexQtt == 0) {
                entryQuantities.add(String.valueOf(cartItem.getQuantity()));
                oldIndexQtt = getIndexOfQuantityArray(cartItem.getQuantity(), entryQuantities);
            }
            spinnerQuantity.setSelection(oldIndexQtt);
            spinnerQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Skips the initial setSelection and the resets made after a cancel or an
                    // offline attempt, because each of these selects oldIndexQtt.
                    if (oldIndexQtt != i) {
                        Utils.log("selected pos = " + i);
                        // Index 0 is the remove label. Cancelling, or confirming while offline,
                        // puts the spinner back on the applied quantity.
                        if (i == 0) {
                            new AlertDialog.Builder(context).setTitle(R.string.title_remove_item).setMessage(R.string.confirm_to_remove_item)
                                    .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Utils.checkInternet(context)) {
                                        Utils.log("delete cart entry");
                                        fragment.deleteCartEntry(cartItem);
                                    } else {
                                        spinnerQuantity.setSelection(oldIndexQtt);
                                        fragment.onFailure(context.getString(R.string.error_connection));
                                    }
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    spinnerQuantity.setSelection(oldIndexQtt);
                                }
                            }).show();
                        } else {
                            if (Utils.checkInternet(context)) {
                                Utils.log("update cart entry");
                                // The entry is changed in place before the fragment is asked to
                                // update it, and the new index is recorded only once the update
                                // has been sent.
                                cartItem.setQuantity(Integer.valueOf(entryQuantities.get(i)));
                                fragment.updateCartEntry(cartItem);
                                oldIndexQtt = i;
                            } else {
                                // Offline, the spinner goes back to the previous quantity and the
                                // fragment shows a connection error.
                                spinnerQuantity.setSelection(oldIndexQtt);
                                fragment.onFailure(context.getString(R.string.error_connection));
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }

    /**
     * Tells DiffUtil how to match old and new cart entries and when a matched row needs rebinding.
     */
    class CartEntriesCallback extends DiffUtil.Callback {

        private List<CartEntry> oldList;
        private List<CartEntry> newList;

        CartEntriesCallback(List<CartEntry> oldList, List<CartEntry> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Entries are the same item when their uuid matches, even if quantity or price
            // changed.
            return oldList.get(oldItemPosition).getUuid().equals(newList.get(newItemPosition).getUuid());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            CartEntry oldData = oldList.get(oldItemPosition);
            CartEntry newData = newList.get(newItemPosition);
            // Cheap numeric fields are compared first. A null string or list on the old entry
            // counts as changed, and a null on the new entry also fails the equals checks, so the
            // row is rebound.
            boolean isDataSame = (oldData.getIsValid() == newData.getIsValid())
                    && (oldData.getPrice_per_bottle_int() == newData.getPrice_per_bottle_int())
                    && (oldData.getQuantity() == newData.getQuantity());
            if (isDataSame) {
                if (oldData.getWine_label() == null || oldData.getError_message() == null || oldData.getWine_name() == null || oldData.getAllowed_quantities() == null)
                    return false;
                isDataSame = (oldData.getWine_label().equalsIgnoreCase(newData.getWine_label()))
                        && (oldData.getError_message().equals(newData.getError_message()))
                        && (oldData.getWine_name().equals(newData.getWine_name()))
                        && (oldData.getAllowed_quantities().equals(newData.getAllowed_quantities()));
            }
            return isDataSame;
        }

    }

    /**
     * Spinner that reports position 0 while its dropdown is opening and the real selection at all
     * other times.
     */
    private static class SpinnerShowFirstItem extends AppCompatSpinner {

        // Set true to allow dropdown popup returns real item
        private boolean mToggleFlag = true;

        public SpinnerShowFirstItem(final Context context) {
            super(context);
        }

        public SpinnerShowFirstItem(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public SpinnerShowFirstItem(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        // Reports the first item as selected while the flag is off
        @Override
        public int getSelectedItemPosition() {
            return !mToggleFlag ? 0 : super.getSelectedItemPosition();
        }

        // Opens the dropdown with the flag off so it is positioned at the first item
        @Override
        public boolean performClick() {
            mToggleFlag = false;
            boolean result = super.performClick();
            mToggleFlag = true;
            return result;
        }

    }
}
