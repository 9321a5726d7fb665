/*
 * Lists the user's bottles in rows with a label image, an editable star rating, name, price and an
 * action button, plus swipe-to-remove when the row layout contains a SwipeLayout. The adapter
 * holds the bottle list, the special-order flag string and three callbacks, and onBindViewHolder
 * passes all of them to the static holder's bind. setBottles diffs the current list against a new
 * one through BottlesCallback, dispatches the updates, then swaps the list. Taps are reported
 * either as the bottle alone or as the bottle with an action string, and new ratings go through
 * OnRatingBarChangeListener.
 */
package com.ixverix.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.daimajia.swipe.SwipeLayout;
import com.ixverix.bean.Bottle;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;

import java.util.List;

public class WLMeWineAdapter extends RecyclerView.Adapter<WLMeWineAdapter.MeWineViewHolder> {

    /**
     * Action strings sent with onItemClick(bottle, action). The button's click handler maps the
     * button's visible text to one of them, falling back to ACTION_NO_NOTHING when the text
     * matches none.
     */
    private static final String ACTION_SPECIAL_ORDER = "SpecialOrder";
    private static final String ACTION_ADD_TO_BAG = "AddToBag";
    private static final String ACTION_REORDER = "ReOrder";
    private static final String ACTION_REMOVE_FROM_FAVORITES = "RemoveFromFavorites";
    private static final String ACTION_NO_NOTHING = "DoNothing";
    /**
     * Kept as a string; bind hides the action button only when it equals "false", and a bottle
     * with a price shows the button again anyway.
     */
    private String allowsSpecialOrder;
    private List<Bottle> bottles;
    /**
     * Layouts with a swipeRowContainer get swipe handling, while other layouts are expected to
     * hold a CardView with id meRowWine.
     */
    private int rowLayout;
    private RequestManager glideRequestManager;
    private OnItemClickListener listener;
    private OnRatingBarChangeListener listenerRating;
    /**
     * May be null; then rows get no swipe wiring even when their layout has a SwipeLayout.
     */
    private SwipeLayout.SwipeListener listenerRowSwipe;

    public WLMeWineAdapter(String allowsSpecialOrder, List<Bottle> bottles, int rowLayout,
                           RequestManager glideRequestManager, OnItemClickListener listener,
                           OnRatingBarChangeListener listenerRating,
                           @Nullable SwipeLayout.SwipeListener listenerRowSwipe) {
        this.allowsSpecialOrder = allowsSpecialOrder;
        this.bottles = bottles;
        this.rowLayout = rowLayout;
        this.listener = listener;
        this.listenerRating = listenerRating;
        this.glideRequestManager = glideRequestManager;
        this.listenerRowSwipe = listenerRowSwipe;
    }

