package com.app.comroads.comroads.ui.screens.library.trips;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.domain.trips.TripsRepo;

import io.reactivex.d.d;
import io.reactivex.d_2;

import java.util.List;

public class TripsLoader {

    public static d_2<Result<List<Trip>>> load() {
        // Every item is a Result: success from each snapshot, loading, or failure built from an
        // error, and render handles all three.
        return TripsRepo.getInstance()
                .observeTrips()
                .d( TripsLoader::toResult )
                .c( Result.loading() )
                .f( Result::failure )
                .b( (d<Result>) TripsLoader::logResult )
                .b( io.reactivex.i.a_2.b() );
    }

    private static Result<List<Trip>> toResult( TripsRepo.TripsSnapshot snapshot ) {
        return Result.success( snapshot.getTrips() );
    }

    /**
     * Logs every Result that passes, loading and failures included.
     */
    private static void logResult( Result result )
    {
        b.a.a_2.b( "LCE: %s", result.toString() );
    }
}
