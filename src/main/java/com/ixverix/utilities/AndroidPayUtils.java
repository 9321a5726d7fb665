/*
 * Android Pay helpers: a CreditCard holding only the Android Pay card type and source, and a check
 * that the Android Pay app is installed.
 */
package com.ixverix.utilities;

import android.content.Context;

import com.ixverix.bean.CreditCard;

public class AndroidPayUtils {

    public static final String CARD_TYPE_ANDROID_PAY = "Android Pay";
    public static final String ANDROID_PAY_APP_PACKAGE_NAME = "com.google.android.apps.walletnfcrel";

    public static CreditCard getDummyCreditCard(){
        CreditCard card = new CreditCard();
        card.setCardType(CARD_TYPE_ANDROID_PAY);
        card.setCard_source("android_pay");
        return card;
    }

    public static boolean isAndroidPayAppInstalled(Context context){
        // A null context returns false without calling Utils.
        return ((context!=null)&&(Utils.isAppInstalled(context, AndroidPayUtils.ANDROID_PAY_APP_PACKAGE_NAME)));
    }

}
