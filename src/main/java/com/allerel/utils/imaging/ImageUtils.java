package com.allerel.utils.imaging;

import com.allerel.jcms.jcms.IccProfile;
import com.allerel.jcms.jcms.IccTransformer;
import com.allerel.utils.utils.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DirectColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.NodeList;

/**
 * Colección de metodos de utilidad para imágenes.
 *
 */
public class ImageUtils extends Component {

	/**
	 * The three directions are distinct single bits (0x20000, 0x4000 and 0x400). The 128 used as
	 * the default in getRotationDirection matches none of them.
	 */
	public static final int RIGHT = 0x0002 << 16;
	public static final int LEFT = 0x0001 << 14;
	public static final int DOWN = 0x0001 << 10;

	private static final long serialVersionUID = 626786465002941509L;

	/**
	 * Obtiene la imagen AWT del path especificado mediante el Toolkit de AWT.
	 * @param path
	 * @return {@link java.awt.Image} o <code>null</code> en caso de error.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Toolkit.getDefaultToolkit().createImage(path);

			// An ImageUtils instance serves as the Component that MediaTracker requires.
			// waitForAll blocks until the image has finished loading or has failed.
			MediaTracker m_mediaTracker = new MediaTracker(new ImageUtils());
			m_mediaTracker.addImage(img, 0);
			m_mediaTracker.waitForAll();

			int w = img.getWidth(null);
			int h = img.getHeight(null);

			// The Toolkit returns an Image even for a missing or unreadable file. Sizes of -1
			// after waiting are the sign that loading failed.
			if (w == -1 || h == -1) {
				img = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			img = null;
		}

		return img;
	}

	/**
	 * Carga una imagen como una instancia de <code>BufferedImage</code>.
	 * @param path La ruta del fichero.
	 * @return La imagen cargada como <code>BufferedImage</code>.
	 */
	public static BufferedImage loadBufferedImage(String path) {
		File imageFile = new File(path);
		File tempFile = null;
		try {
			// Crear un archivo temporal que contendrá la imagen convertida a RGB (en caso de que la imagen origen sea CMYK)
			tempFile = File.createTempFile("image", "." + FileUtils.getExtension(path));

			ImageMetadata metadatas = ImageMetadata.getInstance(path);
			if (metadatas.isRGB()) {
				imageFile = new File(path);
			} else {
				// Convertir a RGB y guardar en el fichero temporal
				if (!convertToRGB(imageFile, tempFile)) {
					tempFile.delete();
					return null;
				}
				imageFile = tempFile;
			}

			Image tmpImage = loadImage(imageFile.getAbsolutePath());
			if (tmpImage == null) {
				tempFile.delete();
				return null;
			}

			// Eliminar el archivo temporal
			tempFile.delete();

			// Without transparency, the target type has no alpha channel, and drawing into it
			// drops any alpha.
			int imageType = metadatas.isTransparent() ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;

			int width = metadatas.getWidth();
			int height = metadatas.getHeight();
			// A width or height of 0 from the metadata is treated as unknown, and the size of the
			// loaded image is used instead.
			if (width == 0 || height == 0) {
				width = tmpImage.getWidth(null);
				height = tmpImage.getHeight(null);
			}

			BufferedImage bufferedImage = new BufferedImage(width, height, imageType);
			Graphics2D g2d = bufferedImage.createGraphics();
			g2d.drawImage(tmpImage, 0, 0, null);
			g2d.dispose();
			return bufferedImage;

		} catch (Throwable t) {
			System.err.println("Error cargando imagen " + path + ": " + t.getMessage());
			if (tempFile != null) {
				tempFile.delete();
			}
			return null;
		}
	}

