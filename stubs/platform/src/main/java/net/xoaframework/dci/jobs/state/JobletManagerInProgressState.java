/*
 * Stand-in for the printer platform's API: the state of a joblet manager whose joblet
 * runs.
 */
package net.xoaframework.dci.jobs.state;

public class JobletManagerInProgressState {
}
