package com.allerel.utils.imaging;

/**
 * Orientación de una imagen según su etiqueta EXIF: the turn the stored pixels need to be seen
 * upright.
 */
public enum ImageOrientation {

	/** Sin giro (EXIF 1, or no tag). */
	NORMAL,

	/** Se ve girando 90 grados en sentido horario (EXIF 6). */
	LEFT,

	/** Se ve girando 90 grados en sentido antihorario (EXIF 8). */
	RIGHT,

	/** Se ve girando 180 grados (EXIF 3). */
	DOWN

}
