package com.allerel.utils.swt;

import java.awt.Dimension;
import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SWTUtils {

	public static String getDate(DateTime dt) {
		// A disabled picker means no date and yields null. Otherwise the day and month are
		// zero-padded, e.g. day 5, month index 2 gives "05/03/yyyy".
		if (!dt.isEnabled()) {
			return null;
		}
		Calendar calDate = Calendar.getInstance();
		calDate.set(Calendar.DAY_OF_MONTH, dt.getDay());
		// DateTime months are zero-based like Calendar.MONTH, so no adjustment is needed.
		calDate.set(Calendar.MONTH, dt.getMonth());
		calDate.set(Calendar.YEAR, dt.getYear());
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		return dateFormat.format(calDate.getTime());
	}

	/**
	 * Builds a TableEditor for a Table. The table element which is typed is a
	 * Text widget.
	 * 
	 * @param table
	 * @return
	 */
	public static TableEditor buildTableTextEditor(Table table) {
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// On every click, any previous Text is disposed first, so at most one editor cell is live.
		table.addListener(SWT.MouseDown, (e) -> {
			Point pt = new Point(e.x, e.y);
			TableItem item = table.getItem(pt);
			// Both -2 (no row under the click) and -1 (row but no column) end here.
			int column = getClickedColumn(item, pt);

			// not found error
			if (column < 0) {
				return;
			}

			// Last edited editor
			Control oldEditor = editor.getEditor();
			if (oldEditor != null) {
				oldEditor.dispose();
			}

			// We selected the cell
			System.out.println("Columna " + table.getColumn(column).getText() + " seleccionada...");

			// Custom edit control
			final Text text = new Text(table, SWT.NONE);
			text.setForeground(item.getForeground());
			text.setText(item.getText(column));
			text.selectAll();
			text.setFocus();
			editor.minimumWidth = text.getBounds().width;
			editor.setEditor(text, item, column);

			Listener listener = new Listener() {
				@Override
				public void handleEvent(Event ev) {
					switch (ev.type) {
					case SWT.FocusOut:
						// The finish edition
						item.setText(column, text.getText().trim());
						text.dispose();
						break;
					case SWT.Traverse:
						switch (ev.detail) {
						// Return commits the text, then falls through to Escape to close the
						// editor; Escape alone closes it without committing.
						case SWT.TRAVERSE_RETURN:
							// We want to perform the same logic as the
							// finish edition
							item.setText(column, text.getText().trim());
							// no-break statement
						case SWT.TRAVERSE_ESCAPE:
							// The edition must be finished
							text.dispose();
							// Stops the traversal from moving focus or triggering the shell's
							// default button.
							ev.doit = false;
							break;
						}
						break;
					}
				}
			};

			// Focus lose listener
			text.addListener(SWT.FocusOut, listener);
			// Key press listener
			text.addListener(SWT.Traverse, listener);
		});
		return editor;
	}

	public static int getClickedColumn(TableItem item, Point pt) {
		/*
		 * Get the column clicked (for instance where we are going to enter
		 * something)
		 */
		if (item == null || pt == null) {
			// -2 means no row was hit, and -1 means a row was hit but no column bounds contain the
			// point.
			return -2;
		}
		int column = -1;
		for (int i = 0; i < item.getParent().getColumnCount(); i++) {
			Rectangle r = item.getBounds(i);
			if (r.contains(pt)) {
				column = i;
				break;
			}
		}
		return column;
	}

	public static Listener createSortTableListener(final Table table) {
		return (e) -> {
			TableItem[] items = table.getItems();
			Collator collator = Collator.getInstance(Locale.getDefault());
			TableColumn column2sort = (TableColumn) e.widget;
			// Each column must carry an Integer in its data, set by whoever builds the table; a
			// column without it makes this cast fail.
			int index = (Integer) column2sort.getData();
			// Insertion sort: row i moves in front of the first earlier row that collates after
			// it, using the default locale's collation.
			for (int i = 1; i < items.length; i++) {
				String value1 = items[i].getText(index);
				for (int j = 0; j < i; j++) {
					String value2 = items[j].getText(index);
					if (collator.compare(value1, value2) < 0) {
						// Rows of an SWT Table cannot be moved, so the row is disposed and
						// recreated at index j; the texts of all columns, the data, the check
						// state, the colours and the font are carried over.
						String[] values = new String[Math.max(1, table.getColumnCount())];
						for (int k = 0; k < values.length; k++)
							values[k] = items[i].getText(k);
						Object data = items[i].getData();
						boolean checked = items[i].getChecked();
						Color fg = items[i].getForeground();
						Color bg = items[i].getBackground();
						Font font = items[i].getFont();
						items[i].dispose();
						TableItem item = new TableItem(table, SWT.NONE, j);
						item.setText(values);
						item.setData(data);
						item.setChecked(checked);
						item.setForeground(fg);
						item.setBackground(bg);
						item.setFont(font);
						// Disposing and inserting shifts every index, so the array is reread
						// before the outer loop goes on with the next position.
						items = table.getItems();
						break;
					}
				}
			}
			// Cambios en el sort column
			table.setSortColumn(column2sort);
		};
	}

	public static void centerShell(Shell shell) {
		Rectangle bds = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Example: a 400-wide shell on a 1920-wide primary monitor at x 0 goes to x = 760.
		int x = bds.x + (bds.width - rect.width) / 2;
		int y = bds.y + (bds.height - rect.height) / 2;
		shell.setLocation(x, y);
	}

	/**
	 * Obtiene el área será ocupada por una imagen dentro de otra área, no
	 * deformando la imagen.
	 * 
	 * @param imgWidth    ancho de la imagen
	 * @param imgHeight   alto de la imagen
	 * @param areaWidth   ancho del área donde será colocada
	 * @param areaHeight  alto del área donde será colocada
	 * @return Rectangle con el área que ocupará la imagen.
	 */
	public static Rectangle fitToArea(int imgWidth, int imgHeight, int areaWidth, int areaHeight) {
		double r_img = (double) imgWidth / (double) imgHeight;
		double r_area = (double) areaWidth / (double) areaHeight;
		Rectangle res = new Rectangle(0, 0, areaWidth, areaHeight);
		// Example: a 400x200 image (ratio 2) in a 300x300 area (ratio 1) gives a width of 300, a
		// height of 150 and y = 75.
		if (r_area < r_img) {
			// resulta la imagen más ancha
			res.width = areaWidth;
			res.height = (int) (areaWidth / r_img);
			res.x = 0;
			res.y = (areaHeight - res.height) / 2;
		} else {
			// resulta la imagen más alta
			res.width = (int) (areaHeight * r_img);
			res.height = areaHeight;
			res.y = 0;
			res.x = (areaWidth - res.width) / 2;
		}
		return res;
	}

	public static Image getThumbnailImage(Image originalImg, int maxWidth, int maxHeight) {
		Image thumbnail = null;
		GC dest = null;
		try {
			int img_width = originalImg.getBounds().width;
			int img_height = originalImg.getBounds().height;

			// Only the fitted size is used; the centring offsets from fitToArea are ignored.
			Rectangle newArea = fitToArea(img_width, img_height, maxWidth, maxHeight);

			int thumbWidth = newArea.width;
			int thumbHeight = newArea.height;

			thumbnail = new Image(Display.getDefault(), thumbWidth, thumbHeight);
			dest = new GC(thumbnail);
			dest.setInterpolation(SWT.LOW);
			dest.fillRectangle(0, 0, thumbWidth, thumbHeight);
			dest.drawImage(originalImg, 0, 0,  img_width, img_height, 0, 0, thumbWidth, thumbHeight);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the caller gets null; the GC is still disposed in finally.
			return null;
		} finally {
			if (dest != null)
				dest.dispose();
		}
		return thumbnail;
	}

	public static Image create_black_image(Display dis) {
		String msg = "NO DISPONIBLE";
		Image no_image = new Image(dis, 150, 150);
		GC ngc = new GC(no_image);
		ngc.setForeground(new Color(null, 255, 255, 255));
		ngc.setBackground(new Color(null, 0, 0, 0));
		ngc.fillRectangle(0, 0, 150, 150);
		ngc.drawText(msg, 50, 50, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC);
		ngc.dispose();
		return no_image;
	}

	public static ImageData rotate(ImageData src, int direction) {
		// Integer division, so this only holds for whole-byte pixels. For example, 24-bit, 100 px
		// wide with 300 bytes per line gives 3.
		int bytesPerPixel = src.bytesPerLine / src.width;
		int destBytesPerLine = (direction == SWT.DOWN) ? src.width * bytesPerPixel
				: src.height * bytesPerPixel;
		// The new rows are not padded to scanlinePad.
		byte[] newData = new byte[(direction == SWT.DOWN) ? src.height
				* destBytesPerLine : src.width * destBytesPerLine];
		int width = 0, height = 0;
		for (int srcY = 0; srcY < src.height; srcY++) {
			for (int srcX = 0; srcX < src.width; srcX++) {
				int destX = 0, destY = 0, destIndex = 0, srcIndex = 0;
				switch (direction) {
				case SWT.DOWN:
					destX = src.width - srcX - 1;
					destY = src.height - srcY - 1;
					width = src.width;
					height = src.height;
					break;
				case SWT.LEFT:
					// LEFT is counter-clockwise: on a 3x2 source, pixel (0, 0) goes to (0, 2).
					destX = srcY;
					destY = src.width - srcX - 1;
					width = src.height;
					height = src.width;
					break;
				case SWT.RIGHT:
					destX = src.height - srcY - 1;
					destY = srcX;
					width = src.height;
					height = src.width;
					break;
				}
				destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
				srcIndex = (srcY * src.bytesPerLine) + (srcX * bytesPerPixel);
				System.arraycopy(src.data, srcIndex, newData, destIndex, bytesPerPixel);
			}
		}
		try {
			// For a direction other than DOWN, LEFT or RIGHT, width and height stay 0 and the
			// constructor throws, so the source comes back unchanged; the same happens when the
			// data does not match the padding.
			return new ImageData(width, height, src.depth, src.palette, src.scanlinePad, newData);
		} catch (IllegalArgumentException ex) {
			System.out.println("Ha sido imposible rotar la imagen.");
			ex.printStackTrace();
			return src;
		}
	}

	/**
	 * Rotates the given image to the (absolute) angle required. Prior limited
	 * angles are:
	 * <ul>
	 * <li>0 - no rotation needed(duh)</li>
	 * <li>+90 - Right</li>
	 * <li>-90 - Left</li>
	 * <li>180 - Down</li>
	 * </ul>
	 * 
	 * @param image  The image to be rotated.
	 * @param angle  The angle to rotate to, in degrees.
	 * @return The image rotated to the (absolute) angle required, or null for
	 *         any other angle.
	 */
	public static Image rotateImage(Image image, float angle) {
		if (angle == 0)
			return image;
		if (angle == 90)
			return rotateImage(image, SWT.RIGHT);
		if (angle == -90)
			return rotateImage(image, SWT.LEFT);
		if (angle == 180)
			return rotateImage(image, SWT.DOWN);
		return null;
	}

	public static Image rotateImage(Image srcImage, int direction) {
		ImageData srcData = srcImage.getImageData();
		int sourceWidth = srcData.width;
		int sourceHeight = srcData.height;

		int diffWidth = 0;
		int diffHeight = 0;
		double angle = 0;

		int destWidth = 0;
		int destHeight = 0;
		switch (direction) {
			case SWT.DOWN:
				destWidth = sourceWidth;
				destHeight = sourceHeight;
				diffWidth = -sourceWidth;
				diffHeight = -sourceHeight;
				angle = Math.PI;
				break;
			case SWT.LEFT:
				destWidth = sourceHeight;
				destHeight = sourceWidth;
				diffWidth = -sourceWidth;
				diffHeight = 0;
				angle = -Math.PI / 2;
				break;
			case SWT.RIGHT:
				destWidth = sourceHeight;
				destHeight = sourceWidth;
				diffWidth = 0;
				diffHeight = -sourceHeight;
				angle = Math.PI / 2;
				break;
			default:
				destWidth = sourceWidth;
				destHeight = sourceHeight;
				diffWidth = 0;
				diffHeight = 0;
				angle = 0;
				break;
		}
		Image destImage = new Image(srcImage.getDevice(), destWidth, destHeight);
		GC dest = new GC(destImage);
		// The result is only logged; drawing goes on even when transforms are not supported.
		if (!dest.getAdvanced()) {
			System.out.println("Advanced graphics not supported");
		}

		Transform transform = new Transform(dest.getDevice());
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		// SWT maps x' = m11*x + m21*y + dx and y' = m12*x + m22*y + dy, so for RIGHT (sin 1, cos
		// 0) a point (x, y) lands at (-y, x).
		transform.setElements(cos, sin, -sin, cos, 0, 0);
		dest.setTransform(transform);
		// The offsets move the rotated picture back into the positive quadrant. For RIGHT on a
		// 200x100 source, the source is drawn at (0, -100), so its top-left corner ends at (100,
		// 0) in the 100x200 destination.
		dest.drawImage(srcImage, diffWidth, diffHeight);
		transform.dispose();
		dest.dispose();
		return destImage;
	}

	public static Image createRotatedImage(Image image, int style) {
		ImageData imageData = image.getImageData();
		ImageData newImageData = new ImageData(imageData.height, imageData.width, imageData.depth,
				imageData.palette);

		// With the SWT.UP bit set, the turn is counter-clockwise (pixel (w-1, 0) goes to (0, 0));
		// otherwise it is clockwise.
		boolean rotate90 = (style & SWT.UP) == SWT.UP;

		for (int i = 0; i < imageData.width; i++) {
			for (int j = 0; j < imageData.height; j++) {
				int pixel = imageData.getPixel(i, j);
				newImageData.setPixel(rotate90 ? j : imageData.height - j - 1,
						rotate90 ? imageData.width - i - 1 : i, pixel);
			}
		}

		// The new image belongs to the default display; the caller disposes it.
		return new Image(Display.getDefault(), newImageData);
	}

	public static boolean drawRotatedImage(GC gc, Image image, Rectangle rect, int degrees) {
		gc.setAdvanced(true);
		if (!gc.getAdvanced()) {
			gc.drawText("Advanced graphics not supported", 30, 30, true);
			return false;
		}
		Transform tr = new Transform(gc.getDevice());
		gc.getTransform(tr);
		// Rotate around the center of the destination rectangle
		Transform tr2 = new Transform(Display.getDefault());
		if (degrees != 0) {
			// Translate, rotate, translate back: this order makes the rotation pivot on the centre
			// of rect rather than on the origin.
			tr2.translate(rect.x + (rect.width / 2), rect.y + (rect.height / 2));
			tr2.rotate(degrees);
			tr2.translate(-(rect.x + (rect.width / 2)), -(rect.y + (rect.height / 2)));
		}
		// tr2 replaces the GC's transform instead of composing with it; the saved tr is put back
		// after drawing.
		gc.setTransform(tr2);
		Rectangle bounds = image.getBounds();
		gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, rect.x, rect.y,
				rect.width, rect.height);
		System.out.println(
				"Image " + bounds.width + "x" + bounds.height + " drawed in " + rect.toString());
		gc.setTransform(tr);
		tr.dispose();
		tr2.dispose();
		return true;
	}

	public static boolean printJPG(File image, String printerName, Display display) {
		Printer printer = null;
		GC gc = null;
		Image img = null;
		boolean jobOpen = false;
		try {
			// Printer data for the printer with the given name
			PrinterData data = new PrinterData("winspool", printerName);
			System.out.println("**Impresora: " + data.name);

			// Create a printer object for the printer with the given name
			printer = new Printer(data);
			// Start a print job
			jobOpen = printer.startJob("PCIServer Print Job");

			// Start a print page
			printer.startPage();
			gc = new GC(printer);

			gc.setInterpolation(SWT.HIGH);

			// Get the printer bound ( minus any margins)
			Rectangle bounds = gc.getClipping();
			img = new Image(display, image.getAbsolutePath());

			ImageData imageData = img.getImageData();

			int width = imageData.width;
			int height = imageData.height;

			// Rotate the image's if it doesn't fit
			if ((bounds.width - bounds.height) * (width - height) < 0) {
				Image imgRotated = SWTUtils.rotateImage(img, SWT.LEFT);
				img.dispose();
				img = imgRotated;
				imageData = img.getImageData();
				width = imageData.width;
				height = imageData.height;
			}

			Point imgSize = new Point(width, height);
			System.out.println("Tamaño imagen: " + imgSize.toString());

			// Draw the Image on the printer
			int dX1 = Math.min(width, (int) ((double) height * bounds.width / bounds.height));
			int dY1 = Math.min(height, (int) ((double) width * bounds.height / bounds.width));
			int dX0 = (width - dX1) / 2;
			int dY0 = (height - dY1) / 2;

			gc.drawImage(img, dX0, dY0, dX1, dY1, 0, 0, bounds.width, bounds.height);
			img.dispose();
			gc.dispose();

			printer.endPage();
			printer.endJob();
			jobOpen = false;
			printer.dispose();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (img != null)
				img.dispose();
			if (gc != null)
				gc.dispose();
			if (printer != null) {
				if (jobOpen)
					printer.cancelJob();
				printer.dispose();
			}
		}
	}

	/**
	 * Guarda la imagen en la ruta indicada.
	 * 
	 * @param img       Imagen a guardar.
	 * @param path      Ruta donde guardar.
	 * @param imgFormat Formato de imagen. Formatos disponibles como constantes de
	 *                  SWT, p.ej. 'SWT.JPEG'.
	 * @return
	 */
	public static boolean saveImage(Image img, String path, int imgFormat) {
		try {
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.data = new ImageData[] { img.getImageData() };
			imageLoader.save(path, imgFormat);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows an SWT Messabe Box
	 * 
	 * @param shell
	 * @param title
	 * @param text
	 * @param style
	 * @return
	 */
	public static int messageBox(Shell shell, String title, String text, int style) {
		MessageBox messageBox = new MessageBox(shell, style);
		messageBox.setText(title);
		messageBox.setMessage(text);
		return messageBox.open();
	}

	/**
	 * Adjust the rectangle x to be placed into r.
	 * 
	 * @param r
	 *            The rectangle model.
	 * @param x
	 *            The rectangle to adjust.
	 * @param better
	 *            should keep orientation (vertical or horizontal)?
	 * @return The adjusted rectangle x.
	 */
	public static Rectangle fitRectangle(Rectangle r, Rectangle x, boolean better) {
		// If the orientations differ, x is swapped before fitting so the result keeps r's
		// orientation.
		if ((better) && ((r.width - r.height) * (x.width - x.height) < 0)) {
			x = fitRectangle(r, new Rectangle(0, 0, x.height, x.width));
		} else {
			x = fitRectangle(r, x);
		}
		return x;
	}

	/**
	 * Adjust the rectangle x to be placed into r.
	 * 
	 * @param r
	 *            The rectangle model.
	 * @param x
	 *            The rectangle to adjust.
	 * @return The adjusted rectangle x.
	 */
	public static Rectangle fitRectangle(Rectangle r, Rectangle x) {
		// Example: r 300x200 and x 100x100 give 200x200 at (50, 0).
		int aWidth = Math.min(r.width, (int) ((double) (r.height * x.width) / x.height));
		int aHeight = Math.min(r.height, (int) ((double) (r.width * x.height) / x.width));
		int aX = (r.width - aWidth) / 2;
		int aY = (r.height - aHeight) / 2;
		return new Rectangle(aX, aY, aWidth, aHeight);
	}

	public static Rectangle fit(Rectangle container, Point size) {
		try {
			Rectangle rect = new Rectangle(0, 0, 0, 0);
			double containerProportion = (double) container.width / container.height;
			double toBeFittedProportion = (double) size.x / size.y;
			if (containerProportion < toBeFittedProportion) {
				rect.width = container.width;
				rect.height = (int) (container.width / toBeFittedProportion);
				rect.x = 0;
				rect.y = (container.height - rect.height) / 2;
			} else {
				rect.height = container.height;
				rect.width = (int) (container.height * toBeFittedProportion);
				rect.y = 0;
				rect.x = (container.width - rect.width) / 2;
			}
			return rect;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the centred region of size that has the container's aspect ratio. For a 100x100
	 * container and a 400x200 size, that is 200x200 at (100, 0).
	 */
	public static Rectangle fill(Rectangle container, Point size) {
		try {
			Rectangle rect = new Rectangle(0, 0, 0, 0);
			double containerProportion = (double) container.width / container.height;
			double toBeFittedProportion = (double) size.x / size.y;
			if (toBeFittedProportion >= containerProportion) {
				rect.height = size.y;
				rect.width = (int) (size.y * containerProportion);
				rect.x = (int) ((size.x - rect.width) / 2.0);
				rect.y = 0;
			} else {
				rect.width = size.x;
				rect.height = (int) (size.x * (1 / containerProportion));
				rect.x = 0;
				rect.y = (int) ((size.y - rect.height) / 2.0);
			}
			return rect;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Redimensiona la imagen pasada por parámetros.
	 * 
	 * @param original_img
	 *            imagen que se desea redimensionar.
	 * @param new_width
	 *            Ancho del cliente
	 * @param new_height
	 *            Alto del cliente
	 * @return Imagen redimensionada
	 */
	public static Image resize(Image original_img, int new_width, int new_height) {
		try {
			Image img = new Image(Display.getDefault(), new_width, new_height);
			GC nimg = new GC(img);
			nimg.setAntialias(SWT.ON);
			nimg.setInterpolation(SWT.HIGH);
			nimg.drawImage(original_img, 0, 0, original_img.getBounds().width,
					original_img.getBounds().height, 0, 0, new_width, new_height);
			nimg.dispose();
			// The caller hands over ownership: the original image is disposed here, and the caller
			// must dispose the returned one. Returns null on failure.
			original_img.dispose();
			return img;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mapea los límites de un recorte (newPos) realizado en una imagen de tamaño
	 * src_size para la imagen mapeada en dest_size
	 * 
	 * @param newPos
	 *            dimensiones del recorte
	 * @param src_size
	 *            Tamaño de la imagen donde se hizo el recorte
	 * @param dest_size
	 *            Tamaño de la imagen que recibe el recorte
	 * @return
	 */
	public static Rectangle mapCrop(Rectangle newPos, Rectangle src_size, Rectangle dest_size) {
		Rectangle finalPos = new Rectangle(0, 0, 0, 0);
		// Each field is rounded on its own, so x + width may differ by one from the scaled right
		// edge. Example: x 50 over a width of 200 mapped to 800 gives 200.
		finalPos.x = (int) Math.round(newPos.x / (double) src_size.width * dest_size.width);
		finalPos.y = (int) Math.round(newPos.y / (double) src_size.height * dest_size.height);
		finalPos.width = (int) Math.round(newPos.width / (double) src_size.width * dest_size.width);
		finalPos.height = (int) Math.round(newPos.height / (double) src_size.height * dest_size.height);
		return finalPos;
	}

	public static Image scaleToFit(Image img, int boxWidth, int boxHeight) {
		ImageData id = img.getImageData();
		float iHeight = id.height;
		float iWidth = id.width;
		float bHeight = boxHeight;
		float bWidth = boxWidth;
		// The image is first scaled to the box height and falls back to the box width if that is
		// too wide. It may also enlarge: 400x200 into 100x100 gives 100x50.
		float scaleFactor = bHeight;
		int newW = (int) Math.floor(iWidth / (iHeight / scaleFactor));
		int newH = (int) scaleFactor;
		if (newW > bWidth) {
			scaleFactor = bWidth;
			newW = (int) scaleFactor;
			newH = (int) Math.floor(iHeight / (iWidth / scaleFactor));
		}
		return new Image(Display.getDefault(), id.scaledTo(newW, newH));
	}

	/**
	 * Gets an SWT Point type from a AWT Dimension type. Both are used for the same
	 * thing, just one of them is SWT and the other is AWT.
	 * 
	 * @param dimension
	 * @return SWT Point
	 */
	public static Point getSize(Dimension dimension) throws NullPointerException {
		return new Point(dimension.width, dimension.height);
	}

	/**
	 * Applies a gradient background from `orig` color to `dest` color on `ctrl` Control
	 * 
	 * @param ctrl Control in which the gradient background will be applied.
	 * @param orig Initial color.
	 * @param dest Final color.
	 */
	public static void applyGradientBG(Control ctrl, Color orig, Color dest) {
		Rectangle b = ctrl.getBounds();
		Image img = new Image(ctrl.getDisplay(), b.width, b.height);
		GC gc = new GC(img);
		gc.setForeground(orig);
		gc.setBackground(dest);
		// false makes the gradient run left to right.
		gc.fillGradientRectangle(0, 0, b.width, b.height, false);
		gc.dispose();
		// Any image already set as background is disposed, so it must not be shared elsewhere. The
		// gradient is sized from the current bounds; a zero width or height makes Image creation
		// throw.
		Image i = ctrl.getBackgroundImage();
		if (i != null)
			i.dispose();
		ctrl.setBackgroundImage(img);
	}

	public static Rectangle[] getInverseRectangles(Rectangle source, Rectangle substract) {
		Rectangle r1 = new Rectangle(source.x, source.y, source.width, substract.y);
		Rectangle r2 = new Rectangle(source.x + substract.x + substract.width, source.y + substract.y,
				source.width - (substract.x + substract.width), substract.height);
		Rectangle r3 = new Rectangle(source.x, source.y + substract.y + substract.height,
				source.width, source.height - (substract.y + substract.height));
		Rectangle r4 = new Rectangle(source.x, source.y + substract.y, substract.x,
				substract.height);
		return new Rectangle[] { r1, r2, r3, r4 };
	}

	/**
	 * Converts a RGB constant to it's value. E.g.:
	 * RGB {252, 0, 27} -- output --> 252,0,27
	 * 
	 * @param rgb
	 * @return
	 */
	public static String rgbToString(RGB rgb) {
		String outCopy = rgb.toString();
		return outCopy.substring(outCopy.lastIndexOf("{") + 1,
				outCopy.lastIndexOf("}")).replace(" ", "");
	}

	/**
	 * Handles everything until a shell is disposed.
	 * 
	 * @param shell
	 *            Must not be null.
	 */
	public static void eventLoopUntilClosed(Shell shell) {
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			// Sleeping when no event is pending keeps the loop from spinning.
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Opens a file or folder in the operating system bound application, just as a
	 * Shortcut would do. It's important to note that a folder it's also a File.
	 * 
	 * @param file
	 *            Must not be null.
	 * @return false if the file was unable to be opened.
	 */
	public static boolean openFolder(File file) {
		if (file == null)
			throw new IllegalArgumentException("[openFolder] null folder.");
		// Program.launch returns false when no application could be started.
		return Program.launch(file.getAbsolutePath());
	}

	public static void removeChildren(Composite comparison) {
		// getChildren returns a new array, so disposing while iterating skips nothing.
		for (Control ctrl : comparison.getChildren()) {
			ctrl.dispose();
		}
	}

	/**
	 * Prints a line of text on a GC
	 * 
	 * @param g  GC in which the text will be drawn.
	 * @param f  Font the text will use.
	 * @param t  Text that will be printed.
	 * @param x  Initial point in the X axis
	 * @param y  Initial point in the Y axis
	 * @param jf Justification of the text. Can be SWT.LEFT, SWT.CENTER or SWT.RIGHT
	 *           (default SWT.LEFT)
	 * @return success
	 */
	public static boolean printText(GC g, Font f, String t, int x, int y, int jf) {
		try {
			// The font is set before the null check, so it changes even when nothing is drawn.
			g.setFont(f);
			if (t == null)
				return false;
			// Adjusting X position with the justification factor
			int text_width = g.textExtent(t).x;
			switch (jf) {
			case SWT.LEFT:
				// do nothing
				break;
			case SWT.RIGHT:
				x -= text_width;
				break;
			case SWT.CENTER:
				// Example: text 80 wide at x = 200 starts at 160. An unknown jf is treated as
				// LEFT.
				x -= text_width / 2;
				break;
			default:
				break;
			}
			g.drawText(t, x, y, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Prints a text on a GC, creating lines while maintaining a max drawing width
	 * 
	 * @param g     GC in wich the text will be drawn.
	 * @param f     Font the text will use.
	 * @param t     Text being printed
	 * @param x_pos Initial X pos
	 * @param y_pos Starting height for the text
	 * @param x_end X end position (e.g. half the A4 page)
	 * @return The new Y height the text was printed to.
	 */
	public static int printTextWrapped(GC g, Font f, String t, int x_pos, int y_pos, int x_end) {
		try {
			// A block of text in the area specified
			g.setFont(f);
			// Callers must check for -1, which means a bad range or a failure.
			if (x_end < x_pos) {
				System.err.println(x_end + " es menor que " + x_pos);
				return -1;
			}
			Point line_size = g.stringExtent(t);
			// All fits!
			if ((x_pos + line_size.x) <= x_end) {
				g.drawText(t, x_pos, y_pos, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
				return y_pos + g.textExtent(t, SWT.DRAW_DELIMITER | SWT.DRAW_TAB).y;
			}

			int x_ini = x_pos;
			// A block that doesnt fit into area
			String[] lineas = t.split("\r\n|\r|\n");
			for (int i = 0; i < lineas.length; i++) {
				StringBuffer lineaActual = new StringBuffer();
				int longit = lineas[i].length();
				int j = 0;
				// Each word is drawn together with its trailing whitespace. A word wider than the
				// whole range still goes on one line and overflows.
				while (j < longit) {
					char car = lineas[i].charAt(j);
					j++;
					if (!Character.isWhitespace(car) && (j != longit)) {
						lineaActual.append(car);
						continue;
					}
					lineaActual.append(car);
					String palabra = lineaActual.toString();
					int p_width = g.stringExtent(palabra).x;
					// Overflow
					if ((x_pos + p_width) > x_end) {
						x_pos = x_ini; // Reset in X
						y_pos = y_pos + g.getFontMetrics().getHeight();
					}
					g.drawText(palabra, x_pos, y_pos, SWT.DRAW_TRANSPARENT | SWT.DRAW_TAB);
					x_pos = x_pos + p_width;
					lineaActual = new StringBuffer();
				}
				// Every split line but the last starts a new row at x_ini.
				if (i < (lineas.length - 1)) {
					x_pos = x_ini; // Reset in X
					y_pos = y_pos + g.getFontMetrics().getHeight();
				}
			}
			return y_pos + line_size.y;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static boolean printTextVertical(GC g, Font f, String t, int x_ini,
			int y_pos, int vertical_dir) {
		Image img = null, rotated_img = null;
		GC dest = null;
		try {
			g.setFont(f);
			Point text_size = g.textExtent(t);
			// The text is drawn offscreen with g's colours, turned, and drawn; the temporary
			// images and GC are disposed in finally even on failure.
			img = new Image(g.getDevice(), text_size.x, text_size.y);
			Color firstF = g.getForeground();
			Color firstB = g.getBackground();
			dest = new GC(img);
			dest.setFont(f);
			dest.setForeground(firstF);
			dest.setBackground(firstB);
			dest.drawText(t, 0, 0);
			rotated_img = createRotatedImage(img, vertical_dir);
			g.drawImage(rotated_img, x_ini, y_pos);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (img != null)
				img.dispose();
			if (rotated_img != null)
				rotated_img.dispose();
			if (dest != null)
				dest.dispose();
		}
	}

	/**
	 * Prints an image on a GC
	 * 
	 * @param g The GC in which the image will be drawn to.
	 * @param simg Image being printed
	 * @param pagebounds Rectangle desitnation in (g)
	 * 
	 */
	public static void printImage(GC g, Image simg, Rectangle pagebounds) {
		Image imgToDraw = null;
		try {
			ImageData iData = simg.getImageData();
			// proportion: check if the source image has to be resized
			if ((iData.width != pagebounds.width) || (iData.height != pagebounds.height)) {
				iData = iData.scaledTo(pagebounds.width, pagebounds.height);
				imgToDraw = new Image(g.getDevice(), iData);
			}
			g.drawImage(imgToDraw != null ? imgToDraw : simg, 0, 0, iData.width, iData.height, pagebounds.x,
					pagebounds.y, pagebounds.width, pagebounds.height);

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (imgToDraw != null)
				imgToDraw.dispose();
		}
	}

	public static String[] getSystemPrintersNames() {
		PrinterData[] printers_list = Printer.getPrinterList();
		String[] names = new String[printers_list.length];
		for (int i = 0; i < printers_list.length; i++) {
			names[i] = printers_list[i].name;
		}
		return names;
	}

	/**
	 * Fixes the childComposite bounds to fit in the scrolledComposite view
	 * 
	 * @param scrollable   ScrollComposite object to compute its size
	 * @param contentPanel ScrolledComposite content panel
	 */
	public static void computeMinSize(ScrolledComposite scrollable, Composite contentPanel) {
		// The width is held to the client area, so only the height can exceed the view and scroll.
		scrollable.setMinSize(contentPanel.computeSize(scrollable.getClientArea().width, SWT.DEFAULT));
	}
}
