package com.cytavex.hss;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents the download license rights.
 *
 */
public class HSSDownloadRights implements Serializable {
	
	private static final long serialVersionUID = 2480488014252735898L;
	private int mCount = -1;
	
	private long 
	mStartDate = -1, 
	mEndDate = -1;
	private String mContentId = null;
	
	private boolean 
	mWillChangeAfterPlay = false;

	public HSSDownloadRights(int count, long startDate, long endDate, String contentId, boolean willChangeAfterPlay) {
		mCount = count;
		mStartDate = startDate;
		mEndDate = endDate;
		mContentId = contentId;
		mWillChangeAfterPlay = willChangeAfterPlay;
	}

	/**
	 * @return the play count, 0 makes the rights invalid
	 */
	public int getCount() {
		return mCount;
	}
	
	

	/**
	 * @return The begin date or a negative value in case there is no begin date
	 */
	
	public long getStartDate() {
		return mStartDate;
	}
	
	/**
	 * @return the end date, a negative value means there is no end date
	 */
	public long getEndDate() {
		return mEndDate;
	}

	/**
	 * returns asset content Id
	 */
	public String getContentId() {
		return mContentId;
	}
	
	/**
	 * Rights are invalid if the count is 0, the start date is not yet reached or the end date is in the past.
	 * If the current time cannot be retrieved, the rights are considered valid.
	 * @return true if the rights are valid
	 */
	public boolean isValid() {
		boolean result = true;
		
		try {
			long currentTime = HSSClockManager.getInstance().getSecureTimeMillis();
			
			// A negative date turns its check off. The start bound is exclusive and the end bound
			// inclusive. With start 1000, the rights become valid only at 1001; with end 2000,
			// they are invalid from 2000 on. The default count of -1 is not 0, so it passes.
			result = 
					(mCount != 0) 
					&& !((mStartDate >=0) && (mStartDate >= currentTime)) 
					&& !((mEndDate >=0) && (mEndDate <= currentTime));
		} catch (Exception e) {
			// time unavailable: keep rights valid
		}
		
		return result;
	}
	

	/**
	 * This indicates whether the rights will change once playback is started.
	 * @return true if the rights will change after starting the download, otherwise false.
	 */
	public boolean willChangeAfterFirstPlay() {
		return mWillChangeAfterPlay;
	}
	
	@Override
	public String toString() {
		DateFormat formatter = DateFormat.getDateTimeInstance();
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuffer buffer = new StringBuffer();
		buffer.append("count : ").append(mCount).append("\n");
		// Negative dates are still formatted, as instants before the epoch. The valid line also
		// queries the secure clock.
		buffer.append("start date : ").append(formatter.format(new Date(mStartDate))).append("\n");
		buffer.append("end date : ").append(formatter.format(new Date(mEndDate))).append("\n");
		buffer.append("will change after play : ").append(mWillChangeAfterPlay).append("\n");
		buffer.append("content id is : ").append(mContentId).append("\n");
		buffer.append("valid : ").append(isValid()).append("\n");
		return buffer.toString();
	}
}
