/*
 * Page controller for the login start page. It clears any existing login on the device session and
 * stores the request's "target" value as the login target. It returns an empty model, to which the
 * base class adds appName and screenInfo.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Init extends BasePageDisplayController
{
  private final static Logger logger = Logger.getLogger(Init.class);


  @Override
  protected synchronized Map<String, Object> myPrepareContentsData(final JSONObject pJson)
  {
    logger.debug("prepareContentsData -- json=" + pJson);

    return new HashMap<String, Object>()
    {
      {
        Resources res = new Resources();
        try
        {
          DeviceSession deviceSession = res.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          // Cleared first so that no earlier user's login remains when the new target is set.
          deviceSession.clearLogin();
          
          // An absent "target" key yields null, which is stored as the target.
          String target = pJson.optString("target", null);
          deviceSession.setLoginTarget(target);
        }
        catch (Exception ex)
        {
          // Failures are only logged, so the page still renders.
          logger.warn(ex);
        }
        finally
        {
          res.release();
        }
      }

    };
  }

}
