/*
 * Gives the xoa AA framework this application's access configuration. Name, context path and login
 * UI type are fixed. The URL list and the two authority maps start empty and can be filled through
 * setUrls or by changing the returned collections. The bundle comes from the BundleContext that
 * Spring OSGi injects.
 */
package biz.brarorex.samsung.lui.login;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.xoaframework.aa.AaApplicationConfig;
import net.xoaframework.aa.AaAuthority;
import net.xoaframework.aa.AaManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class LoginConfig implements AaApplicationConfig, BundleContextAware {

    /**
     * The getters return these same collections, so changes a caller makes to them change this
     * configuration directly.
     */
    private List<String> _urls = new ArrayList<String>();
    private Map<String, String> _urlToAuthority = new HashMap<String, String>();
    private Map<String, String> _methodToAuthority = new HashMap<String, String>();
    private Bundle _bundle;

    /**
     * Return name of the application as it is registered to the authentication
     * service.
     */
    @Override
    public String getApplicationName() {
        // This always returns null, whatever else is configured.
        return null;
    }

    /**
     * Return name of the application.
     */
    @Override
    public String getName() {
        return "PaperCut";
    }

    /**
     * Return url mappings which are used to restrict access to application.
     */
    @Override
    public List<String> getUrls() {
        return _urls;
    }

    public void setUrls(List<String> urls) {
        this._urls = urls;
    }

    @Override
    public String getContextPath() {
        return "/papercut";
    }

    @Override
    public Bundle getBundle() {
        return _bundle;
    }

    @Override
    public void setBundleContext(BundleContext bc) {
        // Only the bundle is kept, not the context, and getBundle returns null until this has been
        // called.
        this._bundle = bc.getBundle();
    }

    @Override
    public AaManager.AaUI getLoginPageType() {
        return AaManager.AaUI.LUI;
    }

    @Override
    public AaAuthority[] getAddedAaAuthority() {
        // Return null if you are not planning to add custom user credentials
        // to user session.
        return null;
    }

    /**
     * Return optional method to authority map. By default all authorities are
     * applied to all methods. For example: POST=ROLE_ADMIN GET=ROLE_USER
     */
    public Map<String, String> getMethodToAuthority() {
        // This is the same map instance each time. It stays empty unless a caller adds entries,
        // and then the default of applying every authority to every method holds.
        return _methodToAuthority;
    }

    /**
     * Return url path mappings (Map Map<String(url
     * matcher),String(authority)>). Value links application restricted path (which url matcher
     * matches) to an authority. By default all listed authorities are applied to all paths.
     * 
     */
    public Map<String, String> getUrlToAuthority() {
        // Like the method map, this live map starts empty, so every listed authority applies to
        // every path until entries are added.
        return _urlToAuthority;
    }

}
