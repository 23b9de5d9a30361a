/*
 * Shows the user's trips and forwards their actions to a TripsPresenter in an intent/state loop.
 * The fragment emits an initial intent, plus a refresh intent for each retry tap or swipe. The
 * presenter turns these intents into a stream of loading, error and success results, which render
 * maps to exactly one visible state: spinner, error text, empty group or list. Trip taps from
 * TripsAdapter open the trip screen. Subscriptions held in disposables are cleared when the view
 * is destroyed and disposed with the fragment.
 */
package com.app.comroads.comroads.ui.screens.library.trips;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.trips.Trip;
import com.app.comroads.comroads.domain.trips.TripsRepo;
import com.app.comroads.comroads.ui.errorMessage.ErrorTextPresenter;
import com.app.comroads.comroads.ui.screens.tripView.TripViewActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

public class TripsFragment extends Fragment {

    /**
     * This is read once when the class loads, so AppController must already have an instance by
     * then.
     */
    public static final String tabTitle = AppController.getInstance().getString(R.string.activity_library_trips_tab_title);

    private TripsAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private ConstraintLayout container;
    private RecyclerView recyclerView;

    private ProgressBar progressBar;
    private TextView searchingText;

    private Button retryButton;
    private Group noTripsGroup;

    private TripsPresenter presenter;

    private ErrorTextPresenter errorView;

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private io.reactivex.processors.PublishProcessor<Object> refreshSubject = io.reactivex.processors.PublishProcessor.create();

