/*
 * Holds the persistent record of one offline download: URLs, license and token data, protection
 * types, progress counters, playlists and segments, plus values the caller stores. Three bit sets
 * drive the work. mPropertyFlags records steps that are required or done and is serialized.
 * currentFlags marks steps in progress and failCounts packs 4-bit retry counters; both are
 * transient and read as zero after a reload. Many setters call the HSSDownloadManager singleton to
 * schedule an update, save downloads or refresh state, so the manager must exist whenever they
 * run.
 */
package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An offline download.
 * Note that it's serializable, it can be saved and loaded persistently across application runs.
 */
public class HSSDownload implements Serializable {
	
	/**
	 * Java serialization checks this value when saved downloads are read back, so changing it
	 * makes earlier saved records fail to load.
	 */
	private static final long serialVersionUID = 9116411756489592082L;
	
	public static final int	PLAY_CODE_SUCCESS = 0;

	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;
	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;

	public static final int PLAY_CODE_ERROR_LIVE_DEVICE_NOT_ALLOWED                   = 101;
	public static final int PLAY_CODE_ERROR_LIVE_COUNTRY_NOT_ALLOWED                  = 102;
	public static final int PLAY_CODE_ERROR_LIVE_PARENTAL_NOT_ALLOWED                 = 103;

	public static final int PLAY_CODE_ERROR_UNKNOWN_DEVICE = 8;

	/**
	 * No-protection is 1, not 0, so isProtected and getProtectionCount must compare against this
	 * constant rather than against zero.
	 */
	public static final int PROTECTION_NONE = 1;
	
	public static final int PROTECTION_PR = 2;
	public static final int PROTECTION_AES = 3;
	public static final int PROTECTION_MARLIN = 4;
	public static final int PROTECTION_WIDEVINE = 5;

	/**
	 * NONE is the only value for which setFragmentationType leaves HSSDOWNLOAD_FLAG_FRAGMENTED
	 * unset.
	 */
	public static final int FRAGMENTATION_TYPE_NONE = 0;

	public static final int FRAGMENTATION_TYPE_HLS = 1;
	
	public static final int FRAGMENTATION_TYPE_SSM = 2;
	
	public static final int FRAGMENTATION_TYPE_MANUAL = 3;
	
    /**
     * MPEG Dash
     */
    public static final int FRAGMENTATION_TYPE_DASH = 4;
	
	/**
	 * Property flags.
	 */
	static final long
	HSSDOWNLOAD_FLAG_SLICED = 2,
	HSSDOWNLOAD_FLAG_SLICE_DONE = 4,
	HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED = 8,
	HSSDOWNLOAD_FLAG_MAIN_REQUIRED = 16,
	HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED = 32,
	HSSDOWNLOAD_FLAG_MAIN_DONE = 64,
	HSSDOWNLOAD_FLAG_PROTECTION_CHECKED = 1024,
	HSSDOWNLOAD_FLAG_PROTECTED = 2048,
	HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED = 4096,
	HSSDOWNLOAD_FLAG_PROTECTION_DONE = 8192,
	HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE = 16384;

	/**
	 * The property flags from 1 to 16384 are distinct single bits, so each can be set and cleared
	 * on its own. The current-action flags reuse the same small values in a separate field, so a
	 * property constant passed to hasCurrent would test an unrelated bit.
	 */
	static final long
	HSSDOWNLOAD_FLAG_INIT_DONE = 1;
	
	/**
	 * Fragmented content
	 */
	static final long
	HSSDOWNLOAD_FLAG_FRAGMENTED = 128,
	HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED = 256,
	HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED = 512;
	
	
	/**
	 * Flags of the current actions.
	 */
	static final long
	HSSDOWNLOAD_CURRENT_SLICE	= 2,
	HSSDOWNLOAD_CURRENT_MAIN = 4,
	HSSDOWNLOAD_CURRENT_PROTECTION_CHECK = 8,
	HSSDOWNLOAD_CURRENT_PROTECTION = 64,
	HSSDOWNLOAD_CURRENT_INIT = 1,
	HSSDOWNLOAD_CURRENT_FRAGMENT_LIST = 16,
	HSSDOWNLOAD_CURRENT_FRAGMENTS = 32,
	HSSDOWNLOAD_CURRENT_EXTRA_FILE = 128;

	/**
	 * Flags of the failed actions.
	 */
	static final long
	HSSDOWNLOAD_FAILED_SLICE = 1,
	HSSDOWNLOAD_FAILED_MAIN = 2;
	
