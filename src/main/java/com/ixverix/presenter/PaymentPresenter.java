/*
 * Sends the user's shipping-address changes to the server and reports each outcome to a
 * PaymentView. Each method enqueues its Retrofit calls and returns at once. The list methods
 * enqueue one call per address, so the view gets one onResponseAddressCRUD or onFailure per
 * address, in whatever order the responses arrive, and an empty list produces no call. Successful
 * changes also update local state: the account's default address, the Hawk entries for pending
 * edits and deletions, and the local address database.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.AppAddress;
import com.ixverix.bean.IxverixAccount;
import com.ixverix.bean.UserBean;
import com.ixverix.database.AppAddressDBUtils;
import com.ixverix.services.object.ShippingAddressAttributes;
import com.ixverix.services.request.RequestUpdateShippingAddress;
import com.ixverix.services.request.RequestUpdateShippingAddresses;
import com.ixverix.services.response.Resp;
import com.ixverix.tnb.R;
import com.ixverix.utilities.Utils;
import com.ixverix.views.PaymentView;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentPresenter extends BasePresenter<PaymentView> {
    private SessionPresenter sessionPresenter;


    public PaymentPresenter(Context context, PaymentView view) {
        super(context, view);
        sessionPresenter = new SessionPresenter(context);
    }

    /**
     * The new address is stored as the account's shipping address only after a success, and the
     * whole Resp is then passed to the view. HTTP errors and network failures show fixed string
     * resources.
     */
    public void updateDefaultShippingAddress(UserBean user, AppAddress newAddress) {

        ShippingAddressAttributes attr = new ShippingAddressAttributes(newAddress);
        RequestUpdateShippingAddress request = new RequestUpdateShippingAddress(context);
        request.setAttributes(attr);

        Call<Resp<UserBean>> call = service.updateDefaultShippingAddress(user.get_id(), request);
        call.enqueue(new Callback<Resp<UserBean>>() {
            @Override
            public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                if (!response.isSuccessful()) {
                    view.onFailure(context.getString(R.string.common_error_msg));
                } else {
                    Resp<UserBean> resp = response.body();
                    // An HTTP success still fails when ok is non-null and not "1", and a null ok
                    // counts as success. For example, ok "0" with errors ["bad zip"] shows "bad
                    // zip", while ok "0" with no errors shows the common error message.
                    if (resp.getOk() != null && !resp.getOk().equals("1")) {
                        String msg = resp.getErrors() != null && resp.getErrors().size() > 0 ? resp.getErrors().get(0) : context.getString(R.string.common_error_msg);
                        view.onFailure(msg);
                    } else {
                        IxverixAccount ixverixAccount = IxverixAccount.getInstance(context);
                        ixverixAccount.setShippingAddress(newAddress);
                        view.onResponseShippingAddress(resp);
                    }
                }

            }

            @Override
            public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                view.onFailure(context.getString(R.string.error_connection));
            }
        });
    }

    public void createShippingAddresses(UserBean user, List<AppAddress> shippingAddresses) {

        RequestUpdateShippingAddresses request = new RequestUpdateShippingAddresses(context);


        // One request object is shared by all the calls, and setAddress replaces its address just
        // before each call is created.
        for (final AppAddress address: shippingAddresses) {

            request.setAddress(address);
            Call<Resp<UserBean>> call = service.createShippingAddresses(request);
            call.enqueue(new Callback<Resp<UserBean>>() {
                @Override
                public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                    if (!response.isSuccessful()) {
                        view.onFailure(context.getString(R.string.common_error_msg));
                    } else {
                        Resp<UserBean> resp = response.body();
                        Utils.log("/// response.toString()" + response);
                        if (resp.getOk() != null && !resp.getOk().equals("1")) {
                            String msg = resp.getErrors() != null && resp.getErrors().size() > 0 ? resp.getErrors().get(0) : context.getString(R.string.common_error_msg);
                            view.onFailure(msg);
                        } else {
                            view.onResponseAddressCRUD();

                        }
                    }
                }

                @Override
                public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                    view.onFailure(context.getString(R.string.error_connection));
                    t.printStackTrace();
                }
            });

        }



    }

    public void updateShippingAddresses(UserBean user, List<AppAddress> shippingAddresses) {

        RequestUpdateShippingAddresses request = new RequestUpdateShippingAddresses(context);

            for (final AppAddress address: shippingAddresses) {

                request.setAddress(address);
                // The address id goes into the call as its target, alongside the shared request
                // carrying that address.
                Call<Resp<UserBean>> call = service.updateShippingAddresses(address.getId(), request);
                call.enqueue(new Callback<Resp<UserBean>>() {
                    @Override
                    public void onResponse(Call<Resp<UserBean>> call, Response<Resp<UserBean>> response) {
                        if (!response.isSuccessful()) {
                            view.onFailure(context.getString(R.string.common_error_msg));
                        } else {
                            Resp<UserBean> resp = response.body();
                            if (resp.getOk() != null && !resp.getOk().equals("1")) {
                                String msg = resp.getErrors() != null && resp.getErrors().size() > 0 ? resp.getErrors().get(0) : context.getString(R.string.common_error_msg);
                                view.onFailure(msg);
                            } else {
                                // The first successful update removes the "EXTRA_ADDRESS_EDIT"
                                // key, whatever the outcome of the other addresses in the list.
                                Hawk.delete("EXTRA_ADDRESS_EDIT");
                                view.onResponseAddressCRUD();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Resp<UserBean>> call, Throwable t) {
                        view.onFailure(context.getString(R.string.error_connection));
                        t.printStackTrace();
                    }
                });
            }
    }

    public void deleteShippingAddresses(UserBean user, List<AppAddress> shippingAddresses) {
        RequestUpdateShippingAddresses request = new RequestUpdateShippingAddresses(context);

        for (final AppAddress address: shippingAddresses) {
            request.setAddress(address);
            // Only the id and the device id, prod and version values taken from the request are
            // passed to this call.
            Call<Void> call = service.deleteShippingAddresses(address.getId(), request.getDeviceId(), request.getProd(), request.getVersion());
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        view.onFailure(context.getString(R.string.common_error_msg));
                    } else {

                        // On success the address is removed from the local database, and its id is
                        // dropped from the Hawk list of pending deletions. The key is deleted once
                        // that list is empty: ["a", "b"] minus "a" stores ["b"], then minus "b"
                        // deletes the key.
                        AppAddressDBUtils.deleteLocalAddress(context, address);
                        List<String> listId = Hawk.get("EXTRA_ADDRESS_DESTROY");

                        if (listId != null) {
                            listId.remove(address.getId());

                            Hawk.put("EXTRA_ADDRESS_DESTROY", listId);

                            if (listId.isEmpty()) {
                                Hawk.delete("EXTRA_ADDRESS_DESTROY");
                            }
                        }

                        view.onResponseAddressCRUD();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    view.onFailure(context.getString(R.string.error_connection));
                    t.printStackTrace();
                }
            });
        }


    }

}