    public static TripsFragment newInstance() {
        return new TripsFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The SwipeRefreshLayout is the root view. The inner ConstraintLayout is kept separately
        // because fade transitions and snackbars are anchored to it.
        swipeRefresh = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_trips, container, false);
        this.container = swipeRefresh.findViewById(R.id.fragment_trips_containerCL);
        bindViews(this.container);
        setupRecyclerView();
        return swipeRefresh;
    }

    private void bindViews( View rootView ) {
        recyclerView = rootView.findViewById(R.id.fragment_trips_recyclerView);

        progressBar = rootView.findViewById(R.id.fragment_trips_progressbar);
        searchingText = rootView.findViewById(R.id.fragment_trips_searching_messageTV);

        retryButton = rootView.findViewById(R.id.fragment_trips_no_trips_found_retryBTN);
        noTripsGroup = rootView.findViewById(R.id.fragment_trips_no_trips_found_group);

        errorView = ErrorTextPresenter.create( (TextView) rootView.findViewById(R.id.fragment_trips_errorTV) );
    }

    private void setupRecyclerView() {
        Context c = recyclerView.getContext();

        // 1: vertical dividers
        recyclerView.addItemDecoration(new DividerItemDecoration(c, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(c));

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator( itemAnimator );

        adapter = new TripsAdapter();
        recyclerView.setAdapter( adapter );

        // An empty list is submitted up front so the adapter starts with a known list before any
        // result arrives.
        adapter.submitList( Collections.emptyList() );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        // Refresh sources are wired into refreshSubject before the presenter is bound. A refresh
        // that fires before bindPresenter subscribes has no subscriber and is lost.
        bindRefreshIntents();

        // The presenter is a ViewModel scoped to this fragment, so ViewModelProviders returns the
        // same instance while its ViewModel store is kept.
        presenter = ViewModelProviders.of( this ).get(TripsPresenter.class);

        bindPresenter();
    }

    private void bindPresenter()
    {
        // The state must be subscribed before bindIntents. State is built on the presenter's
        // intent processor, and the single InitialIntent emitted by Flowable.just would otherwise
        // reach a processor with no subscriber and never start a load.
        disposables.add(
                presenter.getState().subscribe( (Consumer<Result<List<Trip>>>) this::render )
        );

        presenter.bindIntents( intents() );

        // Clicks are moved to the main thread before openTrip starts an activity.
        disposables.add(
                adapter.getClicks()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe( (Consumer<Trip>) this::openTrip )
        );
    }

    private void openTrip( Trip trip )
    {
        TripViewActivity.start( getActivity(), trip );
    }

    private Flowable<TripsIntent> intents()
    {
        // Every refresh event, whatever its source or payload, becomes a new RefreshIntent.
        return Flowable.merge(
                initialIntent(),
                refreshSubject.hide().map(TripsFragment::toRefreshIntent)
        );
    }

    private static TripsIntent.RefreshIntent toRefreshIntent( Object event )
    {
        return new TripsIntent.RefreshIntent();
    }

    private Flowable<TripsIntent> initialIntent() {
        return Flowable.just(new TripsIntent.InitialIntent());
    }

    private void bindRefreshIntents()
    {
        // Retry taps and swipe gestures both feed refreshSubject. DROP discards events the
        // subscriber has not requested yet.
        Observable.merge(
                com.jakewharton.rxbinding2.view.RxView.clicks( retryButton ),
                com.jakewharton.rxbinding2.support.v4.widget.RxSwipeRefreshLayout.refreshes( swipeRefresh ) )
                .toFlowable( io.reactivex.BackpressureStrategy.DROP )
                .subscribe( (FlowableSubscriber) refreshSubject );
    }

    /**
     * Any non-loading result stops the swipe spinner. The error and the value are then checked
     * independently, so a result carrying both shows both. A result with a null value and no error
     * only stops the spinner.
     */
    private void render( Result<List<Trip>> result ) {

        if( result.isLoading() ) {
            showLoading();
        }
        else {
            swipeRefresh.setRefreshing( false );

            if( result.isError() ) {
                showError( result.getError() );
            }

            // An empty list shows the no-trips group with its retry button. A non-empty list
            // replaces the rows.
            if( result.getValue() != null && result.getValue().size() == 0 ) {
                showNoTrips();
            }
            else if( result.getValue() != null ) {
                showTrips( result.getValue() );
            }
        }
    }

    private void showLoading() {
        TransitionManager.beginDelayedTransition(this.container, new Fade() );

        recyclerView.setVisibility(View.GONE);
        noTripsGroup.setVisibility(View.GONE);
        errorView.clear();
        adapter.submitList( Collections.emptyList() );

        progressBar.setVisibility(View.VISIBLE);
        searchingText.setVisibility(View.VISIBLE);
    }

    private void showError(Throwable error) {
        // A TripsLoadError keeps whatever is on screen and adds a snackbar that stays until
        // dismissed, with a retry action. Any other error hides the list, spinner and empty group
        // and shows the error text instead.
        if( error instanceof TripsRepo.TripsLoadError ) {
            // -2: shown until dismissed
            Snackbar snackbar = Snackbar.make(this.container, R.string.fragment_trips_cant_load_trips_from_server, -2);
            snackbar.setAction(R.string.fragment_trips_no_trips_found_retry, (v) -> retry(snackbar, v));
            snackbar.show();
        }
        else {
            TransitionManager.beginDelayedTransition(this.container, new Fade());

            recyclerView.setVisibility(View.GONE);
            noTripsGroup.setVisibility(View.GONE);
            adapter.submitList(Collections.emptyList());

            progressBar.setVisibility(View.GONE);
            searchingText.setVisibility(View.GONE);

            errorView.showError(error);
        }

        timber.log.Timber.d( error );
    }

    private void retry( Snackbar snackbar, View view )
    {
        snackbar.dismiss();
        // Retrying goes through refreshSubject, so it becomes a RefreshIntent just like a swipe.
        refreshSubject.onNext(new Object());
    }

    private void showNoTrips() {
        TransitionManager.beginDelayedTransition(this.container, new Fade() );

        recyclerView.setVisibility(View.GONE);
        adapter.submitList( Collections.emptyList() );

        progressBar.setVisibility( View.GONE );
        searchingText.setVisibility( View.GONE );
        errorView.clear();

        noTripsGroup.setVisibility( View.VISIBLE );
    }

    private void showTrips( List<Trip> trips ) {
        TransitionManager.beginDelayedTransition(this.container, new Fade() );

        progressBar.setVisibility( View.GONE );
        searchingText.setVisibility( View.GONE );
        errorView.clear();

        noTripsGroup.setVisibility( View.GONE );

        recyclerView.setVisibility( View.VISIBLE );
        adapter.submitList(trips);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes the current subscriptions but leaves the container usable, so a
        // recreated view can add new ones.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose() makes the container reject anything added later, which is fine because the
        // fragment itself is finished.
        disposables.dispose();
    }

    /**
     * Marker types with no data. The presenter tells them apart only by class.
     */
    public interface TripsIntent {
        final class InitialIntent implements TripsIntent {
        }

        final class RefreshIntent implements TripsIntent {
        }
    }
}