	/**
	 * Bit offsets of the 4-bit fail counters.
	 */
	static final long
	FAILED_SLICE = 0L,
	FAILED_MAIN = 4L,
	FAILED_LICENSE = 8L,
	FAILED_PLAY = 12L,
	FAILED_FRAG_LIST = 16L,
	FAILED_SEGMENT = 20L,
	FAILED_EXTRA_FILE = 24L;



	
	/**
	 * Unique ID of the download
	 */
	private long mId = -1;
	private HSSDownloadStatus mStatus = HSSDownloadStatus.STATUS_PREPARING;
	private HSSDownloadError mDownloadError = null;
	private HSSDownloadState mState = HSSDownloadState.WAITING;
	private String mMainUrl = null;
	private String mSliceUrl = null; 
	private String mLicenseUrl = null;
	private String mLicenseCustomData = null;
	private String mToken = null;
	private String mTokenMode = null;
	private String mCID = null;
	private String mFID = null;
	
	/**
	 * flags
	 */
	private long mPropertyFlags = 0;
	/**
	 * Bitmask of HSSDOWNLOAD_CURRENT_* steps now running; it is not saved, so after a reload no
	 * step appears to be running.
	 */
	private transient long currentFlags = 0;
	/**
	 * Seven 4-bit counters at the FAILED_* bit offsets, from 0 to 24; each counter reads back as a
	 * value from 0 to 15.
	 */
	private transient long failCounts = 0;
	/**
	 * current Key
	 */
	transient int mCurrentKey = 0;
	
	/**
	 * Field initializers do not run when a serializable object is read back, so after a reload
	 * this transient field is 0, not -1000.
	 */
	transient long mRemainingTime = -1000;
	/**
	 * total file size
	 */
	private long mSize = 0;
	/**
	 * downloaded bytes
	 */
	private long mDownloaded = 0;
	

	
	/**
	 * Installed protection; getProtectionType also falls back to it for index 0 while
	 * mProtectionTypes is empty.
	 */
	private int mProtectionType = PROTECTION_NONE;
	
	private HSSDownloadRights mRights = null;
	
	private String mExtra1 = null;
	private String mExtra2 = null;
	private String mExtra3 = null;
	private Serializable mSerializableExtra = null;
	private int 
	mNetworkConstraints = 0;
	private long mAddedDate = System.currentTimeMillis();
	/**
	 * Transient, so after a reload this is 0 rather than the time of construction.
	 */
	transient long mLastETAUpdate = System.currentTimeMillis();
	private int mFragmentationType = FRAGMENTATION_TYPE_NONE;
	private double mPercentComplete = 0;
	/**
	 * Both lists are transient and null after a reload; the add methods create them on first use,
	 * so their getters may return null.
	 */
	private transient List<byte[]> drmHeaders = null;
	private transient List<HSSDownloadPlaylist> playlists = null;
	private long mMaxVideoBitrate = Long.MAX_VALUE;
	
	private int mForcedVideoLevel = 0;
	/**
	 * The -1, -1 and 1 starting values apply only to new objects; after deserialization all three
	 * fields are 0.
	 */
	private transient int 
	curSegment = -1,
	curPlaylist = -1,
	maxSegmentsPerPlaylist = 1;
	
	transient int curProtectionIndex = 0;
	/**
	 * Unlike the current segment and playlist, these two counters are serialized and survive a
	 * reload.
	 */
	private int mTotalSegments = 0, mDownloadedSegments = 0;
	//synchronization flags
	transient boolean 
	launchingStep = false,
	launchingPendingSegment = false;
	transient long lastProgressUpdate = 0;
	/**
	 * Not transient, so key bytes are written out with the rest of the download.
	 */
	private byte[] keyData = null;
	
	private boolean mRetrieveLicenseLater = false;
	private String 
	mPlayreadyLicenseUrl = null,
	mWidevineLicenseUrl = null,
	mMarlinToken = null;
	
	private int mPriority = 0;

	/**
	 * Candidate protection types in the order added; addProtectionType rejects duplicates.
	 */
	private ArrayList<Integer> mProtectionTypes = new ArrayList<>();
	
	private String mDownloadFolder = null;
	/**
	 * The annotation covers all three fields of this declaration, including the external ids that
	 * getBigFileName still reads. The ids start as empty strings, so the name is built without a
	 * "null" text unless a setter stores null.
	 */
	@Deprecated
	private String 
	mMainPath = null,
	mExternalId = "",
	mExternalObjectId = "";
	
