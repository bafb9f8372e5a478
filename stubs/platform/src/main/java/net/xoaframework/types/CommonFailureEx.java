/*
 * Stand-in for the printer platform's API: the failure that platform calls report.
 */
package net.xoaframework.types;

public class CommonFailureEx extends Exception {

	private static final long serialVersionUID = 1L;

	public CommonFailureEx(String message) {
		super(message);
	}
}
