package com.allerel.utils.imaging;

import java.awt.image.RGBImageFilter;

class GammaFilter extends RGBImageFilter {

	protected int[] rTable;
	protected int[] gTable;
	protected int[] bTable;

	private double gamma = 1.0;


	/**
	 * Construct a filter with the specified gamma correction factor.
	 *
	 * @param g Must be > 0.
	 */
	public GammaFilter(double g) throws RGBException {

		// Out-of-range factors only print a warning; construction continues.
		if ((g < 0) || (g > 3.0)) {
			System.err.println("WARNING: High gamma factor (" + g + ")");
		}

		this.gamma = g;
		// Lets RGBImageFilter correct palette entries instead of every pixel.
		canFilterIndexColorModel = true;

		// One table is shared by all three channels.
		int[] ramp = makeTable();
		rTable = ramp;
		gTable = ramp;
		bTable = ramp;
	}

	/**
	 * Filters the RGB pixel.
	 * @param x The x-coordinate of the pixel in the source image.
	 * @param y The y-coordinate of the pixel in the source image.
	 * @param rgb The rgb value of the pixel in the source.
	 * @return The corrected rgb value.
	 */
	@Override
	public int filterRGB(int x, int y, int rgb) {

		// Alpha is kept; each colour byte goes through its table.
		return ((rgb & 0xFF000000) | ( rTable[ (rgb >> 16) & 0xFF ] << 16 ) |
		                             ( gTable[ (rgb >> 8 ) & 0xFF ] << 8 ) |
		                             ( bTable[ rgb & 0xFF ] ));

	}

	/**
	 * Make a gamma table, to be used in the filter method.
	 */
	protected int[] makeTable() {

		int[] ramp = new int[256];

		final double fValue = (1/gamma);

		for (int i = 0; i < 256; i++) {
			// Calculate the new pixel value of the current table entry.
			double j = 255 * Math.pow((i/255d), fValue);
			// The +0.5 rounds to nearest. With gamma 2, i=64 gives 127.75, stored as 128.
			ramp[i] = RGBFilter.keepRGB((int)(j+0.5));
		}

		return ramp;
	}

}