	private String mExtraFileUrl = "";

	
	String getDownloadFolder() {
		return mDownloadFolder;
	}
	

	void setDownloadFolder(String folder) {
		mDownloadFolder = folder;
	}
	
	/**
	 * Get Download unique ID
	 */
	public long getId() {
		return mId;
	}

	void setId(long id) {
		mId = id;
	}


	
	/**
	 * @return the external id
	 */
	public String getExternalId() {
		return mExternalId;
	}

	/**
	 * Big file name built from the external id and external object id
	 */
	String getBigFileName() {
		// Example: external id "a:b" and object id "c" give "a:b_c", and replacing the colons
		// yields "a_b_c".
		return (mExternalId + "_" + mExternalObjectId).replace(':', '_');
	}	


	
	/**
	 * True if any bit of the mask is set, so passing several flags ORed together tests whether any
	 * of them is set.
	 */
	boolean hasCurrent(long currentFlag) {return ((currentFlags & currentFlag) != 0);}
	

	
	void setCurrent(long currentFlag) {currentFlags |= currentFlag;}
	
	
	void clearCurrent(long currentFlag) {currentFlags &= ~currentFlag;}
	
	
	
	/**
	 * clear all current values and unset launching step
	 */
	void clearCurrents() {
		// Also resets both launching flags, so no step is left marked as running or as being
		// launched.
		currentFlags = 0;
		launchingStep = false;
		launchingPendingSegment = false;
	}
	

	
	/**
	 * As with hasCurrent, a combined mask is true when any of its bits is set.
	 */
	boolean hasProperty(long propertyFlag) {return ((mPropertyFlags & propertyFlag) != 0);}
	
	/**
	 * Schedules a manager update on every call, even when the bit was already set.
	 */
	void setProperty(long propertyFlag) {
		mPropertyFlags |= propertyFlag;
		
		HSSDownloadManager.getInstance().scheduleUpdate();
	}
	

	
	void clearProperty(long property) {
		mPropertyFlags  &= ~property;
		
		HSSDownloadManager.getInstance().scheduleUpdate();
	}
	
	int failedCount(long failType) {
		// Shifts the wanted counter down and keeps its four bits. Example: failCounts 0x30 with
		// FAILED_MAIN (4) gives (0x30 >> 4) & 0xf = 3.
		return (int)((failCounts >> (int)failType) & 0xf);
	}
	

	/**
	 * The mask is built as an int and then widened; for offsets up to 24 it fits in an int, and
	 * its complement sign-extends, so the high bits of the long stay set.
	 */
	void clearFail(long failType) {failCounts &= ~(0xf << (int)failType);}

	void clearFails() {failCounts = 0;}
	

	
	void addFail(long failType) {
		// Reads the counter, clears its four bits and ORs in the new value. Example:
		// FAILED_LICENSE at 2 becomes 3 << 8 = 0x300 in those bits.
		int failCount = failedCount(failType) + 1;
		clearFail(failType);
		failCounts |= (failCount << (int)failType);
	}
	
	/**
	 * Sets the fragmentation type and marks the download as fragmented unless it is NONE.
	 */
	void setFragmentationType(int fragmentationType) {
		mFragmentationType = fragmentationType;
		
		// Passing NONE later does not clear a FRAGMENTED flag that was set before.
		if (fragmentationType != FRAGMENTATION_TYPE_NONE)
			setProperty(HSSDOWNLOAD_FLAG_FRAGMENTED);
	}
	
	public int getFragmentationType() {
		return mFragmentationType;
	}



	
	/**
	 * @return the external object id
	 */
	public String getExternalObjectId() {
		return mExternalObjectId;
	}

	void setExternalId(String value) {
		mExternalId = value;
	}

	void setExternalObjectId(String value) {
		mExternalObjectId = value;
	}
	

	public HSSDownloadStatus getStatus() {
		return mStatus;
	}
	

	public HSSDownloadState getState() {
		return mState;
	}
	

	public HSSDownloadError getError() {
		return mDownloadError;
	}
	

	void setStatus(HSSDownloadStatus status) {
		mStatus = status;
	}
	

	void setState(HSSDownloadState state) {
		mState = state;
	}
	

	void setError(HSSDownloadError error) {
		mDownloadError = error;
	}
	

	public long getBytesDownloaded() {
		return mDownloaded;
	}

	void setDownloaded(long downloaded) {
		mDownloaded = downloaded;
	}
	
	List<byte[]> getDRMHeaders() {
		return drmHeaders;
	}
	

