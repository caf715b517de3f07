package com.dorvivex.spammarshall.rulesengine;

import com.dorvivex.spammarshall.contract.DownloadViewer;
import com.synametrics.commons.util.TGlob;

/**
 * Provides a way for Spam Marshall to get status information regarding downloading of
 * Spam Marshall modules from the auto update server.
 *
 */
public class AutoUpdateStatus implements DownloadViewer {
	/**
	 * Codes returned by getStatus. The status starts at WAITING, becomes DOWNLOADING on each
	 * downloadStarted and COMPLETED on downloadEnded.
	 */
	public static final int			COMPLETED	= 3;
	public static final int			DOWNLOADING	= 1;
	public static final int			WAITING		= 2;
	private int							bytesDownloaded;
	private int							currentPercentDone;
	private String						currentResourceName;
	private int							currentSize;
	private StringBuffer				errorMessages;
	/**
	 * Callbacks and getters synchronize on the instance, so a download thread can update the
	 * fields while the UI reads them.
	 */
	private static AutoUpdateStatus	instance		= null;
	private int							status;
	private int							totalDownloadCount;
	private int							totalPercentDone;

	/** Private constructor to enforce singletone pattern */
	private AutoUpdateStatus() {
		init();
	}

	public synchronized void downloadCount(int count) {
		totalDownloadCount = count;
	}

	public synchronized void downloadEnded() {
		status = COMPLETED;
	}

	public synchronized void downloadError(String message) {
		// Errors accumulate one per line. Nothing in this class clears them, because init runs
		// only from the constructor.
		errorMessages.append(message).append(TGlob.LINE_SEP);
	}

	public synchronized void downloadStarted(String resourceName, int size) {
		status = DOWNLOADING;
		currentResourceName = resourceName;
		currentSize = size;
	}

	/**
	 * Progress values are stored as given, with no range check.
	 */
	public synchronized void downloadStatus(int bytesDownloaded, int totalProgress, int currentProgress) {
		this.bytesDownloaded = bytesDownloaded;
		totalPercentDone = totalProgress;
		currentPercentDone = currentProgress;
	}

	/**
	 * Status messages are ignored. Progress arrives only through downloadStatus.
	 */
	public void downloadStatusMessage(String message, int progressType) {
	}

	/**
	 * Returns the bytesDownloaded.
	 * @return int
	 */
	public synchronized int getBytesDownloaded() {
		return bytesDownloaded;
	}

	/** Gets the percentage of the current file downloaded */
	public synchronized int getCurrentPercentDone() {
		return currentPercentDone;
	}

	/** @return The current file being downloaded */
	public synchronized String getCurrentResourceName() {
		return currentResourceName;
	}

	/** @return The size of the file being downloaded */
	public synchronized int getCurrentSize() {
		return currentSize;
	}

	/**
	 * Returns the buffer itself, so callers see errors appended later.
	 */
	public synchronized StringBuffer getErrorMessages() {
		return errorMessages;
	}

	/**
	 * @return Single instance of this class
	 */
	public static synchronized AutoUpdateStatus getInstance() {
		if (instance == null) {
			instance = new AutoUpdateStatus();
		}
		return instance;
	}

	/** Returns the current status of the downloader: downloading, waiting, complete. */
	public synchronized int getStatus() {
		return status;
	}

	/**
	 * @return The total number of file to be downloaded
	 */
	public synchronized int getTotalDownloadCount() {
		return totalDownloadCount;
	}

	/** @return The load percentage of the total download process. */
	public synchronized int getTotalPercentDone() {
		return totalPercentDone;
	}

	private void init() {
		errorMessages = new StringBuffer(512);
		totalDownloadCount = 0;
		currentResourceName = "";
		bytesDownloaded = 0;
		totalPercentDone = 0;
		currentPercentDone = 0;
		currentSize = 0;
		status = WAITING;
	}
}
