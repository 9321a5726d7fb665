/*
 * Feeds an expandable list of past orders. Each group is one key from the date list, and its
 * single child shows the Order that the map holds under that key. Group rows show the key
 * reformatted as a day, month and year date, add the order result while collapsed, and show an
 * arrow that follows the expansion state. Child rows show money fields converted from cent strings
 * to dollar text, the delivery name and address, and one generated text line per ordered item.
 * Both row kinds keep their subviews in holder objects stored as view tags, so recycled views skip
 * the lookups.
 */
package com.ixverix.adapter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverix.bean.Order;
import com.ixverix.bean.OrderItem;
import com.ixverix.fragment.PurchaseHistoryFragment;
import com.ixverix.tnb.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class PurchaseHistoryAdapter  extends BaseExpandableListAdapter {

	private LayoutInflater m_InfalInflater;
	private PurchaseHistoryFragment frag;

	/**
	 * Group keys in display order. Each string is also the lookup key into purchase_Collection,
	 * and getGroupView parses it as a yyyy-MM-ddTHH:mm:ss timestamp.
	 */
	private ArrayList<String> purchase_date_list;
	private Map<String, Order> purchase_Collection;
	private Typeface font;

	/**
	 * Fixed two-decimal pattern with US symbols, so 12.5 renders as 12.50 with a dot separator
	 * whatever the device locale is.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
	private Context mContext;


	/**
	 * The list and the map are kept by reference, not copied, so later changes to them show after
	 * the list view refreshes.
	 */
	public PurchaseHistoryAdapter(Context varM_Ctx, ArrayList<String> purchase_date_list_temp,
                                  Map<String, Order> purchasr_history_collection_temp,PurchaseHistoryFragment frag) {

		mContext = varM_Ctx;
		m_InfalInflater = (LayoutInflater) varM_Ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		purchase_Collection = purchasr_history_collection_temp;
		purchase_date_list = purchase_date_list_temp;

	}

	@Override
	public Object getChild(int m_Groupposition, int m_Childposition) {

		// Finds the Order by the group's key and ignores the child position, which fits the single
		// child per group that getChildrenCount reports.
		return purchase_Collection.get(purchase_date_list.get(m_Groupposition));
	}

	@Override
	public long getChildId(int m_Groupposition, int m_Childposition) {
		return m_Childposition;
	}

	@Override
	public View getChildView(int m_Groupposition, final int m_Childposition, boolean isLastChild,
                             View mConvertView, ViewGroup m_parentView) {


		Order orderBean = (Order) getChild(m_Groupposition, m_Childposition);
		final ViewHolder mHolder;
		// The cast requires the adapter's context to be an Activity; any other context throws
		// ClassCastException here.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		if (mConvertView == null)

		{

			mConvertView = inflater.inflate(R.layout.e_child_purchage_history_row, null);
			mHolder = new ViewHolder();

			mHolder.txt_bottle_name = (TextView) mConvertView.findViewById(R.id.txt_header);
			mHolder.txt_subtotale = (TextView) mConvertView.findViewById(R.id.txt_subtotale_value);
			mHolder.txt_shipping = (TextView) mConvertView.findViewById(R.id.txt_shipping_value);
			mHolder.txt_tax = (TextView) mConvertView.findViewById(R.id.txt_tax_value);
			mHolder.txt_promo_discount = (TextView) mConvertView.findViewById(R.id.txt_promo_discount_value);
			mHolder.txt_total = (TextView) mConvertView.findViewById(R.id.txt_total_value);
			mHolder.txt_name = (TextView) mConvertView.findViewById(R.id.txt_name_value);
			mHolder.txt_address = (TextView) mConvertView.findViewById(R.id.txt_address_value);
			mHolder.txt_city = (TextView) mConvertView.findViewById(R.id.txt_city_value);
			mHolder.txt_state = (TextView) mConvertView.findViewById(R.id.txt_state_value);
			mHolder.txt_zipcode = (TextView) mConvertView.findViewById(R.id.txt_zipcode_value);
			mHolder.m_header_container = (LinearLayout) mConvertView.findViewById(R.id.header_container);
			// The holder goes into the view's tag so a recycled row reuses its lookups in the else
			// branch.
			mConvertView.setTag(mHolder);

		} else
			mHolder = (ViewHolder) mConvertView.getTag();

		if (orderBean != null) {
			if (orderBean.getSub_total() != null) {
				// Money fields hold whole cents: a sub_total of "1250" becomes 12.5f in getDoller
				// and is shown as "$12.50".
				String subTotal = "$" + decimalFormat.format(getDoller(orderBean.getSub_total()));
				mHolder.txt_subtotale.setText(subTotal);
			}

			if (orderBean.getShipping() != null) {
				String shipping = "$" + decimalFormat.format(getDoller(orderBean.getShipping()));
				mHolder.txt_shipping.setText(shipping);
			}

			if (orderBean.getTax() != null) {
				String tax = "$" + decimalFormat.format(getDoller(orderBean.getTax()));
				mHolder.txt_tax.setText(tax);
			}

			// Whether the discount row shows depends on the promo code being present, not on the
			// discount value. Without a code the text is cleared so a recycled row shows no
			// earlier discount.
			if (orderBean.getPromo_code() != null) {
				String promoDiscount = "$" + decimalFormat.format(getDoller(orderBean.getDiscount()));
				mHolder.txt_promo_discount.setText(promoDiscount);
			} else {
				mHolder.txt_promo_discount.setText("");
			}

			if (orderBean.getTotal() != null) {
				String total = "$" + decimalFormat.format(getDoller(orderBean.getTotal()));
				mHolder.txt_total.setText(total);
			}

			if (orderBean.getName() != null) {
				mHolder.txt_name.setText(orderBean.getName());
			}

			// The address shows only when both street lines are non-null, and the two are joined
			// directly with nothing between them.
			if (orderBean.getStreet1() != null && orderBean.getStreet2() != null) {
				String address = orderBean.getStreet1() + orderBean.getStreet2();
				mHolder.txt_address.setText(address);
			} else {
				mHolder.txt_address.setText("");
			}

			if (orderBean.getCity() != null) {
				mHolder.txt_city.setText(orderBean.getCity());
			}

			if (orderBean.getState() != null) {
				mHolder.txt_state.setText(orderBean.getState());
			} else {
				mHolder.txt_state.setText("");
			}

			if (orderBean.getZip() != null) {
				mHolder.txt_zipcode.setText(orderBean.getZip());
			}

			// Recycled child views keep the item lines added in an earlier bind, so these are
			// removed before the current order's items are added.
			mHolder.m_header_container.removeAllViews();
			ArrayList<OrderItem> orderItemList = orderBean.getOrderItems();
			for (int index = 0; index < orderItemList.size(); index++) {
				Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
				TextView textview = new TextView(mContext);
				ActionBar.LayoutParams linLayoutParam = new ActionBar.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Margins are in pixels: 5 on the left and top, none on the right and bottom.
				linLayoutParam.setMargins(5, 5, 0, 0);
				textview.setSingleLine(true);
				textview.setEllipsize(TextUtils.TruncateAt.END);
				textview.setTypeface(typeFace);
				// The single-argument setTextSize uses scaled pixels, so this follows the user's
				// font-size setting.
				textview.setTextSize(16);

				textview.setLayoutParams(linLayoutParam);
				OrderItem orderItem = orderItemList.get(index);

				// Quantity 2 with bottle name X gives "2 btl  X", with two spaces before the name.
				String bottleText = (orderItem.getQuantity() + " btl " + " " + orderItem.getBottle_name());
				textview.setText(bottleText);
				mHolder.m_header_container.addView(textview);
			}

		}

		return mConvertView;

	}

	/**
	 * Converts a whole-cent string to dollars, so "1999" becomes 19.99f. Null, empty text or any
	 * string containing "null" gives 0. Other non-integer text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private float getDoller(String centValue) {
		float doller = 0.0f;
		if (centValue != null && !centValue.contains("null") && !centValue.equals("")) {
			int value = Integer.parseInt(centValue);
			doller = value / 100.0f;
		}
		return doller;
	}

	@Override
	public int getChildrenCount(int m_Groupposition) {
		// Each date key has exactly one child row, and that row holds the whole order.
		return 1;
	}

	@Override
	public Object getGroup(int m_Groupposition) {
		return purchase_date_list.get(m_Groupposition);
	}

	@Override
	public int getGroupCount() {

		return purchase_date_list.size();
	}

	@Override
	public long getGroupId(int m_Groupposition) {

		return m_Groupposition;
	}

	@Override
	public View getGroupView(int m_Groupposition, boolean isExpanded, View m_ConvertView, ViewGroup parent) {

		String mKey = (String) getGroup(m_Groupposition);

		// The group's order is fetched only to add its result text to the collapsed header.
		Order orderBean = (Order) getChild(m_Groupposition, 0);


		Parent_ViewHolder m_Parent_ViewHolder;

		if (m_ConvertView == null) {

			m_ConvertView = m_InfalInflater.inflate(R.layout.e_parent_purchagehistory_row, null);
			m_Parent_ViewHolder = new Parent_ViewHolder();
			m_Parent_ViewHolder.textDate = (TextView) m_ConvertView.findViewById(R.id.txt_header);
			m_Parent_ViewHolder.expansArraow = (ImageView) m_ConvertView.findViewById(R.id.down_arrow);
			m_ConvertView.setTag(m_Parent_ViewHolder);

		} else
			m_Parent_ViewHolder = (Parent_ViewHolder) m_ConvertView.getTag();

		if (isExpanded) {

			m_Parent_ViewHolder.expansArraow.setImageResource(R.drawable.up_arrow);
		} else
			m_Parent_ViewHolder.expansArraow.setImageResource(R.drawable.down_arrow);

		// Keys are parsed with this pattern in the US locale and then shown as day, full month
		// name and four-digit year.
		String inputPattern = "yyyy'-'MM'-'dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(inputPattern, Locale.US);
		String date = "";
		String result = orderBean.getResult();
		// Expanded headers show only the date, and collapsed ones add a dash and the result. If
		// parsing fails the date stays empty, so a collapsed header shows "-" followed by the
		// result.
		if (isExpanded) {
			try {
				date = DateFormat.format("dd MMMM yyyy", sdf.parse(mKey)).toString();
				m_Parent_ViewHolder.textDate.setText(date);
			} catch (ParseException e) {
				e.printStackTrace();
				m_Parent_ViewHolder.textDate.setText(date);
			}

		} else {
			try {
				date = DateFormat.format("dd MMMM yyyy", sdf.parse(mKey)).toString();
				m_Parent_ViewHolder.textDate.setText(date + "-" + result);
			} catch (ParseException e) {
				e.printStackTrace();
				m_Parent_ViewHolder.textDate.setText(date + "-" + result);
			}
		}

		return m_ConvertView;
	}

	@Override
	public boolean hasStableIds() {

		// Ids are plain positions, so they are not reported as stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Caches the group row's date text and arrow image, found once when the row is inflated.
	 */
	public static class Parent_ViewHolder {
		public TextView textDate;

		public ImageView expansArraow;

	}

	/**
	 * Caches the child row's subviews, found once when the row is inflated and reused through the
	 * view tag.
	 */
	public static class ViewHolder {

		public TextView txt_bottle_name;
		public TextView txt_subtotale;
		public TextView txt_shipping;
		public TextView txt_tax;
		public TextView txt_promo_discount;
		public TextView txt_total;
		public TextView txt_name;
		public TextView txt_address;
		public TextView txt_city;
		public TextView txt_state;
		public TextView txt_zipcode;
		public LinearLayout m_header_container;

	}

}
