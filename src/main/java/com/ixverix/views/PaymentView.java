/*
 * Receives completion of address changes and the shipping-address response wrapped in Resp.
 */
package com.ixverix.views;

import com.ixverix.bean.UserBean;
import com.ixverix.services.response.Resp;

public interface PaymentView extends BaseView {
    void onResponseAddressCRUD();
    void onResponseShippingAddress(Resp<UserBean> mRespShipping);
}
