/*
 * Plugs an authentication provider and an access decision manager into the device's AA framework.
 * authenticate builds a login token for the user already logged in on the DeviceSession. It
 * fetches that user's details from the server, grants one authority per device function from
 * tracking and credit state, and attaches a TxnGrantedAuthority carrying the current transaction.
 * decide then inspects each web request. In application mode, a home or app request without that
 * authority clears the device login. Home and secured pages stop the logout timer, and secured
 * pages require a non-anonymous token that holds whatever authority the checker demands.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.TxnGrantedAuthority;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import net.xoaframework.aa.AaAuthenticationProvider;
import net.xoaframework.aa.AaManager;
import net.xoaframework.aa.AaUserDetails;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.security.AccessDecisionManager;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.InsufficientAuthenticationException;
import org.springframework.security.intercept.web.FilterInvocation;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;
import org.springframework.security.util.AntUrlPathMatcher;

public class AaProvider implements net.xoaframework.aa.AaProvider {

    private static final Logger logger = Logger.getLogger(AaProvider.class);

    private final AaManager _aaManager;
    private final PortalRegister _portalRegister;

    /**
     * Matches the home path and the application path against request URIs using Ant-style
     * patterns; only decide uses it.
     */
    private AntUrlPathMatcher _urlMatcher = new AntUrlPathMatcher();
    /**
     * Used on each call to look up the DeviceSession and ApplicationInstance services; the
     * constructor looks nothing up.
     */
    private BundleContext _bundleContext;

    public AaProvider(BundleContext bundleContext, AaManager aaManager,
	    PortalRegister portalRegister) {

	_bundleContext = bundleContext;
	_aaManager = aaManager;
	_portalRegister = portalRegister;
    }

    public String getName() {
	return "PaperCut";
    }
    
    
    @Override
    public AccessDecisionManager getAccessDecisionManager() {
    	return _accessDecisionManager;
    }

    @Override
    public AaAuthenticationProvider[] getAuthenticationProviders() {
	// The framework's local provider comes first when it exists, so the array has one or two
	// entries, with this class's provider always last.
	ArrayList<AaAuthenticationProvider> l = new ArrayList<AaAuthenticationProvider>();
	if (_aaManager.getLocalAaAuthenticationProvider() != null) {
	    logger.debug("local auth domains: "
		    + Arrays.toString(_aaManager
			    .getLocalAaAuthenticationProvider()
			    .getDomains()));
	    l.add(_aaManager.getLocalAaAuthenticationProvider());
	}
	l.add(_authenticationProvider);
	return l.toArray(new AaAuthenticationProvider[] {});
    }
    
    /**
     * Field initializers run before the constructor body, but this provider and the decision
     * manager read _bundleContext and the other fields only when called, so they see the
     * constructor's values.
     */
    private final AaAuthenticationProvider _authenticationProvider = new AaAuthenticationProvider() {

	// Accepts UsernamePasswordAuthenticationToken and any subclass of it.
	public boolean supports(Class authenticationClass) {
	    return (org.springframework.security.providers.UsernamePasswordAuthenticationToken.class
		    .isAssignableFrom(authenticationClass));
	}

	// Synchronized on the provider object, so concurrent logins are built one at a time. Every
	// failure is logged and gives null instead of throwing: a missing transaction, no logged-in
	// user, or any exception.
	public synchronized Authentication authenticate(
		final Authentication authentication)
		throws AuthenticationException {

	    // Each service added here is released in the finally block on every path, including the
	    // early null returns.
	    Resources resources = new Resources();
	    try {
		logger.debug("authenticate");

		final DeviceSession deviceSession = resources
			.add(new OsgiResource<DeviceSession>(_bundleContext,
				DeviceSession.class));

		final DeviceSession.TxnWrapper txn;
		txn = deviceSession.getCurrentTxn();
		// Without a current transaction there is nothing to attach to the token, so no login is
		// made.
		if (txn == null) {
		    logger.error("no txn");
		    return null;
		}

		final String username = deviceSession.getLoggedInUsername();

		if (username == null) {
		    logger.error("no current user");
		    return null;
		}

		// A holder is needed because the callback, an inner class, cannot assign a local variable;
		// the code after the call reads the details from it.
		final Reference<ServerConnection.UserDetails> userDetailsRef = new Reference<ServerConnection.UserDetails>();
		deviceSession
			.withServerConnection(new DeviceSession.ServerRunnable() {
			    public void run(ServerConnection connection)
				    throws ServerConnection.ConnectionException,
				    InterruptedException {
				userDetailsRef.value = connection
					.getUserDetails(deviceSession
						.getLoggedInUsername());
			    }
			});

		if (logger.isDebugEnabled()) {
		    logger.debug(new StringBuilder().append("authenticate")
			    .append(" - user: ").append(username)
			    .append(", txn: ").append(txn).toString());
		}

		// An anonymous Vector subclass whose initializer adds the authorities; it can see
		// deviceSession, txn and userDetailsRef only because they are final. A tracked function is
		// granted only while the transaction has credit for more. If COPY is tracked and
		// hasCreditForMore returns false, AUTHORITY_COPY is left out, while an untracked COPY is
		// always granted.
		GrantedAuthority[] authorities = new Vector<GrantedAuthority>(
			20) {
		    {
			if (!deviceSession
				.isTracking(ServerConnection.JobType.COPY)
				|| txn.hasCreditForMore(ServerConnection.JobType.COPY)) {
			    add(new GrantedAuthorityImpl(
				    "AUTHORITY_COPY"));
			}

			if (!deviceSession
				.isTracking(ServerConnection.JobType.SCAN)
				|| txn.hasCreditForMore(ServerConnection.JobType.SCAN)) {
			    add(new GrantedAuthorityImpl(
				    "AUTHORITY_SCAN"));
			}

			add(new GrantedAuthorityImpl(
				"AUTHORITY_SEND_DESTINATION_UNREG"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_SEND_DESTINATION_REG"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_COLOR_MODE_MONO"));
			// Colour copying depends on the server's answer for this user rather than on
			// transaction credit.
			if (userDetailsRef.value.canColorCopy) {
			    add(new GrantedAuthorityImpl(
				    "AUTHORITY_COLOR_MODE_COLOR"));
			}
			add(new GrantedAuthorityImpl(
				"AUTHORITY_DUPLEX_MODE_SIMPLEX"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_RETRIEVE_MOBIL_STORAGE"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_PRINT"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_STORE_MOBIL_STORAGE"));
			add(new GrantedAuthorityImpl(
				"AUTHORITY_MANAGE_ADDRESS_BOOK"));

			if (!deviceSession
				.isTracking(ServerConnection.JobType.FAX)
				|| txn.hasCreditForMore(ServerConnection.JobType.FAX)) {
			    add(new GrantedAuthorityImpl(
				    "AUTHORITY_FAX"));
			}

			// Added last; decide looks for this authority on later requests and treats its absence
			// as a logout.
			add(new TxnGrantedAuthority(txn));
		    }
		}.toArray(new GrantedAuthority[] {}); 

		// The principal is kept from the incoming token, but the credentials are an empty string,
		// so the password is not stored in the token.
		UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(
			authentication.getPrincipal(), "", authorities);

		// Card number and password are read from the device session each time they are asked for
		// rather than captured at login, so they show the session's current values.
		final AaUserDetails userDetails = new AaUserDetails() {

		    private Date _created = new Date();

		    public String getAccountId() {
			// A principal that is not a String gives an empty account ID.
			return authentication.getPrincipal() instanceof String ? (String) authentication
				.getPrincipal() : "";
		    }

		    public Object getProperty(String key) {
			if ("EmailAddress".equals(key)) {
			    logger.debug(new StringBuilder()
				    .append("Get AaUserDetails: ").append(key)
				    .append(" = ")
				    .append(userDetailsRef.value.emailAddress)
				    .append(" - ").append(this).toString());
			    return userDetailsRef.value.emailAddress;
			} else if ("CardID".equals(key)) {
			    logger.debug(new StringBuilder()
				    .append("Get AaUserDetails: ").append(key)
				    .append(" = ")
				    .append(deviceSession.getLoggedInCardNo())
				    .append(" - ").append(this).toString());
			    return deviceSession.getLoggedInCardNo();
			} else if ("UserPass".equals(key)) {
			    // The password itself is never logged: a blank one logs as null, otherwise only
			    // its length, so a six-character password logs as "[masked] len: 6".
			    logger.debug(new StringBuilder()
				    .append("Get AaUserDetails: ")
				    .append(key)
				    .append(" = ")
				    .append(StringUtils
					    .isBlank(deviceSession
						    .getLoggedInPassword()) ? null
					    : "[masked] len: "
						    + deviceSession
							    .getLoggedInPassword()
							    .length())
				    .append(" - ").append(this).toString());
			    return deviceSession.getLoggedInPassword();
			} else {
			    logger.debug(new StringBuilder()
				    .append("Get AaUserDetails: unknown property ")
				    .append(key).append(" - ").append(this)
				    .toString());
			}
			// Unknown keys are logged and answered with null.
			return null;
		    }

		    @Override
		    public String toString() {
			// Uses the same masking as getProperty, so the debug lines printing these details
			// below show no password.
			return new StringBuilder()
				.append("AAUserDetails")
				.append("[Username=")
				.append(username)
				.append(",")
				.append("CardID=")
				.append(deviceSession.getLoggedInCardNo())
				.append(",")
				.append("UserPass=")
				.append(StringUtils.isBlank(deviceSession
					.getLoggedInPassword()) ? null
					: "[masked] len: "
						+ deviceSession
							.getLoggedInPassword()
							.length())
				.append(",").append("LoginTime=")
				.append(this._created).append("]").toString();
		    }

		};
		authToken.setDetails(userDetails);

		if (logger.isDebugEnabled()) {
		    logger.debug(new StringBuilder()
			    .append("New authToken: ").append(authToken)
			    .toString());
		    logger.debug(new StringBuilder()
			    .append("New user details: ").append(userDetails)
			    .toString());
		}

		return authToken;

	    } catch (Exception e) {
		logger.error(e, e);
		return null;
	    } finally {
		resources.release();
	    }
	}
	
	public Class<?> getProcessingAuthentication() {
		return UsernamePasswordAuthenticationToken.class;
	}

	public String getName() {
	    return "PaperCut";
	}

	@Override
	public String[] getDomains() {
	    return new String[] { "PAPERCUT" };
	}
    };
    
    /**
     * No settings pages are offered; the returned empty map cannot be modified.
     */
    public Map<AaManager.AaUI, String> getSettingPage() {
    	return Collections.emptyMap();
        }
    
    private final AccessDecisionManager _accessDecisionManager = new AccessDecisionManager() {

	// Claims support for every secured object class and every attribute, so the framework sends
	// every decision here.
	public boolean supports(Class clazz) {
	    return true;
	}

	public boolean supports(ConfigAttribute attribute) {
	    return true;
	}

	public void decide(Authentication authentication, Object object,
		ConfigAttributeDefinition config) throws AccessDeniedException,
		InsufficientAuthenticationException {

	    logger.debug("decide");

	    // Only web requests are checked; any other object is logged and the method returns without
	    // throwing, which lets it through.
	    if (object instanceof FilterInvocation) {
		final FilterInvocation filterInvocation = (FilterInvocation) object;

		String uri = filterInvocation.getHttpRequest().getRequestURI();

		// The home path is read from the portal register on every request, so a changed home page
		// applies to the next request.
		boolean isHome = _urlMatcher.pathMatchesUrl(
			_portalRegister.getHome(), uri);

		boolean isOurApp = _urlMatcher.pathMatchesUrl(
			"/papercut/printReleaseApp.xoa", uri);
		
		boolean isSecureUri = _aaManager.getAuthorityChecker().isSecuredUrl(uri);

		logger.debug(new StringBuilder().append("-- authentication=")
			.append(authentication.getName()).append(", url=")
			.append(filterInvocation.getRequestUrl())
			.append(", http uri=").append(uri).append(", home: ")
			.append(isHome).append(", isSecureUri: ").append(isSecureUri).toString());

		// This branch only ends the device login; it never denies the request itself.
		if (_aaManager.getAuthenticationMode() == AaManager.AaMode.APPLICATION
			&& (isHome || isOurApp)) {

		    // if there is no txn authority, clear the login
		    TxnGrantedAuthority txnAuthority = null;
		    if (authentication != null) {
			GrantedAuthority[] authorities = authentication
				.getAuthorities();
			if (authorities != null) {
			    // The loop keeps the last TxnGrantedAuthority it finds; a null authentication, or
			    // one without such an authority, leaves txnAuthority null.
			    for (GrantedAuthority authority : authorities) {
				if (authority != null
					&& authority instanceof TxnGrantedAuthority) {
				    txnAuthority = (TxnGrantedAuthority) authority;
				}
			    }
			}
		    }

		    if (txnAuthority == null) { // user must have hit logout
			logger.debug("no txn authority, must have logged out, clearing login/releasing txn");
			Resources resources = new Resources();
			try {
			    DeviceSession deviceSession = resources
				    .add(new OsgiResource<DeviceSession>(
					    _bundleContext,
					    DeviceSession.class));
			    // A failure to obtain or clear the session is only logged, and the request
			    // continues to the checks below.
			    deviceSession.clearLogin();
			} catch (Exception ex) {
			    logger.error(ex, ex);
			} finally {
			    resources.release();
			}
		    }
		}

		// stop the logout timer on the home page or a secured URL
		if (isHome || isSecureUri) {
		    // Runs whatever the authentication mode, so the timer is stopped in application and
		    // device mode alike.
		    Resources resources = new Resources();
		    try {
			ApplicationInstance application = resources
				.add(new OsgiResource<ApplicationInstance>(
					_bundleContext,
					ApplicationInstance.class));
			application.stopLogoutTimer();
		    } catch (Exception ex) {
			logger.error(ex, ex);
		    } finally {
			resources.release();
		    }
		}

		// Home needs a login only in device mode, while a secured URI needs one in every mode; the
		// home page in application mode therefore falls to the unsecured branch.
		if ((isHome && _aaManager.getAuthenticationMode() == AaManager.AaMode.DEVICE)
			|| isSecureUri) {

		    logger.debug(new StringBuilder().append("-- token=")
			    .append(authentication).toString());

		    // An anonymous token is refused before any authority is looked up.
		    if (authentication instanceof AnonymousAuthenticationToken) {
			logger.warn("-- anonymous!");
			throw new AccessDeniedException("Access is denied");
		    }

		    logger.debug(new StringBuilder()
			    .append("current user: ")
			    .append(_aaManager.getAuthorityChecker()
				    .getAuthentication()).toString());

		    String requiredAuthority = _aaManager
			    .getAuthorityChecker().getRequiredAuthority(uri);

		    logger.debug(new StringBuilder().append("-- required: ")
			    .append(requiredAuthority).toString());

		    // checkAuthority takes no token argument, so it tests the checker's own current
		    // authentication, the one logged as the current user above. A secured URI with no
		    // required authority passes once the token is not anonymous.
		    if (requiredAuthority != null
			    && !_aaManager.getAuthorityChecker()
				    .checkAuthority(requiredAuthority)) {
			logger.error("-- no authority");
			throw new AccessDeniedException("no authority");
		    }
		} else {
		    logger.debug("-- unsecured URL!");
		}
	    } else {
		logger.error(new StringBuilder().append("-- not a FilterInvocation=")
			.append(object).toString());
	    }
	}
    };

}
