/*
 * Shows the receipt once checkout has finished. onActivityCreated reads the cart and parses the
 * "order" JSON extra, saving it to the local order store. It builds a totals footer from intent
 * extras, lists the cart items, empties the stored cart and shows a success dialog. The cart is
 * read into cartItems before removeAllCartItems runs, and both the adapter and the Facebook
 * sharing loop use that list. The close button finishes with RESULT_OK.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.activity.ReceiptActivity;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.Order;
import com.ixverix.database.OrderDBUtils;
import com.ixverix.parsing.ParsingData;
import com.ixverix.social.SocialSharingMessages;
import com.ixverix.tnb.R;
import com.ixverix.utilities.CartAPI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class ReceiptFragment extends BaseFragment {

	private ListView mReceiptList;

	/**
	 * US symbols and the "#0.00" pattern always give a "." separator, two decimals and no
	 * grouping, e.g. 1234.5 becomes "1234.50".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.00",
			new DecimalFormatSymbols(Locale.US));

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_receipt, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Activity mActivity = getActivity();

        if (IxverixAccount.getInstance(mActivity) != null && IxverixAccount.getInstance(mActivity).getCurrentUser() != null && IxverixAccount.getInstance(mActivity).getCurrentUser().get_id() != null ){

        }

		ArrayList<String> headings = new ArrayList<>();
		headings.add("Wines Purchased");
		mReceiptList = (ListView) getView().findViewById(R.id.f_receipt_listview);

		CartAPI cartApi = new CartAPI(getActivity());
		ArrayList<CartItem> cartItems = cartApi.getWineCart();
		for (CartItem cartItem : cartItems  ) {
			SocialSharingMessages.shareMessageForBottle(cartItem.getBottle());

		}
		String json = getActivity().getIntent().getStringExtra("order");
		ParsingData parser = new ParsingData();
		try {
			// Any of the caught exceptions skips saving the order, but the receipt, cart clearing
			// and dialog still follow.
			Order order = parser.orderParser(json);

            try {
                // The total must parse as a whole number; a total like "12.50" throws
                // NumberFormatException, which this inner catch absorbs so the order is still
                // saved.
                setLocalyticsCustomerLifetimeValueTracking(Long.parseLong(order.getTotal()));
            } catch (Exception e){
                e.printStackTrace();
            }
            ArrayList<Order> orders = new ArrayList<>();
			orders.add(order);
			OrderDBUtils.saveOrders(getActivity(), orders);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// The footer is added before setAdapter, which ListView required before API 19.
		initListViewheader();
		CustumAdapter adapter = new CustumAdapter(cartItems);

		mReceiptList.setAdapter(adapter);
		new CartAPI(getActivity()).removeAllCartItems();
		openAlertDialog(getActivity(), "Transaction Successful",
				"Your order has been completed.");
		getView().findViewById(R.id.f_receipt_close_button)
		.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});

		// Requires the host activity to be a ReceiptActivity, or the cast throws
		// ClassCastException.
		for (CartItem cartItem : cartItems  ) {
			((ReceiptActivity)getActivity()).shareToFacebook(cartItem.getBottle());
		}

	}

	private void openAlertDialog(Context ctx, String title, String msg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

		alertDialogBuilder.setMessage(msg);

		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Back dismisses the dialog and is consumed; other keys return false and get default
		// handling.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consume=false;
				if(keyCode== KeyEvent.KEYCODE_BACK)
				{
					consume=true;
					dialog.dismiss();
				}
				return consume;
			}
		});

		alertDialogBuilder.show();

	}



	private class CustumAdapter extends BaseAdapter {
		private ArrayList<CartItem> cartItems;
		public CustumAdapter(ArrayList<CartItem> cartItems) {
			this.cartItems = cartItems;
		}
		@Override
		public int getCount() {
			return cartItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only refilled; a row is inflated only when none is
			// given.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(R.layout.e_wine_cart_row, null);
			}
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.e_wine_cart_bottle_imageview);
			 TextView qty = (TextView) convertView
					.findViewById(R.id.e_wine_cart_bottle_quantity_textview);
			 TextView headerText = (TextView) convertView
					.findViewById(R.id.e_wine_cart_header_textview);
			 TextView priceText = (TextView) convertView
						.findViewById(R.id.e_wine_cart_bottle_price_text);


			CartItem item = cartItems.get(position);
			qty.setText(item.getQuantity()+"");
			// Cents to dollars, e.g. 2599 cents gives 25.99, shown as "$25.99".
			float price = item.getTotalPriceInCents(getActivity())/100.0f;
			priceText.setText("$"+decimalFormat.format(price));
			headerText.setText(item.getDisplayName());
			Glide.with(getContext()).load(item.getBottle().getLabel())
					.placeholder(R.drawable.default_wine_image).into(iv);
			return convertView;
		}
	}

	private void initListViewheader() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.e_order_details, null);
		LinearLayout promoLayout = (LinearLayout) view.findViewById(R.id.promo_layout);
		TextView shippingTV = (TextView) view.findViewById(R.id.e_order_details_shipping_textview);
		TextView discountTV = (TextView) view.findViewById(R.id.e_order_details_promo_discount_textview);
		TextView subTotalTV = (TextView) view.findViewById(R.id.e_order_details_subtotal_textview);
		TextView totalTV = (TextView) view.findViewById(R.id.e_order_details_total_textview);
		TextView taxTV = (TextView) view.findViewById(R.id.e_order_details_tax_textview);
		shippingTV.setText(getActivity().getIntent().getStringExtra("shipping"));
		String discount = getActivity().getIntent().getStringExtra("discount");
		// Preset to 1 so a non-empty discount that fails to parse still shows the promo row.
		// "-$5.00" becomes "5.00", then 5.0, and is shown; "$0.00" parses to 0 and hides it. With
		// no "$", indexOf gives -1 and substring(0) keeps the whole string.
		float discountAmount = 0;
		if(discount!=null&&discount.length()>0){
			discountAmount = 1;
			try{
			discount = discount.substring(discount.indexOf("$")+1);
			discountAmount = Float.parseFloat(discount);
			}catch(Exception e){}
		}
		if(discountAmount>0)
			promoLayout.setVisibility(View.VISIBLE);
		else
			promoLayout.setVisibility(View.GONE);
		// Shows the discount with everything up to and including "$" stripped, or null when the
		// extra is absent.
		discountTV.setText(discount);
		subTotalTV.setText(getActivity().getIntent().getStringExtra("subtotal"));
		totalTV.setText(getActivity().getIntent().getStringExtra("total"));
		taxTV.setText(getActivity().getIntent().getStringExtra("tax"));
		mReceiptList.addFooterView(view);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}



	/**
	 * Builds the "Customer Lifetime Value" attribute; nothing is sent.
	 * @param customerValueIncrease order total
	 */
	private void setLocalyticsCustomerLifetimeValueTracking(long customerValueIncrease){
		Map<String, String> values = new HashMap<String, String>();
		values.put("Customer Lifetime Value", "Payments");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
