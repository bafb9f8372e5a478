/*
 * Stand-in for the printer platform's API: an application's access configuration, registered as a
 * service: its URLs under its context path and the authorities they need.
 */
package net.xoaframework.aa;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

public interface AaApplicationConfig {

	String getApplicationName();

	String getName();

	String getContextPath();

	Bundle getBundle();

	List<String> getUrls();

	Map<String, String> getUrlToAuthority();

	Map<String, String> getMethodToAuthority();

	AaManager.AaUI getLoginPageType();

	AaAuthority[] getAddedAaAuthority();
}
