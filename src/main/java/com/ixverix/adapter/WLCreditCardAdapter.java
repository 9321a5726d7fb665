/*
 * Lists payment cards as rows with a check box, a label and an icon. Each holder draws from the
 * CreditCard itself: its currently-used flag sets the check box, and a Google Pay card gets the
 * Google Pay label and mark, while other cards show their toString text and the generic card icon.
 * Taps on the row or the box go to CardListChangeListener, which decides the selection.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.CreditCard;
import com.ixverix.interfaces.CardListChangeListener;
import com.ixverix.tnb.R;

import java.util.List;

public class WLCreditCardAdapter extends RecyclerView.Adapter<WLCreditCardAdapter.CreditCardViewHolder> {

    private Context mContext;
    private List<CreditCard> cardList;
    private CardListChangeListener listener;

    public WLCreditCardAdapter(Context context, List<CreditCard> list, CardListChangeListener listener) {
        this.mContext = context;
        this.cardList = list;
        this.listener = listener;
    }

    @Override
    public WLCreditCardAdapter.CreditCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wl_row_bag_choose_credit_card, parent, false);
        // The holder is given the adapter's context, not the parent's, for strings and Glide.
        return new CreditCardViewHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(WLCreditCardAdapter.CreditCardViewHolder holder, int position) {
        holder.bind(cardList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and get is never called on it.
        return cardList != null ? cardList.size() : 0;
    }

    public static class CreditCardViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkbox;
        private AppCompatTextView cardName;
        private ImageView cardImage;
        private Context mContext;
        /**
         * Index 0 is the generic card icon, also used as Glide's placeholder while loading; index
         * 1 is the Google Pay mark.
         */
        private static final int[] CARD_IMAGES = new int[]{R.drawable.card_icon, R.drawable.googlepay_acceptancemark_whiteshape};

        CreditCardViewHolder(Context context, View itemView) {
            super(itemView);
            mContext = context;
            checkbox = itemView.findViewById(R.id.checkBoxCreditCard);
            cardName = itemView.findViewById(R.id.textCreditCard);
            cardImage = itemView.findViewById(R.id.imageCreditCard);
        }

        public void bind(final CreditCard card, final CardListChangeListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCardSelected(card);
                }
            });
            checkbox.setChecked(card.getCurrentlyUsed());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a CheckBox has already toggled it, so this puts it back to the
                    // card's flag; the box reflects the card's data rather than the tap.
                    checkbox.setChecked(card.getCurrentlyUsed());
                    listener.onCardSelected(card);
                }
            });
            cardName.setText(card.isAndroidPayCard() ? mContext.getString(R.string.label_google_pay) : card.toString());
            Glide.with(mContext)
                    .load(card.isAndroidPayCard() ? CARD_IMAGES[1] : CARD_IMAGES[0])
                    .placeholder(CARD_IMAGES[0])
                    .into(cardImage);
        }
    }
}
