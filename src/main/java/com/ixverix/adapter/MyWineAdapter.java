/*
 * Shows the user's bottles in a list and filters them by wine name. The caller's list is displayed
 * directly, while arraylist holds a copy that filter rebuilds it from. setList replaces both the
 * list and the copy. Tapping a row opens BottleDetailsActivity with the bottle and its position,
 * and also tells the grid fragment which row was chosen.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.activity.BottleDetailsActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.fragment.MyWineGridFragment;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyWineAdapter extends BaseAdapter {
    private List<Bottle> mywinelist;
    private Context mContext;
    private LayoutInflater mlayoutinflator;
    /**
     * The full set of bottles that filter matches against; it is filled only by the constructor
     * and setList.
     */
    private List<Bottle> arraylist;
    private MyWineGridFragment frag;

    public MyWineAdapter(List<Bottle> mywinelist, Context mcontext, MyWineGridFragment frag) {
        super();
        this.mContext = mcontext;
        this.mywinelist = mywinelist;

        this.mlayoutinflator = (LayoutInflater) mcontext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arraylist = new ArrayList<>();
        arraylist.addAll(mywinelist);

        this.frag = frag;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than throwing.
        return mywinelist != null ? mywinelist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a Bottle; the rows read their bottles straight from
        // mywinelist.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View mConvertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (mConvertView == null) {
            mConvertView = mlayoutinflator.inflate(R.layout.e_wine_list_row,
                    null);
            mViewHolder = new ViewHolder();

            mViewHolder.txttitle = (TextView) mConvertView
                    .findViewById(R.id.e_wine_list_row_text1);

            mViewHolder.txtlocation = (TextView) mConvertView
                    .findViewById(R.id.e_wine_list_row_locationtext);

            mViewHolder.txtprice = (TextView) mConvertView
                    .findViewById(R.id.e_wine_list_row_price);
            mViewHolder.txtratingbar = (TextView) mConvertView
                    .findViewById(R.id.e_wine_list_row_ratingbar_text);

            mViewHolder.txttime = (TextView) mConvertView
                    .findViewById(R.id.e_wine_list_row_time_text);

            mViewHolder.imgWine = (ImageView) mConvertView
                    .findViewById(R.id.e_wine_list_row_imageview);

            mViewHolder.mRatingBar = (RatingBar) mConvertView
                    .findViewById(R.id.e_wine_list_row_ratingbar);

            mConvertView.setTag(mViewHolder);

        } else {
            mViewHolder = (ViewHolder) mConvertView.getTag();
        }
        // The price view is also passed to setBottleTextData below, which may change its text
        // again.
        mViewHolder.txtprice.setText(mywinelist.get(position).getDisplayPrice());

        Utils.setBottleTextData(mContext, mywinelist.get(position), mViewHolder.txttitle, mViewHolder.txtlocation, mViewHolder.txtprice, mViewHolder.txttime, false);
        Utils.setBottleRating(mywinelist.get(position).getCork_rating(), true, mViewHolder.txtratingbar, mViewHolder.mRatingBar);

        String label = mywinelist.get(position).getLabel();
        Glide.with(mContext).load(label).dontAnimate()
                .placeholder(R.drawable.default_wine_image)
                .into(mViewHolder.imgWine);
        mConvertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mbundle = new Bundle();
                mbundle.putString("from", "mywine");
                mbundle.putInt("index", position);
                // The cast requires Bottle to implement Serializable; otherwise the click throws
                // ClassCastException.
                mbundle.putSerializable("bottle", (Serializable) mywinelist.get(position));
                Intent mIntent = new Intent(mContext,
                        BottleDetailsActivity.class);
                mIntent.putExtras(mbundle);

                // Passes the position plus one, not the zero-based list index.
                frag.setSelectedPosition(position + 1);

                mContext.startActivity(mIntent);
            }
        });
        return mConvertView;
    }

    public static class ViewHolder {
        public TextView txttitle;
        public TextView txtlocation;
        public TextView txtprice;
        public TextView txtratingbar;
        public TextView txttime;
        public ImageView imgWine;
        public RatingBar mRatingBar;
    }

    /**
     * Case-insensitive substring match on the wine name using the default locale, without trimming
     * the query, so an empty query restores every bottle. Bottles with a null name are dropped
     * from any non-empty result.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mywinelist.clear();
        if (charText.length() == 0) {
            mywinelist.addAll(arraylist);
        } else {
            for (Bottle myWineBean : arraylist) {
                String s = myWineBean.getWine_name();
                if (s != null && s.toLowerCase(Locale.getDefault()).contains(charText)) {
                    mywinelist.add(myWineBean);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setList(List<Bottle> myWineBeansList) {
        // From here on, filter clears and refills the list passed in, not the one given to the
        // constructor.
        mywinelist = myWineBeansList;
        arraylist = new ArrayList<>();
        arraylist.addAll(mywinelist);
        notifyDataSetChanged();
    }
}
