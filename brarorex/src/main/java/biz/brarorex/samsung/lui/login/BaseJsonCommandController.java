/*
 * Base for JSON command controllers: processCommand hands the request JSON to the subclass's
 * myPrepareContentsData and returns its result. Input, value container and result are logged only
 * when debug is enabled. The injected bundle context is shared with subclasses for their service
 * lookups.
 */
package biz.brarorex.samsung.lui.login;

import com.springsource.json.writer.JSONObject;

import net.xoaframework.ui.local.definition.controller.JsonCommandController;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

abstract class BaseJsonCommandController extends JsonCommandController implements BundleContextAware
{
  private final static Logger logger = Logger.getLogger(BaseJsonCommandController.class);

  /**
   * Produces the command's response; called while holding the controller's lock.
   */
  abstract JSONObject myPrepareContentsData(JSONObject json);

  BundleContext _bundleContext;

  // - help debug methods
  protected synchronized JSONObject processCommand(JSONObject json)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("processCommand  - " + getClass().getSimpleName());
      logger.debug("-- json=" + json);
      // The value container may be absent, so it is null-guarded.
      Object values = getValueContainer() == null ? null : getValueContainer().getValueMap();
      logger.debug("-- value container=" + values);
    }

    JSONObject r = myPrepareContentsData(json);

    if (logger.isDebugEnabled())
    {
      logger.debug("-- result (" + getClass().getSimpleName() + "): " + r);
    }
    return r;
  }



  public synchronized void setBundleContext(BundleContext bundleContext)
  {
    _bundleContext = bundleContext;
  }
}
