/*
 * JSON status poll that reports whether the DeviceSession service is up yet. If it is, the
 * response has ok=true and an empty message. Otherwise it has a localized startup message built
 * from the application's status key and params, wrapped in the "Activator.statusMessage" template,
 * and ok is not set. If ApplicationInstance itself is unavailable, the error is logged and an
 * empty object is returned.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import net.xoaframework.ui.local.definition.controller.JsonCommandController;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class InitStatus extends JsonCommandController implements BundleContextAware
{
  private final static Logger logger = Logger.getLogger(InitStatus.class);

  private BundleContext _bundleContext;

  protected synchronized JSONObject processCommand(JSONObject pJson)
  {
    logger.debug("processCommand");
    logger.debug("-- json=" + pJson);

    return new JSONObject()
    {
      {
        Resources res = new Resources();
        try
        {
          // Required: if this lookup fails, the outer catch logs it and nothing is put.
          ApplicationInstance applicationInstance = res.add(new OsgiResource<ApplicationInstance>(_bundleContext, ApplicationInstance.class));
          try // - check if device session is ok
          {
            // Acquired only to test availability; it is released with the other resources in
            // finally.
            res.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
            put("ok", true);
            logger.debug("Got device session, send to login page.");
            put("message", "");

          }
          catch (Exception e)
          {
            // - Could not get the OsgiResource because DeviceSession isn't up
            logger.debug("No device session. " + e.getMessage());
            String startupMessageKey = applicationInstance.getStatusMessageKey();

            String statusMessage;
            // A blank key still shows a placeholder rather than an empty message.
            if (StringUtils.isBlank(startupMessageKey))
              statusMessage = "...";
            else
              statusMessage =
                  Message.getString(startupMessageKey, applicationInstance.getStatusMessageParams());

            logger.debug("Display init message: " + statusMessage);
            // The raw status message fills the template's argument; "ok" is left absent in this
            // branch.
            put("message", Message.getString("Activator.statusMessage", statusMessage));
          }
        }
        catch (Exception ex)
        {
          logger.error(ex, ex);
        }
        finally
        {
          res.release();
        }
      }

    };

  }

  /**
   * Injected by Spring OSGi before any command is processed.
   */
  public synchronized void setBundleContext(BundleContext bundleContext)
  {
    _bundleContext = bundleContext;
  }
}
