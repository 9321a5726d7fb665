/*
 * Builds Retrofit implementations of a service interface against a given base URL. Each call
 * creates a fresh OkHttpClient with a 30-second read timeout and an interceptor that puts the
 * app's User-Agent on every request. The isXml flag picks a SimpleXML or Gson converter; either
 * way a scalar converter is registered first.
 */
package com.ixverix.services;

import android.content.Context;

import com.ixverix.utilities.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ServiceFactory {

    /**
     * Used for the read timeout only; connect and write timeouts stay at OkHttp's defaults.
     */
    private final static int TIMEOUT_SECOND = 30;

    /**
     * Shorthand for JSON mode.
     */
    public static <T> T createRetrofitService(final Context context, final Class<T> className, String baseUrl) {
        return createRetrofitService(context, className, baseUrl, false);
    }

    /**
     * Every call builds its own client, so services created separately do not share a connection
     * pool or dispatcher.
     */
    public static <T> T createRetrofitService(final Context context, final Class<T> className, String baseUrl, boolean isXml) {

        // Logging interceptor is configured but not attached to the client
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT_SECOND, TimeUnit.SECONDS);

        okHttpClientBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                // OkHttp adds its own User-Agent only when none is present, so the value set here
                // takes its place on the wire.
                Request requestWithUserAgent = chain.request().newBuilder()
                        .addHeader("User-Agent", Utils.getUserAgent(context)).build();
                // Logs the header on every request, calling getUserAgent a second time.
                Utils.log("User-Agent: " + Utils.getUserAgent(context));
                return chain.proceed(requestWithUserAgent);
            }
        });


        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        // Retrofit rejects a base URL that does not end in '/', and the relative paths in
        // ApiService depend on that trailing slash.
        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient);

        // Retrofit asks converters in the order they were added and uses the first that accepts
        // the type. In XML mode too Scalars is asked first, so Call<String> gets the raw body text.
        if (isXml) {
            retrofit.addConverterFactory(ScalarsConverterFactory.create());
            retrofit.addConverterFactory(SimpleXmlConverterFactory.create());
        } else {
            retrofit.addConverterFactory(ScalarsConverterFactory.create());
            retrofit.addConverterFactory(GsonConverterFactory.create());
        }

        // create returns a proxy, and each interface method's annotations are parsed and checked
        // the first time that method is called.
        return retrofit
                .build()
                .create(className);
    }
}
