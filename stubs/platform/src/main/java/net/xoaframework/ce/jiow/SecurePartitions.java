/*
 * Stand-in for the printer platform's API: the storage partitions of the device.
 */
package net.xoaframework.ce.jiow;

public enum SecurePartitions {
	HDD_SYS
}
