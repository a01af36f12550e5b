/*
 * Tests how HSSPlaylist moves its current index as items are added, inserted and removed, and
 * which listener calls each change makes.
 */
package com.cytavex.hss.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HSSPlaylistTest {
    private final HSSPlaylistItem a = HSSPlaylistItem.createWithUrl("a"), b = HSSPlaylistItem.createWithUrl("b"),
            c = HSSPlaylistItem.createWithUrl("c");
    private final List<String> heard = new ArrayList<>();

    @Test
    public void theFirstItemBecomesCurrentInsertsShiftTheOthersAndRemovingTheCurrentLeavesNone() {
        HSSPlaylist playlist = new HSSPlaylist();
        playlist.registerListener(new HSSPlaylist.HSSPlaylistListener() {
            @Override
            public void onPlaylistChanged() {
                heard.add("changed");
            }

            @Override
            public void onCurrentPlaylistItemChanged(HSSPlaylistItem item) {
                heard.add("current " + (item == null ? null : item.url()));
            }
        });

        // Trace: adding b to the empty list makes b current at 0. Inserting a at 0 shifts b to 1,
        // and b stays current. Inserting c at 2 appends it.
        playlist.addItem(b);
        playlist.insertItem(a, 0);
        playlist.insertItem(c, 2);
        assertEquals(Arrays.asList(a, b, c), playlist.items());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, playlist.getNextItemIndex());
        playlist.setCurrentItem(2);
        // With the last item current, the next index wraps to 0.
        assertEquals(0, playlist.getNextItemIndex());
        // Removing a shifts the current item c from 2 to 1. Removing c, the current item, leaves
        // none, so the next index is -1.
        playlist.removeItem(0);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.removeItem(1);
        assertEquals(-1, playlist.getNextItemIndex());

        // Each add, insert and remove makes one "changed" call. setCurrentItem reports only the
        // new current item, and a current change is also reported for the first add and for
        // removing the current item.
        assertEquals(Arrays.asList("changed", "current b", "changed", "changed", "current c", "changed", "changed",
                "current null"), heard);
    }
}
