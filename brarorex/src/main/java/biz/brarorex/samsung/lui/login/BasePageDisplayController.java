/*
 * Builds the model map for page views. prepareContentsData calls prepareContentsAndView, which
 * takes the map from the overridable myPrepareContentsData and then adds "appName" and
 * "screenInfo". The default model carries "ok", "lookAndFeel" and the value container's values,
 * and resets the device logout timer. ScreenInfo holds the screen geometry that templates use to
 * place elements.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import net.xoaframework.ui.local.definition.controller.PageDisplayController;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.definition.templatemanager.screenproperty.UIType;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class BasePageDisplayController
    extends PageDisplayController
    implements BundleContextAware
{
  private final static Logger logger = Logger.getLogger(BasePageDisplayController.class);

  /**
   * An immutable snapshot of screen type and size, with helpers that return pixel positions as
   * ints or strings.
   */
  public static class ScreenInfo
  {
    public final UIType uiType;
    public final int screenWidth, screenHeight, statusHeight;


    public ScreenInfo(UIType pUiType, int pScreenWidth, int pScreenHeight, int pStatusHeight)
    {
      super();
      uiType = pUiType;
      screenWidth = pScreenWidth;
      screenHeight = pScreenHeight;
      statusHeight = pStatusHeight;
    }

    /**
     * For example, with height 600 and status bar 40, fromBottomInt(100) returns 460.
     */
    public int fromBottomInt(int pixelsFromBottom)
    {
      // - Calculate only the height we have to work with, excluding the status bar
      return screenHeight - statusHeight - pixelsFromBottom;
    }

    /**
     * For example, with width 800, fromRightInt(50) returns 750.
     */
    public int fromRightInt(int pixelsFromRight)
    {
      return screenWidth - pixelsFromRight;
    }

    public int ifSmallInt(int small, int big)
    {
      return isSmallScreen() ? small : big;
    }

    /**
     * String forms let templates insert the values directly.
     */
    public String fromBottom(int pixelsFromBottom)
    {
      return String.valueOf(fromBottomInt(pixelsFromBottom));
    }

    public String fromRight(int pixelsFromRight)
    {
      return String.valueOf(fromRightInt(pixelsFromRight));
    }

    public String ifSmall(int small, int big)
    {
      return String.valueOf(ifSmallInt(small, big));
    }

    /**
     * For example, a height of 480 counts as small and 600 does not; the width is ignored.
     */
    public boolean isSmallScreen()
    {
      // - Rely only on the screen height
      return screenHeight < 600;
    }


    @Override
    public String toString()
    {
      return "ScreenInfo[uiType=" + uiType + ", width=" + screenWidth + ", height=" + screenHeight + ", statusHeight="
          + statusHeight + "]";
    }
  }

  BundleContext _bundleContext;

  // - help debug methods
  protected final HashMap<Object, Object> prepareContentsData(JSONObject json)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("prepareContentsData - " + getClass().getSimpleName());
      logger.debug("-- json=" + json);
      Object values = getValueContainer() == null ? null : getValueContainer().getValueMap();
      logger.debug("-- value container=" + values);
    }

    final Map<String, Object> map = prepareContentsAndView(json);
    return new HashMap<Object, Object>(map.size())
    {
      {
        putAll(map); // convert explicitly
      }
    };
  }

  final Map<String, Object> prepareContentsAndView(JSONObject json)
  {
    // The subclass's map must be mutable, because keys are added to it below.
    Map<String, Object> map = myPrepareContentsData(json);
    Resources res = new Resources();
    try
    {
      // If ApplicationInstance is unavailable, "appName" is silently left out.
      ApplicationInstance appInstance = res.add(new OsgiResource<ApplicationInstance>(_bundleContext,
          ApplicationInstance.class));
      map.put("appName", appInstance.getApplicationName());
    }
    catch (Exception e)
    {
    }
    finally
    {
      res.release();
    }

    // Unlike the appName lookup, a failure here throws RuntimeException and aborts the page.
    BasePageDisplayController.ScreenInfo screenInfo = getScreenInfo();
    logger.debug(screenInfo);
    map.put("screenInfo", screenInfo);
    return map;
  }



  synchronized Map<String, Object> myPrepareContentsData(JSONObject json)
  {
    // The service calls run in the anonymous map's initializer; if one fails partway, it is logged,
    // keys already put remain, the rest are skipped and "ok" is false.
    return new HashMap<String, Object>()
    {
      {
        Resources res = new Resources();
        try
        {
          DeviceSession deviceSession = res.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));

          put("ok", true);
          put("lookAndFeel", deviceSession.getLookAndFeel());

          // Rendering a page counts as user activity and restarts the logout countdown.
          deviceSession.resetLogoutTimer();

          if (getValueContainer() != null)
            put("values", getValueContainer().getValueMap());
        }
        catch (Exception e)
        {
          logger.error(e, e);
          put("ok", false);
        }
        finally
        {
          res.release();
        }
      }

    };

  }



  public synchronized void setBundleContext(BundleContext bundleContext)
  {
    _bundleContext = bundleContext;
  }



  /**
   * Builds a new ScreenInfo on each call; the service is released before the caller uses the
   * result.
   */
  public synchronized BasePageDisplayController.ScreenInfo getScreenInfo()
  {
    Resources res = new Resources();
    try
    {
      ScreenProperty sp = res.add(new OsgiResource<ScreenProperty>(_bundleContext, ScreenProperty.class));
      return new ScreenInfo(sp.getUIType(), sp.getScreenWidth(), sp.getScreenHeight(), sp.getStatusHeight());
    }
    catch (Exception e)
    {
      logger.error("Error obtaining ScreenProperty service: " + e.getMessage(), e);

      throw new RuntimeException("Error obtaining ScreenProperty service: " + e.getMessage(), e);
    }
    finally
    {
      res.release();
    }

  }


}
