/*
 * Fills the value map that the login screen reads, using the current DeviceSession settings. Flags
 * such as showCard, maskId and showPin are keys with empty values, where presence means the flag
 * is on. autoLoginUsername, when set, is what later makes Login skip server authentication. The
 * welcome message follows a fixed precedence: auto-login first, then both username and ID modes,
 * then username only, then ID only, then card only. A custom welcome text replaces it. init must
 * run after setBundleContext, because it looks the session up through that context.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import java.util.List;

import net.xoaframework.ui.local.definition.controller.valuecontainer.ValueContainer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;

public class LoginValueContainer extends ValueContainer implements BundleContextAware {
	private static final Logger logger = Logger.getLogger(LoginValueContainer.class);

    private BundleContext _bundleContext;
	
	public void init() {
        Resources rc = new Resources();
        try {
            logger.debug("Initialise the UserNamePasswordValueContainer");

            // Clearing first removes keys from any earlier run, so a flag turned off since then
            // does not linger.
            getValueMap().clear();

            final DeviceSession deviceSession = rc.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
            List<String> authModes = deviceSession.getAuthModes();
            logger.debug("system.allowed-auth-modes=" + authModes);
            boolean allowCard = authModes.contains("CARD");
            if (allowCard) {
                logger.debug("Enable card");
                put("showCard", "");
            }
            if (deviceSession.isAuthMaskId()) {
                logger.debug("mask ID");
                put("maskId", "");
            }
            boolean needPin = deviceSession.isAuthIdWithPin();
            if (needPin) {
                logger.debug("Show pin");
                put("showPin", "");
            }
            String welcomeMsg;

            // An auto-login username takes precedence over every auth mode when choosing the
            // prompt.
            if (deviceSession.getAuthAutoUsername() != null) {

                put("autoLoginUsername", deviceSession.getAuthAutoUsername());
                
                welcomeMsg = Message.getString("StartPrompt.pressButton");
                
            } else if (authModes.contains("USERNAME_PASSWORD") && authModes.contains("ID")) {
                // Auth with both - option selection prompt
                
                if (allowCard) {
                    welcomeMsg = Message.getString("StartPrompt.swipeOrSelect");
                } else {
                    welcomeMsg = Message.getString("StartPrompt.selectMethod");
                }
                
            } else if (authModes.contains("USERNAME_PASSWORD")) {
                // Username/password only
                
                if (allowCard) {
                    welcomeMsg = Message.getString("LoginProfile.swipeOrUsernamePasswordPrompt");
                } else {
                    welcomeMsg = Message.getString("LoginProfile.usernamePasswordPrompt");
                }
                
            } else if (authModes.contains("ID")) {
                // ID only
                
                if (needPin) {
                    if (allowCard) {
                        welcomeMsg = Message.getString("LoginProfile.swipeOrIdPinPrompt");
                    } else {
                        welcomeMsg = Message.getString("LoginProfile.idPinPrompt");
                    }
                } else {
                    if (allowCard) {
                        welcomeMsg = Message.getString("LoginProfile.swipeOrIdPrompt");
                    } else {
                        welcomeMsg = Message.getString("LoginProfile.idPrompt");
                    }
                }
                
            } else {
                // Just card, I hope!
                
                if (allowCard) {
                    welcomeMsg = Message.getString("StartPrompt.swipeOnly");
                } else {
                    // This fixed English text is used only when none of USERNAME_PASSWORD, ID or
                    // CARD is among the modes.
                    welcomeMsg = "System Error";
                }
                
            }
           
            String welcomeMsgCustom = deviceSession.getLookAndFeel().getCustomMessages().get("welcome");
            // A custom message is used unless it is blank or equals "DEFAULT" in any letter case.
            // Example: "Default" keeps the computed prompt, while "Welcome" replaces it.
            if (!StringUtils.isBlank(welcomeMsgCustom) && !"DEFAULT".equalsIgnoreCase(welcomeMsgCustom)) {
                welcomeMsg = welcomeMsgCustom;
            }
            put("welcomeMessage", welcomeMsg);
        
        } catch (Exception ex) {
            logger.error(ex, ex);
        } finally {
            rc.release();
        }
    }

	@Override
	public synchronized void setBundleContext(BundleContext bc) {
        _bundleContext = bc;
	}

}
