/*
 * Shows a highlight card for one featured bottle: headline, title, rating, description, label
 * image, price and a struck-through previous price. setComponent supplies the headline,
 * description and bottle and must come before the view is created. onViewCreated then binds the
 * views, fills them and starts one price request through PricePresenter. Both price callbacks
 * re-run refreshPrice, which uses the priceFetched flag to choose between a blank price and "sold
 * out". The card is hidden while the bottle is not for sale, and refreshPrice shows it only when
 * there is a display price and the bottle is for sale.
 */
package com.ixverix.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.database.VintageDbUtils;
import com.ixverix.model.WLVintage;
import com.ixverix.presenter.OrderPresenter;
import com.ixverix.presenter.PricePresenter;
import com.ixverix.services.object.Component;
import com.ixverix.tnb.R;
import com.ixverix.utilities.StringUtils;
import com.ixverix.views.PriceView;

import java.util.ArrayList;
import java.util.List;

public class WLDiscoverFeaturedFragment extends Fragment implements PriceView {

    private String headline;
    /**
     * Starts empty so setText gets a string even if setComponent was never called.
     */
    private String description = "";
    private Bottle bottle;
    /**
     * Set once the request is started. It blocks a second request and marks that a missing price
     * means sold out rather than not yet known.
     */
    private boolean priceFetched = false;


    // wine highlight layout ui references
    private CardView highlightContainer;
    private AppCompatTextView priceText;
    private AppCompatTextView oldPriceText;
    private RatingBar rating;
    private AppCompatTextView descriptionText;
    private ImageView wineImage;
    private AppCompatTextView titleText;
    private String shippingState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_wl_discover_row_highlight, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {
            AppCompatTextView headlineText = (AppCompatTextView) getView().findViewById(R.id.textHeadline);
            titleText = (AppCompatTextView) getView().findViewById(R.id.textWineTitle);
            priceText = (AppCompatTextView) getView().findViewById(R.id.textWinePrice);
            oldPriceText = (AppCompatTextView) getView().findViewById(R.id.textWineOldPrice);
            rating = (RatingBar) getView().findViewById(R.id.ratingWine);
            descriptionText = (AppCompatTextView) getView().findViewById(R.id.textWineDescription);
            wineImage = (ImageView) getView().findViewById(R.id.imageWine);
            highlightContainer = (CardView) getView().findViewById(R.id.containerHighlight);
            highlightContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetail();
                }
            });

            // for_sale is compared with the string "true"; any other value hides the card.
            if (bottle != null && !bottle.getFor_sale().equals("true")) {
                highlightContainer.setVisibility(View.GONE);
            }

            // ORs the strike-through flag into the existing paint flags so the other flags are
            // kept.
            oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            headlineText.setText(headline);
            headlineText.setVisibility(View.VISIBLE);

            if (bottle != null) {
                refreshLayout();
                // Must run before fetchPrice, which passes shippingState to the price request.
                defineShippingState();

                if (!priceFetched) {
                    fetchPrice();
                }
            }
        }
    }

    private void refreshLayout() {
        if (bottle != null) {
            if (titleText != null) {
                titleText.setText(bottle.getWine_name());
            }

            String averageUserRating = bottle.getAverage_user_rating();
            // The rating arrives as text, such as "4.5", which sets four and a half stars.
            if (averageUserRating != null && !StringUtils.isBlank(averageUserRating)) {
                rating.setRating(Float.parseFloat(averageUserRating));
            }

            descriptionText.setText(description);
            String labelUrl = bottle.getLabel_thumb();
            // Uses the full label image when there is no thumbnail.
            if (StringUtils.isBlank(labelUrl)) {
                labelUrl = bottle.getLabel();
            }

            Glide.with(getContext())
                    .load(labelUrl)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_wine_image)
                    .into(wineImage);

            refreshPrice();
        }
    }

    private void showDetail() {
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).showBottleDetail(bottle, "discover");
        }
    }

    private void fetchPrice() {
        if (!priceFetched) {
            // Set before the request so the callbacks see it as true and can show "sold out".
            priceFetched = true;
            PricePresenter fetchPriceOp = PricePresenter.getOperationWithBottle(getActivity().getApplicationContext(),
                OrderPresenter.getInstance(getContext()).getCurrentBraintreeKey(), shippingState, bottle, this);

            List<Bottle> bottles = new ArrayList<>();
            bottles.add(bottle);
            fetchPriceOp.getWinePrices(bottles);

        }
    }

    private void defineShippingState() {
        shippingState = IxverixAccount.getInstance(getActivity()).currentStateCode();
    }

    public void setComponent(Component component) {
        this.headline = component.getHeadline();
        this.description = component.getDescription();
        this.bottle = component.getBottle();
    }

    @Override
    public void priceFetchFinished() {
        refreshPrice();
    }

    @Override
    public void priceFetchFailed() {
        refreshPrice();
    }

    @Override
    public void priceFetchUpdated(Bottle bottle) {}

    private void refreshPrice(){
        String price = "";
        String oldPrice = "";

        // Before a fetch, a missing price is shown blank; after one, it is shown as sold out.
        if (StringUtils.isBlank(bottle.getDisplayPrice()) || !bottle.getFor_sale().equals("true")) {
            if(priceFetched){
                priceText.setText(R.string.label_sold_out);
                oldPriceText.setText("");
            }else{
                priceText.setText("");
                oldPriceText.setText("");
            }
        }else{
            highlightContainer.setVisibility(View.VISIBLE);
            price = bottle.getDisplayPrice();
            priceText.setText(price);
            // With no vintage attached, the first stored vintage for the wine is attached, so its
            // previous price can be shown.
            if(bottle.getVintage() == null){
                List<WLVintage> results = VintageDbUtils.getVintagesForWine(getContext(), bottle.getWine_id());

                if(!results.isEmpty()){
                    bottle.setVintage((WLVintage) results.get(0));
                }
            }

            if(bottle.getVintage() != null ){
                // The previous price is drawn with the strike-through set in onViewCreated; with
                // no vintage it stays empty.
                oldPrice = bottle.getVintage().getPreviousPrice();
            }
            oldPriceText.setText(oldPrice);
        }
    }
}
