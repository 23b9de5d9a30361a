/*
 * Wraps the repository's trip stream in Result values for the trips screen.
 */
package com.app.comroads.comroads.ui.screens.library.trips;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.domain.trips.TripsRepo;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.List;

public class TripsLoader {

    public static Flowable<Result<List<Trip>>> load() {
        // Each snapshot becomes a success result, preceded by one loading result. An upstream
        // error becomes a single failure result that ends the stream, and subscription work runs
        // on the io scheduler.
        return TripsRepo.getInstance()
                .observeTrips()
                .map( TripsLoader::toResult )
                .startWith( Result.loading() )
                .onErrorReturn( Result::failure )
                .doOnNext( (Consumer<Result>) TripsLoader::logResult )
                .subscribeOn( io.reactivex.schedulers.Schedulers.io() );
    }

    private static Result<List<Trip>> toResult( TripsRepo.TripsSnapshot snapshot ) {
        return Result.success( snapshot.getTrips() );
    }

    private static void logResult( Result result )
    {
        timber.log.Timber.d( "LCE: %s", result.toString() );
    }
}
