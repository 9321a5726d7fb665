/*
 * Shows a list of product reviews in a RecyclerView, one wl_row_pdp_review row per ReviewBean. The
 * adapter keeps the list it was given, and each bind writes the review's rating, a reviewer label
 * and the review text into the holder's three TextViews.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixverix.bean.ReviewBean;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLPdpReviewAdapter extends RecyclerView.Adapter<WLPdpReviewAdapter.PdpReviewViewHolder> {

    /**
     * Held by reference and never replaced, so rows change only when the owner changes this list
     * and notifies the adapter.
     */
    private List<ReviewBean> pdpReviews;

    public WLPdpReviewAdapter(List<ReviewBean> pdpReviews){
        this.pdpReviews = pdpReviews;
    }

    @Override
    public WLPdpReviewAdapter.PdpReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wl_row_pdp_review, parent, false);

        return new WLPdpReviewAdapter.PdpReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PdpReviewViewHolder holder, int position) {
        holder.bind(pdpReviews.get(position));
    }

    @Override
    public int getItemCount() {
        return pdpReviews.size();
    }

    static class PdpReviewViewHolder extends RecyclerView.ViewHolder {
        TextView textReviewScore;
        TextView textReviewName;
        TextView textReviewText;

        public PdpReviewViewHolder(View v) {
            super(v);
            textReviewScore = (TextView) v.findViewById(R.id.textWineReviewScore);
            textReviewName = (TextView) v.findViewById(R.id.textWineReviewName);
            textReviewText = (TextView) v.findViewById(R.id.textWineReviewText);
        }

        void bind(ReviewBean review) {
            // The reviewer label prefers the review source and falls back to the publisher when
            // the source is blank, so a review with no source still shows who published it.
            String reviewerName = review.getReview_source();
            if (StringUtils.isBlank(reviewerName)) {
                reviewerName= review.getPublisher();
            }

            textReviewScore.setText(review.getRating());
            textReviewName.setText(reviewerName);
            textReviewText.setText(review.getText());
        }
    }
}
