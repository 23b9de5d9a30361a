// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java + native .so files),
// which no registry serves here. A plain player without decoding: it accepts a data source and a
// surface, reports prepared after prepareAsync (and starts, as ijkplayer does by default), reports
// an error for a missing local file, buffering 100 %, seek complete after seekTo and completion once started, all on the main looper
// as the real player's event handler does. No frame is drawn and the duration is 0.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String dataSource;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private boolean released;
    private long position;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;

    /** The real call loads ijkffmpeg/ijksdl/ijkplayer; the stand-in has nothing native to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty data source");
        }
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException("no data source");
        }
        handler.post(() -> {
            if (released) {
                return;
            }
            // A local file that is not there fails to open, as it would in the real player.
            if (dataSource.startsWith("/") && !new java.io.File(dataSource).exists()) {
                if (onErrorListener != null) {
                    onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
                }
                return;
            }
            prepared = true;
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(this, 100);
            }
            // ijkplayer's "start-on-prepared" option is on by default: playback starts before the
            // prepared callback, so a listener that pauses there keeps it paused.
            start();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        });
    }

    /** Nothing is decoded, so a started playback reaches its end at once. */
    private final Runnable completionTask = () -> {
        if (released || !playing) {
            return;
        }
        playing = false;
        position = getDuration();
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    };

    @Override
    public void start() throws IllegalStateException {
        if (!prepared || released || playing) {
            return;
        }
        playing = true;
        handler.removeCallbacks(completionTask);
        handler.post(completionTask);
    }

    @Override
    public void pause() throws IllegalStateException {
        playing = false;
        handler.removeCallbacks(completionTask);
    }

    @Override
    public void stop() throws IllegalStateException {
        playing = false;
        handler.removeCallbacks(completionTask);
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        prepared = false;
        surface = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        position = Math.max(0, Math.min(msec, getDuration()));
        handler.post(() -> {
            if (!released && onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    /** Nothing is decoded, so no frame size is known. */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
