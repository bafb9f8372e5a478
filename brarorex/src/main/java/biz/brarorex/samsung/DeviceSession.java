/*
 * Defines the contract for one user's session at the device. It covers the configuration read
 * during login (authentication modes, PIN and masking rules, the auto username), the logged-in
 * identity (username, password, card number and target), and accounting for copy, scan and fax
 * pages. TxnWrapper instances come from startTxn, getCurrentTxn and getLastTxn. Their add and
 * cancel methods adjust page counts per job ID, and completeJob records a job as done. Server work
 * is passed to withServerConnection as a ServerRunnable closure, which receives the connection.
 * LookAndFeel supplies footer bytes and custom message texts.
 */
package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.util.BooleanReference;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * isCopier and isReleaseStation leave out the public abstract modifiers that the other members
 * carry, but interface methods are implicitly public and abstract, so all members behave the same
 * way.
 */
public interface DeviceSession {

	/**
	 * Get the format used for displaying balances.
	 * 
	 * @return the DecimalFormat
	 */
	public abstract DecimalFormat getBalanceFormat();

	/**
	 * Get the current look and feel.
	 * 
	 * @return the current LookAndFeel
	 */
	public abstract LookAndFeel getLookAndFeel();

	/**
	 * Check to see whether we're tracking (any) job(s) in the current txn.
	 * 
	 * @param jobType the type of job (e.g. COPY, SCAN or FAX)
	 * @return the tracking status
	 */
	public abstract boolean isTracking(ServerConnection.JobType jobType);

	/**
	 * Check whether the MFP is in COPIER mode.
	 * 
	 * @return true if the MFP is in COPIER mode.
	 */
	boolean isCopier();
	
	/**
	 * Check whether the MFP is in RELEASE STATION mode.
	 * 
	 * @return true if the MFP is in RELEASE STATION mode.
	 */
	boolean isReleaseStation();

	/**
	 * Get the authentication modes configured for this MFP.
	 * 
	 * @return a list of the enabled authentication modes.
	 */
	public abstract List<String> getAuthModes();

	/**
	 * Check whether swiping an ID card should cause the user to be prompted
	 * with a pin numpad.
	 * 
	 * @return true if the user should be prompted for a pin number
	 */
	public abstract boolean isAuthIdWithPin();

	/**
	 * Check whether the text entered during ID swipe should be masked.
	 * 
	 * @return true if the card numbers should be masked
	 */
	public abstract boolean isAuthMaskId();

	/**
	 * Get the username to use where we are not prompting for username.
	 * 
	 * @return the pre-configured username
	 */
	public abstract String getAuthAutoUsername();

	/**
	 * Check whether we should prompt the user to confirm the shared account (if
	 * any) they choose.
	 * 
	 * @return true if the user is to be prompted
	 */
	public abstract boolean isShowAccountConfirmation();

	/**
	 * Check whether release should be displayed on successful login.
	 * 
	 * @return true if release is to be shown
	 */
	public abstract boolean isShowReleaseOnLogin();

	/**
	 * Run the given closure with the server connection.
	 * 
	 * @param runnable The closure to run
	 * @throws ClientException if anything breaks
	 */
	public abstract void withServerConnection(ServerRunnable runnable) throws ClientException;

	/**
	 * Update the status of the device.
	 * 
	 * @param status The device status
	 */
	public abstract void setStatus(String status);

	/**
	 * Set the status message for the user.
	 * 
	 * @param userMessage The user status message
	 */
	public abstract void setUserMessage(String userMessage);

	/**
	 * Unlike updateLoggedInUser, which declares no checked exceptions, this method declares
	 * ClientException, so every caller must handle a failure while the login is being cleared.
	 */
	public abstract void clearLogin() throws ClientException;

	/**
	 * Update the information about the currently logged in user.
	 * 
	 * @param username The username to log in as
	 * @param password The password for the user
	 * @param cardNo The card no
	 * @param emailAddress The user's email address
	 */
	public abstract void updateLoggedInUser(String username, String password, String cardNo, String emailAddress);

	/**
	 * Get the password for the currently logged in user.
	 * 
	 * @return The currently logged in user's password
	 */
	public abstract String getLoggedInPassword();

	/**
	 * Get the card number for the currently logged in user.
	 * 
	 * @return The currently logged in user's card number
	 */
	public abstract String getLoggedInCardNo();

	/**
	 * Get the username for the currently logged in user.
	 * 
	 * @return the currently logged in user's username
	 */
	public abstract String getLoggedInUsername();

