/*
 * Lists standard paper sizes by width and height in millimetres, and matches measured dimensions
 * against them with a 1% tolerance in either orientation.
 */
package biz.brarorex.samsung;

/**
 * Represents a list of known paper sizes.
 */
public enum PaperSize {

	A4(210.0f, 297.0f),
	A3(297.0f, 420.0f),
	A5(148.0f, 210.0f),
	B4(250.0f, 353.0f),
	JISB5(182.0f, 257.0f),
	B5(176.0f, 250.0f),
	LETTER(215.9f, 279.4f),
	TABLOID(279.4f, 431.8f),
	LEGAL(215.9f, 355.6f),
	EXECUTIVE(184.1f, 266.7f),
	FOLIO(215.9f, 330.2f),
	STATEMENT(139.7f, 215.9f),
	ARCHB(304.8f, 457.2f);

	private final float _widthMM;
	private final float _heightMM;

	private PaperSize(float width, float height) {
		_widthMM = width;
		_heightMM = height;
	}

	/**
	 * Each ratio must lie strictly between 0.99 and 1.01. For LETTER, 216 x 279 gives ratios of
	 * about 1.0005 and 0.9986, so it fits. 279 x 216 also fits, through the rotated check. NaN
	 * input always returns false.
	 */
	boolean fits(float width, float height) {
		if ((0.99 < width/_widthMM) && (width/_widthMM < 1.01)) {
			if ((0.99 < height/_heightMM) && (height/_heightMM < 1.01)) {
				return true;
			}
		}
		// also accept the rotated orientation
		if ((0.99 < height/_widthMM) && (height/_widthMM < 1.01)) {
			if ((0.99 < width/_heightMM) && (width/_heightMM < 1.01)) {
				return true;
			}
		}
		return false;
	}

}
