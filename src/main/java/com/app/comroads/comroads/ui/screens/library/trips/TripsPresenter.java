/*
 * Holds the trips screen's state as a ViewModel. Intents bound from the fragment flow into the
 * intents processor. The state stream filters them through intentTransformer, starts a
 * TripsLoader.load for each intent that passes, and delivers the results on the main thread. State
 * only produces values while something is subscribed to it, because it is built directly on the
 * processor.
 */
package com.app.comroads.comroads.ui.screens.library.trips;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.trips.Trip;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.FlowableTransformer;

import java.util.List;

public class TripsPresenter extends ViewModel {

    private FlowableTransformer<TripsFragment.TripsIntent, TripsFragment.TripsIntent> intentTransformer =
            upstream -> transformIntents( upstream );

    private io.reactivex.processors.PublishProcessor<TripsFragment.TripsIntent> intents = io.reactivex.processors.PublishProcessor.create();
    /**
     * This field must stay declared after intents and intentTransformer, because createState reads
     * both while the object is being initialised.
     */
    private Flowable<Result<List<Trip>>> state = createState();

    public void bindIntents( Flowable<TripsFragment.TripsIntent> intentObservable )
    {
        intentObservable.subscribe( (FlowableSubscriber) intents );
    }

    public Flowable<Result<List<Trip>>> getState()
    {
        return this.state;
    }

    private Flowable<Result<List<Trip>>> createState() {
        // flatMap runs each load alongside any earlier ones, so the results of several refreshes
        // can interleave in the state stream.
        return intents
                .compose(intentTransformer)
                .flatMap(TripsPresenter::loadTrips)
                .observeOn( io.reactivex.android.schedulers.AndroidSchedulers.mainThread() );
    }

    private static org.reactivestreams.Publisher<Result<List<Trip>>> loadTrips(TripsFragment.TripsIntent intent) {
        return TripsLoader.load();
    }

    private static org.reactivestreams.Publisher<TripsFragment.TripsIntent> transformIntents( Flowable<TripsFragment.TripsIntent> actions ) {
        // publish shares one upstream subscription between the two ofType branches, so each intent
        // reaches both filters exactly once.
        return actions.publish( (Function<Flowable<TripsFragment.TripsIntent>, org.reactivestreams.Publisher<TripsFragment.TripsIntent>>) shared ->
                mergeIntents(shared) );
    }

    // Only the first initial intent is taken; every refresh intent passes.
    private static org.reactivestreams.Publisher<TripsFragment.TripsIntent> mergeIntents( Flowable<TripsFragment.TripsIntent> shared ) {
        return Flowable.merge(
                shared.ofType(TripsFragment.TripsIntent.InitialIntent.class).take(1L),
                shared.ofType(TripsFragment.TripsIntent.RefreshIntent.class));
    }
}
