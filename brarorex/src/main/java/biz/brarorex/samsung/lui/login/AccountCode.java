/*
 * Looks up a shared account for the logged-in user from the full code in a JSON request, and
 * answers with a JSON object holding ok and accountId. processCommand borrows the DeviceSession
 * service through a Resources holder, using the bundle context given to setBundleContext. It
 * queries the server inside withServerConnection and fills the reply from an anonymous JSONObject
 * initializer.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import net.xoaframework.ui.local.definition.controller.JsonCommandController;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class AccountCode extends JsonCommandController implements
	BundleContextAware {

    private static final Logger logger = Logger.getLogger(AccountCode.class);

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

		    // ok is set before any lookup, so it stays true unless an exception reaches the catch
		    // below.
		    put("ok", true);

		    final String username = deviceSession
			    .getLoggedInUsername();

		    logger.debug("-- username="+username);

		    // Empty default, so the reply always has an accountId key, even when no account
		    // matches the code.
		    put("accountId", "");
		    logger.debug("-- code="+request.getString("code"));
		    deviceSession
			    .withServerConnection(new DeviceSession.ServerRunnable() {
				public void run(ServerConnection connection)
					throws ServerConnection.ConnectionException,
					InterruptedException {
				    ServerConnection.SharedAccount account = connection
					    .getSharedAccountByFullCode(
						    username,
						    request.getString("code"));
				    // A disabled account is treated like no match and leaves accountId empty.
				    if (account != null
					    && account.enabled) {
					logger.debug("-- account="+account);
					// Writes into the reply being built, overwriting the empty default.
					put("accountId", account.sharedAccountId);
				    }
				}
			    });
		} catch (Exception e) {
		    // Any failure, including a server connection error, sets ok false and adds a message.
		    // Keys put earlier, such as accountId, stay in the reply.
		    logger.error(e, e);
		    put("ok", false);
		    put("message", "Error: " + e.getMessage());
		} finally {
		    // Runs on both paths, so the DeviceSession resource is released even when the lookup
		    // throws.
		    resources.release();
		}

	    }
	};

    }

    public synchronized void setBundleContext(BundleContext bundleContext) {
	_bundleContext = bundleContext;
    }

}
