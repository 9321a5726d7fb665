/*
 * Reads or saves the user's loyalty card through the service. Both calls go through one callback
 * that caches a returned card in IxverixPref and passes it to the LoyaltyCardView. Failures show
 * the connection error.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.LoyaltyCard;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.request.Request;
import com.ixverix.services.request.RequestLoyaltyCard;
import com.ixverix.tnb.R;
import com.ixverix.views.LoyaltyCardView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoyaltyCardPresenter extends BasePresenter<LoyaltyCardView> {
    public LoyaltyCardPresenter(Context context, LoyaltyCardView view) {
        super(context, view);
    }

    /**
     * Asks for the stored card using only the device id, prod value and version from Request.
     */
    public void getLoyaltyCard() {
        Request request = new Request(context);
        Call<LoyaltyCard> call = service.getLoyaltyCard(request.getDeviceId(), request.getProd(), request.getVersion());
        handleCall(call);
    }

    /**
     * Sends the number in a RequestLoyaltyCard; the reply is handled the same way as a read.
     */
    public void saveLoyaltyCard(String number) {
        RequestLoyaltyCard request = new RequestLoyaltyCard(context);
        request.setNumber(number);
        Call<LoyaltyCard> call = service.saveLoyaltyCard(request);
        handleCall(call);

    }

    /**
     * A successful non-null card is saved to IxverixPref (support flag, name, number) before the
     * view is told. A successful but empty body neither saves nor notifies the view.
     */
    private void handleCall(Call<LoyaltyCard> call) {
        call.enqueue(new Callback<LoyaltyCard>() {
            @Override
            public void onResponse(Call<LoyaltyCard> call, Response<LoyaltyCard> response) {
                if (!response.isSuccessful()) {
                    // An HTTP error and a network failure show the same connection-error message.
                    view.onFailure(getString(R.string.error_connection));
                } else {
                    LoyaltyCard loyaltyCard = response.body();
                    if (loyaltyCard != null) {
                        // The support flag is set to true whenever a card comes back, together
                        // with its name and number.
                        IxverixPref ixverixPref = new IxverixPref(context);
                        ixverixPref.setLoyaltyCardSupport(true);
                        ixverixPref.setLoyaltyCardName(loyaltyCard.getName());
                        ixverixPref.setLoyaltyCardNumber(loyaltyCard.getNumber());
                        view.onLoyaltyCardSet(loyaltyCard);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoyaltyCard> call, Throwable t) {
                view.onFailure(getString(R.string.error_connection));
            }
        });
    }

}
