/*
 * Binds a list of featured bottles into rows showing title, prices, discount, description, rating
 * and label image, and reports taps by adapter position. For each row, bind looks up the wine's
 * vintages in the local database through VintageDbUtils. When any vintage exists, bind takes the
 * price, previous price and discount message from the first one and writes that display price back
 * onto the Bottle. The adapter and its inner holder share the bottles list and the listener passed
 * to the constructor, and getItemCount reads the same list.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.Bottle;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.model.WLVintage;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLDiscoverFeaturedAdapter extends RecyclerView.Adapter<WLDiscoverFeaturedAdapter.DiscoverFeaturedViewHolder> {

    /**
     * Rows in display order; the position reported on a tap indexes into this list.
     */
    private List<Bottle> bottles;
    /**
     * Context handed to each bind for the database lookup, plural resources and Glide.
     */
    private Context mContext;
    private OnItemClickListener listener;

    public WLDiscoverFeaturedAdapter(Context context, List<Bottle> bottles, OnItemClickListener listener) {
        mContext = context;
        this.bottles = bottles;
        this.listener = listener;
    }

    @Override
    public DiscoverFeaturedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.wl_row_discover_featured, parent, false);
        return new DiscoverFeaturedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DiscoverFeaturedViewHolder holder, int position) {
        // Binding works by position, so bind reads the bottle from the adapter's list and the
        // click reports that position.
        holder.bind(mContext, position);
    }

    @Override
    public int getItemCount() {
        return bottles.size();
    }

    /**
     * Non-static inner class, so bind can reach the adapter's bottles and listener directly.
     */
    class DiscoverFeaturedViewHolder extends RecyclerView.ViewHolder {

        ImageView imageWine;
        TextView textWineTitle;
        TextView textWinePrice;
        TextView textWinePriceOld;
        TextView textWineDiscount;
        RatingBar ratingWine;
        TextView textWineRatingCount;
        TextView textWineDescription;

        public DiscoverFeaturedViewHolder(View v) {
            super(v);


            imageWine = (ImageView) v.findViewById(R.id.imageWine);
            textWineTitle = (TextView) v.findViewById(R.id.textWineTitle);
            textWinePrice = (TextView) v.findViewById(R.id.textWinePrice);
            textWinePriceOld = (TextView) v.findViewById(R.id.textWinePriceOld);
            textWineDiscount = (TextView) v.findViewById(R.id.textWineDiscount);
            ratingWine = (RatingBar) v.findViewById(R.id.ratingWine);
            textWineRatingCount = (TextView) v.findViewById(R.id.textWineRatingCount);
            textWineDescription = (TextView) v.findViewById(R.id.textWineDescription);
        }

        void bind(final Context context, final int position) {
            // Empty defaults mean a wine with no stored vintage shows no old price and no
            // discount.
            String oldPrice = "";
            String discountMessage = "";

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured when this row was last bound.
                    listener.onItemClick(position);
                }
            });

            Bottle featuredWine = bottles.get(position);
            // Runs a database lookup on every bind of a row.
            List<WLVintage> bottlesList = VintageDbUtils.getVintagesForWine(context, featuredWine.getWine_id());

            if (bottlesList != null && !bottlesList.isEmpty()) {
                // Only the first vintage is used. Its price overwrites the Bottle's display price,
                // so anything else holding this Bottle sees the new value too.
                WLVintage vintage = bottlesList.get(0);
                featuredWine.setDisplayPrice(vintage.getDisplayPrice("$", false));
                oldPrice = vintage.getPreviousPrice();
                discountMessage = vintage.getDiscountMessage();
            }

            textWineTitle.setText(featuredWine.getWine_name());
            textWinePrice.setText(featuredWine.getDisplayPrice());
            textWinePriceOld.setText(oldPrice);
            // The strike-through flag is OR'd in, so other paint flags are kept and repeating it
            // on a recycled row changes nothing.
            textWinePriceOld.setPaintFlags(textWinePriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The discount text is shown only when a previous price is present, and cleared otherwise.
            if (!StringUtils.isBlank(oldPrice)) {
                textWineDiscount.setText(discountMessage);
            } else {
                textWineDiscount.setText("");
            }

            // The description is rendered as HTML through StringUtils.fromHtml.
            if (featuredWine.getWineListEntryDescription() != null) {
                textWineDescription.setText(StringUtils.fromHtml(featuredWine.getWineListEntryDescription()));
            } else {
                textWineDescription.setText("");
            }

            // One visibility value drives both the count text and the rating bar, so both are
            // hidden when the count string is exactly "0".
            int ratingCountVisibility = View.INVISIBLE;
            if (!featuredWine.getUser_rating_count().equals("0")) {
                // The count is parsed to choose the plural form and is also passed as the format
                // argument. For example, "1" selects the singular quantity string.
                textWineRatingCount.setText(context.getResources().getQuantityString(R.plurals.text_wine_rating_count,
                                                                                       Integer.valueOf(featuredWine.getUser_rating_count()),
                                                                                       featuredWine.getUser_rating_count()));
                ratingCountVisibility = View.VISIBLE;
            }
            textWineRatingCount.setVisibility(ratingCountVisibility);

            // The average rating string is parsed to a float for the stars.
            float fRating = Float.parseFloat(featuredWine.getAverage_user_ratings());
            ratingWine.setRating(fRating);
            ratingWine.setVisibility(ratingCountVisibility);

            // The default wine image is shown as a placeholder while the thumbnail loads.
            Glide.with(context)
                 .load(featuredWine.getLabel_thumb())
                 .dontAnimate()
                 .placeholder(R.drawable.default_wine_image)
                 .into(imageWine);
        }
    }
}
