package com.allerel.utils.imaging;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * Metadatos de un fichero PNG, leídos del árbol "javax_imageio_png_1.0" de javax.imageio: IHDR
 * (size and colour type), tRNS (transparent colour) and iCCP (colour profile).
 */
public class PNGMetadata extends ImageMetadata {

	private static final String FORMAT = "javax_imageio_png_1.0";

	public PNGMetadata() {
		m_imageType = ImageType.PNG;
	}

	/**
	 * Lee los metadatos de un fichero PNG.
	 * @return true si se ha podido leer, false si no.
	 */
	@Override
	public boolean load(File file) {
		ImageReader reader = null;
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				return false;
			}
			reader = getPngReader();
			if (reader == null) {
				return false;
			}
			reader.setInput(iis, true, false);
			m_width = reader.getWidth(0);
			m_height = reader.getHeight(0);

			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree(FORMAT);
			IIOMetadataNode ihdr = getChild(root, "IHDR");
			if (ihdr != null) {
				String colorType = ihdr.getAttribute("colorType");
				m_transparent = colorType.equals("RGBAlpha") || colorType.equals("GrayAlpha");
			}
			if (getChild(root, "tRNS") != null) {
				m_transparent = true;
			}
			IIOMetadataNode iccp = getChild(root, "iCCP");
			if (iccp != null && iccp.getUserObject() instanceof byte[]) {
				try {
					m_iccProfile = ICC_Profile.getInstance(inflate((byte[]) iccp.getUserObject()));
				} catch (IllegalArgumentException | DataFormatException e) {
					System.err.println("[PNGMetadata.load] Perfil ICC no válido en " + file.getAbsolutePath());
					m_iccProfile = null;
				}
			}
			return true;

		} catch (Exception e) {
			System.err.println("[PNGMetadata.load] " + file.getAbsolutePath() + ": " + e);
			return false;
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}
	}

	/**
	 * Incrusta en un fichero PNG un perfil ICC (chunk iCCP) y la resolución (chunk pHYs). The image
	 * is read and written again, which is lossless for PNG; its other chunks are kept, except sRGB
	 * when a profile is embedded.
	 * @param path Ruta del fichero PNG, que se sobrescribe.
	 * @param profile Perfil ICC a incrustar, o null para no cambiarlo.
	 * @param dpi Resolución en puntos por pulgada; 0 o menos para no cambiarla.
	 * @return true si se ha podido escribir, false si no.
	 */
	public static boolean embedMetadata(String path, ICC_Profile profile, double dpi) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		IIOImage image;
		ImageReader reader = getPngReader();
		if (reader == null) {
			return false;
		}
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				return false;
			}
			reader.setInput(iis, true, false);
			image = reader.readAll(0, null);
		} catch (Exception e) {
			System.err.println("[PNGMetadata.embedMetadata] No se puede leer " + path + ": " + e);
			return false;
		} finally {
			reader.dispose();
		}

		Path tmp = null;
		ImageWriter writer = null;
		try {
			IIOMetadata metadata = image.getMetadata();
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);

			if (profile != null) {
				// iCCP and sRGB must not both be present.
				removeChildren(root, "iCCP");
				removeChildren(root, "sRGB");
				IIOMetadataNode iccp = new IIOMetadataNode("iCCP");
				iccp.setAttribute("profileName", "ICC profile");
				iccp.setAttribute("compressionMethod", "deflate");
				iccp.setUserObject(deflate(profile.getData()));
				root.appendChild(iccp);
			}
			if (dpi > 0) {
				removeChildren(root, "pHYs");
				// PNG stores pixels per metre: 254 dpi gives 10000.
				String pixelsPerMeter = Long.toString(Math.round(dpi / 0.0254));
				IIOMetadataNode phys = new IIOMetadataNode("pHYs");
				phys.setAttribute("pixelsPerUnitXAxis", pixelsPerMeter);
				phys.setAttribute("pixelsPerUnitYAxis", pixelsPerMeter);
				phys.setAttribute("unitSpecifier", "meter");
				root.appendChild(phys);
			}
			metadata.setFromTree(FORMAT, root);

			Path target = file.toPath();
			tmp = Files.createTempFile(target.toAbsolutePath().getParent(), "png", ".tmp");
			writer = ImageIO.getImageWritersByFormatName("png").next();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(tmp.toFile())) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image.getRenderedImage(), null, metadata), null);
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			tmp = null;
			return true;

		} catch (Exception e) {
			System.err.println("[PNGMetadata.embedMetadata] No se puede escribir " + path + ": " + e);
			return false;
		} finally {
			if (writer != null) {
				writer.dispose();
			}
			if (tmp != null) {
				try {
					Files.deleteIfExists(tmp);
				} catch (IOException e) {
				}
			}
		}
	}

	private static ImageReader getPngReader() {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
		return readers.hasNext() ? readers.next() : null;
	}

	private static IIOMetadataNode getChild(IIOMetadataNode root, String name) {
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				return (IIOMetadataNode) node;
			}
		}
		return null;
	}

	private static void removeChildren(IIOMetadataNode root, String name) {
		Node node = root.getFirstChild();
		while (node != null) {
			Node next = node.getNextSibling();
			if (node.getNodeName().equals(name)) {
				root.removeChild(node);
			}
			node = next;
		}
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
			byte[] buffer = new byte[8192];
			while (!deflater.finished()) {
				int n = deflater.deflate(buffer);
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	private static byte[] inflate(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Datos comprimidos incompletos");
				}
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}

}
