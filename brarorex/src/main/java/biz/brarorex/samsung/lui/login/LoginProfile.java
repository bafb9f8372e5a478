/*
 * Describes this application's login UI to the xoa AA framework. It is a local UI whose login page
 * is /papercut/init.xoa and whose denial page is under /framework. It uses an injected servlet
 * filter and accepts only username/password authentication tokens.
 */
package biz.brarorex.samsung.lui.login;

import javax.servlet.Filter;

import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager;

import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class LoginProfile implements AaLoginUI {

    /**
     * Unique identifier of the login UI.
     */
    public static final String LOGIN_UI_NAME = "PaperCut";

    /**
     * This stays null until setAuthenticationProcessingFilter is called, and the getter returns it
     * unchanged.
     */
    private Filter _authenticationProcessingFilter;

    @Override
    public AaManager.AaUI getAaUI() {
        return AaManager.AaUI.LUI;
    }

    @Override
    public String getAccessDeniedPage() {
        return "/" + "framework" + "/accessDenied.xoa";
    }

    @Override
    public String getLoginPage() {
        return "/papercut/init.xoa";
    }

    @Override
    public Filter getAuthenticationProcessingFilter() {
        return _authenticationProcessingFilter;
    }

    @Override
    public String getName() {
        return LOGIN_UI_NAME;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // The check is an exact class match, so subclasses of UsernamePasswordAuthenticationToken
        // return false.
        if (clazz == UsernamePasswordAuthenticationToken.class) {
            return true;
        } else {
            return false;
        }
    }

    public void setAuthenticationProcessingFilter(Filter f) {
        this._authenticationProcessingFilter = f;
    }

}
