// Stand-in for VideoPlayerManager's VideoPlayerView: a TextureView (usable from layouts) that plays one file or URL
// with android.media.MediaPlayer, started on the main thread, and tells its listeners there.
package com.volokh.danylo.video_player_manager.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.cynoro.dalrefen.util.PostData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each playVideo releases any previous MediaPlayer and prepares a new one, events from a player
 * that is no longer current are dropped, and the Surface is attached whenever both it and a player
 * exist. It is a plain TextureView with no scaling of the picture, unlike the library's view,
 * which builds on a scalable TextureView.
 */
public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {

    private final List<MediaPlayerWrapper.MainThreadMediaPlayerListener> listeners = new ArrayList<MediaPlayerWrapper.MainThreadMediaPlayerListener>();
    private MediaPlayer player;
    private boolean started;
    private Surface surface;

    public VideoPlayerView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void addMediaPlayerListener(MediaPlayerWrapper.MainThreadMediaPlayerListener listener) {
        listeners.add(listener);
    }

    public void muteVideo() {
        if (player != null) {
            player.setVolume(0f, 0f);
        }
    }

    public void unMuteVideo() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
    }

    /**
     * Used by SingleVideoPlayerManager: prepares the path or URL (mapped onto backend.url as the app's
     * own downloads are) and starts it when prepared.
     */
    public void playVideo(String path) {
        resetPlayer();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        Events events = new Events();
        mp.setOnPreparedListener(events);
        mp.setOnCompletionListener(events);
        mp.setOnErrorListener(events);
        mp.setOnBufferingUpdateListener(events);
        mp.setOnVideoSizeChangedListener(events);
        if (surface != null) {
            mp.setSurface(surface);
        }
        try {
            mp.setDataSource(PostData.mapUrl(path));
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            resetPlayer();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                        l.onErrorMainThread(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    /** Used by SingleVideoPlayerManager: stops a started video. */
    public void stopPlayback() {
        if (player != null && started) {
            player.stop();
            started = false;
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                l.onVideoStoppedMainThread();
            }
        }
    }

    /** Used by SingleVideoPlayerManager: lets go of the player. */
    public void resetPlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            started = false;
        }
    }

    private List<MediaPlayerWrapper.MainThreadMediaPlayerListener> copy() {
        return new ArrayList<MediaPlayerWrapper.MainThreadMediaPlayerListener>(listeners);
    }

    private class Events implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            mp.start();
            started = true;
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                l.onVideoPreparedMainThread();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            started = false;
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                l.onVideoCompletionMainThread();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                started = false;
                for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                    l.onErrorMainThread(what, extra);
                }
            }
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mp != player) {
                return;
            }
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                l.onBufferingUpdateMainThread(percent);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mp != player) {
                return;
            }
            for (MediaPlayerWrapper.MainThreadMediaPlayerListener l : copy()) {
                l.onVideoSizeChangedMainThread(width, height);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
