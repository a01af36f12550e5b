package com.cytavex.hss.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

final class HSSPlayerView$9 implements AdapterView.OnItemClickListener {
    final HSSPlayerView playerView;

    HSSPlayerView$9(HSSPlayerView view) {
        this.playerView = view;
    }

    /**
     * The row id is cast to int and used as the audio track index.
     */
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        if (playerView.ab != null) {
            playerView.ab.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, (int) id);
        }

        // The list is closed whether or not a track was selected.
        playerView.removeView(playerView.p);
        HSSPlayerView.access$7600(playerView);
    }
}