	void addDRMHeader(byte[] header) {
		if (drmHeaders == null) {
			drmHeaders = new ArrayList<>();
		}
		
		// contains on byte arrays compares references, so the same bytes in a different array
		// object are added again.
		if (!drmHeaders.contains(header))
			drmHeaders.add(header);
	}
	

	void setDRMHeaders(List<byte[]> headers) {
		drmHeaders = headers;
	}	
	
	
	List<HSSDownloadPlaylist> getPlaylists() {
		return playlists;
	}
	

	void setPlaylists(List<HSSDownloadPlaylist> list) {
		playlists = list;
	}
	
	
	public void addPlaylist(HSSDownloadPlaylist playlist) {
		if (playlists == null) {
			playlists = new ArrayList<>();
		}
		// Duplicates are found with HSSDownloadPlaylist.equals, which matches urls ignoring case;
		// a playlist with a null url never matches and is always added.
		if (!playlists.contains(playlist))
			playlists.add(playlist);
	}
	

	@Deprecated
	String getMainPath() {
		return mMainPath;
	}
	
	@Deprecated
	synchronized void setMainPath(String path) {
		mMainPath = path;
	}
	

	String getMainUrl() {
		return mMainUrl;
	}
	
	void setMainUrl(String url) {
		mMainUrl = url;
	}

	void setExtraFileUrl(String url) {
		mExtraFileUrl = url;
	}


	String extraFileUrl() {
		return mExtraFileUrl;
	}

	String getSliceUrl() {
		return mSliceUrl;
	}
	

	void setSliceUrl(String url) {
		mSliceUrl = url;
	}

	int getForcedVideoLevel() {
		return mForcedVideoLevel;
	}


	void setForcedVideoLevel(int level) {
		mForcedVideoLevel = level;
	}
	
	/* *** fragments management *** */
	int getCurSegment() {
		return curSegment;
	}
	

	void setCurSegment(int seqNo) {
		curSegment = seqNo;
	}
	

	int getCurPlaylist() {
		return curPlaylist;
	}
	

	void setCurPlaylist(int pl) {
		curPlaylist = pl;
	}
	

	void setMaxSegmentsPerPlaylist(int max) {
		maxSegmentsPerPlaylist = max;
	}
	

	int getMaxSegmentsPerPlaylist() {
		return maxSegmentsPerPlaylist;
	}
	

	void setTotalSegments(int total) {
		mTotalSegments = total;
	}
	

	int getTotalSegments() {
		return mTotalSegments;
	}
	

	void setDownloadedSegments(int n) {
		mDownloadedSegments = n;
	}
	

	int getDownloadedSegments() {
		return mDownloadedSegments;
	}

	public long getMaxVideoBitrate() {
		return mMaxVideoBitrate;
	}


	public void setMaxVideoBitrate(long maxVideoBitrate) {
		mMaxVideoBitrate = maxVideoBitrate;
	}
	

	public long getSize() {
		return mSize;
	}


	public double getPercentComplete() {
		return mPercentComplete;
	}
	

	void setPercentComplete(double percent) {
		mPercentComplete = percent;
	}
	
	public boolean isProtected() {
		// Looks only at the installed type, not at the candidate list in mProtectionTypes.
		return mProtectionType != PROTECTION_NONE;
	}


	public HSSDownloadRights getRights() {
		return mRights;
	}
	

	void setRights(HSSDownloadRights rights) {
		mRights = rights;
	}
	
	public float getSpeed() {return 0;}
	

	public int getNetworkConstraints() {
		return mNetworkConstraints;
	}
	

	public String getExtra1() {
		return mExtra1;
	}
	

	public void setExtra1(String extra1) {
		mExtra1 = extra1;
		// Each extra setter persists every download at once through the manager.
		HSSDownloadManager.getInstance().saveDownloads();
	}


	public String getExtra2() {
		return mExtra2;
	}
	

