/*
 * Runs an image scan in two stages. imageScan uploads the photo with form fields and receives a
 * uuid. imageScanWithUuid then requests that uuid and either parses the XML result into bottles
 * for the view or requests again. onResponseImageScanEvent can start the same polling from an
 * EventBus event that carries the uuid as its endpoint. Errors and network failures go to
 * view.onFailure.
 */
package com.ixverix.presenter;

import android.content.Context;

import com.ixverix.bean.Bottle;
import com.ixverix.event.ResponseImageScanEvent;
import com.ixverix.parsing.ParsingData;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.request.Request;
import com.ixverix.tnb.R;
import com.ixverix.views.ImageScanView;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageScanPresenter extends BasePresenter<ImageScanView> {
    public ImageScanPresenter(Context context, ImageScanView view) {
        super(context, view);
    }

    private static final boolean USING_OLD_IMAGE_SCAN_METHOD = false;

    /**
     * Sends the photo stored at IxverixPref's deal-pic path as multipart field "photo", plus
     * plain-text form fields. A successful response body is the uuid to poll.
     */
    public void imageScan(String created) {
        IxverixPref ixverixPref = new IxverixPref( context );
        String path = ixverixPref.getDealPic();
        File file = new File( path );
        RequestBody requestBodyFile = RequestBody.create( MediaType.parse( "image/*" ), file );
        MultipartBody.Part fileData = MultipartBody.Part.createFormData( "photo", file.getName(), requestBodyFile );
        Request request = new Request( this.context );
        RequestBody requestBodyCreate = requestBody( created );
        // Asks the server for an XML reply, which is what ParsingData reads later.
        RequestBody _returnSync = requestBody( "xml" );
        // The pre-filter flag is "true" only when the prod value is exactly "tnb".
        RequestBody _preFilter = requestBody( request.getProd().equals( "tnb" ) ? "true" : "false" );
        RequestBody _deviceId = requestBody( request.getDeviceId() );
        RequestBody _prod = requestBody( request.getProd() );
        RequestBody _version = requestBody( "" + request.getVersion() );

        Call<String> call = service
                .imageScan( fileData, requestBodyCreate, _returnSync, _preFilter, _deviceId, _prod, _version );
        call.enqueue( new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure( context.getString( R.string.common_error_msg ) );
                } else {
                    // The view is told that processing has started before polling begins on the
                    // returned uuid.
                    view.onResponseProcessingImage();
                    imageScanWithUuid( response.body() );
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure( context.getString( R.string.error_connection ) );
            }
        } );
    }

    private void imageScanWithUuid(String uuid) {
        Call<String> call = service.imageScanWithUuid( uuid );
        call.enqueue( new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful()) {
                    view.onFailure( context.getString( R.string.common_error_msg ) );
                } else {
                    String responseXML = response.body();
                    ParsingData parser = new ParsingData();
                    int code = response.code();

                    // isSuccessful accepts any 2xx code, but only 200 carries the finished result.
                    // Any other 2xx body, for example with a 202, is taken as the uuid for the
                    // next request, which is sent at once with no delay.
                    if (code == 200) {
                        // Parses with the Facebook SDK's application context rather than the
                        // presenter's context.
                        List<Bottle> bottles = parser.getImageScanResult( FacebookSdk.getApplicationContext(), responseXML );
                        view.onResponseImageScan( bottles );

                    } else {

                        imageScanWithUuid( responseXML );
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                view.onFailure( context.getString( R.string.error_connection ) );
            }
        } );
    }

    /**
     * A null or empty endpoint is treated as a connection error. The presenter unregisters after
     * the first event either way, so it handles only one event per registration.
     */
    @Subscribe
    public void onResponseImageScanEvent(ResponseImageScanEvent event) {
        if (event.getEndpoint() == null || event.getEndpoint().equals( "" )) {
            view.onFailure( getString( R.string.error_connection ) );
        } else {
            view.onResponseProcessingImage();
            imageScanWithUuid( event.getEndpoint() );
        }

        EventBus.getDefault().unregister( this );
    }

    /**
     * Wraps a string as a text/plain part, used for each non-file form field.
     */
    private RequestBody requestBody(String s) {
        RequestBody body = RequestBody.create( MediaType.parse( "text/plain" ), s );
        return body;
    }
}
