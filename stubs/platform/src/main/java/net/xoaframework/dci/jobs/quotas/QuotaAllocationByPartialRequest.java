/*
 * Stand-in for the printer platform's API: an allocation made by partial request.
 */
package net.xoaframework.dci.jobs.quotas;

public interface QuotaAllocationByPartialRequest {
}
