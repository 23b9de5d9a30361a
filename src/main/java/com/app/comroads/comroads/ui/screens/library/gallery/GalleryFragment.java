/*
 * Shows the user's recorded events as a scrollable list of videos and turns every tap, long press,
 * menu choice and action-bar button into a message for the screen's presenter. User actions become
 * GalleryIntent objects pushed into intentSubject, which the presenter receives once through
 * bindIntents. The presenter's state stream comes back on the main thread and is drawn by
 * renderState. When any row is selected, a contextual action bar opens; its share and delete
 * buttons go through actionSubject and read one snapshot of the current state. The view must be
 * inflated and the adapter built in onCreateView before onViewCreated binds the streams, and
 * InitialIntent is sent only after every subscription is in place.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryViewState.GalleryItem;
import com.app.comroads.comroads.ui.screens.videoPlayer.VideoPlayerActivity;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.PermissionUtils;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.messages.DateSetHolder;
import com.app.comroads.comroads.utils.messages.RxBus;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the action-mode callback when a selection starts, and as the listener that
 * receives the text entered in EditTitleDialog.
 */
public class GalleryFragment extends Fragment implements ActionMode.Callback, EditTitleDialog.OnEditClicked {
  /**
   * Resolved once, when the class is loaded, from the application context rather than from a
   * fragment instance.
   */
  public static final String TAB_TITLE =
      AppController.getInstance().getString(R.string.activity_library_gallery_tab_title);

  /**
   * Events from the contextual action bar. They carry no data: the handlers read the selected rows
   * from the presenter's latest state.
   */
  public interface ActionModeIntent {
    final class ActionModeShareIntent implements ActionModeIntent {
      @Override
      public String toString() {
        return "ActionMode Share";
      }
    }

    final class ActionModeDeleteIntent implements ActionModeIntent {
      @Override
      public String toString() {
        return "ActionMode Delete";
      }
    }
  }

  /**
   * Messages sent to the presenter through intentSubject. Events are identified by their Date.
   */
  public interface GalleryIntent {
    final class EditVideoTitleIntent implements GalleryIntent {
      public final Date eventDate;
      public final String title;

      public EditVideoTitleIntent(Date EventDate, String Title) {
        this.eventDate = EventDate;
        this.title = Title;
      }

      @Override
      public String toString() {
        return "EditVideoTitleIntent{" + "EventDate=" + eventDate + ", Title='" + title + "'}";
      }
    }

    /**
     * toString reports only the size of the set, so logging an intent does not print every date.
     */
    final class DeleteVideosIntent implements GalleryIntent {
      public final Set<Date> eventDates;

      public DeleteVideosIntent(Set<Date> EventsToDelete) {
        this.eventDates = EventsToDelete;
      }

      @Override
      public String toString() {
        return "DeleteVideosIntent{EventsSize=" + eventDates.size() + '}';
      }
    }

    /**
     * Emitted for each cloud-icon click on a row.
     */
    final class NoShareStatusChangeIntent implements GalleryIntent {
      public final Date eventDate;

      public NoShareStatusChangeIntent(Date EventDate) {
        this.eventDate = EventDate;
      }

      @Override
      public String toString() {
        return "NoShareStatusChangeIntent{" + "EventDate=" + eventDate + '}';
      }
    }

    /**
     * Built only by downloadVideo, and only when the item's file name contains "mp4".
     */
    final class DownloadVideoIntent implements GalleryIntent {
      public final Date eventDate;

      public DownloadVideoIntent(Date EventDate) {
        this.eventDate = EventDate;
      }

      @Override
      public String toString() {
        return "DownloadVideoIntent{" + "EventDate=" + eventDate + '}';
      }
    }

    /**
     * Sent from onDestroyActionMode, so closing the action bar in any way also clears the
     * selection.
     */
    final class ClearSelectionsIntent implements GalleryIntent {
      @Override
      public String toString() {
        return "ClearSelectionsIntent{}";
      }
    }

