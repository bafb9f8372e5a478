/*
 * Stand-in for the printer platform's API: the quota of one user for one job type; each
 * connect opens a session for a job.
 */
package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.CommonFailureEx;

public interface QuotaContext {

	QuotaSession connect() throws CommonFailureEx;
}
