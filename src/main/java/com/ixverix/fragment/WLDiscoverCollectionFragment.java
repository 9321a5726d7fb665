/*
 * Shows one discover collection row in one of two layouts chosen by the component's display
 * format: a rich card, or a basic layout with a tinted image. setComponent must be called before
 * the view is created, because refreshLayout runs only from onViewCreated and hides the whole view
 * when there is no collection. Either layout's detail button opens a WLFeaturedWinesFragment for
 * the collection through WLMainActivity.
 */
package com.ixverix.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.ixverix.activity.WLMainActivity;
import com.ixverix.services.object.Component;
import com.ixverix.services.object.DiscoverCollection;
import com.ixverix.tnb.R;

public class WLDiscoverCollectionFragment extends Fragment {

    private static final String DISPLAY_FORMAT_BASIC = "basic";

    private CardView collectionRich;
    private RelativeLayout collectionBasic;
    private AppCompatTextView nameText;
    private AppCompatTextView authorText;
    private AppCompatTextView commentText;
    private AppCompatButton detailButton;
    private Component component;
    private AppCompatImageView wineImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These references point into the rich layout first; in basic mode, refreshLayout rebinds
        // some of them to the basic layout's views.
        View layout = inflater.inflate(R.layout.f_wl_discover_row_collection, container, false);
        collectionRich = (CardView) layout.findViewById(R.id.collectionRich);
        collectionBasic = (RelativeLayout) layout.findViewById(R.id.collectionBasic);
        nameText = (AppCompatTextView) layout.findViewById(R.id.textName);
        authorText = (AppCompatTextView) layout.findViewById(R.id.textAuthor);
        wineImage = (AppCompatImageView) layout.findViewById(R.id.imageWine);
        commentText = (AppCompatTextView) layout.findViewById(R.id.textComment);
        detailButton = (AppCompatButton) layout.findViewById(R.id.buttonDetail);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetail();
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout();
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    private void refreshLayout() {
        // A null nameText means onCreateView has not run yet, so there are no views to fill.
        if (getView() != null && nameText != null) {
            if (component != null && component.getCollection() != null) {
                if (getView().getVisibility() != View.VISIBLE) {
                    getView().setVisibility(View.VISIBLE);
                }

                DiscoverCollection collection = component.getCollection();

                // The match ignores case, so "BASIC" and "Basic" also choose the basic layout.
                final boolean isBasic = component.getDisplayFormat().equalsIgnoreCase(DISPLAY_FORMAT_BASIC);
                if (isBasic) {
                    collectionBasic.setVisibility(View.VISIBLE);
                    collectionRich.setVisibility(View.GONE);
                    // The name, author, image and button fields are pointed at the basic layout's
                    // views so the shared code below fills the visible layout. commentText is not
                    // rebound, so in basic mode the comment goes into the hidden rich card.
                    nameText = (AppCompatTextView) collectionBasic.findViewById(R.id.textNameBasic);
                    authorText = (AppCompatTextView) collectionBasic.findViewById(R.id.textAuthorBasic);
                    wineImage = (AppCompatImageView) collectionBasic.findViewById(R.id.imageWineBasic);
                    detailButton = (AppCompatButton) collectionBasic.findViewById(R.id.buttonDetailBasic);
                    // The newly bound basic button needs its own listener; the one set in
                    // onCreateView is on the rich card's button.
                    detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail();
                        }
                    });
                }

                nameText.setText(collection.getName());
                // Each layout uses its own format string, with the author's user name as the
                // argument.
                authorText.setText(getString(isBasic ? R.string.text_collection_author : R.string.text_discover_collection_author, collection.getAuthor().getUserName()));
                commentText.setText(collection.getWineListComment());

                Glide.with(getContext())
                        .load(collection.getListImage())
                        .placeholder(R.drawable.default_wine_image)
                        .dontAnimate()
                        .into(wineImage);

                // Only the basic image gets the black_alpha_40 filter, drawn over the image with
                // SRC_ATOP.
                if (isBasic) {
                    wineImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.black_alpha_40), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                // A missing component or collection hides the whole row instead of showing empty
                // views.
                getView().setVisibility(View.GONE);
            }
        }
    }

    private void showDetail() {
        if (getActivity() != null) {
            WLFeaturedWinesFragment fragment = new WLFeaturedWinesFragment();
            fragment.setCollection(component.getCollection());
            ((WLMainActivity) getActivity()).addFragment(fragment);
        }
    }
}
