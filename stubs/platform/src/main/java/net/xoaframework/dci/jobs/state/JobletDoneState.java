/*
 * Stand-in for the printer platform's API: the state of a joblet that has finished.
 */
package net.xoaframework.dci.jobs.state;

public class JobletDoneState {
}
