/*
 * Describes one playlist segment by its URI, an optional byte range (-1 when unset) and its index.
 * equals ignores URI case, and hashCode folds case before hashing so that it matches equals.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.Locale;

class HSSDownloadSegment implements Serializable {
	
	private static final long serialVersionUID = 2841769302761557297L;
	public String uri;
	public String originalUri;
	public long rangeStart = -1;
	public long rangeEnd = -1;
	public int index;
	
	public HSSDownloadSegment(String uri, int index) {
		this.uri = uri;
		this.index = index;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof HSSDownloadSegment) && (uri != null) && uri.equalsIgnoreCase(((HSSDownloadSegment)o).uri);
	}

	@Override
	public int hashCode() {
		return (uri != null) ? uri.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() : 0;
	}

}