	/**
	 * Get or start a PaperCut transaction wrapper.
	 * 
	 * @param personal Charge the user's personal account rather than the given account?
	 * @param account The account to use for this transaction (shared or null for personal).
	 * @param restrictedRef set to whether another restricted transaction is still open when none is started
	 * @return A wrapper around the server side transaction
	 */
	public abstract TxnWrapper startTxn(boolean personal, ServerConnection.SharedAccount account, BooleanReference restrictedRef) throws IOException, ClientException;

	/**
	 * Get the swiped card no.
	 * 
	 * @return The swiped card no
	 */
	public abstract String getSwipedCardNo();

	/**
	 * Get the login target
	 * 
	 * @return the login target
	 */
	public abstract String getLoginTarget();

	/**
	 * Get the current transaction.
	 * 
	 * @return The current transaction
	 */
	public abstract TxnWrapper getCurrentTxn();

	/**
	 * Get the last transaction.
	 * 
	 * @return the last transaction
	 */
	public abstract TxnWrapper getLastTxn();

	/**
	 * Sets the swiped card no for the current session.
	 * 
	 * @param swipedCard The swiped card no
	 */
	public abstract void updateSwipedCardNo(String swipedCard);

	/**
	 * Takes no argument and returns nothing, and declares no checked exceptions, so it can be
	 * called from any handler without a try block; ApplicationInstance separately exposes
	 * stopLogoutTimer.
	 */
	public abstract void resetLogoutTimer();

	/**
	 * Pairs with getLoginTarget.
	 */
	public abstract void setLoginTarget(String loginTarget);

	/**
	 * Represents a wrapper around a remote transaction for ease of use.
	 */
	public interface TxnWrapper extends Serializable {

		/**
		 * Acquire the transaction.
		 * 
		 * @return the acquired transaction
		 */
		public abstract TxnWrapper acquire();

		/**
		 * Increase the number of pages for a given copy job.
		 * 
		 * @param jobID The job to add pages to
		 * @param priceLine The price line of the pages
		 * @param copies The number of pages to add
		 */
		public abstract void addCopyPages(String jobID, ServerConnection.PriceLine priceLine, int copies);

		/**
		 * Cancel the number of pages for a given copy job.
		 * 
		 * @param jobID The job to cancel pages of
		 * @param priceLine The price line of the pages
		 * @param copies The number of pages to cancel
		 */
		public abstract void cancelCopyPages(String jobID, ServerConnection.PriceLine priceLine, int copies);

		/**
		 * Add scan job pages.
		 * @param jobID
		 * @param pages
		 */
		public abstract void addScanPages(String jobID, int pages);

		/**
		 * Cancel scan job pages
		 * @param jobID
		 * @param pages
		 */
		public abstract void cancelScanPages(String jobID, int pages);

		/**
		 * Add fax job pages
		 * @param jobID
		 * @param pages
		 */
		public abstract void addFaxPages(String jobID, int pages);

		/**
		 * Cancel fax job pages
		 * @param jobID
		 * @param pages
		 */
		public abstract void cancelFaxPages(String jobID, int pages);

		/**
		 * Record the completion of a job.
		 * @param jobType
		 * @param jobID The job in question
		 */
		public abstract void completeJob(ServerConnection.JobType jobType, String jobID);

		/**
		 * Check to see whether we have credit for more jobs of a specific type.
		 * 
		 * @param jobType
		 * @return true if we have credit for more of the specified job type
		 */
		public abstract boolean hasCreditForMore(ServerConnection.JobType jobType);

		/**
		 * Get the unrestricted stat.
		 * 
		 * @return if the stat is unrestricted
		 */
		public abstract boolean isUnrestricted();

		/**
		 * Get the balance.
		 * 
		 * @return the balance
		 */
		public abstract double getBalance();

		/**
		 * Get the chosen account.
		 * 
		 * @return the account
		 */
		public abstract ServerConnection.SharedAccount getAccount();

		/**
		 * Check to see if sufficient funds are available for the current txn to complete.
		 * 
		 * @return true if cost overrun
		 */
		public abstract boolean isCostOverrun();

	}

	/**
	 * Represents a closure to be run within the context of a server connection.
	 */
	public interface ServerRunnable {

		/**
		 * The connection passed in comes from withServerConnection. That method declares only
		 * ClientException, so its implementations must catch and deal with the ConnectionException
		 * and InterruptedException this closure may throw.
		 */
		public abstract void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException, InterruptedException;

	}

	/**
	 * Represents the current look and feel.
	 */
	public interface LookAndFeel {

		/**
		 * The footer is returned as raw bytes with no declared encoding or format, so the caller
		 * decides how to interpret and render them.
		 */
		public abstract byte[] getFooter();

		/**
		 * Hashtable is synchronized and rejects null keys and null values, so an implementation
		 * cannot map a message key to null; lookups go by string key.
		 */
		public abstract Hashtable<String, String> getCustomMessages();

	}

}
