/*
 * Answers a keep-alive JSON command: it looks up the DeviceSession through OSGi, resets its logout
 * timer and replies with "ok" set to true, releasing the service in the finally block and
 * swallowing any exception.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

public class ResetLogoutTimer extends BaseJsonCommandController {
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
    return new JSONObject() {
      {
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
        } catch (Exception ex) {
        } finally {
          resources.release();
        }
      }
    };
  }
}
