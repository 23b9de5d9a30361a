/*
 * Lazily creates two Retrofit instances, one per host, and the API interfaces built on them,
 * caching each in a static volatile field. The AuthApi, EventsApi, TripsApi, ReportService and
 * SsidProvider services come from the API Retrofit, whose client adds the version header.
 * CommentsApi and EventApi come from the web Retrofit. Every getter uses double-checked locking so
 * that concurrent first calls create the object only once. A service getter creates its Retrofit
 * first through the same pattern. createService hands out the API Retrofit's response converter,
 * which ErrorParser uses.
 */
package com.app.comroads.comroads.domain.network;

import com.app.comroads.comroads.domain.auth.AuthApi;
import com.app.comroads.comroads.domain.comments.CommentsApi;
import com.app.comroads.comroads.domain.event.EventApi;
import com.app.comroads.comroads.domain.events.EventsApi;
import com.app.comroads.comroads.domain.ssid.SsidProvider;
import com.app.comroads.comroads.domain.telematics.ReportService;
import com.app.comroads.comroads.domain.trips.TripsApi;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings({"ucd", "WeakerAccess"})
public final class ServiceLocator {

    // volatile is what makes the double-checked locking below valid: a thread that sees a non-null
    // reference also sees the fully built object.
    private static volatile Retrofit apiRetrofit = null;
    private static volatile Retrofit webRetrofit = null;
    
    private static volatile AuthApi coreService = null;
    private static volatile EventsApi eventsService = null;
    private static volatile TripsApi tripsService = null;
    private static volatile ReportService userService = null;
    private static volatile SsidProvider infoService = null;
    private static volatile CommentsApi commentsApi = null;
    private static volatile EventApi bookingService = null;

    private static Retrofit getApiRetrofit() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read. The check inside the lock is repeated because another thread may have created the
        // instance while this one waited.
        Retrofit instance = apiRetrofit;
        if (instance == null) {
            // Both Retrofit getters lock on the same Retrofit.class monitor, so creating one
            // blocks creating the other. The monitor is the class object itself and is shared with
            // any other code that synchronizes on it.
            synchronized (Retrofit.class) {
                instance = apiRetrofit;
                if (instance == null) {
                    apiRetrofit = instance = createApiRetrofit();
                }
            }
        }
        return instance;
    }

    private static Retrofit getWebRetrofit() {
        Retrofit instance = webRetrofit;
        if (instance == null) {
            synchronized (Retrofit.class) {
                instance = webRetrofit;
                if (instance == null) {
                    webRetrofit = instance = createWebRetrofit();
                }
            }
        }
        return instance;
    }

    // The base URL comes from the app.api.url system property, or a fixed default when it is
    // unset. Retrofit rejects a base URL whose path does not end in a slash, so an override must
    // keep the trailing slash.
    private static Retrofit createApiRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("app.api.url", "https://api.dashcam-app.example:5000/"))
                .client(HttpClientFactory.createApiClient())
                .addConverterFactory(GsonConverterFactory.create(HttpClientFactory.createGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    // Same setup as the API Retrofit, but with the app.web.url property and the web client, so
    // requests through it carry no version header.
    private static Retrofit createWebRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("app.web.url", "https://dashcam-app.example/"))
                .client(HttpClientFactory.createWebClient())
                .addConverterFactory(GsonConverterFactory.create(HttpClientFactory.createGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    // Each service getter repeats the Retrofit pattern, locking on its interface's Class object.
    // create builds a dynamic proxy whose methods issue the declared HTTP calls.
    public static AuthApi getCoreService() {
        AuthApi coreService = ServiceLocator.coreService;
        if (coreService == null) {
            synchronized (AuthApi.class) {
                coreService = ServiceLocator.coreService;
                if (coreService == null) {
                    coreService = getApiRetrofit().create(AuthApi.class);
                    ServiceLocator.coreService = coreService;
                }
            }
        }
        return coreService;
    }

    public static EventsApi getEventsService() {
        EventsApi eventsService = ServiceLocator.eventsService;
        if (eventsService == null) {
            synchronized (EventsApi.class) {
                eventsService = ServiceLocator.eventsService;
                if (eventsService == null) {
                    eventsService = getApiRetrofit().create(EventsApi.class);
                    ServiceLocator.eventsService = eventsService;
                }
            }
        }
        return eventsService;
    }

    public static TripsApi getTripsService() {
        TripsApi tripsService = ServiceLocator.tripsService;
        if (tripsService == null) {
            synchronized (TripsApi.class) {
                tripsService = ServiceLocator.tripsService;
                if (tripsService == null) {
                    tripsService = getApiRetrofit().create(TripsApi.class);
                    ServiceLocator.tripsService = tripsService;
                }
            }
        }
        return tripsService;
    }

    public static ReportService getUserService() {
        ReportService userService = ServiceLocator.userService;
        if (userService == null) {
            synchronized (ReportService.class) {
                userService = ServiceLocator.userService;
                if (userService == null) {
                    userService = getApiRetrofit().create(ReportService.class);
                    ServiceLocator.userService = userService;
                }
            }
        }
        return userService;
    }

    public static SsidProvider getInfoService() {
        SsidProvider infoService = ServiceLocator.infoService;
        if (infoService == null) {
            synchronized (SsidProvider.class) {
                infoService = ServiceLocator.infoService;
                if (infoService == null) {
                    infoService = getApiRetrofit().create(SsidProvider.class);
                    ServiceLocator.infoService = infoService;
                }
            }
        }
        return infoService;
    }

    // Unlike the getters above, this one and getBookingService build on the web Retrofit.
    public static CommentsApi getCommentsApi() {
        CommentsApi commentsApi = ServiceLocator.commentsApi;
        if (commentsApi == null) {
            synchronized (CommentsApi.class) {
                commentsApi = ServiceLocator.commentsApi;
                if (commentsApi == null) {
                    commentsApi = getWebRetrofit().create(CommentsApi.class);
                    ServiceLocator.commentsApi = commentsApi;
                }
            }
        }
        return commentsApi;
    }

    public static EventApi getBookingService() {
        EventApi bookingService = ServiceLocator.bookingService;
        if (bookingService == null) {
            synchronized (EventApi.class) {
                bookingService = ServiceLocator.bookingService;
                if (bookingService == null) {
                    bookingService = getWebRetrofit().create(EventApi.class);
                    ServiceLocator.bookingService = bookingService;
                }
            }
        }
        return bookingService;
    }


    // Converter that reads response bodies of the API host into the given class.
    public static <R> Converter<ResponseBody, R> createService(Class<R> errorClass) {
        // The empty annotation array means no method annotations affect converter lookup. Gson is
        // the only converter factory registered, so the result is Gson's converter for that class,
        // using HttpClientFactory's lenient Gson. Calling this also creates the API Retrofit if it
        // does not exist yet.
        return getApiRetrofit().responseBodyConverter(errorClass, new Annotation[0]);
    }
}
