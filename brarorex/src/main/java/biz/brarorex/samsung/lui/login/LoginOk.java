/*
 * Decides where a user goes right after a successful login. It marks the reply ok and resets the
 * session's logout timer. A release station set to show release on login is sent to the
 * print-release page. Every other device hands the command to the use-copier controller and merges
 * that controller's reply into this one.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.Iterator;

import org.apache.log4j.Logger;

class LoginOk extends BaseJsonCommandController {
    private static final Logger logger = Logger.getLogger(LoginOk.class);
    
    /**
     * This target is injected through setUseCopierTarget and must be set before any non-release
     * login reaches it.
     */
    private BaseJsonCommandController _useCopierTarget;
    
    @Override
    synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand) {
        // The reply is built in the instance initializer, so put acts on the new JSONObject, and
        // the session is released in finally on every path.
        return new JSONObject() {
            {
                Resources rc = new Resources();
                try {
                    final DeviceSession deviceSession = rc.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));

                    // Signal login completed ok
                    put("ok", true);
                    
                    deviceSession.resetLogoutTimer();

                    // Both settings must be on; if either is off, control goes to the use-copier
                    // controller.
                    if (deviceSession.isReleaseStation() && deviceSession.isShowReleaseOnLogin()) {
                        logger.debug("Is release && show release on login, send to print release");
                        put("target", "/papercut/printRelease.xoa");
                    } else {
                        logger.debug("Send to user copier");
                        final JSONObject json = _useCopierTarget.processCommand(jsonCommand);
                        for (String key: new Iterable<String>() {
                            @Override
                            public Iterator<String> iterator() {
                                return json.keys();
                            }
                        }) { 
                            // Keys from the delegate's reply replace any same-named keys already
                            // in this one, including ok.
                            put(key, json.get(key));
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex, ex);
                    put("ok", false);
                    put("message", "Error: " + ex.getMessage());
                } finally {
                    rc.release();
                }
            }
        };
    }

    public synchronized void setUseCopierTarget(BaseJsonCommandController controller) {
        _useCopierTarget = controller;
    }
}
