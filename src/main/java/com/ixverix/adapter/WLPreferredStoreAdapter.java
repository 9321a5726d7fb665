/*
 * Lists stores (Fulfiller objects) that a user can pick as preferred. Each row shows a logo loaded
 * by Glide, the name, street, city/state/zip and tagline, plus an optional distance and an
 * optional delivery note. The adapter hands its fragment manager, context and listener to every
 * bind. The info icon opens a full-screen store info dialog, and a row tap is reported to
 * OnItemClickListener. setFulfillers swaps the list without notifying the RecyclerView, so the
 * owner must trigger a refresh.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.Fulfiller;
import com.ixverix.fragment.WLSignInStoreInfoDialogFragment;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;

import java.util.List;

public class WLPreferredStoreAdapter extends RecyclerView.Adapter<WLPreferredStoreAdapter.PreferredStoreViewHolder> {

    private FragmentManager fm;
    private Context context;
    private List<Fulfiller> fulfillers;

    private OnItemClickListener listener;

    public WLPreferredStoreAdapter(FragmentManager fm, List<Fulfiller> fulfillers, Context context, OnItemClickListener listener) {
        this.fm = fm;
        this.fulfillers = fulfillers;
        this.context = context;
        this.listener = listener;
    }

    public void setFulfillers(List<Fulfiller> fulfillers) {
        this.fulfillers = fulfillers;
    }

    @Override
    public PreferredStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wl_row_preferred_store, parent, false);

        return new PreferredStoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreferredStoreViewHolder holder, int position) {
        holder.bind(fm, context, fulfillers.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return fulfillers.size();
    }

    public interface OnItemClickListener {
        public void onItemClick(Fulfiller fulfiller);
    }

    static class PreferredStoreViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageLogo;
        private TextView textTitle, textAddress, textStateAndZipcode, textDeliversToYourAddress, textStoreDistance, textTagline;
        private ImageView imageI;

        PreferredStoreViewHolder(View v) {
            super(v);
            imageLogo = (ImageView) v.findViewById(R.id.imageStoreLogo);
            textTitle = (TextView) v.findViewById(R.id.textStoreTitle);
            textAddress = (TextView) v.findViewById(R.id.textStoreAddress);
            textStateAndZipcode = (TextView) v.findViewById(R.id.textStoreStateAndZipcode);
            textDeliversToYourAddress = (TextView) v.findViewById(R.id.textDeliverToYourAddress);
            textStoreDistance = (TextView) v.findViewById(R.id.textStoreDistance);
            textTagline = (TextView) v.findViewById(R.id.textStoreTagline);
            imageI = (ImageView) v.findViewById(R.id.imageI);
        }

        void bind(final FragmentManager fm, Context context, final Fulfiller fulfiller, final OnItemClickListener listener) {
            // The logo_dark placeholder is set when the load starts, which also replaces any logo
            // a recycled row was still showing. dontAnimate skips the transition when the loaded
            // image arrives.
            Glide.with(context).load(fulfiller.getLogoUrl())
                    .dontAnimate()
                    .placeholder(R.drawable.logo_dark)
                    .into(imageLogo);

            textTitle.setText(fulfiller.getName());
            textAddress.setText(fulfiller.getStreet());
            textStateAndZipcode.setText(fulfiller.getCtyStateAndZipcode());

            // Distance is shown only when it is present: "1.5" is parsed and formatted as "1.500
            // miles away". A blank value hides the view, and a non-numeric value throws
            // NumberFormatException.
            if(!StringUtils.isBlank(fulfiller.getDistance())) {
                Double distance = Double.parseDouble(fulfiller.getDistance());
                textStoreDistance.setText(String.format("%.3f miles away", distance));
                textStoreDistance.setVisibility(View.VISIBLE);
            } else {
                textStoreDistance.setVisibility(View.GONE);
            }

            textTagline.setText(fulfiller.getTagline());

            // The delivery line appears only when allowsDelivery equals "true", ignoring case.
            // deliverToUserAddress then picks between the two messages. Both flags are strings, so
            // any other value, such as "yes", counts as false.
            if (fulfiller.getAllowsDelivery().equalsIgnoreCase("true")) {
                if (fulfiller.getDeliverToUserAddress().equalsIgnoreCase("true")) {
                    textDeliversToYourAddress.setText("Delivers to your address");
                } else {
                    textDeliversToYourAddress.setText("Delivery unavailable to address");
                }
                textDeliversToYourAddress.setVisibility(View.VISIBLE);
            } else {
                textDeliversToYourAddress.setVisibility(View.GONE);
            }

            imageI.setOnClickListener(new View.OnClickListener() {
                WLSignInStoreInfoDialogFragment fragment;

                @Override
                public void onClick(View v) {
                    // Looks up the StoreInfo tag first so that an existing dialog instance is
                    // reused, and calls show only when that instance is not already added.
                    fragment = (WLSignInStoreInfoDialogFragment) fm.findFragmentByTag("StoreInfo");
                    if (fragment == null) {
                        fragment = WLSignInStoreInfoDialogFragment.newInstance(fulfiller);
                        fragment.setStyle(WLSignInStoreInfoDialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
                    }

                    if (!fragment.isAdded() && !fragment.isVisible()) {
                        fragment.show(fm, "StoreInfo");
                    }

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the tap is reported, the row is made non-clickable to block repeat
                    // taps. The next bind makes it clickable again, because
                    // View.setOnClickListener sets clickable to true.
                    listener.onItemClick(fulfiller);
                    itemView.setClickable(false);
                }
            });

        }
    }
}
