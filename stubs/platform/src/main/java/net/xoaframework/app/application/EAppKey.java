/*
 * Stand-in for the printer platform's API: the keys of an application's meta information.
 */
package net.xoaframework.app.application;

public enum EAppKey {
	NAME
}
