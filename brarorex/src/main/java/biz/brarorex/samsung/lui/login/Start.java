/*
 * Chooses the first screen of the login flow from the session's configuration and returns it as
 * "target". An auto-login username takes priority; otherwise the allowed authentication modes are
 * checked in a fixed order, and init.xoa is the fallback when none match.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.List;

import org.apache.log4j.Logger;

class Start extends BaseJsonCommandController {
  private static final Logger logger = Logger.getLogger(Start.class);
  
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
    return new JSONObject() {
      {
        // Each service added to resources is released in the finally block, whether or not a later
        // step throws.
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
          // Auth modes are read before the auto-login check, so a null list throws at the first
          // contains call unless an auto-login username is set; the reply then says "ok" false.
          List<String> authModes = deviceSession.getAuthModes();
          logger.debug("system.allowed-auth-modes=" + authModes);
          if (null != deviceSession.getAuthAutoUsername()) {
            logger.debug("Auto-login as: " + deviceSession.getAuthAutoUsername());
            put("target", "/papercut/autoLogin.xoa");
          } else if (authModes.contains("USERNAME_PASSWORD") && authModes.contains("ID")) {
            logger.debug("Show login choice");
            put("target", "/papercut/loginChoice.xoa");
          } else if (authModes.contains("USERNAME_PASSWORD")) {
            logger.debug("Show username/password.xoa");
            put("target", "/papercut/usernamePassword.xoa?welcome=");
          } else if (authModes.contains("ID")) {
            logger.debug("Show ID");
            put("target", "/papercut/idNumber.xoa?welcome=");
          } else if (authModes.contains("CARD")) {
            put("target", "/papercut/cardOnly.xoa");
          } else {
            put("target", "/papercut/init.xoa");
          }
        } catch (Exception ex) {
          logger.error(ex, ex);
          // On failure no "target" is set, so the reply carries only "ok" and "message".
          put("ok", false);
          put("message", "Error: " + ex.getMessage());
        } finally {
          resources.release();
        }
      }
    };
  }
}
