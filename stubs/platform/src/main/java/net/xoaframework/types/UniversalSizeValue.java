/*
 * Stand-in for the printer platform's API: a length, kept in micrometres.
 */
package net.xoaframework.types;

public class UniversalSizeValue {

	private final int micrometres;

	public UniversalSizeValue(int micrometres) {
		this.micrometres = micrometres;
	}

	/**
	 * The length in whole millimetres, rounded to the nearest.
	 */
	public int getAsMM() {
		return Math.round(micrometres / 1000.0f);
	}

	@Override
	public String toString() {
		return micrometres / 1000.0 + "mm";
	}
}