    /**
     * Sent when a row is tapped while at least one row is already selected.
     */
    final class ToggleSelectionIntent implements GalleryIntent {
      public final Date eventDate;

      public ToggleSelectionIntent(Date EventDate) {
        this.eventDate = EventDate;
      }

      @Override
      public String toString() {
        return "ToggleSelectionIntent{" + "EventDate=" + eventDate + '}';
      }
    }

    /**
     * Sent on a row long press. It also vibrates when it starts the first selection.
     */
    final class SetSelectedIntent implements GalleryIntent {
      public final Date eventDate;

      public SetSelectedIntent(Date EventDate) {
        this.eventDate = EventDate;
      }

      @Override
      public String toString() {
        return "SetSelectedIntent{" + "EventDate=" + eventDate + '}';
      }
    }

    /**
     * Sent once per view, as the last step of bindStreams.
     */
    final class InitialIntent implements GalleryIntent {
      @Override
      public String toString() {
        return "InitialIntent";
      }
    }
  }

  private GalleryAdapter adapter;
  private RecyclerView recyclerView;
  private TextView emptyTextView;
  private ActionMode actionMode;
  /**
   * Recreated in every onCreateView and disposed in onDestroyView, so the subscriptions never
   * outlive the view they update.
   */
  private CompositeDisposable disposables;
  private GalleryPresenter presenter;
  /**
   * A PublishProcessor does not replay, so any intent pushed before the presenter subscribes would
   * be lost. This is why bindIntents runs before InitialIntent is sent.
   */
  private io.reactivex.processors.PublishProcessor<GalleryIntent> intentSubject;
  private io.reactivex.processors.PublishProcessor<GalleryFragment.ActionModeIntent> actionSubject;
  private Vibrator vibrator;
  /**
   * Vibrator patterns alternate off and on durations: wait 0 ms, then vibrate for 200 ms.
   */
  private long[] vibrationPattern = new long[] {0, 200};
  private VibrationEffect vibrationEffect; // Only used as the new VibrationEffect in API 26
  /**
   * These are paired with vibrationPattern: amplitude 0 for the 0 ms wait and 16 (on the 1 to 255
   * scale) for the 200 ms pulse.
   */
  private int[] vibrationAmplitudes = new int[] {0, 16};

  public static GalleryFragment newInstance() {
    return new GalleryFragment();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Both processors are created fresh with each view, so the presenter receives a new intent
    // stream every time the view is rebuilt.
    disposables = new CompositeDisposable();
    intentSubject = io.reactivex.processors.PublishProcessor.create();
    actionSubject = io.reactivex.processors.PublishProcessor.create();

    View v = inflater.inflate(R.layout.fragment_gallery, container, false);
    recyclerView = (RecyclerView) v.findViewById(R.id.fragment_gallery_recyclerView);
    emptyTextView = (TextView) v.findViewById(R.id.fragment_gallery_no_eventsTV);

    initVibrator();
    setupRecyclerView();

    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // ViewModelProviders keeps the presenter for the fragment's lifetime, so its state survives
    // view re-creation while the streams are rebound.
    presenter =
        ViewModelProviders.of(this, PresenterFactory.getInstance()).get(GalleryPresenter.class);

    bindStreams();
  }

  @Override
  public void onDestroyView() {
    disposables.dispose();
    super.onDestroyView();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Finishing the action mode when the tab is hidden triggers onDestroyActionMode, which clears
    // the selection.
    if (!isVisibleToUser && actionMode != null) {
      actionMode.finish();
    }
  }

