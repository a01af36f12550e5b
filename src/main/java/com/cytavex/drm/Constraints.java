package com.cytavex.drm;

/**
 * The rights of a licence, as MSDrmWrapper.checkRights fills them in: the play count, the start
 * and end dates, and whether they change once the content is first played. A negative value means
 * no limit, which is what stays when the licence sets none.
 */
public class Constraints {

	/**
	 * All four keep these values unless checkRights sets them, so a fresh instance means an
	 * unlimited licence.
	 */
	private int count = -1;
	private long start = -1;
	private long end = -1;
	private boolean changeAfterFirstPlay = false;

	public int getCount() {
		return count;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public boolean isChangeAfterFirstPlay() {
		return changeAfterFirstPlay;
	}
}