	public void setExtra2(String extra2) {
		mExtra2 = extra2;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	

	public String getExtra3() {
		return mExtra3;
	}
	

	public void setExtra3(String extra3) {
		mExtra3 = extra3;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	public void setSerializableExtra(Serializable obj) {
		mSerializableExtra = obj;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	public Serializable getSerializableExtra() {
		return mSerializableExtra;
	}

	void setNetworkConstraints(int constraints) {
		mNetworkConstraints = constraints;
		// The manager re-evaluates this download's state as soon as the constraints change.
		HSSDownloadManager.getInstance().refreshDownloadState(this);
	}
	
	void addProtectionType(int protectionType) {
		if (!mProtectionTypes.contains(protectionType))
			mProtectionTypes.add(protectionType);
	}

	int getInstalledProtectionType() {
		return mProtectionType;
	}
	
	/**
	 * set protection type for install
	 */
	void setInstalledProtectionType(int protectionType) {
		mProtectionType = protectionType;

		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	
	int getProtectionCount() {
		// Example: an empty list with AES installed gives max(0, 1) = 1; two listed types give 2.
		// An empty list with NONE gives 0.
		return Math.max(mProtectionTypes.size(), (mProtectionType == PROTECTION_NONE)?0:1);
	}
	
	
	int getProtectionType(int index) {
		// The installed type is returned only for index 0 with an empty list; every other call
		// reads the list, and an index past its end throws.
		return (index != 0 || mProtectionTypes.size() != 0)?mProtectionTypes.get(index):mProtectionType;
	}
	
	
	boolean supportsProtection(int protectionType) {
		boolean result = false;
		
		// Walks the same indexes that getProtectionCount reports, so with an empty list only the
		// installed type is checked.
		for (int i = 0; i < getProtectionCount(); ++i) {
			if (getProtectionType(i) == protectionType) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	int protectionIndex(int protectionType) {
		// Returns the first matching index, or -1 when the type is absent or there are no
		// protections.
		int result = -1;
		
		for (int i = 0; i < getProtectionCount(); ++i) {
			if (getProtectionType(i) == protectionType) {
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	void setSize(long size) {mSize = size;}
	
	void setAddedDate(long date) {mAddedDate = date;}
	
	
	public void setPriority(int priority) {
		mPriority = priority;
	}
	

	public int getPriority() {
		return mPriority;
	}
	

	void setRemainingTime(long remainingTime) {
		mRemainingTime = remainingTime;
	}


	/**
	 * get the value for remaining time.
	 * Other useful information available from license rights {@link #getRights()}
	 */
	public long getRemainingTime() {
		return mRemainingTime;
	}	


	public long getAddedDate() {
		return mAddedDate;
	}
	

	public void setLicenseUrl(String url) {
		mLicenseUrl = url;
		// Public license setters notify the manager so that a waiting step can use the new value.
		HSSDownloadManager.getInstance().scheduleUpdate();
	}	


	String getLicenseUrl() {
		return mLicenseUrl;
	}	


	public void setLicenseCustomData(String customData) {
		mLicenseCustomData = customData;
		HSSDownloadManager.getInstance().scheduleUpdate();
	}
	

	String getLicenseCustomData() {
		return mLicenseCustomData;
	}
	

	String getToken() {
		return mToken;
	}
	

	void setToken(String token) {
		mToken = token;
	}


	public String getFID() {
		return mFID;
	}
	

	void setFID(String fid) {
		mFID = fid;
	}
	

	public String getCID() {
		return mCID;
	}
	

	void setCID(String cid) {
		mCID = cid;
	}
	

	public String getTokenMode() {
		return mTokenMode;
	}
	

	void setTokenMode(String tokenMode) {
		mTokenMode = tokenMode;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof HSSDownload) {
			// Identity is the id alone, so two downloads still holding the default -1 compare
			// equal.
			result = ((HSSDownload)o).getId() == mId;
		}
			
		return result;
	}

	byte[] getKeyData() {
		return keyData;
	}

	void setKeyData(byte[] data) {
		keyData = data;
	}


	public void setRetrieveLicenseLater(boolean later) {
		mRetrieveLicenseLater = later;
	}
	

	public boolean retrieveLicenseLater() {
		return mRetrieveLicenseLater;
	}


	public String getWidevineLicenseUrl() {
		return mWidevineLicenseUrl;
	}


	public void setWidevineLicenseUrl(String widevineLicenseUrl) {
		this.mWidevineLicenseUrl = widevineLicenseUrl;
		HSSDownloadManager.getInstance().scheduleUpdate();
	}

	public String getPlayreadyLicenseUrl() {
		return mPlayreadyLicenseUrl;
	}


	public void setPlayreadyLicenseUrl(String playreadyLicenseUrl) {
		this.mPlayreadyLicenseUrl = playreadyLicenseUrl;
		HSSDownloadManager.getInstance().scheduleUpdate();
	}


	public String getMarlinLicenseToken() {
		return mMarlinToken;
	}


	public void setMarlinLicenseToken(String marlinLicenseToken) {
		// Unlike the other license setters, this one does not schedule a manager update.
		this.mMarlinToken = marlinLicenseToken;
	}

}
