/*
 * Decides how the user charges copier use and returns either a page "target" or the reply of the
 * configured select-account controller. The choice reads the charging permissions in the value
 * container; when neither shared account option applies, the command is forwarded to
 * _selectAccountTarget and its reply keys are copied into this reply, so setSelectAccountTarget
 * must be called before use.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class UseCopier extends BaseJsonCommandController {
  private static final Logger logger = Logger.getLogger(UseCopier.class);
  
  private BaseJsonCommandController _selectAccountTarget;
  
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
    return new JSONObject() {
      {
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
          // Because && binds tighter than ||, this is true when shared-from-list is allowed, or
          // when both personal and shared-with-code are allowed.
          if (getValueContainer().get("canChargePersonal") != null && getValueContainer().get("canChargeSharedWithCode") != null || getValueContainer().get("canChargeSharedFromList") != null) {
            put("target", "/papercut/accountFromList.xoa");
            // Inside this branch: no list gives personal-with-code, list plus code gives
            // list-with-code, and list alone keeps accountFromList.
            if (getValueContainer().get("canChargeSharedFromList") == null) {
              put("target", "/papercut/accountPersonalWithCode.xoa");
            } else if (getValueContainer().get("canChargeSharedWithCode") != null) {
              put("target", "/papercut/accountFromListWithCode.xoa");
            }
          } else if (getValueContainer().get("canChargeSharedWithCode") == null) {
            logger.debug("select personal or shared account");
            if (StringUtils.isNotBlank(getValueContainer().get("autoChargeToSharedWithId"))) {
              // Copying the auto-charge ID into "accountId" makes the delegate start the
              // transaction on that shared account; this changes the caller's command object.
              jsonCommand.put("accountId", getValueContainer().get("autoChargeToSharedWithId"));
            }
            // If no select-account target was set, this throws, and the reply says "ok" false with
            // the error as its message.
            final JSONObject json = _selectAccountTarget.processCommand(jsonCommand);
            // The anonymous Iterable wraps json.keys() so the for-each loop can copy every key of
            // the delegate's reply.
            for (String key : new Iterable<String>() {
              public Iterator<String> iterator() {
                return json.keys();
              }
            }) {
                put(key, json.get(key));
            }
          } else {
            // Reached when shared-with-code is allowed but neither the list nor personal charging
            // is.
            put("target", "/papercut/accountByCode.xoa");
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
  
  public synchronized void setSelectAccountTarget(BaseJsonCommandController selectAccountTarget) {
    _selectAccountTarget = selectAccountTarget;
  }
}
