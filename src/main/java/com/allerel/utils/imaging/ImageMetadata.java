package com.allerel.utils.imaging;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * Metadatos básicos de un fichero de imagen: tamaño, perfil ICC, modo de color, transparencia,
 * orientación y miniatura.
 * <p>
 * {@link #getInstance(File)} returns a {@link JPEGMetadata} for JPEG files, a {@link PNGMetadata}
 * for PNG files and a plain instance for any other format. A file that cannot be read leaves the
 * defaults: size 0, no profile, RGB, opaque, normal orientation, no thumbnail.
 */
public class ImageMetadata {

	/**
	 * Formato del fichero de imagen.
	 */
	public enum ImageType {
		JPEG,
		PNG,
		/** Cualquier otro formato, o un fichero que no se puede leer. */
		OTHER
	}

	protected ImageType m_imageType = ImageType.OTHER;
	protected int m_width = 0;
	protected int m_height = 0;
	protected ICC_Profile m_iccProfile = null;
	protected boolean m_rgb = true;
	protected boolean m_transparent = false;
	protected ImageOrientation m_orientation = ImageOrientation.NORMAL;
	protected byte[] m_thumbnail = null;

	/**
	 * Lee los metadatos de un fichero de imagen. Never returns null and never throws.
	 */
	public static ImageMetadata getInstance(File file) {
		ImageMetadata metadata;
		ImageType type = detectType(file);
		if (type == ImageType.JPEG) {
			metadata = new JPEGMetadata();
		} else if (type == ImageType.PNG) {
			metadata = new PNGMetadata();
		} else {
			metadata = new ImageMetadata();
		}
		if (file != null) {
			try {
				metadata.load(file);
			} catch (Exception e) {
				System.err.println("[ImageMetadata.getInstance] " + file.getAbsolutePath() + ": " + e);
			}
		}
		return metadata;
	}

	/**
	 * Lee los metadatos de un fichero de imagen. Never returns null and never throws.
	 */
	public static ImageMetadata getInstance(String path) {
		return getInstance(path != null ? new File(path) : null);
	}

	/**
	 * Lee el tamaño y la transparencia con el lector de javax.imageio que corresponda al fichero.
	 * @return true si se ha podido leer, false si no.
	 */
	public boolean load(File file) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				return false;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return false;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				m_width = reader.getWidth(0);
				m_height = reader.getHeight(0);
				ImageTypeSpecifier rawType = reader.getRawImageType(0);
				if (rawType != null) {
					ColorModel cm = rawType.getColorModel();
					m_transparent = cm.getTransparency() != Transparency.OPAQUE;
					m_rgb = cm.getColorSpace().getType() != ColorSpace.TYPE_CMYK;
				}
				return true;
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			System.err.println("[ImageMetadata.load] " + file.getAbsolutePath() + ": " + e);
			return false;
		}
	}

	/**
	 * @return Anchura en píxeles, tal como está guardada (0 si se desconoce).
	 */
	public int getWidth() {
		return m_width;
	}

	/**
	 * @return Altura en píxeles, tal como está guardada (0 si se desconoce).
	 */
	public int getHeight() {
		return m_height;
	}

	/**
	 * @return El perfil ICC incrustado, o null si no tiene.
	 */
	public ICC_Profile getIccProfile() {
		return m_iccProfile;
	}

	/**
	 * @return false si la imagen es CMYK o YCCK, true en cualquier otro caso.
	 */
	public boolean isRGB() {
		return m_rgb;
	}

	/**
	 * @return true si la imagen tiene canal alfa o color transparente.
	 */
	public boolean isTransparent() {
		return m_transparent;
	}

	public ImageType getImageType() {
		return m_imageType;
	}

	/**
	 * @return Orientación EXIF; NORMAL si no tiene.
	 */
	public ImageOrientation getOrientation() {
		return m_orientation;
	}

	/**
	 * @return Giro en sentido horario (0, 90, 180 o 270) que pone la imagen derecha.
	 */
	public int getRotationDegreesCW() {
		switch (m_orientation) {
		case LEFT:
			return 90;
		case DOWN:
			return 180;
		case RIGHT:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * @return true si el fichero incluye una miniatura (EXIF).
	 */
	public boolean hasThumbnail() {
		return m_thumbnail != null;
	}

	/**
	 * @return La miniatura JPEG incluida en el fichero, o null si no tiene.
	 */
	public InputStream getThumbnailAsInputStream() {
		if (m_thumbnail == null) {
			return null;
		}
		return new ByteArrayInputStream(m_thumbnail);
	}

	/**
	 * Tells the format from the first bytes of the file, whatever its extension.
	 */
	private static ImageType detectType(File file) {
		if (file == null || !file.isFile()) {
			return ImageType.OTHER;
		}
		byte[] head = new byte[8];
		int n = 0;
		try (InputStream is = new FileInputStream(file)) {
			int read;
			while (n < head.length && (read = is.read(head, n, head.length - n)) > 0) {
				n += read;
			}
		} catch (Exception e) {
			return ImageType.OTHER;
		}
		if (n >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
			return ImageType.JPEG;
		}
		if (n == 8 && (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G'
				&& head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A && head[7] == 0x0A) {
			return ImageType.PNG;
		}
		return ImageType.OTHER;
	}

}
