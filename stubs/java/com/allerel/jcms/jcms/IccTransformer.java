// Stand-in replacement for the maker's colour-management library, written for this build on
// java.awt.color.
package com.allerel.jcms.jcms;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Convierte imágenes de su perfil ICC a un perfil de destino, with java.awt.color's colour
 * management (ColorConvertOp). That module chooses the rendering intent itself and has no black
 * point compensation switch, so the intent and flag given to the constructor are accepted and not
 * used.
 */
public class IccTransformer {

	private static final byte[] ICC_ID = "ICC_PROFILE\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] ADOBE_ID = "Adobe".getBytes(StandardCharsets.ISO_8859_1);

	private ICC_Profile m_destination;
	private boolean m_destinationIsSRGB;

	/**
	 * @param destination Perfil al que se convierten las imágenes.
	 * @param intent Intención de conversión (not used, see the class comment).
	 * @param blackPointCompensation Compensación de punto negro (not used, see the class comment).
	 * @throws JCMSException si el perfil de destino es nulo.
	 */
	public IccTransformer(ICC_Profile destination, int intent, boolean blackPointCompensation) throws JCMSException {
		if (destination == null) {
			throw new JCMSException("Perfil de destino nulo");
		}
		m_destination = destination;
		m_destinationIsSRGB = isStandardSRGB(destination);
	}

	/**
	 * Convierte una imagen cuyos valores están en el perfil indicado. Alpha is kept. With an sRGB
	 * destination the result is TYPE_INT_RGB or TYPE_INT_ARGB; otherwise it carries the
	 * destination profile.
	 * @param image Imagen origen; its stored values are taken as they are.
	 * @param source Perfil de los valores de la imagen; null means sRGB.
	 * @return Una imagen nueva con los valores en el perfil de destino.
	 */
	public BufferedImage transform(BufferedImage image, ICC_Profile source) throws JCMSException {
		checkNotDisposed();
		if (image == null) {
			throw new JCMSException("Imagen nula");
		}
		ICC_Profile src = source != null ? source : ICC_Profile.getInstance(ColorSpace.CS_sRGB);
		int srcComponents = src.getNumComponents();
		int w = image.getWidth();
		int h = image.getHeight();
		ColorModel cm = image.getColorModel();
		boolean hasAlpha = cm.hasAlpha();

		WritableRaster colour = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, srcComponents, null);
		byte[] alpha = hasAlpha ? new byte[w * h] : null;

