/*
 * Builds the OkHttp clients and the Gson instance that ServiceLocator wires into its two Retrofit
 * objects. The API client runs a logging interceptor, then an app-version header, then a session
 * interceptor. The web client skips the version header. Each call makes a new client with its own
 * connection pool and dispatcher.
 */
package com.app.comroads.comroads.domain.network;

import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventTypeAdapter;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.utils.RequestInterceptors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings("WeakerAccess")
public final class HttpClientFactory {
    /**
     * Sent as the decimal text of this value in the Android-App-Version header, and only on
     * API-host requests.
     */
    private static final int VERSION = 48;

    public static OkHttpClient createApiClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(createVersionInterceptor())
                .addInterceptor(createSessionInterceptor())
                .build();
    }

    public static OkHttpClient createWebClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(createLoggingInterceptor())
                .addInterceptor(createSessionInterceptor())
                .build();

    }

    /**
     * This Gson is shared by both Retrofit converters and so by ErrorParser. Event and Trip are
     * read through their own adapters, and setLenient makes the reader accept relaxed JSON syntax
     * instead of throwing.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Event.class, new EventTypeAdapter())
                .registerTypeAdapter(Trip.class, Trip.DESERIALIZER)
                .setLenient()
                .create();
    }

    private static void logMessage(String message) {
        timber.log.Timber.i(message);
    }

    private static Interceptor createLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(HttpClientFactory::logMessage);
        // BASIC logs only the request line and the response code, size and timing, so headers such
        // as the version header do not reach the log.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }

    private static Interceptor createVersionInterceptor() {
        return HttpClientFactory::addVersionHeader;
    }

    private static Response addVersionHeader(Interceptor.Chain chain) throws IOException {
        // addHeader appends rather than replaces, so a request that already carries this header
        // would send it twice.
        return chain.proceed(chain.request()
                .newBuilder()
                .addHeader("Android-App-Version", String.valueOf(VERSION))
                .build());
    }

    private static Interceptor createSessionInterceptor() {
        return RequestInterceptors.interceptor();
    }
}
