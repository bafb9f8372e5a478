/*
 * Returns one page of accounts for the logged-in user as JSON. If the request has searchtext, a
 * non-empty text is searched on the server and an empty text yields no accounts. Without
 * searchtext, the list may start with a null entry standing for the personal account, then all
 * shared accounts. Each source is gated by a value-container key. The collected list is then
 * sliced by pageSize and page. Each entry becomes a JSON object, or JSON null for the personal
 * placeholder, and page and pages are returned with it.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONArray;
import com.springsource.json.writer.JSONObject;

import java.util.List;
import java.util.Vector;

import net.xoaframework.ui.local.definition.controller.JsonCommandController;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class AccountList extends JsonCommandController implements
	BundleContextAware {

    private static final Logger logger = Logger.getLogger(AccountList.class);

    private BundleContext _bundleContext;

    @Override
    protected synchronized JSONObject processCommand(final JSONObject request) {

	logger.debug("processCommand");
	logger.debug("-- json="+request);

	return new JSONObject() {

	    {
		Resources resources = new Resources();
		try {
		    final DeviceSession deviceSession = resources
			    .add(new OsgiResource<DeviceSession>(
				    _bundleContext, DeviceSession.class));

		    put("ok", true);

		    final String username = deviceSession
			    .getLoggedInUsername();

		    logger.debug("-- username="+username);
		    // Filled from the server callbacks below; it may hold a null element as the
		    // personal-account placeholder.
		    final List<ServerConnection.SharedAccount> accounts = new Vector<ServerConnection.SharedAccount>();

		    if (request.has("searchtext")) {

			// An empty search text skips the server call, so the reply has no accounts and reports
			// one page.
			if (!request.get("searchtext").equals("")) {
			    logger.debug("-- searchtext="+request.getString("searchtext"));

			    deviceSession
				    .withServerConnection(new DeviceSession.ServerRunnable() {
					public void run(
						ServerConnection connection)
						throws ServerConnection.ConnectionException,
						InterruptedException {
					    accounts.addAll(connection.searchUserSharedAccounts(username,
							false,
							request.getString("searchtext"),
							false,
							0,
							500));
					}
				    });
			}
		    } else {

			// personal account
			deviceSession
				.withServerConnection(new DeviceSession.ServerRunnable() {
				    public void run(
					    ServerConnection connection)
					    throws ServerConnection.ConnectionException,
					    InterruptedException {
					// Adds a null placeholder when canChargePersonal is present in the value
					// container. The connection itself is not used here.
					if (getValueContainer()
						.get("canChargePersonal") != null) {
					    accounts.add(null);
					}
				    }
				});

			// account list
			if (getValueContainer().get(
					"canChargeSharedFromList") != null) {

			    deviceSession
				    .withServerConnection(new DeviceSession.ServerRunnable() {
					public void run(
						ServerConnection connection)
						throws ServerConnection.ConnectionException,
						InterruptedException {
					accounts.addAll(connection.searchUserSharedAccounts(username,
						    false,
						    "",
						    false,
						    0,
						    500));
				    }
				});
			}
		    }

		    // pageSize comes from the request; a value of 0 makes the next division throw, which
		    // the catch reports as ok false.
		    int pageSize = request.getInt("pageSize");
		    // Ceiling division: 11 accounts with pageSize 5 gives 10/5+1 = 3 pages. An empty list
		    // gives -1/5+1 = 1, since Java truncates toward zero, so there is always at least one
		    // page.
		    int pages = (accounts.size() - 1) / pageSize + 1;
		    // Clamps the requested page to 0..pages-1. For example, page 7 with 3 pages becomes 2,
		    // and -1 becomes 0.
		    int page = request.has("page") ? Math.min(pages - 1,
			    Math.max(0, request.getInt("page"))) : 0;

		    logger.debug("-- pageSize="+pageSize+",pages="+pages+",page="+page);

		    // For 11 accounts, pageSize 5 and page 2, this takes indices 10 to 11, one entry. An
		    // empty list gives the empty range 0 to 0.
		    List<ServerConnection.SharedAccount> pageAccounts = accounts.subList(
			    page * pageSize, Math.min(accounts.size(),
				    (page + 1) * pageSize));

		    JSONArray jsonAccountArray = new JSONArray();

		    for (int i = 0; i < pageAccounts.size(); i++) {
			// The personal-account placeholder is written as a JSON null element, keeping its
			// position in the page.
			if (pageAccounts.get(i) == null) {
			    jsonAccountArray.put(null);
			} else {
			    ServerConnection.SharedAccount account = pageAccounts
				    .get(i);
			    JSONObject jsonAccount = new JSONObject();
			    jsonAccount.put("enabled",
				    account.enabled);
			    jsonAccount.put(
				    "sharedAccountId",
				    account.sharedAccountId);
			    jsonAccount.put("fullAccountName",
				    account.getFullAccountName());
			    jsonAccountArray.put(jsonAccount);
			}
		    }

		    put("accounts", jsonAccountArray);
		    put("page", page);
		    put("pages", pages);
		} catch (Exception e) {
		    // Keys put before the failure stay in the reply with ok false and the message.
		    logger.error(e, e);
		    put("ok", false);
		    put("message", "Error: " + e.getMessage());
		} finally {
		    // Releases the DeviceSession resource on both the success and error paths.
		    resources.release();
		}

	    }
	};

    }

    /**
     * Supplies the bundle context that processCommand uses to look up DeviceSession.
     */
    public synchronized void setBundleContext(BundleContext bundleContext) {
	_bundleContext = bundleContext;
    }
}
