/*
 * Takes a card number from a request and records it on the DeviceSession as the swiped card. Login
 * later reads it through getSwipedCardNo and copies it into its command. The reply map holds msg
 * "ok" when a card was stored, or the exception's message when a step failed. A request without
 * cardNo produces an empty map.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MockCardReader extends BasePageDisplayController {
    private static final Logger logger = Logger.getLogger(MockCardReader.class);
    
    @Override
    synchronized HashMap<String, Object> myPrepareContentsData(final JSONObject json) {
        logger.debug("prepareContentsData");
        logger.debug("-- json=" + json);
        return new HashMap<String, Object>() {
            {
                Resources rc = new Resources();
                try {
                    final DeviceSession deviceSession = rc.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
                    logger.debug("Got device session: " + deviceSession);
                    
                    if (json.has("cardNo")) {
                        // This replaces any card number stored earlier, so the next login sees
                        // only the most recent one.
                        deviceSession.updateSwipedCardNo(json.getString("cardNo"));
                        put("msg", "ok");
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                    // The exception's message may be null, and that null is what gets put.
                    put("msg", e.getMessage());
                } finally {
                    rc.release();
                }
            }
        };
    }
}
