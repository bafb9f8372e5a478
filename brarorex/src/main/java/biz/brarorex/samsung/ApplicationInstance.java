package biz.brarorex.samsung;

/**
 * Represents a single instance of the PaperCut Application running on the MFP Device.
 */
public interface ApplicationInstance {

	/**
	 * Get the name of the application.
	 */
	public abstract String getApplicationName();

	/**
	 * Get the current status message key.
	 */
	public abstract String getStatusMessageKey();

	/**
	 * Get any parameters to format the status message with.
	 */
	public abstract Object[] getStatusMessageParams();

	/**
	 * Update the number of jobs monitored.
	 * 
	 * @param currentJobCount number monitored
	 */
	public abstract void setJobCount(int currentJobCount);

	/**
	 * Check to see if the application is busy.
	 * 
	 * @return true if busy.
	 */
	public abstract boolean isBusyPrinting();

	/**
	 * Get the age in seconds a job needs to be inactive before it is dropped.
	 */
	public abstract int getJobCountTimeoutSecs();

	/**
	 * All application logging should be sent here.
	 * 
	 * @return the log file
	 */
	public abstract String getLogFile();

	/**
	 * Stops the session timeout timer.
	 */
	public abstract void stopLogoutTimer();

	/**
	 * Retrieves the most recent device session.
	 * 
	 * @return the most recent device session
	 */
	public abstract DeviceSession getMostRecentDeviceSession();

}
