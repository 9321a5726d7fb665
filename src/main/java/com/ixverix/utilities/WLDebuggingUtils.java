/*
 * Turns the body of a Retrofit call's request into UTF-8 text for logging; debugRequest wraps the
 * call in a throwaway instance and runs debug on it.
 */
package com.ixverix.utilities;

import java.io.IOException;

import okhttp3.Request;

import okio.Buffer;

import retrofit2.Call;

public class WLDebuggingUtils {

    private Call call;

    private WLDebuggingUtils() { }

    private WLDebuggingUtils (Call<String> call) {
        this.call = call;
    }

    public static String debugRequest(Call<String> call) {
        WLDebuggingUtils mInstance;
        mInstance = new WLDebuggingUtils(call);
        return mInstance.debug();
    }

    public String debug() {
        String result;
        try {
            final Request request = call.request().newBuilder().build();
            final Buffer buffer = new Buffer();

            // A request without a body leaves the buffer empty, so the result is an empty string.
            if (request.body() != null) {
                request.body().writeTo(buffer);
            }
            result =  buffer.readUtf8();

        } catch (final IOException e) {
            e.printStackTrace();
            // If writing the body fails, the call's own string form is returned instead.
            result = call.toString();
        }

        return result;
    }
}
