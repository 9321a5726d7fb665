/*
 * Shows a list of Bottle cards through the base header/footer adapter, which calls the create and
 * bind hooks here and owns the item list and Glide request manager that the item holder reads.
 * Each card shows a name, a price or a shimmer placeholder, a star rating rounded up, and a label
 * image loaded with Glide. The footer's load-more button switches its animator and passes the
 * click to the base class, and resetFooter switches it back. Callers set the full-width flag
 * before holders are created and call setPriceFetchFinished once prices have arrived, then refresh
 * the list.
 */
package com.ixverix.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixverix.bean.Bottle;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.List;

/**
 * Products list adapter including the footer holder. This is the {@link RecyclerView.Adapter} that will display the product details.
 * A product item can be clicked.
 */

public class WLWineCardAdapter extends BaseHeaderFooterAdapter<Bottle> {

    /**
     * Item layout chosen by the caller and returned from getItemLayoutResId.
     */
    private int rowLayout = 0;
    private OnItemClickListener listener;
    /**
     * Read only in the item holder's constructor, so setFullWidthItem affects only holders created
     * after it is called.
     */
    private boolean fullWidthItem;
    /**
     * The most recently bound footer holder, kept so resetFooter can reach it; it stays null until
     * a footer is bound, and resetFooter does nothing until then.
     */
    private FooterHolder footerHolder;
    /**
     * While false, items with a blank display price show the shimmer instead of the price text.
     */
    private boolean isPriceFetchFinished;

    public WLWineCardAdapter(RequestManager glideRequestManager, List<Bottle> bottles, int rowLayout, OnItemClickListener listener) {
        super(glideRequestManager, bottles);
        this.rowLayout = rowLayout;
        this.listener = listener;
        // Header and footer are both switched off at construction, so a caller must enable the
        // footer through the base class before the load-more button can appear.
        setFooterEnabled(false);
        setHeaderEnabled(false);

        isPriceFetchFinished = false;
    }

    @Override
    protected int getItemLayoutResId() {
        return rowLayout;
    }

    @Override
    protected int getFooterLayoutResId() {
        return R.layout.wl_layout_footer;
    }