		if (cm instanceof IndexColorModel || cm.isAlphaPremultiplied() || cm.getNumColorComponents() != srcComponents) {
			// Packed ARGB values, which are the stored values for palette and sRGB images.
			if (srcComponents != 3) {
				throw new JCMSException("El perfil de origen no corresponde a la imagen");
			}
			int[] row = new int[w];
			int[] pixel = new int[3];
			for (int y = 0; y < h; y++) {
				image.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int argb = row[x];
					pixel[0] = (argb >> 16) & 0xFF;
					pixel[1] = (argb >> 8) & 0xFF;
					pixel[2] = argb & 0xFF;
					colour.setPixel(x, y, pixel);
					if (alpha != null) {
						alpha[y * w + x] = (byte) (argb >>> 24);
					}
				}
			}
		} else {
			// Stored samples of each band, brought to 8 bits.
			Raster raster = image.getRaster();
			int[] samples = new int[w];
			for (int band = 0; band < srcComponents; band++) {
				int max = (1 << cm.getComponentSize(band)) - 1;
				for (int y = 0; y < h; y++) {
					raster.getSamples(0, y, w, 1, band, samples);
					for (int x = 0; x < w; x++) {
						colour.setSample(x, y, band, to8Bits(samples[x], max));
					}
				}
			}
			if (alpha != null) {
				int band = cm.getNumColorComponents();
				int max = (1 << cm.getComponentSize(band)) - 1;
				for (int y = 0; y < h; y++) {
					raster.getSamples(0, y, w, 1, band, samples);
					for (int x = 0; x < w; x++) {
						alpha[y * w + x] = (byte) to8Bits(samples[x], max);
					}
				}
			}
		}

		return convert(colour, alpha, src);
	}

	/**
	 * Convierte un fichero de imagen (JPEG, PNG u otro que lea javax.imageio) al perfil de destino,
	 * using the profile embedded in the file (sRGB when it has none). CMYK and YCCK JPEG files
	 * without a profile are converted with the plain CMYK formulas. A file that needs no conversion
	 * is copied as it is.
	 * @param input Fichero origen.
	 * @param output Fichero destino; it may be the same as the input. The format follows its
	 *   extension (jpg, jpeg, png), or else the input's format.
	 */
	public void transform(File input, File output) throws JCMSException {
		checkNotDisposed();
		if (input == null || !input.isFile()) {
			throw new JCMSException("No existe el fichero " + input);
		}
		if (output == null) {
			throw new JCMSException("Fichero destino nulo");
		}
		try {
			FileInfo info = readFileInfo(input);
			BufferedImage result;

			if (info.jpeg && info.components == 4) {
				WritableRaster cmyk = readCmykRaster(input, info.adobeTransform);
				if (info.profile != null && info.profile.getColorSpaceType() == ColorSpace.TYPE_CMYK) {
					result = convert(cmyk, null, info.profile);
				} else {
					BufferedImage rgb = cmykToSRGB(cmyk);
					result = m_destinationIsSRGB ? rgb : transform(rgb, null);
				}
			} else {
				BufferedImage image = readImage(input, info.profile);
				if (image == null) {
					throw new JCMSException("Formato de imagen no soportado: " + input.getAbsolutePath());
				}
				ColorSpace cs = image.getColorModel().getColorSpace();
				ICC_Profile source;
				if (cs instanceof ICC_ColorSpace && !cs.isCS_sRGB()) {
					// The image holds the file's values in the file's profile (or a grey one).
					source = ((ICC_ColorSpace) cs).getProfile();
				} else {
					source = info.profile;
				}
				if (source == null) {
					source = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
				}
				if (isSameProfile(source)) {
					if (!input.getAbsoluteFile().equals(output.getAbsoluteFile())) {
						Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					return;
				}
				result = transform(image, source);
			}

			String format = getFormat(output, info.jpeg ? "jpeg" : (info.png ? "png" : null));
			write(result, output, format);

		} catch (JCMSException e) {
			throw e;
		} catch (Exception e) {
			throw new JCMSException("No se puede transformar " + input.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Libera el transformador. It may be called more than once; transforms fail afterwards.
	 */
	public void dispose() {
		m_destination = null;
	}

	private void checkNotDisposed() throws JCMSException {
		if (m_destination == null) {
			throw new JCMSException("El transformador ya se ha liberado");
		}
	}

	/**
	 * Converts 8-bit values of the source profile and builds the result image.
	 */
	private BufferedImage convert(WritableRaster colour, byte[] alpha, ICC_Profile source) throws JCMSException {
		int w = colour.getWidth();
		int h = colour.getHeight();
		int dstComponents = m_destination.getNumComponents();
		WritableRaster converted = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, dstComponents, null);
		try {
			ColorConvertOp op = new ColorConvertOp(new ICC_Profile[] { source, m_destination }, null);
			op.filter(colour, converted);
		} catch (RuntimeException e) {
			throw new JCMSException("Error en la conversión de color: " + e.getMessage(), e);
		}
		byte[] data = ((DataBufferByte) converted.getDataBuffer()).getData();

		if (m_destinationIsSRGB) {
			BufferedImage result = new BufferedImage(w, h, alpha != null ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = (y * w + x) * 3;
					int a = alpha != null ? (alpha[y * w + x] & 0xFF) : 0xFF;
					row[x] = (a << 24) | ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
				}
				result.setRGB(0, y, w, 1, row, 0, w);
			}
			return result;
		}

		ComponentColorModel cm = new ComponentColorModel(new ICC_ColorSpace(m_destination), alpha != null, false,
				alpha != null ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
		int[] pixel = new int[dstComponents + (alpha != null ? 1 : 0)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = (y * w + x) * dstComponents;
				for (int c = 0; c < dstComponents; c++) {
					pixel[c] = data[i + c] & 0xFF;
				}
				if (alpha != null) {
					pixel[dstComponents] = alpha[y * w + x] & 0xFF;
				}
				raster.setPixel(x, y, pixel);
			}
		}
		return new BufferedImage(cm, raster, false, null);
	}

	/**
	 * Reads an image with its stored values. The JPEG decoder converts a file with an embedded
	 * profile to sRGB by default, so the image type that carries the embedded profile is asked
	 * for instead.
	 */
	private static BufferedImage readImage(File input, ICC_Profile embedded) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(input)) {
			if (iis == null) {
				return null;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				ImageReadParam param = reader.getDefaultReadParam();
				if (embedded != null) {
					for (Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0); types.hasNext();) {
						ImageTypeSpecifier type = types.next();
						ColorSpace cs = type.getColorModel().getColorSpace();
						if (cs instanceof ICC_ColorSpace && !cs.isCS_sRGB()
								&& Arrays.equals(((ICC_ColorSpace) cs).getProfile().getData(), embedded.getData())) {
							param.setDestinationType(type);
							break;
						}
					}
				}
				return reader.read(0, param);
			} finally {
				reader.dispose();
			}
		}
	}

	/**
	 * Reads the stored values of a four-component JPEG as CMYK: YCCK is turned into CMYK, and the
	 * inverted values that Adobe files hold are turned back.
	 */
	private static WritableRaster readCmykRaster(File input, int adobeTransform) throws IOException, JCMSException {
		Raster raw;
		try (ImageInputStream iis = ImageIO.createImageInputStream(input)) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
			if (iis == null || !readers.hasNext()) {
				throw new JCMSException("No hay lector JPEG disponible");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				raw = reader.readRaster(0, null);
			} finally {
				reader.dispose();
			}
		}
		if (raw.getNumBands() != 4) {
			throw new JCMSException("El JPEG no tiene cuatro componentes: " + input.getAbsolutePath());
		}
		int w = raw.getWidth();
		int h = raw.getHeight();
		WritableRaster cmyk = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 4, null);
		int[] p = new int[4];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raw.getPixel(raw.getMinX() + x, raw.getMinY() + y, p);
				if (adobeTransform == 2) {
					// YCCK: Y, Cb, Cr give the inverted C, M, Y (JFIF formulas); K is kept.
					double yy = p[0];
					double cb = p[1] - 128;
					double cr = p[2] - 128;
					p[0] = clamp(255 - (yy + 1.402 * cr));
					p[1] = clamp(255 - (yy - 0.344136 * cb - 0.714136 * cr));
					p[2] = clamp(255 - (yy + 1.772 * cb));
				}
				if (adobeTransform >= 0) {
					for (int c = 0; c < 4; c++) {
						p[c] = 255 - p[c];
					}
				}
				cmyk.setPixel(x, y, p);
			}
		}
		return cmyk;
	}

	/**
	 * Plain CMYK to sRGB formulas, for files that carry no CMYK profile.
	 */
	private static BufferedImage cmykToSRGB(WritableRaster cmyk) {
		int w = cmyk.getWidth();
		int h = cmyk.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] p = new int[4];
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				cmyk.getPixel(x, y, p);
				int k = 255 - p[3];
				int r = (255 - p[0]) * k / 255;
				int g = (255 - p[1]) * k / 255;
				int b = (255 - p[2]) * k / 255;
				row[x] = (r << 16) | (g << 8) | b;
			}
			rgb.setRGB(0, y, w, 1, row, 0, w);
		}
		return rgb;
	}

	private static void write(BufferedImage image, File output, String format) throws IOException, JCMSException {
		boolean jpeg = format.equals("jpeg");
		if (jpeg && image.getColorModel().hasAlpha()) {
			// JPEG has no alpha.
			BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			opaque.getGraphics().drawImage(image, 0, 0, null);
			image = opaque;
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) {
			throw new JCMSException("Formato de salida no soportado: " + format);
		}
		ImageWriter writer = writers.next();
		Path target = output.getAbsoluteFile().toPath();
		Path tmp = Files.createTempFile(target.getParent(), "icc", ".tmp");
		try {
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(tmp.toFile())) {
				writer.setOutput(ios);
				ImageWriteParam param = writer.getDefaultWriteParam();
				if (jpeg) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(1f);
				}
				writer.write(null, new IIOImage(image, null, null), param);
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			writer.dispose();
			Files.deleteIfExists(tmp);
		}
	}

	private static String getFormat(File output, String inputFormat) throws JCMSException {
		String name = output.getName().toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "jpeg";
		}
		if (name.endsWith(".png")) {
			return "png";
		}
		if (inputFormat == null) {
			throw new JCMSException("Formato de salida desconocido: " + output.getName());
		}
		return inputFormat;
	}

	private boolean isSameProfile(ICC_Profile profile) {
		if (m_destinationIsSRGB && isStandardSRGB(profile)) {
			return true;
		}
		return profile == m_destination || Arrays.equals(profile.getData(), m_destination.getData());
	}

	private static boolean isStandardSRGB(ICC_Profile profile) {
		ICC_Profile sRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
		return profile == sRGB || Arrays.equals(profile.getData(), sRGB.getData());
	}

	private static int to8Bits(int value, int max) {
		if (max == 255) {
			return value;
		}
		return (int) Math.round(value * 255.0 / max);
	}

	private static int clamp(double value) {
		return value < 0 ? 0 : (value > 255 ? 255 : (int) Math.round(value));
	}

	/**
	 * What the header of a JPEG or PNG file tells about its colour.
	 */
	private static class FileInfo {
		boolean jpeg = false;
		boolean png = false;
		/** JPEG components (3 for YCbCr/RGB, 4 for CMYK/YCCK). */
		int components = 0;
		/** Transform flag of the Adobe APP14 segment, -1 without one. */
		int adobeTransform = -1;
		ICC_Profile profile = null;
	}

	/**
	 * Reads the embedded profile (JPEG APP2, PNG iCCP), the JPEG component count and the Adobe
	 * flag, stopping at the image data.
	 */
	private static FileInfo readFileInfo(File file) throws IOException {
		FileInfo info = new FileInfo();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int b0 = in.read();
			int b1 = in.read();
			if (b0 == 0xFF && b1 == 0xD8) {
				info.jpeg = true;
				readJpegInfo(in, info);
			} else if (b0 == 0x89 && b1 == 'P') {
				info.png = true;
				readPngInfo(in, info);
			}
		} catch (EOFException e) {
			// A short file: what was read is kept.
		}
		return info;
	}

	private static void readJpegInfo(DataInputStream in, FileInfo info) throws IOException {
		TreeMap<Integer, byte[]> chunks = new TreeMap<>();
		while (true) {
			int b = in.read();
			if (b != 0xFF) {
				break;
			}
			int marker = in.read();
			while (marker == 0xFF) {
				marker = in.read();
			}
			if (marker == -1 || marker == 0xD9 || marker == 0xDA) {
				break;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				continue;
			}
			int length = in.readUnsignedShort();
			if (length < 2) {
				break;
			}
			byte[] data = new byte[length - 2];
			in.readFully(data);
			if (marker == 0xE2 && startsWith(data, ICC_ID) && data.length > ICC_ID.length + 2) {
				chunks.put(data[ICC_ID.length] & 0xFF, Arrays.copyOfRange(data, ICC_ID.length + 2, data.length));
			} else if (marker == 0xEE && startsWith(data, ADOBE_ID) && data.length >= 12) {
				info.adobeTransform = data[11] & 0xFF;
			} else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC && data.length >= 6) {
				info.components = data[5] & 0xFF;
			}
		}
		if (!chunks.isEmpty()) {
			ByteArrayOutputStream profile = new ByteArrayOutputStream();
			for (byte[] chunk : chunks.values()) {
				profile.write(chunk);
			}
			info.profile = toProfile(profile.toByteArray());
		}
	}

	private static void readPngInfo(DataInputStream in, FileInfo info) throws IOException {
		// The rest of the signature.
		in.skipBytes(6);
		while (true) {
			int length = in.readInt();
			byte[] type = new byte[4];
			in.readFully(type);
			String name = new String(type, StandardCharsets.ISO_8859_1);
			if (name.equals("IDAT") || name.equals("IEND") || length < 0) {
				break;
			}
			if (name.equals("iCCP")) {
				byte[] data = new byte[length];
				in.readFully(data);
				int nul = 0;
				while (nul < data.length && data[nul] != 0) {
					nul++;
				}
				// Name, NUL, compression method, then the deflated profile.
				if (nul + 2 <= data.length) {
					info.profile = toProfile(inflate(Arrays.copyOfRange(data, nul + 2, data.length)));
				}
				in.skipBytes(4);
			} else {
				in.skipBytes(length + 4);
			}
		}
	}

	private static ICC_Profile toProfile(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return ICC_Profile.getInstance(data);
		} catch (IllegalArgumentException e) {
			System.err.println("[IccTransformer] Perfil ICC no válido: " + e.getMessage());
			return null;
		}
	}

	private static byte[] inflate(byte[] data) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return null;
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			inflater.end();
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

}
