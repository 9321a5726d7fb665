/*
 * Declares the app's HTTP endpoints as a Retrofit interface; ServiceFactory.createRetrofitService
 * turns it into a live implementation bound to one base URL, and every relative path here is
 * resolved against that URL. Each method only builds a Call, and nothing is sent until the caller
 * executes or enqueues it. Most endpoints repeat the device_id, prod and version parameters, as
 * query values on GET and DELETE and as form fields on form-encoded writes. Methods declared as
 * Call<String> receive the raw body text. Typed results are decoded as JSON or XML depending on
 * the converter mode the instance was created with.
 */
package com.ixverix.services;

import android.support.annotation.Nullable;

import com.ixverix.bean.AppSessionBean;
import com.ixverix.bean.Bottle;
import com.ixverix.bean.CartEntry;
import com.ixverix.bean.Cork;
import com.ixverix.bean.CreditCard;
import com.ixverix.bean.Fulfiller;
import com.ixverix.bean.LoyaltyCard;
import com.ixverix.bean.Order;
import com.ixverix.bean.UserBean;
import com.ixverix.bean.WineVenue;
import com.ixverix.model.WLWine;
import com.ixverix.services.object.DiscoverPage;
import com.ixverix.services.request.OrderValidationRequest;
import com.ixverix.services.request.RequestDevice;
import com.ixverix.services.request.RequestFacebookLogin;
import com.ixverix.services.request.RequestForgotPassword;
import com.ixverix.services.request.RequestGoogleLogin;
import com.ixverix.services.request.RequestLoyaltyCard;
import com.ixverix.services.request.RequestPostOrder;
import com.ixverix.services.request.RequestSearchBottles;
import com.ixverix.services.request.RequestSession;
import com.ixverix.services.request.RequestSignIn;
import com.ixverix.services.request.RequestUpdateShippingAddress;
import com.ixverix.services.request.RequestUpdateShippingAddresses;
import com.ixverix.services.request.RequestUser;
import com.ixverix.services.request.RequestUserAttribute;
import com.ixverix.services.request.RequestWLPayOrder;
import com.ixverix.services.request.RequestZipCode;
import com.ixverix.services.request.WLPaymentInfoRequest;
import com.ixverix.services.response.Resp;
import com.ixverix.services.response.ResponseBottles;
import com.ixverix.services.response.ResponsePrices;
import com.ixverix.services.response.ResponsePromotionalImage;
import com.ixverix.services.response.ResponseStates;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * Call<Void> discards the response body, so the caller can only check the status code. The
     * request object is serialized by whichever body converter the instance was built with.
     */
    @PUT("device.json")
    Call<Void> registerDevice(@Body RequestDevice request);


    @GET("orders/promotional_image/")
    Call<ResponsePromotionalImage> getPromotionalImageUrl(@Query("ship_to_state") String shipState);


    /**
     * The list arrives inside the Resp envelope, not as a bare array like getFulfillers.
     */
    @GET("venues.json")
    Call<Resp<List<WineVenue>>> getWineVenues();


    /**
     * Java picks between the two fulfillers.json overloads by argument count; this one sends no
     * coordinates.
     */
    @GET("fulfillers.json")
    Call<List<Fulfiller>> getFulfillers(@Query("organization_id") String organizationId, @Query("zipcode") String zipCode, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    /**
     * Same endpoint as the overload above, with longitude and latitude added ahead of device_id;
     * note that longitude comes before latitude here.
     */
    @GET("fulfillers.json")
    Call<List<Fulfiller>> getFulfillers(@Query("organization_id") String organizationId, @Query("zipcode") String zipCode, @Query("longitude") String longitude, @Query("latitude") String latitude, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    /**
     * Uses pickup_locations.json rather than fulfillers.json, and its parameter order is latitude
     * then longitude, the reverse of getFulfillers.
     */
    @GET("pickup_locations.json")
    Call<List<Fulfiller>> searchFulfillers(@Query("organization_id") String organizationId, @Query("latitude") String latitude, @Query("longitude") String longitude, @Query("zipcode") String zipcode);


    /**
     * The token goes out as If-None-Match, so the server may answer 304 when nothing changed.
     * Retrofit counts any non-2xx code as unsuccessful, so in that case body() is null and callers
     * must check isSuccessful before reading the orders.
     */
    @GET("orders.json")
    Call<Resp<List<Order>>> getOrders(@Header("If-None-Match") String token, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    /**
     * The overload that also sends coordinates; the one below sends only fulfiller and zipcode.
     */
    @GET("storefronts/main.json")
    Call<DiscoverPage> getDiscoverPage(@Query("fulfiller_id") Integer fulfillerId, @Query("shopping_zipcode") String shoppingZipcode, @Query("longitude") String longitude, @Query("latitude") String latitude, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @GET("storefronts/main.json")
    Call<DiscoverPage> getDiscoverPage(@Query("fulfiller_id") Integer fulfillerId, @Query("shopping_zipcode") String zipcode, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    /**
     * The reply is read as raw text, so callers parse or ignore it themselves.
     */
    @DELETE("logout.json")
    Call<String> logout(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @GET("credit_cards.json")
    Call<List<CreditCard>> getPaymentInfoList(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @POST("credit_cards.json")
    Call<CreditCard> savePaymentInfo(@Body WLPaymentInfoRequest paymentInfoRequest);

    @DELETE("credit_cards/{id}.json")
    Call<String> removePaymentInfo(@Path("id") String creditCardId, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    /**
     * Unlike most paths here, loyalty_card has no .json suffix.
     */
    @GET("loyalty_card")
    Call<LoyaltyCard> getLoyaltyCard(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @POST("loyalty_card")
    Call<LoyaltyCard> saveLoyaltyCard(@Body RequestLoyaltyCard loyaltyCard);

    /**
     * Shares profile.json with getSession; the same response body is decoded into UserBean here
     * and into AppSessionBean there.
     */
    @GET("profile.json")
    Call<UserBean> getProfile(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @GET("profile.json")
    Call<AppSessionBean> getSession(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @Multipart
    @POST("search")
    Call<String> imageScan(@Part MultipartBody.Part image, @Part("client_created_at") RequestBody clientCreatedAt, @Part("format") RequestBody format, @Part("tnb") RequestBody top, @Part("device_id") RequestBody deviceId, @Part("prod") RequestBody prod, @Part("version") RequestBody version);

    /**
     * Fetches a scan result by uuid; the XML comes back as an unparsed string.
     */
    @GET("search/deferred_result/{uuid}.xml")
    Call<String> imageScanWithUuid(@Path("uuid") String uuid);

    /**
     * Each map entry becomes one query parameter. Retrofit throws on a null map, key or value, so
     * callers must drop empty entries first.
     */
    @GET("search.json")
    Call<String> searchWines(@QueryMap Map<String, String> map);

    @GET("cse/braintree.json")
    Call<String> getBraintreeKey();

    /**
     * fulfillerId is a primitive int, so it is always sent, including 0.
     */
    @GET("orders/payment_token.json")
    Call<String> getPaymentToken(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version, @Query("fulfiller_id") int fulfillerId);

    @DELETE("corks/{id}?format=xml")
    Call<Cork> deleteCork(@Path("id") String id, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @FormUrlEncoded
    @PUT("corks/{id}?format=xml")
    Call<Cork> removeFromCellar(@Path("id") String id, @Field("cork[bottle_id]") String bottleId, @Field("cork[uuid]") String uuid, @Field("cork[want]") String want, @Field("device_id") String deviceId, @Field("prod") String prod, @Field("version") Integer version);

    /**
     * The same null-skipping means only the attributes passed as non-null are sent, which lets
     * callers update just some of them. The map entries are added as further form fields after the
     * named ones, and a null entry in the map makes Retrofit throw.
     */
    @FormUrlEncoded
    @PUT("corks/{id}?format=xml")
    Call<Cork> putCork(
            @Path("id") String id,
            @Field("cork[bottle_id]") String bottleId,
            @Field("cork[bottle_count]") String bottle_count,
            @Field("cork[cork_rating]") String cork_rating,
            @Field("cork[description]") String description,
            @Field("cork[drank]") String drank,
            @Field("cork[drink_by]") String drink_by,
            @Field("cork[grape]") String grape,
            @Field("cork[latitude]") String latitude,
            @Field("cork[longitude]") String longitude,
            @Field("cork[location]") String location,
            @Field("cork[name]") String name,
            @Field("cork[own]") String own,
            @Field("cork[public_note]") String public_note,
            @Field("cork[region]") String region,
            @Field("cork[style]") String style,
            @Field("cork[user_date_purchased]") String user_date_purchased,
            @Field("cork[uuid]") String uuid,
            @Field("cork[venue_identifier]") String venue_identifier,
            @Field("cork[venue_url]") String venue_url,
            @Field("cork[want]") String want,
            @Field("cork[year]") String year,
            @Field("device_id") String deviceId,
            @Field("prod") String prod,
            @Field("version") Integer version,
            @FieldMap Map<String, String> curationRequest);


    /**
     * Same field set as putCork but POSTed to the collection with no id, so it creates a cork
     * instead of updating one.
     */
    @FormUrlEncoded
    @POST("corks/?format=xml")
    Call<Cork> postCork(
            @Field("cork[bottle_id]") String bottleId,
            @Field("cork[bottle_count]") String bottle_count,
            @Field("cork[cork_rating]") String cork_rating,
            @Field("cork[description]") String description,
            @Field("cork[drank]") String drank,
            @Field("cork[drink_by]") String drink_by,
            @Field("cork[grape]") String grape,
            @Field("cork[latitude]") String latitude,
            @Field("cork[longitude]") String longitude,
            @Field("cork[location]") String location,
            @Field("cork[name]") String name,
            @Field("cork[own]") String own,
            @Field("cork[public_note]") String public_note,
            @Field("cork[region]") String region,
            @Field("cork[style]") String style,
            @Field("cork[user_date_purchased]") String user_date_purchased,
            @Field("cork[uuid]") String uuid,
            @Field("cork[venue_identifier]") String venue_identifier,
            @Field("cork[venue_url]") String venue_url,
            @Field("cork[want]") String want,
            @Field("cork[year]") String year,
            @Field("device_id") String deviceId,
            @Field("prod") String prod,
            @Field("version") Integer version,
            @FieldMap Map<String, String> curationRequest);

    @GET("corks/?format=xml")
    Call<ResponseBottles> getMyWines(@Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @GET("bottles.xml")
    Call<ResponseBottles> getPurchaseWines(@Query("bottle_ids[]") List<String> ids, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    /**
     * An absolute URL replaces the base URL entirely; a relative one is resolved against it.
     */
    @GET
    Call<ResponseBottles> getWines(@Url String requestUrl);

    /**
     * Null zipcode, state or fulfiller values are omitted from the query, which is why shopZipCode
     * may be null.
     */
    @GET
    Call<ResponseBottles> getWineRecommendation(@Url String requestUrl, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version, @Query("ship_to_state") String shipState, @Query("fulfiller_id") Integer fulfillerId, @Nullable @Query("shopping_zipcode") String shopZipCode);

    @GET("wineries/{id}.xml")
    Call<ResponseBottles> reqWrongWine(@Path("id") String sub_id, @Query("cork_id") String cork_id, @Query("limit") Integer count, @Query("page") Integer page, @Query("state") String state);


    /**
     * limit and page are primitives and always sent, while a null state is left out.
     */
    @GET
    Call<ResponseBottles> getWinery(@Url String url, @Nullable @Query("state") String ship_to_state, @Query("limit") int limit, @Query("page") int page, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    @GET
    Call<String> getVenue(@Url String url);


    @GET
    Call<String> searchWines(@Url String url);

    /**
     * The bottle URL comes from the caller; format, the device parameters and fulfiller_id are
     * appended as query values.
     */
    @GET
    Call<Bottle> getBottle(@Url String url, @Query("format") String format, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version, @Query("fulfiller_id") Integer id);


    @GET("cart_entries")
    Call<List<CartEntry>> getCart(@Query("format") String format, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    /**
     * The float price is turned into form text with String.valueOf, so 12.5f is sent as "12.5".
     * postCartEntry below takes the price as a string and also sends zipcode and fulfiller.
     */
    @FormUrlEncoded
    @POST("cart_entries")
    Call<String> postCart(@Field("cart_entry[uuid]") String uuid, @Field("cart_entry[quantity]") Integer quantity, @Field("cart_entry[bottle_id]") String bottleId, @Field("cart_entry[price_per_bottle]") float price_per_bottle, @Field("cart_entry[ship_to_state]") String ship_to_state, @Field("format") String format, @Field("device_id") String deviceId, @Field("prod") String prod, @Field("version") Integer version);

    @FormUrlEncoded
    @POST("cart_entries")
    Call<String> postCartEntry(@Field("cart_entry[uuid]") String uuid, @Field("cart_entry[quantity]") Integer quantity, @Field("cart_entry[bottle_id]") String bottleId, @Field("cart_entry[price_per_bottle]") String price_per_bottle, @Field("cart_entry[ship_to_state]") String ship_to_state, @Field("cart_entry[shopping_zipcode]") String zipCode, @Field("cart_entry[fulfiller_id]") String fulfillerId, @Field("format") String format, @Field("device_id") String deviceId, @Field("prod") String prod, @Field("version") Integer version);

    /**
     * The float-price update, counterpart of postCart; putCartEntry below is the string-price
     * variant with zipcode and fulfiller.
     */
    @FormUrlEncoded
    @PUT("cart_entries/{id}")
    Call<String> putCart(@Path("id") String id, @Field("cart_entry[uuid]") String uuid, @Field("cart_entry[quantity]") Integer quantity, @Field("cart_entry[bottle_id]") String bottleId, @Field("cart_entry[price_per_bottle]") float price_per_bottle, @Field("cart_entry[ship_to_state]") String ship_to_state, @Field("format") String format, @Field("device_id") String deviceId, @Field("prod") String prod, @Field("version") Integer version);

    @FormUrlEncoded
    @PUT("cart_entries/{uniqueIdentifire}")
    Call<String> putCartEntry(@Path("uniqueIdentifire") String uniqueIdentifire, @Field("cart_entry[uuid]") String uuid, @Field("cart_entry[quantity]") Integer quantity, @Field("cart_entry[bottle_id]") String bottleId, @Field("cart_entry[price_per_bottle]") String price_per_bottle, @Field("cart_entry[ship_to_state]") String ship_to_state, @Field("cart_entry[shopping_zipcode]") String shopping_zipcode, @Field("cart_entry[fulfiller_id]") String fulfiller_id, @Field("format") String format, @Field("device_id") String deviceId, @Field("prod") String prod, @Field("version") Integer version);

    @GET("bottles/price.json")
    Call<ResponsePrices> getBottlesPrices(@Query("bottle_ids[]") List<String> ids, @Query("state") String state, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    //Wine List API
    @GET("orders/ship_to_states.json")
    Call<ResponseStates> getShipToStates();

    /**
     * The caller supplies the Cache-Control header value. fulfiller_id is a primitive int and
     * always sent, while a null state or zipcode is omitted.
     */
    @GET("wines/prices.json")
    Call<List<WLWine>> getWinePrices(@Header("Cache-Control") String cacheTime, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version, @Query("ids[]") List<String> ids, @Query("fulfiller_id") int fulfiller_id, @Query("ship_to_state") String state, @Query("shopping_zipcode") String zipCode);

    @POST("orders/validate.json")
    Call<String> postValidateWLOrder(@Body OrderValidationRequest validationRequest);

    /**
     * postWLOrder and postOrder hit the same orders.json endpoint and differ only in the request
     * type that is serialized as the body.
     */
    @POST("orders.json")
    Call<String> postWLOrder(@Body RequestWLPayOrder wlCheckOutRequest);

    @POST("orders.json")
    Call<String> postOrder(@Body RequestPostOrder postOrderRequest);

    /**
     * Builds exactly the same request as getOrderDetail; the two differ only in name.
     */
    @GET("orders/{order_id}.json")
    Call<String> pollOrder(@Path("order_id") String orderId, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);

    @POST("search")
    Call<String> searchWinesInXml(@Body RequestSearchBottles searchBottlesRequest);

    @GET("orders/{order_id}.json")
    Call<String> getOrderDetail(@Path("order_id") String orderId, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    /**
     * deleteCartEntry and deleteCart send identical requests, but this one decodes the reply into
     * a CartEntry while the other returns raw text.
     */
    @DELETE("cart_entries/{uniqueIdentifire}")
    Call<CartEntry> deleteCartEntry(@Path("uniqueIdentifire") String uniqueIdentifire, @Query("cart_entry[uuid]") String cartEntryId, @Query("format") String format, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    @DELETE("cart_entries/{uniqueIdentifire}")
    Call<String> deleteCart(@Path("uniqueIdentifire") String uniqueIdentifire, @Query("cart_entry[uuid]") String cartEntryId, @Query("format") String format, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);


    @POST("app_session")
    Call<AppSessionBean> checkSession(@Body RequestSession requestUser);


    @POST("users.json")
    Call<Resp<UserBean>> signUp(@Body RequestUserAttribute requestUser);

    @POST("login.json")
    Call<Resp<UserBean>> signIn(@Body RequestSignIn userRequest);

    @POST("facebook_authorization/bind.json")
    Call<UserBean> loginWithFacebook(@Body RequestFacebookLogin userRequest);

    @POST("google_plus_authorization/bind")
    Call<UserBean> loginWithGoogle(@Body RequestGoogleLogin userRequest);

    /**
     * Resp is used without a type argument, so whatever payload it carries is not typed.
     */
    @POST("forgot_password/mobile_forgot_password")
    Call<Resp> forgotPassword(@Body RequestForgotPassword forgotPasswordRequest);

    /**
     * Four methods PUT to users/{id}.json. Each sends only what its own request class serializes,
     * so the chosen method decides which user attributes change.
     */
    @PUT("users/{id}.json")
    Call<Resp<UserBean>> updateUserAtrributes(@Path("id") String uniqueIdentifire, @Body RequestUserAttribute user);

    @PUT("users/{id}.json")
    Call<Resp<UserBean>> updateUser(@Path("id") String id, @Body RequestUser requestUser);

    @PUT("users/{id}.json")
    Call<Resp<UserBean>> updateDefaultShippingAddress(@Path("id") String uniqueIdentifire, @Body RequestUpdateShippingAddress shipAddress);


    @POST("profile/shipping_addresses.json")
    Call<Resp<UserBean>> createShippingAddresses(@Body RequestUpdateShippingAddresses shipAddress);

    @PUT("profile/shipping_addresses/{id}.json")
    Call<Resp<UserBean>> updateShippingAddresses(@Path("id") String uniqueIdentifire, @Body RequestUpdateShippingAddresses shipAddress);

    @PUT("users/{id}.json")
    Call<Resp<UserBean>> updateUserZipCode(@Path("id") String uniqueIdentifire, @Body RequestZipCode zipCode);

    /**
     * Like registerDevice, only the status code tells the caller whether the delete worked.
     */
    @DELETE("profile/shipping_addresses/{id}.json")
    Call<Void> deleteShippingAddresses(@Path("id") String uniqueIdentifier, @Query("device_id") String deviceId, @Query("prod") String prod, @Query("version") Integer version);
}
