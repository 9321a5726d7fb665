/*
 * Sends add, update and delete requests for a CartItem, each built from a RequestCart filled from
 * that item. All three share one callback. An HTTP error or a network failure goes to the view.
 * Success only triggers a refresh of the user's wines through a separate BottlesPresenter, and the
 * view gets no success call.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartItem;
import com.ixverix.services.request.RequestCart;
import com.ixverix.tnb.R;
import com.ixverix.views.BottlesView;
import com.ixverix.views.CartView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartPresenter extends BasePresenter<CartView> {
    /**
     * Created in the constructor and reused by every request, so the handling cannot tell which
     * request a reply belongs to.
     */
    private final Callback<String> callback;

    public CartPresenter(Context context, CartView view) {
        super(context, view);
        callback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    updateMyWines();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        };
    }

    public void postCart(CartItem cart) {
        RequestCart request = new RequestCart(context);
        request.setCart(cart);

        Call<String> call = service.postCart(request.getUuid(), request.getQuantity(), request.getBottleId(),
                request.getPricePerBottle(), request.getStateCode(), request.getFormat(), request.getDeviceId(), request.getProd(),
                request.getVersion());
        call.enqueue(callback);
    }

    public void putCart(CartItem cart) {
        RequestCart request = new RequestCart(context);
        request.setCart(cart);

        // The request uuid is passed as both of the first two arguments.
        Call<String> call = service.putCart(request.getUuid(), request.getUuid(), request.getQuantity(), request.getBottleId(),
                request.getPricePerBottle(), request.getStateCode(), request.getFormat(), request.getDeviceId(), request.getProd(),
                request.getVersion());
        call.enqueue(callback);
    }

    public void deleteCart(CartItem cart) {
        RequestCart request = new RequestCart(context);
        request.setCart(cart);

        cart.getUniqueIdentifire();
        // Unlike post and put, the first argument comes from the item's unique identifier rather
        // than from the request.
        Call<String> call =service.deleteCart(cart.getUniqueIdentifire(), request.getUuid(), request.getFormat(), request.getDeviceId(), request.getProd(),
                request.getVersion());
        call.enqueue(callback);
    }

    /**
     * The throwaway view ignores both bottles and errors, so the refresh result never reaches this
     * presenter's view.
     */
    private void updateMyWines() {
        BottlesPresenter presenter = new BottlesPresenter(context, new BottlesView() {
            @Override
            public void setBottles(List<Bottle> bottles) { }

            @Override
            public void onFailure(String error) { }
        });
        presenter.getMyWines();
    }
}
