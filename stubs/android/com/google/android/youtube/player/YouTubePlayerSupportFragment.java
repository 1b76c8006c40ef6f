/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android
 * Player API), which no registry serves. It plays nothing and has no view: initialize() calls the
 * listener back at once with a player (not restored), and the player keeps the id given to
 * cueVideo, readable through getCuedVideoId().
 */
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String mCuedVideoId;

    private final YouTubePlayer mPlayer = new YouTubePlayer() {
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void cueVideo(String videoId) {
            mCuedVideoId = videoId;
        }
    };

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, mPlayer, false);
    }

    public String getCuedVideoId() {
        return mCuedVideoId;
    }
}
