/*
 * Shows bottles grouped in named sections as one flat RecyclerView list, with a footer row at the
 * end. The constructor appends a "Footer" section holding one placeholder Bottle whose label is
 * "Footer"; getItemViewType and getItemCount use that name and label to tell the footer row from
 * bottle rows. getItem and getSectionForPosition both map a flat position onto a section by adding
 * up section sizes in order. Clicks on bottle rows pass that Bottle to the listener, and clicks on
 * the footer call the no-argument callback.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to show list of drinks for Change Wine Activity
 */
public class ChangeWineRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Each pair is a section title and its bottles, in display order; the last pair is always the
     * footer section added by the constructor.
     */
    private List<Pair<String, List<Bottle>>> bottlePair;
    private OnItemClickListener listener;

    private static final int ITEM_TYPE_BOTTLE = 1;
    private static final int ITEM_TYPE_FOOTER = 2;

    public static class ChangeWineViewHolder extends RecyclerView.ViewHolder {
        public TextView txttitle;
        public ImageView imgWine;
        public ImageView imgsale;

        public ChangeWineViewHolder (View itemView) {
            super(itemView);
            txttitle = (TextView) itemView.findViewById(R.id.text_wine);
            imgWine = (ImageView) itemView.findViewById(R.id.img_wine);
            imgsale = (ImageView) itemView.findViewById(R.id.img_for_sale);
        }

        void bind(final Bottle bottle, final OnItemClickListener listener) {
            // The listener is replaced on every bind, so a recycled holder always reports the
            // bottle of its current position.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(bottle);
                }
            });
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder (View itemView) {
            super(itemView);
        }

        void bind(final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick();
                }
            });
        }
    }

    /**
     * The footer section is added to the list passed in, not to a copy, so the caller's list grows
     * by one entry and each new adapter built on the same list adds another.
     */
    public ChangeWineRecyclerAdapter(Context context, List<Pair<String, List<Bottle>>> bottlePair, OnItemClickListener listener) {
        this.bottlePair = bottlePair;

        // add a special footer bottle here
        List<Bottle> footle = new ArrayList<>();
        Bottle bottle = new Bottle();
        bottle.setLabel("Footer");
        footle.add(bottle);
        Pair<String, List<Bottle>> footer =
                new Pair<>("Footer", footle);

        this.bottlePair.add(footer);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Walks the sections keeping c, the flat position where the current one starts. With sections
     * of 2 and 3 bottles plus the footer, position 4 gives c = 2 in the second section and returns
     * its bottle at index 2, and position 5 returns the footer placeholder. A position past the
     * end returns null.
     */
    public Bottle getItem(int position) {
        int c = 0;
        for (int i = 0; i < bottlePair.size(); i++) {
            if (position >= c && position < c + bottlePair.get(i).second.size()) {
                // found
                return bottlePair.get(i).second.get(position - c);
            } else {
                c += bottlePair.get(i).second.size();
            }
        }
        return null;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts are inflated on every call, but only the one matching viewType is wrapped;
        // any other type returns null.
        View bottleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.e_changewinerow, parent, false);
        View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.e_wrongwinelist_footer, parent, false);
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_TYPE_BOTTLE:
                holder = new ChangeWineViewHolder(bottleView);
                break;
            case ITEM_TYPE_FOOTER:
                holder = new FooterViewHolder(footerView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()){
            case ITEM_TYPE_BOTTLE:
                Utils.log("Bind viewHolder position: " + position);
                Utils.log("Bottle item count: " + getItemCount());
                ChangeWineViewHolder changeWineViewHolder = (ChangeWineViewHolder)holder;
                changeWineViewHolder.bind(getItem(position), listener);
                Bottle bottle = getItem(position);
                // Name, label image and the for-sale icon are each checked for null separately, so
                // a bottle missing one field still shows the others.
                if (bottle != null && bottle.getWine_name() != null) {
                    String wine_name = bottle.getWine_name();
                    changeWineViewHolder.txttitle.setText(wine_name);
                }
                if (bottle != null && bottle.getLabel() != null) {
                    String label = bottle.getLabel();
                    Glide.with(context).load(label)
                            .placeholder(R.drawable.default_wine_image)
                            .into(changeWineViewHolder.imgWine);
                }
                if (bottle != null && bottle.shouldShowPrice()) {
                    changeWineViewHolder.imgsale.setVisibility(View.VISIBLE);
                } else {
                    // The icon is hidden explicitly because recycled holders may still show it
                    // from an earlier bottle.
                    changeWineViewHolder.imgsale.setVisibility(View.GONE);
                }
                break;
            case ITEM_TYPE_FOOTER:
                Utils.log("Bind viewHolder position: " + position);
                Utils.log("Bottle item count: " + getItemCount());
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind(listener);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Utils.log("Get item viewType position: " + position);
        Utils.log("Bottle pair size: " + bottlePair.size());

        // The footer row is found by its label alone, so a real bottle whose label is exactly
        // "Footer" is also shown as the footer row.
        String footerPlaceholder = getItem(position).getLabel();

        if (footerPlaceholder != null && footerPlaceholder.equals("Footer")) {
            return ITEM_TYPE_FOOTER;
        } else {
            return ITEM_TYPE_BOTTLE;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        int res = 0;
        for (int i = 0; i < bottlePair.size(); i++) {
            // Only the footer section is matched by title here; it counts as a single row, which
            // matches the one placeholder bottle it holds.
            if (bottlePair.get(i).first.equals("Footer"))
                // for footer
                res ++;
            else
                // this is for as many as the bottles
                res += bottlePair.get(i).second.size();
        }
        return res;
    }


    /**
     * Shows or hides the view with id header inside the row view; when shown, its text is the
     * title of the section that holds the position.
     */
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        if (displaySectionHeader) {
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
            lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
    }

    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView lSectionHeader = (TextView) header;
        lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
        // alpha goes into the top byte of the ARGB color, so alpha 255 gives opaque 0xFF4D5356 and
        // 0 makes both background and text fully transparent.
        lSectionHeader.setBackgroundColor(alpha << 24 | (0x4d5356));
        lSectionHeader.setTextColor(alpha << 24 | (0xffffff));
    }


    /**
     * Uses the same running start index as getItem but returns the section index. A position past
     * the end returns -1, which getSections()[...] would reject with an exception.
     */
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < bottlePair.size(); i++) {
            if (position >= c && position < c + bottlePair.get(i).second.size()) {
                // found
                return i;
            } else {
                c += bottlePair.get(i).second.size();
            }
        }
        return -1;
    }


    /**
     * Returns the titles in section order, including "Footer" for the last entry.
     */
    public String[] getSections() {
        String [] res = new String[bottlePair.size()];
        for (int i = 0; i < bottlePair.size(); i++ ) {
            res[i] = bottlePair.get(i).first;
        }
        return res;
    }


    public interface OnItemClickListener {
        void onItemClick(Bottle bottle);
        void onItemClick();
    }
}
