/*
 * Shows trips as list rows and turns row taps into a stream of Trip objects. ListAdapter compares
 * each new list with the previous one through diffCallback, so submitList only rebinds rows that
 * changed. Each view holder created in onCreateViewHolder gets its own click subscription, which
 * looks up the trip at the tapped position and pushes it into the shared clicks processor. Callers
 * read the processor through getClicks. TripViewHolder fills one row with a start time, a trip
 * duration and a distance.
 */
package com.app.comroads.comroads.ui.screens.library.trips;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.trips.Trip;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TripsAdapter extends android.support.v7.recyclerview.extensions.ListAdapter<Trip, TripsAdapter.TripViewHolder> {

    /**
     * Rows are matched by tripId, and a matched row is redrawn only if its start, end or distance
     * changed, since those are the only fields the row shows.
     */
    private static android.support.v7.util.DiffUtil.ItemCallback<Trip> diffCallback = new android.support.v7.util.DiffUtil.ItemCallback<Trip>() {
        @Override
        public boolean areItemsTheSame(Trip oldItem, Trip newItem) {
            return oldItem.tripId == newItem.tripId;
        }

        @Override
        public boolean areContentsTheSame( Trip oldItem, Trip newItem ) {
            return oldItem.timeStart.equals(newItem.timeStart) &&
                    oldItem.timeEnd.equals(newItem.timeEnd) &&
                    oldItem.distance == newItem.distance;
        }
    };

    /**
     * Emits clicks from all the trips.
     */
    private io.reactivex.processors.PublishProcessor<Trip> clicks = io.reactivex.processors.PublishProcessor.create();

    TripsAdapter() {
        super( diffCallback );
    }

    public Flowable<Trip> getClicks()
    {
        // hide() hands out a read-only view, so subscribers cannot push their own items or errors
        // into the processor.
        return clicks.hide();
    }

    @Override
    public TripViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trip_item, parent, false);
        final TripViewHolder holder = new TripViewHolder(itemView);

        // The position is read at click time, not bind time, so a recycled holder reports the trip
        // it shows now. The subscription ends when the RecyclerView detaches. LATEST keeps only
        // the newest tap if the consumer falls behind.
        com.jakewharton.rxbinding2.view.RxView.clicks(holder.itemView)
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(parent))
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .map( click -> holder.getAdapterPosition() )
                // -1: the holder has no adapter position
                .filter( (Predicate<Integer>) position -> position != -1 )
                .map( this::getItem )
                .subscribe( clicks::onNext, clicks::onError );
        return holder;
    }

    @Override
    public void onBindViewHolder( TripViewHolder holder, int position ) {
        final Trip trip = getItem( position );
        holder.bind( trip );
    }

    static class TripViewHolder extends RecyclerView.ViewHolder {

        private TextView startText;
        private TextView distanceText;

        TripViewHolder( View rootView )
        {
            super( rootView );
            startText = rootView.findViewById(R.id.row_trip_item_trip_startTV);
            distanceText = rootView.findViewById(R.id.row_trip_item_distanceTV);
        }

        void bind( Trip trip )
        {
            bindTimeRange( trip );
            bindDistance( trip.distance );
        }

        private void bindTimeRange( Trip trip )
        {
            Date dateStart = trip.getStartDate();
            Date dateEnd = trip.getEndDate();

            StringBuilder sb = new StringBuilder();

            // Without a parseable start date the raw timeStart text is shown as-is, and no
            // duration is added.
            if( dateStart == null ) {
                sb.append(trip.timeStart);
            }
            else {
                sb.append( new SimpleDateFormat( "dd-MM-yyyy HH:mm", Locale.US )
                        .format( dateStart ) );
            }

            // The duration is added only when both dates parse. For example, a start of 10:00 and
            // an end of 11:25 give 85 minutes, hours = 1 and minutes = 25, so the text ends in ",
            // 1h 25m". A 40-minute trip gives ", 40m".
            if( dateStart != null && dateEnd != null ) {
                long diffMillis = dateEnd.getTime() - dateStart.getTime();
                long hours = TimeUnit.MILLISECONDS.toHours( diffMillis );
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diffMillis ) % 60;
                sb.append( ", " );

                if( hours > 0 ) {
                    sb.append(hours).append("h ");
                }

                sb.append(minutes).append("m");
            }

            startText.setText( sb.toString() );
        }

        private void bindDistance( double km ) {
            Context c = distanceText.getContext();
            // From 1 km up, the distance is rounded to whole kilometres, so 2.6 shows "3". Below
            // that it is shown in metres, cut off rather than rounded, so 0.4567 shows "456".
            if( km >= 1 ) {
                String distance = String.format( "%d", (int) Math.round( km ) );
                distanceText.setText( c.getString( R.string.row_trip_distance_km, distance ) );
            }
            else {
                String distance = String.format( "%d", (int) (km * 1000f) );
                distanceText.setText( c.getString( R.string.row_trip_distance_m, distance ) );
            }
        }
    }
}
