// Stand-in for VideoPlayerManager's MetaData: what the app may attach to the item being played (it passes null).
package com.volokh.danylo.video_player_manager.meta;

public interface MetaData {
}
