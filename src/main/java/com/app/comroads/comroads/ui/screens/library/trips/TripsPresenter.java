package com.app.comroads.comroads.ui.screens.library.trips;

import android.arch.lifecycle.s;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.trips.Trip;

import io.reactivex.d.e;
import io.reactivex.d_2;
import io.reactivex.g_2;
import io.reactivex.h_2;

import java.util.List;

/**
 * Field order matters: createState reads intents and intentTransformer, so both must be declared
 * above state or they are still null when it runs.
 */
public class TripsPresenter extends s {

    private h_2<TripsFragment.TripsIntent, TripsFragment.TripsIntent> intentTransformer =
            upstream -> transformIntents( upstream );

    private io.reactivex.h.c<TripsFragment.TripsIntent> intents = io.reactivex.h.c.b();
    /**
     * Built once, so every caller of getState gets the same stream.
     */
    private d_2<Result<List<Trip>>> state = createState();

    public void bindIntents( d_2<TripsFragment.TripsIntent> intentObservable )
    {
        intentObservable.a( (g_2) intents );
    }

    public d_2<Result<List<Trip>>> getState()
    {
        return this.state;
    }

    private d_2<Result<List<Trip>>> createState() {
        return intents
                .a(intentTransformer)
                .b(TripsPresenter::loadTrips)
                .a( io.reactivex.a.b.a_2.a() );
    }

    /**
     * The intent's type is ignored, so an initial and a refresh intent both trigger a full reload.
     */
    private static org.a.b_2<Result<List<Trip>>> loadTrips(TripsFragment.TripsIntent intent) {
        return TripsLoader.load();
    }

    /**
     * mergeIntents filters the one stream passed to it as shared, once for each intent type.
     */
    private static org.a.b_2<TripsFragment.TripsIntent> transformIntents( d_2<TripsFragment.TripsIntent> actions ) {
        return actions.g( (e<d_2<TripsFragment.TripsIntent>, org.a.b_2<TripsFragment.TripsIntent>>) shared ->
                mergeIntents(shared) );
    }

    // Only the first initial intent is taken; every refresh intent passes.
    private static org.a.b_2<TripsFragment.TripsIntent> mergeIntents( d_2<TripsFragment.TripsIntent> shared ) {
        return d_2.b(
                shared.b(TripsFragment.TripsIntent.InitialIntent.class).c(1L),
                shared.b(TripsFragment.TripsIntent.RefreshIntent.class));
    }
}
