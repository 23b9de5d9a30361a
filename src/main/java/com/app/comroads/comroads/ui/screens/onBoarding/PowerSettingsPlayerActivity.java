/*
 * Plays an onboarding video with IjkMediaPlayer on a SurfaceView, then leads the user to the
 * system settings. Each onPostResume builds a new player and starts loading once a surface exists,
 * either right away or from surfaceCreated; the data source is each value SsidSource emits. A
 * playback error retries by rebuilding the player after 500 ms. Finishing the video reveals the
 * settings button, opening settings reveals the continue button, and both visibilities survive
 * recreation. Tapping the video toggles overlay controls that hide after two seconds, with
 * progress refreshed every 100 ms while they show.
 */
package com.app.comroads.comroads.ui.screens.onBoarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.ssid.SsidSource;
import com.app.comroads.comroads.ui.customUi.surfaceViewExt.SurfaceViewExt;
import com.app.comroads.comroads.utils.Analytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PowerSettingsPlayerActivity extends AppCompatActivity {

    ConstraintLayout rootLayout;

    private SurfaceViewExt surfaceView;

    private ImageView playPauseButton;
    private ProgressBar loadingProgress;
    private TextView currentTimeText;
    private TextView fullTimeText;
    private SeekBar seekBar;
    private Group controlsGroup;

    private TextView settingsButton;
    private TextView continueButton;

    /**
     * Replaced on every startPlayback and released in onDestroy; it is null before the first start
     * and after destroy.
     */
    IjkMediaPlayer mediaPlayer;
    /**
     * The current valid surface, kept so a restart can reuse it; cleared in surfaceDestroyed.
     */
    Surface surface;

    /**
     * Subscription to SsidSource, disposed on pause and before any reload.
     */
    Disposable loadDisposable;

    private Handler handler = new Handler();

    /**
     * The runnables are stored in fields so removeCallbacks receives the same instance that was
     * posted; a fresh method reference would not match it.
     */
    private Runnable updateProgressTask = this::updateProgress;

    private Runnable hideControlsTask = this::hideControls;

    private Runnable retryPlaybackTask = this::retryPlayback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_settings_video_play);

        // Loads IjkPlayer's native libraries with the default loader, because null is passed;
        // calls after the first do nothing.
        IjkMediaPlayer.loadLibrariesOnce(null);

        bindViews();
        setupListeners();

        if (savedInstanceState != null) {
            boolean hasSettings = savedInstanceState.getBoolean("settings_button_visible", false);
            // Continue is restored only if settings was also visible, matching the order in which
            // the two are revealed.
            boolean isDone = hasSettings && savedInstanceState.getBoolean("done_button_visible", false);
            settingsButton.setVisibility(hasSettings ? View.VISIBLE : View.GONE);
            continueButton.setVisibility(isDone ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Button visibility is the only state saved; playback position is not, so a recreated
        // screen plays the video from the start.
        outState.putBoolean("settings_button_visible", settingsButton.getVisibility() == View.VISIBLE);
        outState.putBoolean("done_button_visible", continueButton.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping the progress loop and any pending retry keeps them from acting on a paused or
        // replaced player.
        handler.removeCallbacks(updateProgressTask);
        rootLayout.removeCallbacks(retryPlaybackTask);

        // Removing the surface callback stops a later surfaceCreated from loading into this player
        // while paused; startPlayback adds it again.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Every resume restarts playback from scratch with a new player.
        startPlayback();
    }

    private void startPlayback() {

        // The previous player is released before being replaced, freeing its decoder and native
        // resources.
        if(mediaPlayer != null){
            mediaPlayer.release();
        }

        mediaPlayer = new IjkMediaPlayer();
        // mediacodec set to 1 turns on MediaCodec hardware decoding, and framedrop set to 1 lets
        // the player drop frames when video falls behind.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        mediaPlayer.setOnBufferingUpdateListener(this::onBufferingUpdate);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
        mediaPlayer.setOnErrorListener(this::onError);
        mediaPlayer.setOnPreparedListener(this::onPrepared);

        // The callback covers a surface that is created later.
        addSurfaceCallback();
        // surfaceCreated does not fire again for a surface that already exists.
        if (surface != null && surface.isValid()) {
            // Any earlier SSID subscription is disposed so that only the new player receives a
            // data source.
            if (loadDisposable != null && !loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
            mediaPlayer.setSurface(surface);
            loadVideoSource();
        }
    }

    private void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
        // Any buffering percentage above zero hides the spinner that loadVideoSource showed.
        if(i>0) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void onCompletion(IMediaPlayer iMediaPlayer) {
        // Animates the settings button into view when the video ends.
        TransitionManager.beginDelayedTransition(rootLayout);
        settingsButton.setVisibility(View.VISIBLE);
        Analytics.getInstance().trackOnboardingBatteryVideoWatchComplete();
    }

    private boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        timber.log.Timber.w("Video load error: %d: %d", what, extra);
        // Converting 500 ms to milliseconds leaves 500, so the retry runs half a second later on
        // the UI thread through rootLayout, and it builds a whole new player.
        rootLayout.postDelayed(retryPlaybackTask, TimeUnit.MILLISECONDS.convert(500, TimeUnit.MILLISECONDS));
        // Returning true reports the error to the player as handled.
        return true;
    }

    private void retryPlayback() {
        timber.log.Timber.d("Retrying video load");
        startPlayback();
    }

    private void onPrepared(IMediaPlayer iMediaPlayer) {
        // When continue is already showing, playback is paused as soon as the video is prepared.
        if (continueButton.getVisibility() == View.VISIBLE) {
            playPauseButton.setSelected(false);
            mediaPlayer.pause();
        }
    }


    /**
     * Loading is driven by the surface lifecycle, because the player can only render once it has a
     * surface.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surface = holder.getSurface();
            mediaPlayer.setSurface(surface);
            loadVideoSource();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            timber.log.Timber.d("Surface changed");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            timber.log.Timber.d("Surface destroyed");
            // The callback unregisters itself, so a new surface is only handled after
            // startPlayback adds it again. surface is nulled so that startPlayback does not reuse
            // a destroyed one.
            surfaceView.getHolder().removeCallback(this);
            mediaPlayer.pause();
            surface = null;
        }
    };

    private void addSurfaceCallback() {
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending retry is removed so it cannot build a new player after release.
        rootLayout.removeCallbacks(retryPlaybackTask);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // release frees native resources, and the null value is what the checks in
            // onSurfaceClicked and updateProgress test for.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void bindViews() {

        rootLayout = (ConstraintLayout) findViewById(R.id.activity_power_settings_video_play_rootCL);
        surfaceView = (SurfaceViewExt) findViewById(R.id.activity_power_settings_video_play_playerSV);

        playPauseButton = (ImageView) findViewById(R.id.activity_power_settings_video_play_play_pauseIV);
        loadingProgress = (ProgressBar) findViewById(R.id.activity_power_settings_video_play_video_loadPB);

        currentTimeText = (TextView) findViewById(R.id.activity_power_settings_video_play_current_timeTV);
        fullTimeText = (TextView) findViewById(R.id.activity_power_settings_video_play_full_timeTV);

        seekBar = (SeekBar) findViewById(R.id.activity_power_settings_video_play_time_progressSB);

        controlsGroup = (Group) findViewById(R.id.activity_power_settings_video_play_video_controls_group);

        settingsButton = (TextView) findViewById(R.id.activity_power_settings_video_play_goto_settingsTV);
        continueButton = (TextView) findViewById(R.id.activity_power_settings_video_play_continueTV);

    }

    private void setupListeners() {
        setupSurfaceClick();
        setupControls();
        setupButtons();
    }

    private void setupSurfaceClick() {
        surfaceView.setOnClickListener(this::onSurfaceClicked);
    }

    private void onSurfaceClicked(View view) {
        // Taps are ignored until the first player exists.
        if(mediaPlayer != null) {

            // The play/pause button's visibility stands for the whole overlay. If it is visible,
            // the overlay hides now and the pending auto-hide is cancelled; if hidden, the overlay
            // shows, hiding is scheduled in 2000 ms, and the progress loop starts.
            if (playPauseButton.getVisibility() == View.VISIBLE) {
                handler.removeCallbacks(hideControlsTask);
                hideControls();
            }
            else {
                playPauseButton.setVisibility(View.VISIBLE);
                controlsGroup.setVisibility(View.VISIBLE);
                handler.postDelayed(hideControlsTask, 2000);
                updateProgress();
            }
        }
    }

    private void hideControls() {
        // Hiding the group also ends the progress loop, since updateProgress only reposts itself
        // while controls are visible.
        TransitionManager.beginDelayedTransition(rootLayout, new Fade());
        playPauseButton.setVisibility(View.GONE);
        controlsGroup.setVisibility(View.GONE);
    }

    private void setupControls() {

        playPauseButton.setOnClickListener(this::onPlayPauseClicked);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls in updateProgress report fromUser as
                // false and cause no seek. Progress is in milliseconds, because the bar's max is
                // the duration.
                if(fromUser) {
                    mediaPlayer.seekTo(seekBar.getProgress());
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

    private void onPlayPauseClicked(View view) {
        // Selected means paused: the first tap selects and pauses, and the next tap unselects and
        // resumes.
        playPauseButton.setSelected(!playPauseButton.isSelected());
        if(playPauseButton.isSelected()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
    }

    private void setupButtons() {
        settingsButton.setOnClickListener(this::onSettingsClicked);
        continueButton.setOnClickListener(PowerSettingsPlayerActivity::onContinueClicked);
    }

    private void onSettingsClicked(View view) {
        Analytics.getInstance().trackOnboardingBatterySettingsGotoClicked();

        // Opens the main system settings screen, and continue is made visible immediately after.
        startActivity(new Intent(Settings.ACTION_SETTINGS));
        continueButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only records the analytics event.
     */
    private static void onContinueClicked(View view) {
        Analytics.getInstance().trackOnboardingBatterySettingsComplete();
    }

    void loadVideoSource() {
        // The controls hide and the spinner shows until buffering begins.
        controlsGroup.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        // Each emitted SSID, delivered on the main thread, is passed to playVideo as the data
        // source.
        loadDisposable = SsidSource.getInstance()
                .observeSsid()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ssid -> {
                    playVideo(ssid);
                });
    }

    private void playVideo(String ssid) {
        // Exceptions from setDataSource or prepareAsync are caught here and passed to the
        // onError retry.
        try {
            mediaPlayer.setDataSource(ssid);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            timber.log.Timber.d(e);
            onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    void updateProgress() {
        if (mediaPlayer != null) {
            // For example, a duration of 125,400 ms gives 125 s, which is 2 min with 5 s left
            // over, shown as 02:05. The total uses Locale.US while the current time uses the
            // default locale.
            long totalSeconds = mediaPlayer.getDuration() / 1000;
            long totalMinutes = totalSeconds / 60;
            long remainingSeconds = totalSeconds - 60 * totalMinutes;
            fullTimeText.setText(String.format(Locale.US, "%02d:%02d", totalMinutes, remainingSeconds));

            long currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
            long currentMinutes = currentSeconds / 60;
            remainingSeconds = currentSeconds - 60 * currentMinutes;
            currentTimeText.setText(String.format(Locale.getDefault(), "%02d:%02d", currentMinutes, remainingSeconds));

            // The bar works in milliseconds, and both the duration and the position are cast to
            // int.
            seekBar.setMax((int)mediaPlayer.getDuration());
            seekBar.setProgress((int)mediaPlayer.getCurrentPosition());

            if (controlsGroup.getVisibility() == View.VISIBLE) {
                // Removing before posting keeps at most one update pending, even when a click or
                // seek calls this while the loop is running; the loop repeats every 100 ms.
                handler.removeCallbacks(updateProgressTask);
                handler.postDelayed(updateProgressTask, 100);
            }
        }
    }
}
