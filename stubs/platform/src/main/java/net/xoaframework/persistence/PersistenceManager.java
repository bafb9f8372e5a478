/*
 * Stand-in for the printer platform's API: the service that gives a bundle its private storage
 * folder on a partition.
 */
package net.xoaframework.persistence;

import java.net.URL;

import net.xoaframework.ce.jiow.SecurePartitions;

public interface PersistenceManager {

	URL getPrivateStorage(SecurePartitions partition);
}
