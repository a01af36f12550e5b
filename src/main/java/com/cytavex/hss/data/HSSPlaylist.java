/*
 * Ordered list of playlist items that tracks one current item and tells registered listeners about
 * changes. Adding the first item makes it current, and removing the current item clears it. Every
 * change notifies the listeners, in no defined order, by iterating a copy of the listener map, so
 * a listener may unregister itself during a callback. Indexes are found with indexOf, which for
 * items that do not override equals means the first occurrence of that same instance.
 */
package com.cytavex.hss.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HSSPlaylist
{
	private ArrayList<HSSPlaylistItem> itemList = new ArrayList<HSSPlaylistItem>();
	/**
	 * Each listener is keyed by itself, so registering the same listener twice keeps one entry.
	 */
	private HashMap<HSSPlaylistListener, HSSPlaylistListener> listeners = new HashMap<HSSPlaylistListener, HSSPlaylistListener>();
	private HSSPlaylistItem currentItem = null;

	/**
	 * Returns a copy, so callers can change the result without touching the playlist.
	 */
	public List<HSSPlaylistItem> items()
	{
		return new ArrayList<HSSPlaylistItem>(itemList);
	}

	public void addItem(HSSPlaylistItem item)
	{
		itemList.add(item);
		notifyPlaylistChanged();
		// Only the very first item added becomes current automatically; the listeners hear
		// onPlaylistChanged before onCurrentPlaylistItemChanged.
		if (itemList.size() == 1) {
			setCurrentItem(0);
		}
	}

	public void insertItem(HSSPlaylistItem item, int position)
	{
		itemList.add(position, item);
		notifyPlaylistChanged();
		if (itemList.size() == 1) {
			setCurrentItem(0);
		}
	}

	private void notifyPlaylistChanged()
	{
		for (HSSPlaylistListener l : new ArrayList<HSSPlaylistListener>(listeners.values())) {
			l.onPlaylistChanged();
		}
	}

	public void removeItem(int position)
	{
		itemList.remove(position);
		notifyPlaylistChanged();
		// contains checks the whole list, so if the current item also sits at another position it
		// stays current.
		if (currentItem != null && !itemList.contains(currentItem)) {
			setCurrentItem(-1);
		}
	}

	/**
	 * A negative position clears the current item; listeners are notified even when the item does
	 * not change.
	 */
	public void setCurrentItem(int position)
	{
		if (position >= 0) {
			currentItem = itemList.get(position);
		} else {
			currentItem = null;
		}
		for (HSSPlaylistListener l : new ArrayList<HSSPlaylistListener>(listeners.values())) {
			l.onCurrentPlaylistItemChanged(currentItem);
		}
	}

	public HSSPlaylistItem getCurrentItem()
	{
		return currentItem;
	}

	public int getCurrentIndex()
	{
		return currentItem != null ? itemList.indexOf(currentItem) : -1;
	}

	public int getNextItemIndex()
	{
		int position = getCurrentIndex();
		if (position != -1) {
			// Wraps around: with 3 items and current index 2 the next index is 0; with no current
			// item the result stays -1.
			position = (position < itemList.size() - 1) ? position + 1 : 0;
		}
		return position;
	}

	public int getSize()
	{
		return itemList.size();
	}

	public void registerListener(HSSPlaylistListener l)
	{
		listeners.put(l, l);
	}

	public void unregisterListener(HSSPlaylistListener l)
	{
		listeners.remove(l);
	}

	public interface HSSPlaylistListener
	{
		void onPlaylistChanged();

		void onCurrentPlaylistItemChanged(HSSPlaylistItem item);
	}
}