  private void initVibrator() {
    vibrator = (Vibrator) AppController.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
    // A repeat index of -1 makes the waveform play once. Below API 26, vibrationEffect stays null
    // and vibrateOnSelection uses the older pattern call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null) {
      if (vibrator.hasAmplitudeControl()) {
        vibrationEffect =
            VibrationEffect.createWaveform(vibrationPattern, vibrationAmplitudes, -1);
      } else {
        vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, -1);
      }
    }
  }

  private void setupRecyclerView() {
    Context context = recyclerView.getContext();

    adapter = new GalleryAdapter();
    // Stable ids let the RecyclerView keep a row's identity across submitList calls.
    adapter.setHasStableIds(true);

    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
    recyclerView.setHasFixedSize(true);
  }

  private void bindStreams() {
    // hide() passes the presenter a plain Flowable, so it cannot cast it back to a processor and
    // emit intents itself.
    presenter.bindIntents(intentSubject.hide());

    // State is observed on the main thread because renderState touches views. Each click is paired
    // with one state snapshot; switchMap drops a pending pairing if a newer click arrives. A share
    // only proceeds when exactly one row is selected; otherwise the button press is ignored. Each
    // DateSetHolder on the bus becomes a DeleteVideosIntent and closes the action bar.
    disposables.addAll(
        // Render presenter state
        presenter.getState().observeOn(AndroidSchedulers.mainThread()).subscribe(this::renderState),

        // Handle card interactions
        adapter.selectClicks().switchMap(this::startDownload).subscribe(this::onItemTapped),
        adapter.rowClicks().switchMap(this::onEventLongPressed).subscribe(this::onEventSelectionChanged),
        adapter.cloudClicks().subscribe(this::onNoShareStatusChanged),
        adapter.overflowClicks().subscribe(this::handleActionMenuEvent),

        // Handle ActionBar interactions
        actionSubject
            .ofType(ActionModeIntent.ActionModeDeleteIntent.class)
            .subscribeOn(Schedulers.computation())
            .switchMap(this::onDeleteActionEvent)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::showDeleteConfirmation),
        actionSubject
            .ofType(ActionModeIntent.ActionModeShareIntent.class)
            .subscribeOn(Schedulers.computation())
            .switchMap(this::onShareActionEvent)
            .map(GalleryViewState::getSelectedRows)
            .filter(GalleryFragment::hasSingleItem)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::shareFirstAndFinish),
        RxBus.getInstance()
            .ofType(DateSetHolder.class)
            .subscribe(this::onDeleteVideosCompleted));

    // Sent after all subscriptions, so the state produced for it reaches renderState.
    intentSubject.onNext(new GalleryIntent.InitialIntent());
  }

  // Pairs the clicked item with the current view state, once
  private Publisher<Pair<GalleryItem, GalleryViewState>> startDownload(GalleryItem galleryItem) {
    return Flowable.combineLatest(Flowable.just(galleryItem), presenter.getState(), Pair::create).take(1L);
  }

  private void onItemTapped(Pair<GalleryItem, GalleryViewState> pair) {
    GalleryItem GalleryItem = pair.first;
    GalleryViewState GalleryViewState = pair.second;

    // In selection mode a tap toggles the row. For example, with 2 rows selected, tapping a third
    // selects it instead of playing it.
    if (GalleryViewState.getSelectedCount() > 0) {
      intentSubject.onNext(new GalleryIntent.ToggleSelectionIntent(GalleryItem.getDate()));
    } else {
      onVideoItemClicked(GalleryItem);
    }
  }

  private Publisher<Pair<Date, GalleryViewState>> onEventLongPressed(Date startDate) {
    return Flowable.combineLatest(Flowable.just(startDate), presenter.getState(), Pair::create).take(1L);
  }

  private void onEventSelectionChanged(Pair<Date, GalleryViewState> pair) {
    GalleryViewState GalleryViewState = pair.second;
    // Vibrates only when the long press starts a selection. With 0 selected it vibrates; with 2
    // selected it does not.
    if (GalleryViewState.getSelectedCount() == 0) {
      vibrateOnSelection();
    }
    intentSubject.onNext(new GalleryIntent.SetSelectedIntent((Date) pair.first));
  }

  private void onNoShareStatusChanged(Date date) {
    intentSubject.onNext(new GalleryIntent.NoShareStatusChangeIntent(date));
  }

  /**
   * The intent is only a trigger; the result is the next state emission, taken once.
   */
  private Publisher<GalleryViewState> onDeleteActionEvent(
      ActionModeIntent.ActionModeDeleteIntent deleteIntent) {
    return presenter.getState().take(1L);
  }

  @SuppressWarnings("unchecked")
  private void handleActionMenuEvent(Pair menuEvent) {
    // The pair is untyped: first holds the GalleryAdapter.MenuAction and second the GalleryItem it
    // was chosen on.
    switch ((GalleryAdapter.MenuAction) menuEvent.first) {
      case EDIT_TITLE:
        GalleryItem galleryItem = (GalleryItem) menuEvent.second;
        EditTitleDialog.showDialog(galleryItem.getDate(), galleryItem.getErrorMessage(), getChildFragmentManager());
        break;

      case SHARE:
        GalleryItem item = (GalleryItem) menuEvent.second;
        shareVideo(item);
        break;

      case DELETE:
        GalleryItem galleryItemToDelete = (GalleryItem) menuEvent.second;
        // A single-row delete uses the same confirmation dialog as multi-select, with a
        // one-element set.
        final HashSet<Date> eventToDelete = new HashSet<>(1);
        eventToDelete.add(galleryItemToDelete.getDate());
        ConfirmMovieDeleteDialog.showDialog(eventToDelete, getChildFragmentManager());
        break;

      default:
        break;
    }
  }

  private Publisher<GalleryViewState> onShareActionEvent(
      ActionModeIntent.ActionModeShareIntent shareIntent) {
    return presenter.getState().take(1L);
  }

  private void showDeleteConfirmation(GalleryViewState GalleryViewState) {
    HashSet<Date> movieToDelete = GalleryViewState.getSelectedDates();
    ConfirmMovieDeleteDialog.showDialog(movieToDelete, getChildFragmentManager());
  }

  private static boolean hasSingleItem(List<GalleryItem> items) {
    return items.size() == 1;
  }

  /**
   * The filter upstream guarantees exactly one element here.
   */
  private void shareFirstAndFinish(List<GalleryItem> singletonList) {
    shareVideo(singletonList.get(0));
    // Finishing the action mode runs onDestroyActionMode, which clears the selection.
    actionMode.finish();
  }

  private void onDeleteVideosCompleted(DateSetHolder dateSetHolderEvent) {
    // The deletion reaches the presenter as an intent even when no action mode is open, such as a
    // delete from a row's overflow menu.
    intentSubject.onNext(new GalleryIntent.DeleteVideosIntent(dateSetHolderEvent.getDates()));
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  private void shareVideo(GalleryItem GalleryItem) {
    String videoName = GalleryItem.getFileName();
    String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
    String path = folder + File.separator + videoName;

    File videoFile = new File(path);

    if (videoFile.exists() && !videoFile.isDirectory()) {
      Uri fileUri = FileProvider.getUriForFile(AppController.getInstance(), getString(R.string.file_provider_authority), videoFile);

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
      shareIntent.setType("video/*");

      Intent titledIntent = Intent.createChooser(shareIntent, getString(R.string.share_video_title));

      if (shareIntent.resolveActivity(AppController.getInstance().getPackageManager()) != null) {
        startActivity(titledIntent);
      }
    }
  }

  @Override
  public void onEdit(Date eventDate, String newTitle) {
    // offer, unlike onNext, returns false and drops the intent instead of signalling an error when
    // a subscriber cannot accept it.
    intentSubject.offer(new GalleryIntent.EditVideoTitleIntent(eventDate, newTitle));
  }

  private void renderState(GalleryViewState GalleryViewState) {
    // A single-event update refreshes one row and returns early, leaving the selection, list and
    // empty view untouched.
    if (GalleryViewState.hasEvent()) {
      adapter.updateEvent(GalleryViewState.getEvent());
      return;
    }

    // The action bar follows the selection: it opens when the first row is selected and finishes
    // when none remain.
    if (!GalleryViewState.hasSelection()) {
      if (actionMode != null) {
        actionMode.finish();
      }
    } else {
      if (actionMode == null) {
        AppCompatActivity folderHostActivity = (AppCompatActivity) getActivity();
        if (folderHostActivity != null) {
          // startSupportActionMode calls onCreateActionMode, which sets a placeholder count of 1;
          // the title set below replaces it with the real count.
          actionMode = folderHostActivity.startSupportActionMode(this);
        }
      }
      actionMode.setTitle(
          getString(
              R.string.fragment_gallery_multiselect_title,
              GalleryViewState.getSelectedCount()));
      MenuItem shareButton = actionMode.getMenu().findItem(R.id.menu_item_share_movie);
      if (shareButton != null) {
        // Share is visible only for a single selection that can be played.
        shareButton.setVisible(GalleryViewState.hasSinglePlayableSelection());
      }
    }

    adapter.submitList(GalleryViewState.getRows());

    // With no rows, the list is hidden and the empty-state text is shown instead.
    if (GalleryViewState.hasRows()) {
      emptyTextView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.GONE);
      emptyTextView.setVisibility(View.VISIBLE);
    }
  }

  private void onVideoItemClicked(GalleryItem aItem) {
    aItem.getAction();
    // PLAY needs read permission and DOWNLOAD needs write permission. When the permission is
    // missing, the method only requests it, so the user must tap again after granting it.
    if (aItem.getAction().equals(GalleryItem.ItemAction.PLAY)) {
      if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
        String videoPath = aItem.getVideoPath();
        Analytics.getInstance().trackAvailableVideoClick(videoPath);
        VideoPlayerActivity.launch(getActivity(), videoPath, aItem.getDate());
      } else {
        ActivityCompat.requestPermissions(getActivity(),
            new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
            1733);
      }
    } else if (aItem.getAction().equals(GalleryItem.ItemAction.DOWNLOAD)) {
      if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        downloadVideo(aItem);
      } else {
        ActivityCompat.requestPermissions(getActivity(),
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            1741);
      }
    }
  }

  private void downloadVideo(GalleryItem item) {
    Analytics.getInstance().trackUnavailableVideoClick(item.getFileName());
    // This is a substring test anywhere in the name. For example, "clip.mp4" sends a download
    // intent, while "clip.avi" shows a toast.
    if (item.getFileName().contains("mp4")) {
      intentSubject.onNext(new GalleryIntent.DownloadVideoIntent(item.getDate()));
    } else {
      String defaultErrorMessage = "Movie not ready";
      // The name is prefixed only when present. For example, "clip.avi" gives "clip.avi Movie not
      // ready", and an empty name gives just "Movie not ready".
      String name = (!TextUtils.isEmpty(item.getFileName())) ? item.getFileName() + " " : "";
      String errorMessage = name + defaultErrorMessage;
      Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }
  }

  private void vibrateOnSelection() {
    if (vibrator != null && vibrator.hasVibrator()) {
      // vibrationEffect is set in initVibrator under the same API check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(vibrationEffect);
      } else {
        //deprecated in API 26
        vibrator.vibrate(vibrationPattern, -1);
      }
    }
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // Returning true marks the click as handled. Other menu items fall through to false.
    switch (item.getItemId()) {
      case R.id.menu_item_share_movie:
        actionSubject.onNext(new ActionModeIntent.ActionModeShareIntent());
        return true;
      case R.id.menu_item_delete_movie:
        actionSubject.onNext(new ActionModeIntent.ActionModeDeleteIntent());
        return true;
    }
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // actionMode is set to null before clearing the selection. When the resulting state has no
    // selection, renderState then finds no mode to finish again, and the next selection opens a
    // new one.
    actionMode = null;
    intentSubject.onNext(new GalleryIntent.ClearSelectionsIntent());
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Returning true lets the action mode start.
    mode.getMenuInflater().inflate(R.menu.menu_gallery_cab, menu);

    String title = getString(R.string.fragment_gallery_multiselect_title, 1);
    mode.setTitle(title);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false tells the framework the menu was not changed. Share visibility is updated in
    // renderState instead.
    return false;
  }
}
