/*
 * Builds the data for a popup page from the incoming command JSON. It copies message, target and
 * timeout when they are present; absent keys stay absent from the map. The device session is
 * acquired and logged but not otherwise used. Any exception is logged and replaced with a message
 * of "error".
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MessagePopup extends BasePageDisplayController {
    private static final Logger logger = Logger.getLogger(MessagePopup.class);
    
    @Override
    synchronized HashMap<String, Object> myPrepareContentsData(final JSONObject json) {
        logger.debug("prepareContentsData");
        logger.debug("-- json=" + json);
        // The map is filled by its instance initializer, so put here acts on the returned HashMap
        // and the session is released in finally.
        return new HashMap<String, Object>() {
            {
                Resources rc = new Resources();
                try {
                    final DeviceSession deviceSession = rc.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
                    logger.debug("Got device session: " + deviceSession);
                    
                    if (json.has("message")) {
                        put("message", json.getString("message"));
                    }
                    if (json.has("target")) {
                        put("target", json.getString("target"));
                    }
                    if (json.has("timeout")) {
                        // The timeout is passed on as a string, whatever JSON type it had in the
                        // command.
                        put("timeout", json.getString("timeout"));
                    }
                   
                } catch (Exception e) {
                    logger.error(e, e);
                    // This overwrites any message already copied, so a failure always shows
                    // "error".
                    put("message", "error");
                } finally {
                    rc.release();
                }
            }
        };
    }
}
