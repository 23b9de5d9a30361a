/*
 * Plays a local video file with IjkMediaPlayer drawn onto a SurfaceView, and, when the layout has
 * a toolbar, shows the event's position on a map and in a collapsible info panel. onCreate
 * restores the saved position and location, binds views, loads the event by its date through
 * RxJava when location or address is missing, then wires the map, surface, seek bar and panel.
 * Playback starts only once the surface exists, and the prepared listener then seeks to the saved
 * position before starting. One Handler drives both the 100 ms progress refresh and the 2-second
 * auto-hide of the controls.
 */
package com.app.comroads.comroads.ui.screens.videoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.ui.customUi.surfaceViewExt.SurfaceViewExt;
import com.app.comroads.comroads.utils.DebouncedClickListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends AppCompatActivity implements OnMapReadyCallback {
    ConstraintLayout rootLayout;
    RelativeLayout infoPanelBody;
    Surface surface;
    ViewGroup.LayoutParams bodyLayoutParams;
    IjkMediaPlayer player;
    ImageView expandIcon;
    io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private SurfaceViewExt surfaceView;
    private ImageView playPauseIcon;
    private ProgressBar loadingBar;
    private TextView currentTimeText;
    private TextView fullTimeText;
    private SeekBar seekBar;
    private Group controlsGroup;
    private Toolbar toolbar;
    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private LinearLayout infoPanelHeader;
    private TextView locationText;
    private TextView geolocationText;
    private TextView timeText;
    /**
     * Set in bindViews from whether the layout has a toolbar; the map, action bar and info panel
     * views are looked up and used only when it is true.
     */
    private boolean hasToolbar;
    private Handler handler = new Handler();
    private Runnable progressTask = this::updateProgress;
    private Runnable hideTask = () -> hideControls();
    private String fileName;
    private IMediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> onVideoError(mp, what, extra);
    private IMediaPlayer.OnPreparedListener preparedListener = mp -> onVideoPrepared(mp);
    /**
     * Playback position in milliseconds, captured in onPause and saved across recreation, then
     * applied when the next player is prepared.
     */
    private long progress;
    private LatLng location;
    private String address;
    private Date date;

    /**
     * Hides the spinner and logs the codes; playback is not retried and the true result reports
     * the error as handled to the player.
     */
    private boolean onVideoError(IMediaPlayer mp, int what, int extra) {
        timber.log.Timber.w("Video load error: %d: %d", what, extra);
        loadingBar.setVisibility(View.GONE);
        return true;
    }

    private void onVideoPrepared(IMediaPlayer mp) {
        loadingBar.setVisibility(View.GONE);
        // Seeking before start resumes where onPause left off, for example after rotation; a fresh
        // launch has progress 0 and starts at the beginning.
        player.seekTo(progress);
        mp.start();
        surfaceView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
    }

    /**
     * The extra keys must match those read in loadEvent; the date travels as a Serializable and is
     * also the key for loading the event.
     */
    public static void launch(Activity source, String fileName, Date date) {
        Intent intent = new Intent(source, VideoPlayerActivity.class);
        intent.putExtra("file_name", fileName);
        intent.putExtra("date", date);
        source.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        if (savedInstanceState != null) {
            progress = savedInstanceState.getLong("progress", 0);
            // Double.MIN_VALUE marks a coordinate that was not saved
            double lat = savedInstanceState.getDouble("latitude", Double.MIN_VALUE);
            double lng = savedInstanceState.getDouble("longitude", Double.MIN_VALUE);
            if (lat != Double.MIN_VALUE && lng != Double.MIN_VALUE)
                location = new LatLng(lat, lng);
            address = savedInstanceState.getString("address");
        }
        // Native libraries must be loaded before startPlayback constructs an IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        bindViews();
        // Runs after the saved state is read so the event load can be skipped when location and
        // address were already restored.
        loadEvent();
        setupContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("progress", progress);
        if (null != location) {
            outState.putDouble("latitude", location.latitude);
            outState.putDouble("longitude", location.longitude);
        }
        if (null != address) {
            outState.putString("address", address);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != player) {
            if (player.isPlaying()) {
                player.pause();
            }
            // Kept here so both onSaveInstanceState and the next prepare resume from this point.
            progress = player.getCurrentPosition();
        }
        // Stops the refresh loop while the activity is not in front.
        handler.removeCallbacks(progressTask);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes once; the loop only continues if the controls are visible.
        updateProgress();
    }

    @Override
    public void onDestroy() {
        // Disposing first keeps a late onEventLoaded from touching views of a destroyed activity.
        disposables.dispose();
        super.onDestroy();
        if (null != player) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.activity_video_play_rootCL);
        surfaceView = findViewById(R.id.activity_video_play_playerSV);
        playPauseIcon = findViewById(R.id.activity_video_play_play_pauseIV);
        loadingBar = findViewById(R.id.activity_video_play_video_loadPB);
        currentTimeText = findViewById(R.id.activity_video_play_current_timeTV);
        fullTimeText = findViewById(R.id.activity_video_play_full_timeTV);
        seekBar = findViewById(R.id.activity_video_play_time_progressSB);
        controlsGroup = findViewById(R.id.activity_video_play_video_controls_group);
        toolbar = findViewById(R.id.activity_video_play_app_bar);
        hasToolbar = null != toolbar;
        if (hasToolbar) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_video_play_map);
            infoPanelHeader = findViewById(R.id.activity_video_play_event_info_panel_headerLL);
            expandIcon = infoPanelHeader.findViewById(R.id.activity_video_play_event_info_panel_header_expandIV);
            infoPanelBody = findViewById(R.id.activity_video_play_event_info_panel_bodyRL);
            // The body's own params object is kept and mutated by the header click; height 0 is
            // the collapsed state.
            bodyLayoutParams = infoPanelBody.getLayoutParams();
            locationText = infoPanelBody.findViewById(R.id.activity_video_play_event_info_location_textTV);
            geolocationText = infoPanelBody.findViewById(R.id.activity_video_play_event_info_geolocation_textTV);
            timeText = infoPanelBody.findViewById(R.id.activity_video_play_event_info_time_textTV);
        }
    }

    private void loadEvent() {
        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_name");
        date = (Date) intent.getSerializableExtra("date");
        // An empty address also triggers a load; take(1) means only the first emitted event is
        // applied.
        if (null == location || null == address || address.isEmpty()) {
            disposables.add(
                    EventsManager.getInstance().loadEvent(date)
                            .take(1L)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::onEventLoaded));
        }
    }

    private void onEventLoaded(Event event) {
        this.location = new LatLng(event.getLatitude(), event.getLongitude());
        // The panel and marker title show the event's trimmed file name as the address.
        this.address = event.getTrimFileName();
        // The map may not be ready yet; onMapReady adds the marker later if the location is set by
        // then.
        if (null != map) {
            updateMapMarker();
        }
        if (hasToolbar) {
            updateInfoPanel();
        }
    }

    private void setupContent() {
        if (hasToolbar) {
            // The map arrives later through onMapReady, independent of the event load.
            mapFragment.getMapAsync(this);
            setupToolbar();
            setupInfoPanel();
        }
        setupSurface();
        setupSeekBar();
    }

    private void setupSurface() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new player is built each time the surface is created, such as on returning to
                // the activity; surfaceDestroyed does nothing.
                surface = holder.getSurface();
                startPlayback();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        surfaceView.setOnClickListener(v -> toggleControls(v));
    }

    private void toggleControls(View v) {
        // Taps before the first surface creation are ignored because there is no player to
        // control.
        if (null == player) {
            return;
        }
        // The play/pause icon's visibility stands for whether the controls are showing; hiding
        // manually cancels the pending auto-hide so it cannot fire later.
        if (playPauseIcon.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideTask);
            hideControls();
        } else {
            playPauseIcon.setVisibility(View.VISIBLE);
            controlsGroup.setVisibility(View.VISIBLE);
            // Controls hide themselves 2000 ms after being shown, and updateProgress starts the
            // refresh loop while they are visible.
            handler.postDelayed(hideTask, 2000L);
            updateProgress();
        }
    }

    private void hideControls() {
        TransitionManager.beginDelayedTransition(rootLayout, new Fade());
        playPauseIcon.setVisibility(View.GONE);
        controlsGroup.setVisibility(View.GONE);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_video_play_title);
        }
    }

    private void setupSeekBar() {
        playPauseIcon.setOnClickListener(view -> togglePlayPause(view));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The setProgress call in updateProgress also triggers this with fromUser false,
                // so only drags seek; values are milliseconds because the max is the duration.
                if (fromUser) {
                    player.seekTo(seekBar.getProgress());
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void togglePlayPause(View v) {
        // Selected means paused: the flag is flipped first and then read to choose pause or start.
        playPauseIcon.setSelected(!playPauseIcon.isSelected());
        if (playPauseIcon.isSelected()) {
            player.pause();
        } else {
            player.start();
        }
    }

    private void setupInfoPanel() {
        infoPanelHeader.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Reading the height before it changes: a collapsed body (0) rotates the arrow to
                // 180 and expands to wrap content, otherwise it rotates back and collapses.
                expandIcon.animate().rotation(bodyLayoutParams.height == 0 ? 180f : 0).start();
                TransitionManager.beginDelayedTransition(rootLayout);
                if (bodyLayoutParams.height == 0) {
                    bodyLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                } else {
                    bodyLayoutParams.height = 0;
                }
                infoPanelBody.setLayoutParams(bodyLayoutParams);
            }
        });
        // Restored state fills the panel at once; otherwise onEventLoaded fills it once the event
        // arrives.
        if (null != location && null != address) {
            updateInfoPanel();
        }
    }

    private void updateInfoPanel() {
        locationText.setText(getString(R.string.activity_video_player_lat_lng, location.latitude, location.longitude));
        geolocationText.setText(address);
        timeText.setText(formatDate(date));
    }

    private String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss", Locale.US);
        return dateFormat.format(date);
    }

    void startPlayback() {
        // Controls stay hidden and the spinner shows until the prepared or error listener hides
        // it.
        controlsGroup.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // Releasing the previous instance before replacing it avoids holding two native players.
        if (player != null)
            player.release(); //Clean up old instance
        player = new IjkMediaPlayer();
        // Enables MediaCodec hardware decoding and allows frame dropping when video falls behind.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        player.setSurface(surface);
        player.setOnPreparedListener(preparedListener);
        player.setOnErrorListener(errorListener);
        try {
            player.setDataSource(fileName);
            // Returns immediately; preparedListener or errorListener fires later.
            player.prepareAsync();
        } catch (IOException e) {
            timber.log.Timber.d(e);
            loadingBar.setVisibility(View.GONE);
        }
    }

    void updateProgress() {
        if (null != player) {
            // Milliseconds to seconds, then minutes and remaining seconds: a duration of 125,400
            // ms gives 125 s, 2 min and 5 s, shown as "02:05".
            long full = player.getDuration() / 1000;
            long fullMin = full / 60;
            fullTimeText.setText(String.format(Locale.US, "%02d:%02d", fullMin, full - fullMin * 60));
            long current = player.getCurrentPosition() / 1000;
            long currentMin = current / 60;
            currentTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", currentMin, current - 60 * currentMin));
            seekBar.setMax((int) player.getDuration());
            seekBar.setProgress((int) player.getCurrentPosition());
            // Reposts itself every 100 ms only while the controls show, so hiding them ends the
            // loop; removing first prevents parallel loops when several callers trigger it.
            if (controlsGroup.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(progressTask);
                handler.postDelayed(progressTask, 100L);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is kept only when the fragment exists, and zoom is limited to the 14 to 18
        // range.
        if (null != mapFragment) {
            this.map = map;
            if (null != location && null != address) {
                updateMapMarker();
            }
            map.setMaxZoomPreference(18f);
            map.setMinZoomPreference(14f);
        }
    }

    private void updateMapMarker() {
        // Adds a marker and animates the camera to it; earlier markers are not removed.
        if (null != map && null != location && null != address) {
            map.addMarker(new MarkerOptions()
                    .position(location)
                    .title(address));
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

}
