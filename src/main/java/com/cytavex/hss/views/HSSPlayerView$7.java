package com.cytavex.hss.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

final class HSSPlayerView$7 implements AdapterView.OnItemClickListener {
    final HSSPlayerView playerView;

    HSSPlayerView$7(HSSPlayerView view) {
        this.playerView = view;
    }

    /**
     * The row id, not the position, is cast to int and passed as the subtitle track index.
     */
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        if (playerView.ab != null) {
            playerView.ab.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int) id);
        }

        // The list is dismissed even when ab is null and no track was selected.
        this.playerView.removeView(this.playerView.p);
        HSSPlayerView.access$7600(this.playerView);
    }
}
