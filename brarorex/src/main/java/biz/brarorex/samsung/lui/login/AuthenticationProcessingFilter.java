/*
 * Turns a login form post into a Spring Security authentication. When the "domain" parameter is
 * not PAPERCUT, the domain, username and password from the form go to the authentication manager.
 * For PAPERCUT, the principal comes instead from the user already logged in on the device session,
 * decorated with the transaction's account, and a fixed password is used. On success both paths
 * stop the application's logout timer. OSGi services are taken through a Resources holder and
 * released in finally.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.AbstractProcessingFilter;
import org.springframework.security.ui.FilterChainOrder;

public class AuthenticationProcessingFilter
    extends AbstractProcessingFilter
    implements BundleContextAware
{
  private final static Logger logger = Logger.getLogger(AuthenticationProcessingFilter.class);
  private static final int MAX_USERNAME_LENGTH = 60;
  private BundleContext _bundleContext;



  /**
   * Synchronized on the filter instance, so logins are handled one at a time; returns null when
   * there is no current transaction or on any unexpected error.
   */
  public synchronized Authentication attemptAuthentication(HttpServletRequest pRequest)
      throws AuthenticationException
  {
    Resources res = new Resources();
    try
    {
      ApplicationInstance appInstance = null;
      // A missing ApplicationInstance is tolerated: login still proceeds, but the logout timer is
      // then not stopped.
      try
      {
        appInstance = res.add(new OsgiResource<ApplicationInstance>(_bundleContext, ApplicationInstance.class));
      }
      catch (Exception e)
      {
      }

      String domain = pRequest.getParameter("domain");
      // The constant is compared first, so a missing domain parameter also takes this branch.
      if (!"PAPERCUT".equals(domain))
      {
        logger.debug("Non papercut domain. Domain: " + domain);

        Authentication r = null;

        r = getAuthenticationManager().authenticate(
            new UsernamePasswordAuthenticationToken(pRequest.getParameter("domain") + "\\"
                + StringUtils.trimToEmpty(pRequest.getParameter("username")), StringUtils.trimToEmpty(pRequest
                .getParameter("password"))));

        if (appInstance != null)
          appInstance.stopLogoutTimer();

        return r;
      }

      DeviceSession deviceSession = res.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
      DeviceSession.TxnWrapper txn = deviceSession.getCurrentTxn();
      // Without a current transaction the login is refused before the authentication manager is
      // called.
      if (txn == null)
      {
        logger.error("txn = null - don't allow the login");
        return null;
      }

      String username = deviceSession.getLoggedInUsername();
      // For example, user "jsmith" with account "Sales" gives "jsmith [Sales]"; with no account
      // the name stays "jsmith".
      String decoratedUsername =
          username + (txn.getAccount() == null ? "" : (" [" + txn.getAccount().getFullAccountName() + "]"));

      String displayedUsername;
      // If the name exceeds 60, the username is cut to 40 and the account name gets whatever is
      // left after the shared id and 6 bracket and space characters. For example, with a 50-char
      // username and id "12", the account name is cut to 60-2-40-6=12, giving 40+2+12+2+2+2=60.
      if (decoratedUsername.length() <= MAX_USERNAME_LENGTH)
        displayedUsername = decoratedUsername;
      else if (txn.getAccount() == null)
        displayedUsername = StringUtils.abbreviate(username, MAX_USERNAME_LENGTH);
      else
      {
        // - Too long: shorten the username and the account name, but keep the shared account id whole
        displayedUsername =
            StringUtils.abbreviate(username, 40)
                + " "
                + "["
                + StringUtils.abbreviate(
                    txn.getAccount().getFullAccountName(),
                    MAX_USERNAME_LENGTH - txn.getAccount().sharedAccountId.length()
                        - Math.min(username.length(), 40) - 6) + " [" + txn.getAccount().sharedAccountId
                + "]]";

      }

      Authentication r = null;

      // The displayed name doubles as the principal, so whatever renders it sees the decorated,
      // shortened form.
      r =
          getAuthenticationManager().authenticate(
              new UsernamePasswordAuthenticationToken("PAPERCUT\\" + displayedUsername,
                  "xxx"));

      if (appInstance != null)
        appInstance.stopLogoutTimer();
      return r;
    }
    catch (AuthenticationException ex)
    {
      // - Pass this one through
      throw ex;
    }
    catch (Exception ex)
    {
      logger.error(ex, ex);
    }
    finally
    {
      // Runs on every path, including the early returns.
      res.release();
    }
    return null;
  }


  @Override
  public String getDefaultFilterProcessesUrl()
  {
    // The superclass only intercepts requests to this path.
    return "/login";
  }



  public int getOrder()
  {
    return FilterChainOrder.AUTHENTICATION_PROCESSING_FILTER;
  }


  /**
   * Injected by Spring OSGi and needed before any service lookup in attemptAuthentication.
   */
  public synchronized void setBundleContext(BundleContext bundleContext)
  {
    _bundleContext = bundleContext;
  }


}
