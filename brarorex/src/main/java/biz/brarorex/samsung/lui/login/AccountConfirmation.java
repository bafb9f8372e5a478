/*
 * Builds the data map for a confirmation page, inside an anonymous HashMap initializer. It borrows
 * DeviceSession through Resources using the inherited _bundleContext, and releases it in finally.
 * The look and feel is always included. The user name, account name, balance and login target are
 * added only when the session has a current transaction.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccountConfirmation extends BasePageDisplayController {

    private static final Logger logger = Logger
	    .getLogger(AccountConfirmation.class);

    @Override
    protected synchronized Map<String, Object> myPrepareContentsData(
	    JSONObject jsonCommand) {

	return new HashMap<String, Object>() {
	    {
		Resources resources = new Resources();
		try {
		    DeviceSession deviceSession = resources
			    .add(new OsgiResource<DeviceSession>(
				    _bundleContext, DeviceSession.class));

		    put("ok", true);
		    put("lookAndFeel", deviceSession.getLookAndFeel());
		    // Called each time the page data is prepared, before the transaction is read.
		    deviceSession.resetLogoutTimer();

		    DeviceSession.TxnWrapper txn = deviceSession
			    .getCurrentTxn();

		    // With no transaction, only ok (still true) and lookAndFeel are returned, and only an
		    // error is logged.
		    if (txn != null) {
			put("username", deviceSession.getLoggedInUsername());
			// A transaction without an account gives a null accountName instead of throwing.
			put("accountName",
				txn.getAccount() == null ? null
					: txn.getAccount().getFullAccountName());
			// Unrestricted transactions report a null balance; otherwise the balance is formatted
			// with the session's own format.
			put("balance",
				txn.isUnrestricted() ? null
					: deviceSession.getBalanceFormat().format(
						txn.getBalance()));

			put("target", deviceSession.getLoginTarget());
			logger.debug("-- target=" + get("target"));
		    } else {
			logger.error("no txn");
		    }
		} catch (Exception e) {
		    // Entries put before the failure remain in the map alongside ok false.
		    logger.error(e, e);
		    put("ok", false);
		} finally {
		    resources.release();
		}
	    }
	};

    }

}
