package com.allerel.utils.imaging;

/**
 * Utilidades comunes de los filtros RGB.
 */
class RGBFilter {

	/**
	 * Ajusta un valor de canal al rango 0-255.
	 */
	static int keepRGB(int value) {
		if (value < 0) {
			return 0;
		}
		if (value > 255) {
			return 255;
		}
		return value;
	}

}
