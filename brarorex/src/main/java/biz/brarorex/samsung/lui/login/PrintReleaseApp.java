/*
 * Builds the page data for a print release screen from the DeviceSession service looked up through
 * OSGi, and manages a custom icon on the local panel. setCustomIcon copies two image resources out
 * of the bundle into private storage and registers them with LocalUISettings under the
 * "/papercut/printReleaseApp.xoa" path, while bundleChanged clears that same path when the bundle
 * stops or is uninstalled. Both rely on setLocalUISettings having been called, and setCustomIcon
 * also needs setPersistenceManager and a bundle context first.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.xoaframework.ce.jiow.SecurePartitions;
import net.xoaframework.persistence.PersistenceManager;
import net.xoaframework.ui.local.settings.LocalUISettings;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class PrintReleaseApp extends BasePageDisplayController implements BundleListener {
  private static final Logger logger = Logger.getLogger(PrintReleaseApp.class);
  
  private LocalUISettings _localUISettings;
  private PersistenceManager _persistenceManager;
  
  @Override
  protected synchronized Map<String, Object> myPrepareContentsData(final JSONObject jsonCommand) {
    // The map is filled inside an instance initializer of an anonymous HashMap subclass, so every
    // put runs during construction; any exception is logged, and the map comes back with the keys
    // set before the failure and "ok" false.
    return new HashMap<String, Object>() {
      {
        final Resources resources = new Resources();
        try {
          // Adding the OsgiResource to resources ties its release to the finally block, so the
          // service is released whether or not a later step throws.
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          put("lookAndFeel", deviceSession.getLookAndFeel());
          put("in_app", true);
          deviceSession.resetLogoutTimer();
          
          DeviceSession.TxnWrapper txn = deviceSession.getCurrentTxn();
          // "txn" is only added when a transaction exists; the page must treat a missing key, not
          // false, as no transaction.
          if (txn != null) {
            put("txn", true);
          } else {
            logger.debug("no current txn");
          }
        } catch (Exception ex) {
          logger.error(ex, ex);
          put("ok", false);
        } finally {
          resources.release();
        }
      }
    };
  }
  
  public void setLocalUISettings(LocalUISettings localUISettings) {
    _localUISettings = localUISettings;
  }
  
  public void setPersistenceManager(PersistenceManager persistenceManager) {
    _persistenceManager = persistenceManager;
  }
  
  @Override
  public synchronized void setBundleContext(BundleContext bundleContext) {
    super.setBundleContext(bundleContext);
    bundleContext.addBundleListener(this);
    setCustomIcon();
  }

  private void setCustomIcon() {
    // Change the icon and name on the local panel
    try {
      final File privatePath = new File(_persistenceManager.getPrivateStorage(SecurePartitions.HDD_SYS).toURI());
      // The local class captures privatePath and _bundleContext; each run copies one bundle image
      // byte by byte into a file of the same name in private storage and returns that file.
      class CopyImage {
        File run(String fileName) throws IOException {
          File imageFile = new File(privatePath.getAbsolutePath() + "/" + fileName);

          URL url = _bundleContext.getBundle().getResource("/WebContent/images/" + fileName);
          BufferedInputStream bis = new BufferedInputStream(url.openStream());
          try {
            // Nested try/finally blocks close the output stream before the input stream, and each
            // is closed even if the copy loop throws.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
            try {
              int c;
              while ((c = bis.read()) != -1) {
                bos.write(c);
              }
              bos.flush();
            } finally {
              bos.close();
            }
          } finally {
            bis.close();
          }
          
          return imageFile;
        }
      };
      // The small image is copied before the large one; if either copy throws, setIcon is never
      // called and the exception is only logged.
      _localUISettings.setIcon(new CopyImage().run("print_release_small.bin"),
          new CopyImage().run("print_release_large.bin"),
          Message.getString("PrintReleaseApp.title"),
          "/papercut/printReleaseApp.xoa");
    } catch (IOException ex) {
      logger.error(ex, ex);
    } catch (URISyntaxException ex) {
      logger.error(ex, ex);
    }
  }
  
  @Override
  public void bundleChanged(BundleEvent bundleEvent) {
    // Only STOPPED and UNINSTALLED remove the icon; all other bundle events are ignored.
    switch (bundleEvent.getType()) {
      case BundleEvent.STOPPED:
      case BundleEvent.UNINSTALLED:
        _localUISettings.clearIcon("/papercut/printReleaseApp.xoa");
        break;
    }
  }
}