    @Override
    protected int getHeaderLayoutResId() {
        return R.layout.wl_layout_empty;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateMainHolder(View v) {
        return new WineCardViewHolder(v);
    }

    @Override
    protected FooterViewHolder onCreateFooterHolder(View v) {
        return new FooterHolder(v);
    }

    @Override
    protected HeaderViewHolder onCreateHeaderHolder(View v) {
        return new HeaderHolder(v);
    }

    @Override
    protected void bindFooterHolder(FooterViewHolder footerViewHolder) {
        // Stored so a later resetFooter call can restore this holder's animator.
        footerHolder = (FooterHolder) footerViewHolder;
        footerHolder.bind();

    }

    @Override
    protected void bindHeaderHolder(HeaderViewHolder headerHolder) {
        HeaderHolder holder = (HeaderHolder) headerHolder;
        holder.bind();
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        WineCardViewHolder itemHolder = (WineCardViewHolder) holder;
        itemHolder.bind(position);
    }

    public void setFullWidthItem(){
        fullWidthItem = true;
    }

    public void resetFooter(){
        if (footerHolder != null) {
            footerHolder.resetFooter();
        }
    }


    /**
     * Empty header holder
     */
    private class HeaderHolder extends HeaderViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);

        }

        public void bind() {

        }
    }


    /**
     * Screen footer with its loading and initial views
     */
    private class FooterHolder extends FooterViewHolder {
        private AppCompatButton buttonLoadMore;
        private final ViewAnimator animatorFooter;

        FooterHolder(View itemView) {
            super(itemView);
            animatorFooter = (ViewAnimator) itemView.findViewById(R.id.animatorFooter);
            buttonLoadMore = (AppCompatButton) itemView.findViewById(R.id.buttonLoadMore);
        }

        public void bind() {
            // The button is looked up again and its click listener set again on every bind.
            buttonLoadMore = (AppCompatButton) itemView.findViewById(R.id.buttonLoadMore);
            if (buttonLoadMore != null) {
                buttonLoadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the animator's second child before the base class handles the
                        // click; resetFooter returns it to the first child, so callers reset after
                        // the load ends.
                        animatorFooter.setDisplayedChild(1);
                        WLWineCardAdapter.super.onFooterClicked();
                    }
                });
            }
        }

        void resetFooter(){
            animatorFooter.setDisplayedChild(0);
        }
    }


    /**
     * Products list item holder
     */
    private class WineCardViewHolder extends RecyclerView.ViewHolder {
        ImageView imageWinePicture;
        TextView textWineTitle;
        TextView textWinePrice;
        RatingBar ratingWine;
        ShimmerFrameLayout loading;

        WineCardViewHolder(View v) {
            super(v);
            imageWinePicture = (ImageView) v.findViewById(R.id.imageWineCard);
            textWineTitle = (TextView) v.findViewById(R.id.textWineCardTitle);
            textWinePrice = (TextView) v.findViewById(R.id.textWineCardPrice);
            ratingWine = (RatingBar) v.findViewById(R.id.ratingWineCard);
            loading = (ShimmerFrameLayout) v.findViewById(R.id.loadingPrice);

            // Relies on the inflated view already having layout params; only the width is widened
            // to fill the parent.
            if (fullWidthItem) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
// existing height is ok as is, no need to edit it
                v.setLayoutParams(params);
            }
        }

        public void bind(final int position) {
            // Positions at or beyond the list size bind nothing, so such rows keep whatever they
            // showed before.
            if (position < list.size()) {
                // The click reports the position captured at bind time, not the holder's current
                // adapter position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notify the recycler view item click listener
                        listener.onItemClick(position);
                    }
                });
                final Bottle wineCard = getItem(position);

                // Falls back to the general name when the wine name is blank.
                String wineName = wineCard.getWine_name();
                if(StringUtils.isBlank(wineName)){
                    wineName = wineCard.getName();
                }

                textWineTitle.setText(wineName);
                textWinePrice.setText(wineCard.getDisplayPrice());

                // For example, a blank price before the fetch finishes shows the shimmer; after
                // setPriceFetchFinished(true) and a rebind, the same row shows the empty price
                // text and hides the shimmer.
                if(StringUtils.isBlank(wineCard.getDisplayPrice()) && !isPriceFetchFinished){
                    textWinePrice.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                }else{
                    textWinePrice.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }


                // Round the average rating up and convert it to a float
                float fRating = (float) Math.ceil(Double.parseDouble(wineCard.getAverage_user_ratings()));
                // For example, an average of "3.2" becomes 4.0 and shows four stars; a null value
                // throws NullPointerException and a non-numeric one throws NumberFormatException.
                ratingWine.setRating(fRating);

                // The thumbnail is preferred, with the full label as the fallback when it is
                // blank.
                String labelUrl = wineCard.getLabel_thumb();
                if(StringUtils.isBlank(labelUrl)){
                    labelUrl = wineCard.getLabel();
                }

                // The placeholder shows until the load finishes, and dontTransform keeps Glide
                // from cropping or scaling the bitmap.
                if (imageWinePicture != null) {
                    // Load the picture using Glide
                    glideRequestManager.load(labelUrl)
                            .placeholder(R.drawable.default_wine_image)
                          .dontAnimate()
                        .dontTransform()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target
                                        , boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Sets the current frame of the loaded drawable directly;
                                    // returning false still lets Glide deliver the resource to the
                                    // target.
                                    Drawable drawable = resource.getCurrent();
                                    imageWinePicture.setImageDrawable(drawable);

                                    return false;
                                }
                            })
                            .into(imageWinePicture);
                }
            }
        }
    }

    /**
     * Only the flag changes here; rows already bound update after the caller notifies the adapter
     * and they are bound again.
     */
    public void setPriceFetchFinished(boolean priceFetchFinished) {
        isPriceFetchFinished = priceFetchFinished;
    }
}
