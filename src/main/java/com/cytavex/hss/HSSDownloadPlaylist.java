/*
 * Describes one playlist of a fragmented download: its URLs, type, bitrate and the segments
 * appended to it in order. It is serialized together with the download. Two playlists are equal
 * only when the first has a non-null url matching the other's, ignoring case.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;

class HSSDownloadPlaylist implements Serializable {
	
	private static final long serialVersionUID = -4829008939828843316L;
	public String url;
	public String originalUrl;
	public String representationId;
	public String redirectedUri;
	public boolean redirectionChecked;
	public String type;
	public long bitrate;
	public ArrayList<HSSDownloadSegment> segments;
	public int index;
	public boolean download = false;
	
	public void addSegment(HSSDownloadSegment segment) {
		if (segments == null) {
			segments = new ArrayList<>();
		}
		
		segments.add(segment);
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof HSSDownloadPlaylist) && (url != null) && url.equalsIgnoreCase(((HSSDownloadPlaylist)o).url);
	}

}
