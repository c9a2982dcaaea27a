// Stand-in for VideoPlayerManager's SingleVideoPlayerManager: one video at a time; playing a new one stops and
// resets the one playing. Called on the main thread.
package com.volokh.danylo.video_player_manager.manager;

import com.volokh.danylo.video_player_manager.meta.MetaData;
import com.volokh.danylo.video_player_manager.ui.VideoPlayerView;

/**
 * Calls the view directly on the caller's thread, whereas the library queues its player commands
 * on its own background thread.
 */
public class SingleVideoPlayerManager implements VideoPlayerManager<MetaData> {

    private final PlayerItemChangeListener playerItemChangeListener;
    private VideoPlayerView current;

    public SingleVideoPlayerManager(PlayerItemChangeListener playerItemChangeListener) {
        this.playerItemChangeListener = playerItemChangeListener;
    }

    @Override
    public void playNewVideo(MetaData currentItemMetaData, VideoPlayerView videoPlayerView, String videoUrl) {
        if (current != null) {
            current.stopPlayback();
            current.resetPlayer();
        }
        current = videoPlayerView;
        playerItemChangeListener.onPlayerItemChanged(currentItemMetaData);
        videoPlayerView.playVideo(videoUrl);
    }

    @Override
    public void stopAnyPlayback() {
        if (current != null) {
            current.stopPlayback();
        }
    }

    @Override
    public void resetMediaPlayer() {
        if (current != null) {
            current.resetPlayer();
            current = null;
        }
    }
}
