/*
 * Shows user reviews as rows with an avatar, a star rating, a name and the review text, filling
 * each row in onBindViewHolder from the review at that position. Avatars load through the caller's
 * Glide RequestManager, with a default avatar as placeholder. The holder only caches the row's
 * views.
 */
package com.ixverix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.ixverix.bean.UserReview;
import com.ixverix.tnb.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class WLPdpNoteAdapter extends RecyclerView.Adapter<WLPdpNoteAdapter.PdpNoteViewHolder> {

    private List<UserReview> pdpNotes;
    private RequestManager glideRequestManager;

    public WLPdpNoteAdapter(RequestManager glideRequestManager, List<UserReview> pdpNotes) {
        this.glideRequestManager = glideRequestManager;
        this.pdpNotes = pdpNotes;
    }

    @Override
    public PdpNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.wl_row_pdp_note, parent, false);
        return new PdpNoteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PdpNoteViewHolder holder, int position) {
        // The rating arrives as a string.
        String noteRating = pdpNotes.get(position).getRating();
        glideRequestManager
                .load(pdpNotes.get(position).getUserPicture())
                .dontAnimate()
                .placeholder(R.drawable.default_review_avatar)
                .into(holder.imageNoteUserPicture);

        // A null rating shows zero stars; otherwise the string is parsed, so "4.5" shows four and
        // a half stars.
        holder.ratingNote.setRating(noteRating!= null ? Float.valueOf(noteRating) : 0f);
        holder.textNoteUserName.setText(pdpNotes.get(position).getUserName());
        holder.textNoteText.setText(pdpNotes.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return pdpNotes.size();
    }

    /**
     * Only caches views; all binding happens in the adapter's onBindViewHolder.
     */
    static class PdpNoteViewHolder extends RecyclerView.ViewHolder {

        CircleImageView imageNoteUserPicture;
        RatingBar ratingNote;
        TextView textNoteUserName;
        TextView textNoteText;

        public PdpNoteViewHolder(View v) {
            super(v);
            // The view ids differ from the field names, for example imageWineNote for the user
            // picture.
            imageNoteUserPicture = (CircleImageView) v.findViewById(R.id.imageWineNote);
            ratingNote = (RatingBar) v.findViewById(R.id.ratingWineNote);
            textNoteUserName = (TextView) v.findViewById(R.id.textWineNoteName);
            textNoteText = (TextView) v.findViewById(R.id.textWineNoteText);
        }
    }
}
