/*
 * Requests the promotional image for the account's current state code and passes the result, or a
 * localized error message, to a PromotionalImageView. getAPI keeps one shared instance built with
 * no context or view, so setView has to attach a view before a request answers.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.IxverixAccount;
import com.ixverix.services.response.ResponsePromotionalImage;
import com.ixverix.tnb.R;
import com.ixverix.views.PromotionalImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PromotionalImagePresenter extends BasePresenter<PromotionalImageView> {


    private int promotionalImageId;
    /**
     * Created lazily by getAPI and shared by all callers.
     */
    private static PromotionalImagePresenter instance;

    public PromotionalImagePresenter(Context context, PromotionalImageView promotionalImageView) {
        super(context, promotionalImageView);
    }

    public static PromotionalImagePresenter getAPI() {
        if (instance==null) {
            instance = new PromotionalImagePresenter(null,null);
        }
        return instance;
    }


    public int getPromotionalImageID() {
        // 0 means no id has been set yet, so the first call stores the bundled drawable id and
        // keeps it for later calls.
        if (promotionalImageId == 0) {
            promotionalImageId = R.drawable.order_promotional_image;
        }
        return promotionalImageId;
    }



    public void requestPromotionalImageURL() {
        String currentState;
        currentState = IxverixAccount.getInstance(context).currentStateCode();
        if (currentState != null && currentState.length() > 0) {
            String statePlaceHolderString = "?ship_to_state=" + currentState;
        }
        // The state code goes to the service as it is, even when null or empty.
        Call<ResponsePromotionalImage> call = service.getPromotionalImageUrl(currentState);
        call.enqueue(new Callback<ResponsePromotionalImage>() {
            @Override
            public void onResponse(Call<ResponsePromotionalImage> call, Response<ResponsePromotionalImage> response) {
                // A missing body is treated like an HTTP error and gets the generic error message;
                // network failures get the connection message.
                if (!response.isSuccessful() || response.body() == null) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                    return;
                }
                view.onResponsePromotionalImage(response.body().getPromotionalImage());
            }

            @Override
            public void onFailure(Call<ResponsePromotionalImage> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    /**
     * Replaces the view that the callbacks above report to.
     */
    public void setView(PromotionalImageView promotionalImageFragment) {
        this.view = promotionalImageFragment;
    }
}
