/*
 * Stand-in for the printer platform's API: the service that holds the device's applications.
 */
package net.xoaframework.app;

import java.util.List;

import net.xoaframework.app.application.Application;

public interface XOAAppContainer {

	List<Application> getAllApplications();
}