    @Override
    public MeWineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(rowLayout, parent, false);
        return new MeWineViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MeWineViewHolder holder, int position) {
        holder.bind(bottles.get(position), listener, listenerRating, glideRequestManager, listenerRowSwipe, allowsSpecialOrder);
    }

    @Override
    public int getItemCount() {
        return bottles.size();
    }

    /**
     * Only stores the value; rows already on screen keep the old setting until they are rebound.
     */
    public void setAllowsSpecialOrder(String allowsSpecialOrder) {
        this.allowsSpecialOrder = allowsSpecialOrder;
    }

    public void setBottles(List<Bottle> bottles) {
        // A null argument is ignored and the current list stays.
        if (bottles != null) {

            // Logs both sizes, so the current list must be non-null here.
            Utils.log("/// this.bottles = " + this.bottles.size());
            Utils.log("/// bottles = " + bottles.size());

            // The diff runs on the calling thread against the still-current list, and
            // dispatchUpdatesTo turns it into insert, remove, move and change notifications on
            // this adapter.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new BottlesCallback(this.bottles, bottles));
            diffResult.dispatchUpdatesTo(this);

            // Stores the caller's list object itself. Passing the same object again after changing
            // it diffs the list against itself and reports no changes.
            this.bottles = bottles;
        }
    }

    /**
     * A plain tap passes only the bottle; button and swipe taps also pass one of the action
     * strings.
     */
    public interface OnItemClickListener {
        void onItemClick(Bottle bottle);

        void onItemClick(Bottle bottle, String action);
    }

    public interface OnRatingBarChangeListener {
        void onRatingBarChange(Bottle bottle, float rating);
    }

    class BottlesCallback extends DiffUtil.Callback {
        private List<Bottle> oldList;
        private List<Bottle> newList;

        BottlesCallback(List<Bottle> oldList, List<Bottle> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() { return oldList.size(); }

        @Override
        public int getNewListSize() { return newList.size(); }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Whether two positions hold the same bottle is decided by Bottle.isEquivalentTo.
            boolean isEquivalentTo = oldList.get(oldItemPosition).isEquivalentTo(newList.get(newItemPosition));
            return isEquivalentTo;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Bottle oldData = oldList.get(oldItemPosition);
            Bottle newData = newList.get(newItemPosition);
            // Contents count as equal only when both bottles are non-null and each of the six
            // fields is non-null in the old bottle and equal in the new one, with display price
            // compared ignoring case. A null field in the old bottle therefore always counts as
            // changed.
            return (oldData != null && newData != null) && (
                    (oldData.getLabel_thumb() != null && oldData.getLabel_thumb().equals(newData.getLabel_thumb())) &&
                    (oldData.getLabel() != null && oldData.getLabel().equals(newData.getLabel())) &&
                    (oldData.getCork_rating() != null && oldData.getCork_rating().equals(newData.getCork_rating())) &&
                    (oldData.getWine_name() != null && oldData.getWine_name().equals(newData.getWine_name())) &&
                    (oldData.getDisplayPrice() != null && oldData.getDisplayPrice().equalsIgnoreCase(newData.getDisplayPrice())) &&
                    (oldData.getFor_sale() != null && oldData.getFor_sale().equals(newData.getFor_sale()))
            );
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            Bottle oldData = oldList.get(oldItemPosition);
            Bottle newData = newList.get(newItemPosition);
            // With no payload, DiffUtil reports a plain change and the row is fully rebound.
            if (newData == null) {
                return null;
            }

            // The bundle collects the new value under its own key for each changed field.
            // TextUtils.equals treats two nulls as equal, so a field that stays null is not
            // included.
            Bundle b = new Bundle();
            if (!TextUtils.equals(oldData.getLabel_thumb(), newData.getLabel_thumb())) {
                b.putString("label_thumb", newData.getLabel_thumb());
            }
            if (!TextUtils.equals(oldData.getLabel(), newData.getLabel())) {
                b.putString("label", newData.getLabel());
            }
            if (!TextUtils.equals(oldData.getCork_rating(), newData.getCork_rating())) {
                b.putString("cork_rating", newData.getCork_rating());
            }
            if (!TextUtils.equals(oldData.getWine_name(), newData.getWine_name())) {
                b.putString("wine_name", newData.getWine_name());
            }
            // Price is compared ignoring case, as in areContentsTheSame. Old null with new
            // non-null counts as changed, and old non-null with new null also does because
            // equalsIgnoreCase(null) is false.
            if (oldData.getDisplayPrice() == null ? newData.getDisplayPrice() != null
                    : !oldData.getDisplayPrice().equalsIgnoreCase(newData.getDisplayPrice())) {
                b.putString("display_price", newData.getDisplayPrice());
            }
            if (!TextUtils.equals(oldData.getFor_sale(), newData.getFor_sale())) {
                b.putString("for_sale", newData.getFor_sale());
            }

            // An empty bundle becomes a null payload, which means a full rebind.
            if (b.isEmpty()) {
                return null;
            } else {
                return b;
            }
        }
    }


    /**
     * The swipe fields stay null when the row layout has no swipeRowContainer.
     */
    static class MeWineViewHolder extends RecyclerView.ViewHolder {

        ImageView imageWine;
        RatingBar ratingWine;
        TextView textWineTitle;
        TextView textWinePrice;

        Button buttonAction;
        Button buttonSwipeActionRemove;
        SwipeLayout swipeContainer;
        RelativeLayout containerRowWine;
        TextView textRateIt;

        MeWineViewHolder(View v) {
            super(v);

            imageWine = (ImageView) v.findViewById(R.id.imageWine);
            ratingWine = (RatingBar) v.findViewById(R.id.ratingWine);
            textWineTitle = (TextView) v.findViewById(R.id.textWineTitle);
            textWinePrice = (TextView) v.findViewById(R.id.textWinePrice);
            textRateIt = (TextView) v.findViewById(R.id.textRateIt);
            buttonAction = (Button) v.findViewById(R.id.buttonAction);

            swipeContainer = (SwipeLayout) v.findViewById(R.id.swipeRowContainer);
            containerRowWine = (RelativeLayout) v.findViewById(R.id.containerRowWine);

            // The remove button is looked up only inside the swipe container, so it exists only on
            // swipe rows.
            if (swipeContainer != null) {
                buttonSwipeActionRemove = (Button) swipeContainer.findViewById(R.id.buttonSwipeActionRemove);
            }
        }

        void bind(final Bottle bottle, final OnItemClickListener listener,
                  final OnRatingBarChangeListener listenerRating, RequestManager glideRequestManager,
                  @Nullable SwipeLayout.SwipeListener swipeListener, String allowsSpecialOrder) {

            Context context = itemView.getContext();
            if (bottle != null) {

                // The label thumbnail is preferred, and the full label is used when the thumbnail
                // is blank.
                String label = bottle.getLabel_thumb();

                if (StringUtils.isBlank(label)) {
                    label = bottle.getLabel();
                }

                // A blank cork rating becomes 0, which marks the row as unrated below.
                float rating = 0.0f;
                if (!StringUtils.isBlank(bottle.getCork_rating())) {
                    rating = Float.parseFloat(bottle.getCork_rating());
                }

                glideRequestManager
                        .load(label)
                        .dontAnimate()
                        .placeholder(R.drawable.default_wine_image)
                        .into(imageWine);

                // The change listener is cleared before setRating, so showing the stored rating on
                // a recycled row does not fire the previous row's callback and report a rating.
                ratingWine.setOnRatingBarChangeListener(null);
                ratingWine.setRating(rating);

                if (context != null) {
                    DisplayMetrics metrics;
                    metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    final float scale;
                    // At medium density or lower (densityDpi up to 160), the stars are drawn at
                    // 70% with a negative end margin of 48dp. Higher densities use 85%.
                    if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                        scale = 0.7f;
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ratingWine.getLayoutParams();
                        params.setMarginEnd(Utils.dpToPx(context, -48));
                        ratingWine.setLayoutParams(params);
                    } else {
                        scale = 0.85f;
                    }

                    // Only unrated rows are made editable, scaled and given the visible "rate it"
                    // hint here.
                    if (rating == 0.0f) {
                        ratingWine.setIsIndicator(false);
                        ratingWine.setScaleX(scale);
                        ratingWine.setScaleY(scale);
                        textRateIt.setVisibility(View.VISIBLE);
                    }

                    // Returning true consumes every touch, so the RatingBar's own touch handling
                    // never runs and the rating changes only through the ACTION_UP branch.
                    ratingWine.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {                            // handle event type

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // A tap on a read-only bar first unlocks it and animates it back
                                // to the density scale; only a following tap sets a rating.
                                if (ratingWine.isIndicator()) {
                                    ratingWine.setIsIndicator(false);
                                    ratingWine.animate().scaleX(scale).scaleY(scale).start();
                                } else {
                                    float touchPositionX = event.getX();
                                    float width = ratingWine.getWidth();
                                    // The rating comes from the touch position as a fraction of
                                    // the width plus half a star. For example, x = 120 on a bar
                                    // 200 wide gives 3.0 + 0.5 = 3.5, which is passed to
                                    // setRating.
                                    float stars = (touchPositionX / width) * 5.0f;
                                    stars += 0.5f;
                                    ratingWine.setRating(stars);
                                    view.setPressed(false);
                                }
                            }

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Pressed state is cleared on down, up and cancel, so the bar
                                // never shows a pressed highlight.
                                view.setPressed(false);
                            }

                            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                view.setPressed(false);
                            }

                            return true;
                        }
                    });

                    // Attached after the initial setRating, so it fires only for later changes,
                    // such as the touch handler's. It shrinks the bar to half size, locks it,
                    // hides the hint and reports the bottle with the new rating.
                    ratingWine.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            ratingWine.animate().scaleX(0.5f).scaleY(0.5f).start();
                            ratingWine.setIsIndicator(true);
                            textRateIt.setVisibility(View.INVISIBLE);
                            listenerRating.onRatingBarChange(bottle, rating);
                        }
                    });

                    textWineTitle.setText(bottle.getWine_name());
                    textWinePrice.setText(bottle.getDisplayPrice());

                    // The button is hidden only for the flag "false". Its label is reorder on rows
                    // without a swipe container and add-to-bag on swipe rows.
                    buttonAction.setVisibility("false".equals(allowsSpecialOrder) ? View.GONE : View.VISIBLE);
                    buttonAction.setText(swipeContainer == null ? R.string.button_reorder : R.string.button_add_to_bag);

                    // With no price, the price is hidden and the button becomes special order but
                    // keeps the visibility set from the flag. With a price, the button is shown
                    // whatever the flag says.
                    if ((bottle.getDisplayPrice() == null) || bottle.getDisplayPrice().isEmpty()) {
                        textWinePrice.setVisibility(View.GONE);
                        buttonAction.setText(R.string.button_special_order);
                    } else {
                        textWinePrice.setVisibility(View.VISIBLE);
                        buttonAction.setVisibility(View.VISIBLE);
                    }

                    buttonAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Resources res = view.getResources();
                            // The action is chosen by comparing the button's current text with the
                            // string resources, ignoring case, so the three labels must differ.
                            // Inside this method the local String buttonAction shadows the Button
                            // field.
                            CharSequence sequenceAction = buttonAction.getText();
                            String action = sequenceAction != null ? sequenceAction.toString() : "";
                            String buttonAction = ACTION_NO_NOTHING;
                            if (action.equalsIgnoreCase(res.getString(R.string.button_add_to_bag))) {
                                buttonAction = ACTION_ADD_TO_BAG;
                            } else if (action.equalsIgnoreCase(res.getString(R.string.button_special_order))) {
                                buttonAction = ACTION_SPECIAL_ORDER;
                            } else if (action.equalsIgnoreCase(res.getString(R.string.button_reorder))) {
                                buttonAction = ACTION_REORDER;
                            }
                            listener.onItemClick(bottle, buttonAction);
                        }
                    });

                    // Swipe wiring needs both a swipe container and a swipe listener.
                    if ((swipeContainer != null) && (swipeListener != null)) {
                        swipeContainer.setShowMode(SwipeLayout.ShowMode.PullOut);
                        // Removing the listener before adding it keeps a recycled row from
                        // collecting duplicate listeners.
                        swipeContainer.removeSwipeListener(swipeListener);
                        swipeContainer.addSwipeListener(swipeListener);

                        // Tapping the row surface on a swipe row reports the bottle alone.
                        swipeContainer.getSurfaceView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemClick(bottle);
                            }
                        });

                        buttonSwipeActionRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close the swiped row, then report the removal.
                                swipeContainer.close(true);
                                // The row closes with animation before the removal is reported.
                                listener.onItemClick(bottle, ACTION_REMOVE_FROM_FAVORITES);
                            }
                        });
                    } else {
                        // Rows without swipe wiring attach the tap to the CardView meRowWine. If
                        // that lookup or cast fails and throws, the catch attaches the tap to the
                        // whole row instead.
                        CardView cardView = (CardView) itemView.findViewById(R.id.meRowWine);
                        try {
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onItemClick(bottle);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onItemClick(bottle);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
