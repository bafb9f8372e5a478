/*
 * Stand-in for the printer platform's API: an allocation made by demand.
 */
package net.xoaframework.dci.jobs.quotas;

public interface QuotaAllocationByDemand {
}