	/**
	 * Convert a java.awt.image.BufferedImage to a SWT ImageData.
	 *
	 * @param bufferedImage
	 * @return ImageData of this image
	 */
	public static ImageData convertToSWT(BufferedImage bufferedImage) {
		try {

			if (bufferedImage.getColorModel() instanceof DirectColorModel) {
				DirectColorModel colorModel = (DirectColorModel) bufferedImage.getColorModel();
				PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
				ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);

				for (int y = 0; y < data.height; y++) {
					for (int x = 0; x < data.width; x++) {
						int rgb = bufferedImage.getRGB(x, y);
						// The pixel value is repacked through the palette masks built from the
						// same colour model. Alpha is copied only when the model carries it.
						int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
						data.setPixel(x, y, pixel);
						if (colorModel.hasAlpha()) {
							data.setAlpha(x, y, (rgb >> 24) & 0xFF);
						}
					}
				}
				return data;
			} else if (bufferedImage.getColorModel() instanceof IndexColorModel) {
				IndexColorModel colorModel = (IndexColorModel) bufferedImage.getColorModel();
				int size = colorModel.getMapSize();

				byte reds[] = new byte[size];
				byte greens[] = new byte[size];
				byte blues[] = new byte[size];
				colorModel.getReds(reds);
				colorModel.getGreens(greens);
				colorModel.getBlues(blues);
				RGB rgbs[] = new RGB[size];

				for (int i = 0; i < rgbs.length; i++) {
					rgbs[i] = new RGB(reds[i] & 0xFF, greens[i] & 0xFF, blues[i] & 0xFF);
				}

				PaletteData palette = new PaletteData(rgbs);
				ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
				// IndexColorModel reports -1 when no entry is transparent, and SWT also uses -1 to
				// mean no transparent pixel.
				data.transparentPixel = colorModel.getTransparentPixel();
				WritableRaster raster = bufferedImage.getRaster();
				int pixelArray[] = new int[1];
				for (int y = 0; y < data.height; y++) {
					for (int x = 0; x < data.width; x++) {
						raster.getPixel(x, y, pixelArray);
						data.setPixel(x, y, pixelArray[0]);
					}
				}
				return data;
			} else if (bufferedImage.getColorModel() instanceof ComponentColorModel) {
				ComponentColorModel colorModel = (ComponentColorModel) bufferedImage.getColorModel();

				// TODO: Handle more componentColorModels. For now we're
				// assuming 3 bands, 1 byte each

				int pixels[] = new int[colorModel.getPixelSize()];
				// These masks place red in the low byte of the SWT pixel value.
				PaletteData palette = new PaletteData(0x0000FF, 0x00FF00, 0xFF0000);
				ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), Math.max(24, pixels.length), palette);
				data.transparentPixel = -1;
				WritableRaster raster = bufferedImage.getRaster();
				for (int y = 0; y < data.height; y++) {
					for (int x = 0; x < data.width; x++) {
						// Get the pixels for x,y
						raster.getPixel(x, y, pixels);
						// Set the imageData pixels using the palette
						int pixel = colorModel.getNumColorComponents() == 1 ? palette.getPixel(new RGB(pixels[0], pixels[0], pixels[0])) : palette.getPixel(new RGB(pixels[0], pixels[1], pixels[2]));
						data.setPixel(x, y, pixel);
					}
				}
				return data;
			} else {
				// This color model is not implemented.
				System.err.println("Color Model unknown: " + bufferedImage.getColorModel().toString());
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		// A colour model that is not handled ends here, and the method returns null.
		return null;
	}

	/**
	 * Convert a SWT ImageData to java.awt.image.BufferedImage.
	 *
	 * @param imageData SWT ImageData
	 * @return The image data as a BufferedImage
	 */
	public static BufferedImage convertToAWT(ImageData imageData) {
		try {
			ColorModel colorModel = null;
			BufferedImage bufferedImage = null;
			WritableRaster raster = null;
			PaletteData palette = imageData.palette;

			if (palette.isDirect) {
				colorModel = new DirectColorModel(imageData.depth, palette.redMask, palette.greenMask, palette.blueMask);
				bufferedImage = new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(imageData.width, imageData.height), false, null);

				for (int y = 0; y < imageData.height; y++) {
					for (int x = 0; x < imageData.width; x++) {
						int pixel = imageData.getPixel(x, y);
						RGB rgb = palette.getRGB(pixel);
						bufferedImage.setRGB(x, y, rgb.red << 16 | rgb.green << 8 | rgb.blue);
					}
				}
			} else {
				RGB[] rgbs = palette.getRGBs();
				byte[] red = new byte[rgbs.length];
				byte[] green = new byte[rgbs.length];
				byte[] blue = new byte[rgbs.length];
				for (int i = 0; i < rgbs.length; i++) {
					RGB rgb = rgbs[i];
					red[i] = (byte) rgb.red;
					green[i] = (byte) rgb.green;
					blue[i] = (byte) rgb.blue;
				}
				// The SWT transparent index is carried over into the AWT index model.
				if (imageData.transparentPixel != -1) {
					colorModel = new IndexColorModel(imageData.depth, rgbs.length, red, green, blue, imageData.transparentPixel);
				} else {
					colorModel = new IndexColorModel(imageData.depth, rgbs.length, red, green, blue);
				}
				bufferedImage = new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(imageData.width, imageData.height), false, null);
				raster = bufferedImage.getRaster();
				int[] pixelArray = new int[1];
				for (int y = 0; y < imageData.height; y++) {
					for (int x = 0; x < imageData.width; x++) {
						int pixel = imageData.getPixel(x, y);
						pixelArray[0] = pixel;
						raster.setPixel(x, y, pixelArray);
					}
				}
			}

			// The result is always redrawn as TYPE_3BYTE_BGR. Alpha and transparent indices are
			// lost, and transparent pixels keep the zero (black) value of the new image.
			BufferedImage image = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g2d = image.createGraphics();
			g2d.drawImage(bufferedImage, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
			g2d.dispose();

			return image;

		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Renderiza la página de un fichero PDF para convertirla en imagen.
	 * @param pdf Fichero PDF.
	 * @param pageIndex Número de página.
	 * @param dpi DPIs de la imagen final.
	 * @return La imagen de la página.
	 */
	public static BufferedImage renderPdf(File pdf, int pageIndex, float dpi) {
		BufferedImage result = null;
		PDDocument pdDocument = null;
		try {
			pdDocument = PDDocument.load(pdf);
			PDFRenderer pdfRenderer = new PDFRenderer(pdDocument);
			// In PDFBox the page index is zero-based. On any failure the method returns null, and
			// the document is closed in the finally block in every case.
			result = pdfRenderer.renderImageWithDPI(pageIndex, dpi);

		} catch (IOException e) {
			System.err.println("[ImageUtils] Error al leer PDF para renderizar (" + pdf.getAbsolutePath() + ")");
			e.printStackTrace();

		} catch (Throwable t) {
			System.err.println("[ImageUtils] No se ha podido renderizar el pdf (" + pdf.getAbsolutePath() + ")");
			t.printStackTrace();

		} finally {

			if (pdDocument != null) {
				try {
					pdDocument.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Copy a SWT rectangle to a AWT rectangle
	 *
	 * @param swtRectangle A SWT rectangle
	 * @return AWT Rectangle
	 */
	public static java.awt.Rectangle toAwtRectangle(org.eclipse.swt.graphics.Rectangle swtRectangle) {
		return new java.awt.Rectangle(swtRectangle.x, swtRectangle.y, swtRectangle.width, swtRectangle.height);
	}

	/**
	 * Copy an AWT rectangle to a SWT rectangle
	 *
	 * @param awtRectangle An AWT rectangle
	 * @return SWT Rectangle
	 */
	public static org.eclipse.swt.graphics.Rectangle toSwtRectangle(java.awt.Rectangle awtRectangle) {
		return new org.eclipse.swt.graphics.Rectangle(awtRectangle.x, awtRectangle.y, awtRectangle.width, awtRectangle.height);
	}

	/**
	 * Convertir una imagen CMYK a RGB.
	 * @param inputImage
	 * @param outputImage
	 * @return <code>true</code> en caso de poder convertir, <code>false</code> en caso contrario.
	 */
	public static boolean convertToRGB(File inputImage, File outputImage) {

		IccProfile srcProfile = null;
		IccTransformer transformer = null;

		try {

			srcProfile = new IccProfile(2);
			transformer = new IccTransformer(srcProfile.getICC_Profile(), 1, true);
			transformer.transform(inputImage, outputImage);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both native-backed objects are disposed even when the transform throws.
			if (srcProfile != null) {
				srcProfile.dispose();
			}
			if (transformer != null) {
				transformer.dispose();
			}
		}
	}

	/**
	 * Guarda una imagen en formato JPEG con compresión de calidad máxima.
	 * @param bufferedImage La imagen.
	 * @param destinationPath La ruta del fichero donde se guardará la imagen.
	 * @return <code>true</code> si ha podido guardar, <code>false</code> en caso contrario.
	 */
	public static boolean saveJpegFullQuality(BufferedImage bufferedImage, String destinationPath) {
		// Quality 1 means the least compression, and the image is written at 254 DPI.
		return saveJpeg(bufferedImage, destinationPath, 1F, 254);
	}

	/**
	 * Guarda una imagen en formato JPEG guardando el valor de DPI en los metadatos.
	 * @param bufferedImage La imagen.
	 * @param destinationPath La ruta del fichero donde se guardará la imagen.
	 * @param compressionRate Compresi\u00f3n del JPEG.\n{@link Float}, en un rango de 0 a 1:
	 *   0 "mejor compresi\u00f3n", 1 "m\u00ednima compresi\u00f3n / m\u00e1ximo tama\u00f1o de imagen".
	 * @param density DPIs.
	 * @return <code>true</code> si ha podido guardar, <code>false</code> en caso contrario.
	 */
	public static boolean saveJpeg(BufferedImage bufferedImage, String destinationPath, float compressionRate, int density) {
		return saveJpeg(bufferedImage, destinationPath, compressionRate, density, null);
	}

	/**
	 * Guarda una imagen en formato JPEG guardando el valor de DPI en los metadatos y añadiendo perfil de color ICC.
	 * @param bufferedImage La imagen.
	 * @param destinationPath La ruta del fichero donde se guardará la imagen.
	 * @param compressionRate Compresi\u00f3n.\n{@link Float}, en un rango de 0 a 1:
	 *   0 "mejor compresi\u00f3n", 1 "m\u00ednima compresi\u00f3n / m\u00e1ximo tama\u00f1o de imagen".
	 * @param density DPIs.
	 * @return <code>true</code> si ha podido guardar, <code>false</code> en caso contrario.
	 */
	public static boolean saveJpeg(BufferedImage bufferedImage, String destinationPath, float compressionRate, int density, ICC_Profile colorProfile) {
		return saveJpeg(bufferedImage, destinationPath, compressionRate, density, colorProfile, null);
	}

	/**
	 * Guarda una imagen en formato JPEG guardando el valor de DPI en los metadatos y añadiendo perfil de color ICC.
	 * @param bufferedImage La imagen.
	 * @param destinationPath La ruta del fichero donde se guardará la imagen.
	 * @param compressionRate Compresión.\n{@link Float}, en un rango de 0 a 1:
	 *   0 "mejor compresión", 1 "mínima compresión / máximo tamaño de imagen".
	 * @param density DPIs.
	 * @return <code>true</code> si ha podido guardar, <code>false</code> en caso contrario.
	 */
	public static boolean saveJpeg(BufferedImage bufferedImage, String destinationPath, float compressionRate, int density, ICC_Profile colorProfile, BufferedImage thumbnail) {
		ImageOutputStream ios = null;

		try {
			BufferedImage rgbBufferedimage = null;
			// Every type other than TYPE_3BYTE_BGR is redrawn, including opaque types such as
			// TYPE_INT_RGB. Any alpha is composited onto white.
			if (bufferedImage.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				// Para evitar problemas al guardar en jpeg imagenes con alpha las pasamos a RGB con fondo blanco
				rgbBufferedimage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g2d = rgbBufferedimage.createGraphics();
				g2d.setColor(new Color(255, 255, 255));
				g2d.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
				g2d.drawImage(bufferedImage, 0, 0, null);
				g2d.dispose();
			}
			bufferedImage = rgbBufferedimage == null ? bufferedImage : rgbBufferedimage;

			File outputFile = new File(destinationPath);
			// The file is deleted first, the same way ImageIO.write does it. The stream opened on
			// a File is not truncated, so bytes left over from a longer earlier file would
			// otherwise trail the new data.
			if (outputFile.exists()) {
				outputFile.delete();
			}

			// If no JPEG writer is registered, next() throws, and the catch returns false.
			ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("JPEG").next();
			ios = ImageIO.createImageOutputStream(outputFile);
			imageWriter.setOutput(ios);

			// Compresion de salida
			ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();
			// A rate outside 0 to 1 leaves the writer's default compression in place.
			if (compressionRate >= 0.0f && compressionRate <= 1.0f) {
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionQuality(compressionRate);
			}

			IIOMetadata iioMetadata = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(bufferedImage), writeParam);

			// Metadatos
			String metaFormatName = "javax_imageio_jpeg_image_1.0";
			IIOMetadataNode root = (IIOMetadataNode) iioMetadata.getAsTree(metaFormatName);
			NodeList list = root.getElementsByTagName("app0JFIF");
			if (list != null && list.getLength() > 0) {
				IIOMetadataNode jfif = (IIOMetadataNode) root.getElementsByTagName("app0JFIF").item(0);
				if (density > 0) {
					jfif.setAttribute("Xdensity", Integer.toString(density));
					jfif.setAttribute("Ydensity", Integer.toString(density));
					// In JFIF, resUnits 1 means the densities are in dots per inch. A density of 0
					// or less keeps the default JFIF values.
					jfif.setAttribute("resUnits", "1");
				}
				// The JFXX node with a JFIFthumbJPEG child asks the writer to store the thumbnail
				// as JPEG. The thumbnail image itself is passed through the IIOImage below.
				if (thumbnail != null) {
					IIOMetadataNode jfxx = new IIOMetadataNode("JFXX");
					IIOMetadataNode jfif_jfxx = new IIOMetadataNode("app0JFXX");
					jfif_jfxx.appendChild(new IIOMetadataNode("JFIFthumbJPEG"));
					jfxx.appendChild(jfif_jfxx);
					jfif.appendChild(jfxx);
				}
				// The tree is written back only when it was changed.
				if (density > 0 || thumbnail != null) {
					iioMetadata.setFromTree(metaFormatName, root);
				}
			}

			List<BufferedImage> thumbnails = null;
			if (thumbnail != null) {
				thumbnails = new ArrayList<BufferedImage>();
				thumbnails.add(thumbnail);
			}
			IIOImage iioImage = new IIOImage(bufferedImage, thumbnails, iioMetadata);
			imageWriter.write(null, iioImage, writeParam);
			imageWriter.dispose();
			ios.close();

			// The profile is embedded only after the stream is closed, because the embedding works
			// on the finished file by its path. If that step fails, the method returns false even
			// though the JPEG has already been written.
			if (colorProfile != null) {

				boolean embedSuccess = JPEGMetadata.embedIccProfile(colorProfile, destinationPath);
				if (!embedSuccess) {
					return false;
				}
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			// ios is still null if creating the writer failed. The resulting exception is
			// swallowed here.
			try {
				ios.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}

	/**
	 * Guarda una imagen PNG.
	 * @param bufferedImage
	 * @param destinationPath
	 * @return
	 */
	public static boolean savePng(BufferedImage bufferedImage, String destinationPath) {
		return savePng(bufferedImage, destinationPath, 0, null);
	}

	/**
	 * Guarda una imagen PNG.
	 * @param bufferedImage
	 * @param destinationPath
	 * @return
	 */
	public static boolean savePng(BufferedImage bufferedImage, String destinationPath, double dpi, ICC_Profile colorProfile) {
		ImageOutputStream ios = null;

		try {

			File outputFile = new File(destinationPath);
			if (outputFile.exists()) {
				outputFile.delete();
			}

			ImageWriter imageWriter = ImageIO.getImageWritersByFormatName("PNG").next();
			ios = ImageIO.createImageOutputStream(outputFile);
			imageWriter.setOutput(ios);

			ImageWriteParam writeParam = imageWriter.getDefaultWriteParam(); //Use default compression parameters.
			// Progressive mode is turned off. Compression keeps the writer's defaults.
			writeParam.setProgressiveMode(javax.imageio.ImageWriteParam.MODE_DISABLED);

			imageWriter.write(null, new IIOImage(bufferedImage, null, null), writeParam);
			imageWriter.dispose();
			ios.close();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				ios.close();
			} catch (Exception e1) {
			}
			return false;
		}

		// DPI and ICC profile are added to the written file in a second pass, and only when there
		// is something to add. The two-argument overload passes 0 and null, so it skips this pass.
		if (colorProfile != null || dpi > 0) {

			boolean embedSuccess = PNGMetadata.embedMetadata(destinationPath, colorProfile, dpi);
			if (!embedSuccess) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Crear una nueva imagen escalada para que se ajuste a las dimensiones especificadas y guardarla a fichero.\n
	 * La imagen estará comprimida con calidad 1.0 y se guardará en 254 DPI, asignando el perfil de origen.
	 * @param origin La imagen origen.
	 * @param destination La ruta donde se generará la copia escalada.
	 * @param maxWidth Anchura máxima.
	 * @param maxHeight Altura máxima.
	 * @return <code>true</code> si se ha podido escalar y guardar la imagen, <code>false</code> en caso contrario.
	 */
	public static boolean saveScaledImage(File origin, File destination, int maxWidth, int maxHeight) {
		boolean success = false;
		try {
			String originPath = origin.getAbsolutePath();
			String destinationPath = destination.getAbsolutePath();

			ImageMetadata metadatas = ImageMetadata.getInstance(origin);
			ICC_Profile profileOrigin = null;
			// The profile is kept only for RGB sources. loadBufferedImage converts any other
			// source to RGB, so the original non-RGB profile would no longer describe the pixels.
			if (metadatas.isRGB()) {
				profileOrigin = metadatas.getIccProfile();
			}

			// Escalar imagen original
			// La imagen original se carga en RGB
			BufferedImage originalImage = ImageUtils.loadBufferedImage(originPath);
			if (originalImage == null) {
				return false;
			}
			BufferedImage scaledImage = ImageUtils.scaleToFit(originalImage, maxWidth, maxHeight);
			if (scaledImage == null) {
				return false;
			}

			// Guardar imagen escalada
			switch (metadatas.getImageType()) {

			case JPEG: {
				success = ImageUtils.saveJpeg(scaledImage, destinationPath, 1f, 254, profileOrigin);
				break;
			}
			case PNG: {
				success = ImageUtils.savePng(scaledImage, destinationPath, 254F, profileOrigin);
				break;
			}
			default:
				System.err.println("Tipo de archivo no soportado para guardar imagen escalada: " + origin.getAbsolutePath() + "(" + metadatas.getImageType() + ")");
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return success;
	}

	/**
	 * Escalar una imagen para se ajuste a las dimensiones especificadas.
	 * <code>newWidth</code> y <code>newHeight</code> establecen la anchura y la altura máximas hasta la que se ajusta la imagen.
	 * Nunca aumentan respecto al tamaño original.
	 * @param originalImage la imagen original a ajustar.
	 * @param newWidth anchura máxima.
	 * @param newHeight altura máxima.
	 * @return
	 */
	public static BufferedImage scaleToFit(BufferedImage originalImage, int newWidth, int newHeight) {
		try {
			int w = newWidth;
			int h = newHeight;
			double ops = 1.0;
			// The image is never enlarged. When it already fits, the same instance is returned,
			// not a copy.
			if (originalImage.getWidth() <= newWidth && originalImage.getHeight() <= newHeight) {
				// El tamaño establecido es mayor que el del original, se devuelve el original
				return originalImage;
			} else {
				// The axis whose ratio is the tighter fit keeps its maximum, and the other axis
				// follows the aspect ratio, with the result truncated. For example, 4000x3000 into
				// 800x800 gives a ratio of 1.33 against 1.0, so the height becomes 800 * 0.75 =
				// 600.
				if (((double) originalImage.getWidth() / (double) originalImage.getHeight()) >= ((double) newWidth / (double) newHeight)) {
					h = (int) (w * ((double) originalImage.getHeight() / (double) originalImage.getWidth()));
				} else {
					w = (int) (h * ((double) originalImage.getWidth() / (double) originalImage.getHeight()));
				}
			}
			BufferedImage resizedImage = getScaledInstance(originalImage, w, h);
			if (resizedImage == null) {
				return null;
			}
			return resizedImage;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Rotar una imagen a disco.
	 * @param file El fichero con la imagen.
	 * @param degrees Numero de grados, posititivos o negativos, de rotacion.
	 */
	public static boolean rotate(File file, int degrees) {
		// Zero degrees returns true without touching the file. Any other angle overwrites the
		// original file in its own format.
		if (degrees == 0) {
			return true;
		}
		if (file == null || !file.exists()) {
			return false;
		}
		// Obtenemos los metadatos
		ImageMetadata metadatos = ImageMetadata.getInstance(file);
		ICC_Profile sourceProfile = metadatos.getIccProfile();
		// A profile is reused only for RGB sources, because the loaded pixels are always RGB.
		if (!metadatos.isRGB()) {
			sourceProfile = null;
		}

		boolean success = false;
		try {
			// Cargamos la imagen en un bufferedImage (jpeg, png, gif, bmp)
			BufferedImage originalImage = ImageUtils.loadBufferedImage(file.getAbsolutePath());
			if (originalImage == null) {
				return false;
			}
			// Rotamos la imagen
			BufferedImage rotatedImage = rotate(originalImage, (float) degrees);
			if (rotatedImage == null) {
				return false;
			}
			// Guardamos la imagen en el fichero original
			switch (metadatos.getImageType()) {
			case JPEG: {
				success = saveJpeg(rotatedImage, file.getAbsolutePath(), 1f, 254, sourceProfile);
				break;
			}

			case PNG:
				success = savePng(rotatedImage, file.getAbsolutePath(), 254F, sourceProfile);
				break;
			default:
				System.err.println("Formato de imagen no soportado para rotación de archivo: " + metadatos.getImageType());
			}

			return success;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	/**
	 * Rotar una imagen.
	 * @param image La imagen original.
	 * @param degrees Numero de grados, posititivos o negativos, de rotacion.
	 * @return Una nueva instancia de la imagen original rotada.
	 */
	public static BufferedImage rotate(BufferedImage image, float degrees) {

		// Exact quarter-turn angles go through the direction-based method, which resizes the
		// canvas. Any other angle rotates the image about its centre inside a canvas of the same
		// size.
		if (degrees == 0 || degrees == 360 || degrees == -360) {
			return image;
		}
		if (degrees == 90 || degrees == -270) {
			return rotate(image, RIGHT);
		}
		if (degrees == -90 || degrees == 270) {
			return rotate(image, LEFT);
		}
		if (degrees == 180 || degrees == -180) {
			return rotate(image, DOWN);
		}

		// In this general path the corners that leave the canvas are cut off, and the areas left
		// uncovered keep the new image's zero-filled pixels.
		int w = image.getWidth();
		int h = image.getHeight();

		BufferedImage img = new BufferedImage(w, h, image.getType());
		Graphics2D g2d = img.createGraphics();
		g2d.rotate(Math.toRadians(degrees), w / 2, h / 2);
		g2d.drawImage(image, null, 0, 0);
		g2d.dispose();
		return img;
	}

	/**
	 * Rotar una imagen.
	 * @param image La imagen original.
	 * @param direction Dirección de la nueva rotación: RIGHT, LEFT o DOWN.
	 * @return Una nueva instancia de la imagen original rotada, o <code>null</code> si la dirección no es válida.
	 */
	public static BufferedImage rotate(BufferedImage image, int direction) {
		// Quarter turns swap width and height. After rotating by +90 degrees, a point (x, y) lands
		// at (-y, x). Drawing at (0, -height) therefore maps the source rectangle onto [0, height]
		// x [0, width] of the new canvas.
		if (direction == RIGHT) {
			BufferedImage img = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
			Graphics2D g2d = img.createGraphics();
			g2d.rotate(Math.PI / 2);
			g2d.drawImage(image, 0, -image.getHeight(), image.getWidth(), image.getHeight(), null);
			g2d.dispose();
			return img;
		} else if (direction == LEFT) {
			// After rotating by -90 degrees, (x, y) lands at (y, -x). Drawing at (-width, 0)
			// therefore brings the source back onto [0, height] x [0, width].
			BufferedImage img = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
			Graphics2D g2d = img.createGraphics();
			g2d.rotate(-Math.PI / 2);
			g2d.drawImage(image, -image.getWidth(), 0, image.getWidth(), image.getHeight(), null);
			g2d.dispose();
			return img;
		} else if (direction == DOWN) {
			// A half turn maps (x, y) to (-x, -y). Drawing at (-width, -height) therefore keeps
			// the same canvas size.
			BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
			Graphics2D g2d = img.createGraphics();
			g2d.rotate(Math.PI);
			g2d.drawImage(image, -image.getWidth(), -image.getHeight(), image.getWidth(), image.getHeight(), null);
			g2d.dispose();
			return img;
		} else {
			// Any other value returns null. This includes the 128 that getRotationDirection gives
			// for unsupported angles.
			return null;
		}
	}

	/**
	 * Obtiene la dirección de grados especificados.
	 * @param degrees La cantidad de grados.
	 * @return DOWN, LEFT o RIGHT
	 */
	public static int getRotationDirection(int degrees) {
		// 128 is returned for 0 and for any angle that is not a quarter turn.
		// rotate(BufferedImage, int) answers that value with null.
		int direction = 128;
		switch (degrees) {
		case -90:
		case 270:
			direction = LEFT;
			break;
		case -180:
		case 180:
			direction = DOWN;
			break;
		case -270:
		case 90:
			direction = RIGHT;
			break;
		default:
			break;
		}
		return direction;
	}

	/**
	 * Comprueba por lectura de metadatos si una imagen JPEG se encuentra en el espacio de color RGB.
	 * @param pathImg La ruta del fichero con la imagen JPEG.
	 * @return
	 */
	public static boolean isRgbJpeg(String pathImg) {
		boolean isRgb = false;
		ImageInputStream inputStream = null;
		try {
			inputStream = ImageIO.createImageInputStream(new File(pathImg));
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("JPEG");
			boolean found = false;
			while (readers.hasNext() && !found) {
				ImageReader reader = readers.next();
				try {
					reader.setInput(inputStream);
					Iterator<ImageTypeSpecifier> it = reader.getImageTypes(0);
					// Only the first image type offered by the first JPEG reader is checked. Three
					// bands count as RGB, while one band (grey) or four bands give false. Any
					// exception also gives false.
					if (it.next().getNumBands() == 3) {
						isRgb = true;
					}
					found = true;
				} finally {
					reader.dispose();
				}
			}
			inputStream.close();
		} catch (Exception e) {
			try {
				inputStream.close();
			} catch (Exception e1) {
			}
		}
		return isRgb;
	}

	/**
	 * Obtener la descripción del perfil de color.
	 * @param p
	 * @return
	 */
	public static String getProfileDescription(ICC_Profile p) {
		String res = "";
		try {
			byte[] icc = p.getData(ICC_Profile.icSigProfileDescriptionTag);

			int off = 9;
			// The 'desc' tag data holds a big-endian byte count at offsets 8 to 11, and the text
			// starts at offset 12. The copy stops one byte short of begin + count, so the trailing
			// zero byte that the count includes is left out. A missing tag or data that is too
			// short ends in the catch, and the result is an empty string.
			int count = icc[off + 2] + (icc[off + 1] << 8) + (icc[off] << 16) + (icc[off - 1] << 24);
			int begin = off + 3;
			int end = begin + count - 1;
			res = new String(Arrays.copyOfRange(icc, begin, end));
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Escala la imgen origen a las dimensiones indicadas
	 * @param original {@link BufferedImage}
	 * @param targetWidth {@link Integer} anchura de destino
	 * @param targetHeight {@link Integer} altura de destino
	 * @return {@link BufferedImage}
	 */
	public static BufferedImage getScaledInstance(BufferedImage original, int targetWidth, int targetHeight) {

		return getScaledInstance(original, null, targetWidth, targetHeight);

	}

	/**
	 * Escala la imagen original al tamaño de la imagen indicada por el recotangulo origen.
	 * @param original origen
	 * @param sourceRect rectangulo de origen a escalar
	 * @return {@link BufferedImage} escalada a partir de sourceRect
	 */
	public static BufferedImage getScaledInstance(BufferedImage original, CropRectangle sourceRect) {
		// Obtenemos tamaño de destino
		org.eclipse.swt.graphics.Rectangle displayBound = new org.eclipse.swt.graphics.Rectangle(0, 0, original.getWidth(), original.getHeight());
		// The crop rectangle is mapped onto the pixel bounds of the image. The region is copied at
		// its own size, without scaling.
		java.awt.Rectangle sourceRectAWT = ImageUtils.toAwtRectangle(sourceRect.mapTo(displayBound));
		BufferedImage resized = new BufferedImage(sourceRectAWT.width, sourceRectAWT.height, original.getType());
		Graphics2D g2d = resized.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.drawImage(original, 0, 0, sourceRectAWT.width, sourceRectAWT.height, sourceRectAWT.x, sourceRectAWT.y, sourceRectAWT.x + sourceRectAWT.width, sourceRectAWT.y + sourceRectAWT.height, null);
		g2d.dispose();
		return resized;
	}

	/**
	 * Escala la imagen original al tamaño de la imagen indicada por el recotangulo origen.
	 * @param original origen
	 * @param sourceRect rectangulo de origen a escalar
	 * @param targetWidth {@link Integer} anchura de destino
	 * @param targetHeight {@link Integer} altura de destino
	 * @return {@link BufferedImage} escalada a partir de sourceRect
	 */
	public static BufferedImage getScaledInstance(BufferedImage original, Rectangle sourceRect, int targetWidth, int targetHeight) {

		BufferedImage bfImage = original;

		if (sourceRect != null) {
			// Obtenemos tamaño de destino
			BufferedImage resized = new BufferedImage(sourceRect.width, sourceRect.height, original.getType());
			Graphics2D g2d = resized.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(original, 0, 0, sourceRect.width, sourceRect.height, sourceRect.x, sourceRect.y, sourceRect.x + sourceRect.width, sourceRect.y + sourceRect.height, null);
			g2d.dispose();
			bfImage = resized;
		}
		int w = bfImage.getWidth();
		int h = bfImage.getHeight();
		// Each axis is halved separately while it is more than twice its target, then set to the
		// target on the next pass. Only that last pass uses bicubic interpolation. For example,
		// 4000x3000 to 500x375 goes 2000x1500, then 1000x750, then 500x375. Upscaling, or any size
		// within a factor of two, takes a single bicubic pass.
		do {
			if (w > 2 * targetWidth) {
				w /= 2;
			} else {
				w = targetWidth;
			}
			if (h > (2 * targetHeight)) {
				h /= 2;
			} else {
				h = targetHeight;
			}
			Object hint = w == targetWidth && h == targetHeight ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR;
			// The type of the original is used, not that of the cropped copy. Both are created
			// with the same type.
			BufferedImage temp = new BufferedImage(w, h, original.getType());
			Graphics2D g2d1 = temp.createGraphics();
			g2d1.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2d1.drawImage(bfImage, 0, 0, w, h, null);
			g2d1.dispose();
			bfImage = temp;

		} while (w != targetWidth || h != targetHeight);
		return bfImage;
	}

	/**
	 * Obtener las dimensiones del fichero indicado.
	 * @param path Ruta del fichero con la imagen.
	 * @return Array con dos elementos: Anchura (0) y altura (1).
	 */
	public static int[] getImageSize(String path) {
		int[] size = null;
		try (FileInputStream inputStream = new FileInputStream(path)) {
			size = getImageSize(inputStream);
		} catch (FileNotFoundException e) {
			System.err.println("[ImageUtils.getImageSize] Archivo no encontrado: " + path);
		} catch (IOException e) {
			System.err.println("[ImageUtils.getImageSize] Error de lectura: " + path);
		} catch (Throwable t) {
			System.err.println("[ImageUtils.getImageSize] " + t.getMessage());
		}
		return size;
	}

	/**
	 * Obtener las dimensiones de la imagen enviada como stream.
	 * @param in Stream con el contenido imagen.
	 * @return Array con dos elementos: Anchura (0) y altura (1).
	 */
	public static int[] getImageSize(InputStream in) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			while (iter.hasNext()) {
				ImageReader reader = iter.next();
				try {
					reader.setInput(iis);
					// Only the header is needed for the size of the first image. The method
					// returns null when no reader recognises the stream or when reading fails.
					return new int[] { reader.getWidth(0), reader.getHeight(0) };

				} finally {
					reader.dispose();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mejora la imagen en base al suavizado del parametro indicado.
	 * @param image Imagen original.
	 * @param nivelNitidez [1-10] 1 imagen borrosa 10 imagen sin suavizado.
	 * @return {@link BufferedImage}
	 */
	public static BufferedImage sharpenImage(BufferedImage image, int nivelNitidez) {
		float normalizado;
		float sharpenConst;
		float[] SHARPEN3x3;
		BufferedImage sharpenImage;
		ConvolveOp convolveOp;
		// The level maps to the weight of the centre pixel: level 10 gives 1.0, and level 5 gives
		// 0.5.
		normalizado = nivelNitidez / 10.0f;
		// Each of the eight neighbours gets (1 - normalizado) / 8, so the kernel always sums to 1
		// and overall brightness is kept. For example, level 5 gives a centre of 0.5 and
		// neighbours of 0.0625, and 0.5 + 8 * 0.0625 = 1.
		sharpenConst = (normalizado - 1) / 8;
		// This flips the sign of the value from the previous line: (0.5 - 1) / 8 = -0.0625 becomes
		// +0.0625. Levels below 10 blend in the neighbours and blur the image, level 10 gives the
		// identity kernel, and levels above 10 give negative neighbours, which sharpen.
		sharpenConst -= sharpenConst * 2;
		SHARPEN3x3 = new float[9];
		for (int i = 0; i < SHARPEN3x3.length; i++) {

			if (i == SHARPEN3x3.length / 2)
				SHARPEN3x3[i] = normalizado;
			else
				SHARPEN3x3[i] = sharpenConst;
		}

		sharpenImage = new BufferedImage(image.getWidth(null), image.getHeight(null), image.getType());

		// EDGE_NO_OP copies the one-pixel border unchanged, because the 3x3 kernel cannot be
		// centred there.
		convolveOp = new ConvolveOp(new Kernel(3, 3, SHARPEN3x3), ConvolveOp.EDGE_NO_OP, null);
		convolveOp.filter(image, sharpenImage);

		return sharpenImage;

	}

	/**
	 * Mejora la imagen en base al suavizado del parametro indicado.
	 * @param inputImage
	 * @param outputImage
	 * @param nivelNitidez [1-10] 1 imagen borrosa 10 imagen sin suavizado.
	 * @return <code>true</code> si ha podido guardar, <code>false</code> en caso contrario.
	 */
	public static boolean sharpenImage(String inputImage, String outputImage, int nivelNitidez) {
		JPEGMetadata metadatos = new JPEGMetadata();
		if (!metadatos.load(new File(inputImage))) {
			return false;
		}
		ICC_Profile sourceProfile = metadatos.getIccProfile();
		if (!metadatos.isRGB()) {
			sourceProfile = null;
		}

		// Cargamos la imagen en un bufferedImage efectivo en RGB para el tipo (jpeg, png, gif, bmp)
		BufferedImage originalImage = ImageUtils.loadBufferedImage(inputImage);
		if (originalImage == null) {
			return false;
		}
		// Guardamos la imagen
		BufferedImage sharpenImage = ImageUtils.sharpenImage(originalImage, nivelNitidez);
		boolean success = ImageUtils.saveJpeg(sharpenImage, outputImage, 1f, 254, sourceProfile);

		originalImage = null;
		sharpenImage = null;
		System.gc();

		return success;
	}

	public static BufferedImage applyCorrection(BufferedImage image, ColorCorrection cc) {

		// The work is done on a copy, so the caller's image is never changed.
		BufferedImage image2 = ImageUtils.getCopy(image);

		// The filters run in a fixed order: exposure, brightness and contrast, saturation, then
		// colour. Each value is truncated to an int, and a value of zero skips its filter.
		if (cc.getExposition() != 0.0) {
			Image image3 = ImageUtils.filterGamma(image2, (int) cc.getExposition());
			image2 = ImageUtils.toBufferedImage(image3, image.getType());
		}
		if (cc.getBrightness() != 0.0 || cc.getContrast() != 0.0) {
			Image image4 = ImageUtils.filterBrightnessContrast(image2, (int) cc.getBrightness(), (int) cc.getContrast());
			image2 = ImageUtils.toBufferedImage(image4, image.getType());
		}
		if (cc.getSaturation() != 0.0) {
			Image image5 = ImageUtils.filterSaturation(image2, (int) cc.getSaturation());
			image2 = ImageUtils.toBufferedImage(image5, image.getType());
		}
		if (cc.getCyanRed() != 0.0 || cc.getMagentGreen() != 0.0 || cc.getYellowBlue() != 0.0) {
			Image image6 = ImageUtils.filterColor(image2, (int) cc.getCyanRed(), (int) cc.getMagentGreen(), (int) cc.getYellowBlue());
			image2 = ImageUtils.toBufferedImage(image6, image.getType());
		}

		return image2;

	}

	/**
	 * Raw values from -100 to 100 map to factors from 0.0 to 2.0. For example, 25 gives 1.25, and
	 * 0 gives 1.0, which is neutral.
	 */
	public static Image filterBrightnessContrast(BufferedImage arg0, int brightness_raw, int contrast_raw) {
		// median bright = 0, min = -100, max = +100
		double brightness = (1.0 + ((0.0 + brightness_raw) / 100.0));

		// median contrast = 0, min = -100, max = +100
		double contrast = (1.0 + ((0.0 + contrast_raw) / 100.0));

		try {
			BCFilter bcf = new BCFilter(brightness, contrast);
			FilteredImageSource source = new FilteredImageSource(arg0.getSource(), bcf);
			return Toolkit.getDefaultToolkit().createImage(source);
		} catch (RGBException rgbe) {
			rgbe.printStackTrace();
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Filtro de exposicion.
	 * @param arg0 Imagen a corregir.
	 * @param exposure_raw Entre -100 como mínima exposicion y 100 maxima.
	 * @return
	 */
	public static Image filterGamma(BufferedImage arg0, int exposure_raw) {
		// median exposure = 0, min = -100, max = +100
		double exposure = (1.0 + ((0.0 + exposure_raw) / 100.0));
		try {
			GammaFilter gamma = new GammaFilter(exposure);
			FilteredImageSource source = new FilteredImageSource(arg0.getSource(), gamma);
			return Toolkit.getDefaultToolkit().createImage(source);
		} catch (RGBException rgbe) {
			rgbe.printStackTrace();
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static Image filterSaturation(BufferedImage arg0, int saturation_raw) {
		// median saturation = 0, min = -100, max = +100
		double saturation = (1.0 + ((0.0 + saturation_raw) / 100.0));
		try {
			SaturationFilter sat = new SaturationFilter(saturation);
			FilteredImageSource source = new FilteredImageSource(arg0.getSource(), sat);
			return Toolkit.getDefaultToolkit().createImage(source);
		} catch (RGBException rgbe) {
			rgbe.printStackTrace();
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static Image filterColor(BufferedImage arg0, int cyanRed_raw, int magentGreen_raw, int yellowBlue_raw) {
		// median = 0, min = -100, max = +100
		double cyanRed = ((0.0 + cyanRed_raw) / 100.0) + 1;
		double magentGreen = ((0.0 + magentGreen_raw) / 100.0) + 1;
		double yellowBlue = ((0.0 + yellowBlue_raw) / 100.0) + 1;
		try {
			ColorFilter color = new ColorFilter(cyanRed, magentGreen, yellowBlue);
			FilteredImageSource source = new FilteredImageSource(arg0.getSource(), color);
			return Toolkit.getDefaultToolkit().createImage(source);
		} catch (RGBException rgbe) {
			rgbe.printStackTrace();
			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static BufferedImage getCopy(BufferedImage bi) {
		if (bi == null)
			return null;
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		// copyData gives an independent raster, so changes to the copy do not reach the source.
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null)
				.getSubimage(0, 0, bi.getWidth(), bi.getHeight());
	}

	public static BufferedImage toBufferedImage(Image img, int imageType) {

		// An image that is already a BufferedImage is returned as it is. It is not copied, and
		// imageType is ignored.
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		// Create a buffered image of the given type
		BufferedImage bfImage = new BufferedImage(img.getWidth(null), img.getHeight(null), imageType);
		Graphics2D g2d = bfImage.createGraphics();
		g2d.drawImage(img, 0, 0, null);
		g2d.dispose();
		// Return the buffered image
		return bfImage;
	}

	public static BufferedImage flipX(BufferedImage image) {
		// The scale of -1 followed by the translate by -width maps x to width - x. For example,
		// with a width of 100, column 0 lands at 100.
		AffineTransform tx = AffineTransform.getScaleInstance(-1, 1);
		tx.translate(-image.getWidth(null), 0);
		AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
		return op.filter(image, new BufferedImage(image.getWidth(), image.getHeight(),
				image.getType()));
	}

	/**
	 * Convert milimeters to pixels based on DPI
	 * @param millimeters A quantity to change, in millimeters
	 * @param dpi How many pixels per inch.
	 * @return
	 */
	public static double mmToPixels(double millimeters, double dpi) {
		// There are 25.4 mm in an inch. For example, 10 mm at 254 DPI is 100 pixels.
		return millimeters * (dpi / 25.4);
	}

	/**
	 * Apply some RGB to all pixels of the image using a screen blend, keeping each pixel's alpha.
	 * Probably not very fast.
	 *
	 * @param image The image
	 * @param red 0-255
	 * @param green 0-255
	 * @param blue 0-255
	 * @param preserveAlpha If true, the given image is modified in place; otherwise a new image is returned
	 * @return
	 */
	public static BufferedImage screenImage(BufferedImage image, int red, int green, int blue, boolean preserveAlpha) {
		if ((red < 0 || red > 255) || (green < 0 || green > 255) || (blue < 0 || blue > 255)) {
			throw new IllegalArgumentException("RGB values must be in [0-255] range");
		}
		double[] rgbNorm = new double[] {
				red / 255.0,
				green / 255.0,
				blue / 255.0
		};
		BufferedImage imageCache;
		if (preserveAlpha) {
			imageCache = image;
		} else {
			imageCache = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		}
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				int r = (rgb & 0xFF0000) >> 16;
				int g = (rgb & 0xFF00) >> 8;
				int b = rgb & 0xFF;
				int alpha = rgb & 0xFF000000;
				double[] rgbNormVal = new double[] {
						r / 255.0,
						g / 255.0,
						b / 255.0
				};
				// Screen blend: 1 - (1 - a)(1 - b). The result never gets darker. For example, 128
				// screened over 128 gives 1 - 0.498 * 0.498 = 0.752, which is 192.
				double[] eq = new double[] {
						1 - ((1 - rgbNorm[0]) * (1 - rgbNormVal[0])),
						1 - ((1 - rgbNorm[1]) * (1 - rgbNormVal[1])),
						1 - ((1 - rgbNorm[2]) * (1 - rgbNormVal[2]))
				};
				r = (int) Math.round(eq[0] * 255f);
				g = (int) Math.round(eq[1] * 255f);
				b = (int) Math.round(eq[2] * 255f);
				r = Math.min(255, Math.max(0, r));
				g = Math.min(255, Math.max(0, g));
				b = Math.min(255, Math.max(0, b));
				// The alpha byte of the source pixel is carried over unchanged.
				int screened = (alpha) | r << 16 | g << 8 | b;
				imageCache.setRGB(x, y, screened);
			}
		}
		return imageCache;
	}

	/**
	 * Apply some RGB to all pixels of the image, keeping each pixel's alpha.
	 * @param image The image
	 * @param red 0-255
	 * @param green 0-255
	 * @param blue 0-255
	 * @param preserveAlpha If true, the given image is modified in place; otherwise a new image is returned
	 * @return
	 */
	public static BufferedImage tintImage(BufferedImage image, int red, int green, int blue, boolean preserveAlpha) {
		if ((red < 0 || red > 255) || (green < 0 || green > 255) || (blue < 0 || blue > 255)) {
			throw new IllegalArgumentException("RGB values must be in [0-255] range");
		}
		// Every pixel gets this same colour, so only the alpha shape of the image remains.
		int rgb = ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | ((blue & 0xFF));
		BufferedImage imageCache;
		if (preserveAlpha) {
			imageCache = image;
		} else {
			imageCache = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		}
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int oldRgbA = image.getRGB(x, y);
				int a = oldRgbA & 0xFF000000;
				int newRgbA = a | rgb;
				imageCache.setRGB(x, y, newRgbA);
			}
		}
		return imageCache;
	}

	public static BufferedImage makeTransparent(BufferedImage img) {
		if (img == null) {
			throw new IllegalArgumentException("'image' must not be null");
		}
		// An empty image is returned as the same instance. Any other size returns a new
		// TYPE_4BYTE_ABGR image.
		if (img.getWidth() == 0 || img.getHeight() == 0) {
			return img;
		}

		BufferedImage trans = null;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				int rgba = img.getRGB(x, y);
				// The right shift keeps the sign bit, and the mask brings alpha back into the
				// range 0 to 255.
				int a = (rgba & 0xFF000000) >> 24 & 0xFF; // Transparency
				int a2 = a;
				if (a != 0) {
					int r = (rgba & 0x00FF0000) >> 16;
					int g = (rgba & 0x0000FF00) >> 8;
					int b = (rgba & 0x000000FF);
					double rN = r / 255.0;
					double gN = g / 255.0;
					double bN = b / 255.0;
					// The new alpha is 1 - luminance^1.6. White becomes fully transparent and
					// black stays opaque. For example, a grey of 128 gives 1 - 0.502^1.6 = 0.668,
					// which is 170.
					double f = 0.21 * rN + 0.72 * gN + 0.07 * bN;
					double a2N = 1 - Math.pow(f, 1.6);
					a2 = (int) (Math.min(255, Math.round(a2N * 255.0)));
					// Alpha is only ever lowered. Fully transparent pixels skip the calculation
					// and stay at 0.
					a2 = Math.min(a2, a);
				}
				int newRgba = (a2 << 24) | (rgba & 0x00FFFFFF);
				if (trans == null) {
					trans = new BufferedImage(img.getWidth(), img.getHeight(),
							BufferedImage.TYPE_4BYTE_ABGR);
				}
				trans.setRGB(x, y, newRgba);
			}
		}
		return trans;
	}
}
