/*
 * Handles a JSON command that releases one held job, releases all of them, or cancels one for the
 * logged-in user, and replies with a single user-facing message. An anonymous ServerRunnable, run
 * through the session's server connection, fills a shared result map with the server's status
 * fields and a localized statusMessage, and the outer code then turns that map into the "message"
 * reply.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ReleaseJob extends BaseJsonCommandController {
  private static final Logger logger = Logger.getLogger(ReleaseJob.class);
  
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
    // The reply is built in the initializer of an anonymous JSONObject; an exception is logged and
    // the reply then says "ok" false with the error as its message.
    return new JSONObject() {
      {
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
          final String username = deviceSession.getLoggedInUsername();
          logger.debug("-- username=" + username);
          // The map is final so the callback can fill it; it is read only after
          // withServerConnection returns.
          final Map<String, String> result = new HashMap<String, String>();
          deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
            public void run(ServerConnection connection) throws ServerConnection.ConnectionException, InterruptedException {
              // "myaction" selects the operation; any other value leaves the result map empty.
              if ("releaseAll".equals(jsonCommand.getString("myaction"))) {
                result.putAll(connection.releaseAllReleaseStationJobs(username));
                if ("SUCCESS".equals(result.get("status"))) {
                  result.put("statusMessage", Message.getString("ReleaseProfile.allQueued"));
                } else if("NO_CREDIT".equals(result.get("status"))) {
                  result.put("statusMessage", Message.getString("ReleaseProfile.releaseAllNoCredit"));
                } else {
                  // For any status other than SUCCESS or NO_CREDIT, the server's own statusMessage
                  // is inserted into the localized error text and then replaced by it.
                  result.put("statusMessage", Message.getString("ReleaseProfile.releaseAllError", result.get("statusMessage")));
                }
              } else if ("release".equals(jsonCommand.getString("myaction"))) {
                result.putAll(connection.releaseReleaseStationJob(username, jsonCommand.getString("jobId")));
                if ("SUCCESS".equals(result.get("status"))) {
                  result.put("statusMessage", Message.getString("ReleaseProfile.jobQueued"));
                } else if("NO_CREDIT".equals(result.get("status"))) {
                  result.put("statusMessage", Message.getString("ReleaseProfile.releaseNoCredit"));
                } else {
                  result.put("statusMessage", Message.getString("ReleaseProfile.releaseError", result.get("statusMessage")));
                }
              } else if ("cancel".equals(jsonCommand.getString("myaction"))) {
                connection.cancelReleaseStationJob(username, jsonCommand.getString("jobId"));
                // Cancel sets SUCCESS itself because the server call's return value is not used; a
                // failed cancel can only surface as an exception.
                result.put("status", "SUCCESS");
                result.put("statusMessage", Message.getString("ReleaseProfile.jobCanceled"));
              }
            }
          });
          // A blank statusMessage falls back to the raw status, so an unrecognised "myaction"
          // (empty map) yields "Error: null".
          put("message", StringUtils.isBlank(result.get("statusMessage")) ? "Error: " + result.get("status") : result.get("statusMessage"));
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
