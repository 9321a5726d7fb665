/*
 * Shows a list of venues with a fixed "add custom location" row at index 0, and returns the user's
 * choice to the calling screen. The caller's list is shown directly, and a copy taken at
 * construction is the source that filter rebuilds it from. Tapping a venue row puts its name in
 * the activity result and finishes the activity. Tapping row 0 starts CustomLocationActivity
 * through the fragment, so that result goes to the fragment.
 */
package com.ixverix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixverix.activity.CustomLocationActivity;
import com.ixverix.bean.Venues;
import com.ixverix.fragment.AddLocationFragment;
import com.ixverix.tnb.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class AddLocationAdapter extends BaseAdapter {
    /**
     * venueList is the caller's own list, which filter clears and refills; tempvenueList is a copy
     * of its entries taken once in the constructor, so it never picks up later outside changes.
     */
    private ArrayList<Venues> venueList, tempvenueList;
    private Activity context;
    private LayoutInflater inflater;
    private AddLocationFragment addLocFrag;

    public AddLocationAdapter(Activity context, ArrayList<Venues> venueList, AddLocationFragment addLocFrag) {
        this.context = context;
        this.venueList = venueList;
        this.tempvenueList = new ArrayList<>();
        // Copies the references, not the Venues objects, so edits to a venue are seen in both
        // lists.
        tempvenueList.addAll(venueList);
        this.addLocFrag = addLocFrag;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return venueList.size();
    }

    @Override
    public Venues getItem(int position) {

        return venueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View mConvertView, ViewGroup root) {
        // Rows are recycled: a reused view already has its ViewHolder in its tag, so findViewById
        // runs only when a row is first inflated.
        ViewHolder viewHolder;
        final Venues venue = getItem(position);
        if (mConvertView == null) {
            viewHolder = new ViewHolder();
            mConvertView = inflater.inflate(R.layout.e_addlocation_row, null);
            viewHolder.title = (TextView) mConvertView
                    .findViewById(R.id.text_location_name);
            viewHolder.dec = (TextView) mConvertView
                    .findViewById(R.id.text_add_desc);
            viewHolder.distance = (TextView) mConvertView
                    .findViewById(R.id.text_distance);
            viewHolder.add_custom = (TextView) mConvertView
                    .findViewById(R.id.add_custom_location);
            viewHolder.imgLocation = (ImageView) mConvertView
                    .findViewById(R.id.img_loc);

            mConvertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) mConvertView.getTag();
        }

        // Index 0 is always the custom-location row, whatever venue sits there; every other
        // non-null venue gets the hotel icon and its text views shown again, because a recycled
        // view may come from row 0 where they were hidden.
        if (venue != null && position != 0) {
            viewHolder.add_custom.setVisibility(View.GONE);
            viewHolder.imgLocation.setBackgroundResource(R.drawable.hotel);
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.dec.setVisibility(View.VISIBLE);
            viewHolder.distance.setVisibility(View.VISIBLE);
            String venue_name = venue.getName();
            viewHolder.title.setText(venue_name);
            viewHolder.dec.setText(venue.getAddress());
            String str_dis = venue.getDistance();
            // The distance string is parsed as meters and divided by 1609.34 to give miles; for
            // example "3218.68" gives 2.0. A non-numeric string makes parseFloat throw
            // NumberFormatException.
            float dic = 0;
            if (str_dis != null && !str_dis.equals("")) {
                dic = Float.parseFloat(str_dis) / 1609.34f;
            }
            // A zero result, from a missing, empty or "0" distance, shows a blank field rather
            // than "0". Locale.US makes the decimal separator a dot, and "##.##" keeps at most two
            // decimals and drops trailing zeros, so 2.0 formats as "2" and 1.456 as "1.46".
            if (dic != 0) {
                viewHolder.distance.setText(context.getResources().getString(R.string.distance, new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US)).format(dic)));
            } else {
                viewHolder.distance.setText("");
            }
        } else if (position == 0) {
            viewHolder.add_custom.setVisibility(View.VISIBLE);
            viewHolder.imgLocation.setBackgroundResource(R.drawable.location);
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.dec.setVisibility(View.GONE);
            viewHolder.distance.setVisibility(View.GONE);

        }

        // A new listener is set on every bind, so a recycled view always holds the position and
        // venue of its current row.
        mConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != 0) {
                    Bundle bundle = new Bundle();
                    String name = venue.getName();
                    // The caller reads the chosen venue name from the result under the key
                    // "loc_name".
                    bundle.putString("loc_name", name);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    context.setResult(Activity.RESULT_OK, intent);
                    context.finish();
                } else if (position == 0) {

                    Intent intent = new Intent(context,
                            CustomLocationActivity.class);
                    // The request goes through the fragment, not the activity, so the fragment's
                    // onActivityResult receives request code 201.
                    addLocFrag.startActivityForResult(intent,
                            201);
                }
            }
        });
        return mConvertView;
    }

    /**
     * Case-insensitive substring match on the venue name, using the default locale. The entry at
     * index 0 is always kept first, so the custom row stays in place after filtering.
     * A query of only spaces trims to "" for matching, which every name contains, so all
     * venues with a non-null name are kept.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        venueList.clear();
        if (charText.length() == 0) {
            venueList.addAll(tempvenueList);
        } else {
            if (!tempvenueList.isEmpty()) {
                venueList.add(tempvenueList.get(0));
            }
            // The loop starts at 1 because index 0 was already copied above, so the custom row is
            // never tested against the query.
            for (int i = 1; i < tempvenueList.size(); i++) {
                Venues myVenues = tempvenueList.get(i);
                if (myVenues != null && myVenues.getName() != null && myVenues.getName().toLowerCase(Locale.getDefault())
                        .contains(charText.trim().toLowerCase(Locale.getDefault()))) {
                    venueList.add(myVenues);
                }
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView title, dec, distance, add_custom;
        public ImageView imgLocation;
    }
}
