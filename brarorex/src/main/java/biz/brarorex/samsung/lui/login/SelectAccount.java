/*
 * Starts a charging transaction for the logged-in user and tells the panel where to go next. With
 * an "accountId" in the command it looks up that shared account through the server connection and
 * starts a transaction on it; otherwise it starts one with no account. A started transaction leads
 * to either the account confirmation page or the session's login target, while a failed one yields
 * an out-of-credit or restricted message.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import org.apache.log4j.Logger;

public class SelectAccount extends BaseJsonCommandController {
  private static final Logger logger = Logger.getLogger(SelectAccount.class);
  
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
    return new JSONObject() {
      {
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
          final String username = deviceSession.getLoggedInUsername();
          logger.debug("-- username=" + username);
          DeviceSession.TxnWrapper txn;
          // startTxn fills this reference; it is read only when no transaction was started, to
          // choose the failure message.
          final BooleanReference restrictedRef = new BooleanReference();
          if (jsonCommand.has("accountId")) {
            final Reference<ServerConnection.SharedAccount> sharedAccountRef = new Reference<ServerConnection.SharedAccount>();
            deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
              public void run(ServerConnection connection) throws ServerConnection.ConnectionException, InterruptedException {
                sharedAccountRef.value = connection.getSharedAccountById(username, jsonCommand.getString("accountId"));
              }
            });
            
            // An unknown account ID is treated like a refused transaction, so the user sees the
            // failure message rather than an error.
            if (sharedAccountRef.value == null) {
              logger.error("No account with ID: " + jsonCommand.getString("accountId"));
              txn = null;
            } else {
              txn = deviceSession.startTxn(false, sharedAccountRef.value, restrictedRef);
            }
          } else {
            txn = deviceSession.startTxn(true, null, restrictedRef);
          }
          
          if (null != txn) {
            // When confirmation is required, the login details are not sent; the confirmation page
            // takes over.
            if (deviceSession.isShowAccountConfirmation()) {
              put("target", "/papercut/accountConfirmation.xoa");
            } else {
              put("username", deviceSession.getLoggedInUsername());
              put("target", deviceSession.getLoginTarget());
              logger.debug("-- target=" + get("target"));
              put("deviceLogin", true);
            }
          } else {
            // A true restricted flag selects the restricted-multiple text; otherwise the
            // out-of-credit text is shown.
            put("message", restrictedRef.value ? Message.getString("TxnProfile.restrictedMultiple") : Message.getString("TxnProfile.outOfCredit"));
          }
        } catch (Exception ex) {
          logger.error(ex, ex);
          put("ok", false);
          put("message", "Error: " + ex.getMessage());
        } finally {
          resources.release();
        }
      }
    };
  }
}
