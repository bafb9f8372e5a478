/*
 * Returns one page of the logged-in user's held release-station jobs as JSON. A callback run
 * through the session's server connection fetches the jobs into a shared list, then the request's
 * "pageSize" and "page" select a slice, each job is copied into a JSON object, and the reply
 * carries the jobs with the clamped page number and total page count.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONArray;
import com.springsource.json.writer.JSONObject;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Get the list of PrintReleaseStation release jobs.
 */
public class ReleaseJobList extends BaseJsonCommandController {
  private static final Logger logger = Logger.getLogger(ReleaseJobList.class);
  
  @Override
  synchronized JSONObject myPrepareContentsData(final JSONObject request) {
    return new JSONObject() {
      {
        final Resources resources = new Resources();
        try {
          DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
          put("ok", true);
          deviceSession.resetLogoutTimer();
          final String username = deviceSession.getLoggedInUsername();
          logger.debug("-- username=" + username);
          final List<ServerConnection.HeldPrintJob> jobs = new Vector<ServerConnection.HeldPrintJob>();
          deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
            public void run(ServerConnection connection) throws ServerConnection.ConnectionException, InterruptedException {
              // Only the jobs returned by this one call, with arguments 0 and 500, are paged;
              // nothing beyond them is fetched.
              jobs.addAll(connection.getUserReleaseStationJobs(username, 0, 500));
            }
          });
          // "pageSize" is required; a missing, non-numeric or zero value throws, and the reply
          // says "ok" false with the error as its message.
          int pageSize = Integer.valueOf(request.getString("pageSize"));
          // Ceiling division: 12 jobs with pageSize 5 gives (11 / 5) + 1 = 3; with no jobs, -1 / 5
          // truncates to 0, so an empty list still reports 1 page.
          int pages = ((jobs.size() - 1) / pageSize) + 1;
          // The requested page is clamped to 0..pages-1: with 3 pages, 7 becomes 2 and -1 becomes
          // 0; a missing "page" means 0.
          int page = request.getString("page") == null ? 0 : Math.min(pages - 1, Math.max(0, Integer.valueOf(request.getString("page"))));
          logger.debug("-- pageSize=" + pageSize + ",pages=" + pages + ",page=" + page);
          // For page 2 of 12 jobs with pageSize 5 the slice is indices 10 to 12; with no jobs it
          // is the empty range 0 to 0.
          List<ServerConnection.HeldPrintJob> pageJobs = jobs.subList(page * pageSize, Math.min(jobs.size(), (page + 1) * pageSize));
          JSONArray jobArray = new JSONArray();

          for (int i = 0; i < pageJobs.size(); ++i) {
            ServerConnection.HeldPrintJob job = pageJobs.get(i);
            JSONObject jsonJob = new JSONObject();
            jsonJob.put("pages", job.pages);
            jsonJob.put("clientMachine", job.clientMachine);
            jsonJob.put("documentName", job.documentName);
            jsonJob.put("formattedCost", job.formattedCost);
            jsonJob.put("printedByUser", job.printedByUser);
            jsonJob.put("printJobId", job.printJobId);
            // Times are formatted in short style with the English locale, regardless of the device
            // language.
            jsonJob.put("time", DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH).format(job.time));
            jobArray.put(jsonJob);
          }
          
          put("jobs", jobArray);
          put("page", page);
          put("pages", pages);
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
}
