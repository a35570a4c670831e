package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.utils.jfx.FXSlider;
import com.allerel.utils.jfx.FXThumbnail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The copies editor jobs as the program runs them: debug mode, the sample catalogue's
 * COPIAS_10X15 (copies editor 15x10), photos made here and dropped on the view as a drag and drop
 * from the desktop would (the "añadir imágenes" chooser hands its files to the same filter and
 * load).
 */
class CopiesJobsTest {

	@TempDir
	static Path home;
	@TempDir
	static Path photos;

	static ProgramRun run;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n");
		run.start("--debug=stubs/data");
		waitFor(() -> view() instanceof CatalogueView && shownTexts().contains("FOTOGRAFÍA"));
	}

	@AfterAll
	static void stop() {
		if (run != null) run.close();
	}

	/** A JPEG of this size in the folder (made once). */
	static File jpeg(Path folder, String name, int width, int height) throws Exception {
		File file = folder.resolve(name).toFile();
		if (!file.exists()) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
			}
			ImageIO.write(image, "jpg", file);
		}
		return file;
	}

	/** The JPEG with an EXIF segment holding only this orientation (1-8), put after its start marker. */
	static File exif(File jpeg, int orientation) throws Exception {
		byte[] data = Files.readAllBytes(jpeg.toPath());
		java.nio.ByteBuffer app1 = java.nio.ByteBuffer.allocate(36).putShort((short) 0xFFE1).putShort((short) 34)
				.put("Exif\0\0MM\0*".getBytes(StandardCharsets.ISO_8859_1)).putInt(8).putShort((short) 1)
				.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
		try (java.io.OutputStream out = Files.newOutputStream(jpeg.toPath())) {
			out.write(data, 0, 2);
			out.write(app1.array());
			out.write(data, 2, data.length - 2);
		}
		return jpeg;
	}

	/** A PDF of so many pages in the folder. */
	static File pdf(Path folder, String name, int pages) throws Exception {
		File file = folder.resolve(name).toFile();
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) document.addPage(new PDPage());
			document.save(file);
		}
		return file;
	}

	static Path folder(String name) throws Exception {
		return Files.createDirectories(photos.resolve(name));
	}

	/** The current copies view's thumbnails, in panel order. */
	static List<FXThumbnail> thumbnails() throws Exception {
		return onFx(() -> ((CopiesView) app().getCurrentView()).getThumbnailList());
	}

	/** Drops the files on the copies view (its empty-panel box or its thumbnails) and waits for them. */
	static void drop(List<File> files, int thumbnailsAfter) throws Exception {
		Node target = find(Node.class, n -> "no-images-box".equals(n.getId()) && n.getScene() != null);
		if (target == null) target = find(Node.class, n -> "thumbnails-scroll".equals(n.getId()));
		dropFiles(target, files);
		waitFor(() -> {
			String dialog = dialogTexts();
			return dialog.isEmpty() ? thumbnails().size() == thumbnailsAfter : !dialog.contains("ESPERA, POR FAVOR");
		});
		waitFx();
	}

	static String total() throws Exception {
		return find(Label.class, l -> "copies-total-label".equals(l.getId())).getText();
	}

	static String names() throws Exception {
		return thumbnails().stream().map(FXThumbnail::getName).collect(Collectors.joining(","));
	}

	static String cartLac() throws Exception {
		return Files.readString(home.resolve("orders/cart/order.lac"), StandardCharsets.ISO_8859_1);
	}

	/** Photos dropped on the empty view become thumbnails; a second photo of the same name is refused. */
	@Test
	void j21AddPhotos() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		assertTrue(view() instanceof CopiesView);
		File a = jpeg(photos, "playa.jpg", 1200, 800);
		File b = jpeg(photos, "retrato.jpg", 600, 900);
		File c = jpeg(photos, "campo.jpeg", 1000, 1000);
		drop(List.of(a, b, c), 3);
		assertEquals("playa.jpg,retrato.jpg,campo.jpeg", names());
		assertEquals("Total: 3", total());

		drop(List.of(jpeg(folder("otra"), "playa.jpg", 800, 1200)), 3);
		String dialog = answer("Aceptar");
		assertTrue(dialog.contains("YA EXISTE UN FICHERO CON NOMBRE \"PLAYA.JPG\""), dialog);
		assertEquals("playa.jpg,retrato.jpg,campo.jpeg", names());
	}

	/** Select, +/- copies, copies to the selection, borders, framing, zoom, reorder, remove. */
	@Test
	void j22ManageThumbnails() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		drop(List.of(jpeg(photos, "playa.jpg", 1200, 800), jpeg(photos, "retrato.jpg", 600, 900),
				jpeg(photos, "campo.jpeg", 1000, 1000)), 3);
		List<FXThumbnail> thumbs = thumbnails();
		FXThumbnail playa = thumbs.get(0), retrato = thumbs.get(1), campo = thumbs.get(2);

		press(find(retrato, javafx.scene.control.Button.class, b -> "+".equals(b.getText())));
		press(find(retrato, javafx.scene.control.Button.class, b -> "+".equals(b.getText())));
		press(find(playa, javafx.scene.control.Button.class, b -> "-".equals(b.getText())));
		waitFx();
		assertEquals(3, retrato.getCopies());
		assertEquals(1, playa.getCopies());
		assertEquals("Total: 5", total());

		// copies to the selection (Ctrl+click selects several)
		click(playa, true);
		click(campo, true);
		waitFx();
		Spinner<?> spinner = find(Spinner.class, s -> "set-copies-spinner".equals(s.getId()));
		onFx(() -> {
			spinner.increment(3);
			return null;
		});
		press("set-copies-button");
		waitFx();
		assertEquals(List.of(4, 3, 4), thumbnails().stream().map(FXThumbnail::getCopies).collect(Collectors.toList()));
		assertEquals("Total: 11", total());

		// borders and framing on the selection only
		press("set-border-black-wide");
		waitFx();
		assertTrue(playa.getBordersSize() != null && campo.getBordersSize() != null && retrato.getBordersSize() == null);
		javafx.scene.control.RadioButton fit = find(javafx.scene.control.RadioButton.class, r -> "Encajar".equals(r.getText()));
		press(fit);
		waitFx();
		assertNull(playa.getCrop());
		assertNull(campo.getCrop());
		assertTrue(retrato.getCrop() != null);

		// zoom
		press(find(find(FXSlider.class, s -> true), javafx.scene.control.Button.class, b -> " + ".equals(b.getText())));
		waitFx();
		assertEquals(360.0, retrato.getSize()[0]);

		// reorder: playa dragged onto campo
		onFx(() -> {
			Dragboard board = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
					com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent content = new ClipboardContent();
			content.putString(playa.getId());
			board.setContent(content);
			Event.fireEvent(campo, new DragEvent(DragEvent.DRAG_DROPPED, board, 1, 1, 1, 1, TransferMode.MOVE, playa, campo, null));
			return null;
		});
		waitFx();
		assertEquals("campo.jpeg,retrato.jpg,playa.jpg", names());

		// remove the selection, after confirming
		press("rmv-button");
		String dialog = answer("SÍ");
		assertTrue(dialog.contains("LAS IMÁGENES SELECCIONADAS"), dialog);
		assertEquals("retrato.jpg", names());
		assertEquals("Total: 3", total());

		// a plain click selects once the double-click delay has passed; the delay's thread then ends
		long idle = delayThreads();
		click(retrato, javafx.scene.input.MouseButton.PRIMARY);
		waitFor(retrato::isSelected);
		waitFor(() -> delayThreads() == idle);
	}

	/** Threads of scheduled executors (a thumbnail's click delay). */
	static long delayThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> java.util.Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
	}

	/**
	 * The image editor from a thumbnail: turn, flip the crop, next, GUARDAR back to the
	 * thumbnails (photos named with characters a URL escapes).
	 */
	@Test
	void j23ImageEditor() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		drop(List.of(jpeg(photos, "nieve #1.jpeg", 1600, 900), jpeg(photos, "retrato 100%.jpg", 600, 900)), 2);
		CopiesView copies = (CopiesView) view();
		FXThumbnail nieve = thumbnails().get(0), retrato = thumbnails().get(1);

		assertTrue(onFx(() -> find(nieve, javafx.scene.control.Button.class, b -> "E".equals(b.getText())).isVisible()), "a .jpeg can be edited");
		press(find(nieve, javafx.scene.control.Button.class, b -> "E".equals(b.getText())));
		waitFor(() -> view() instanceof ImageEditorView && shownTexts().contains("EDITANDO IMAGEN: NIEVE #1.JPEG"));
		Thread.sleep(500);
		press("image-editor-button-cw");
		press("image-editor-button-flip");
		press("image-editor-button-next");
		waitFor(() -> shownTexts().contains("EDITANDO IMAGEN: RETRATO 100%.JPG"));
		Thread.sleep(500);
		assertTrue(find(javafx.scene.control.Button.class, b -> "image-editor-button-next".equals(b.getId())).isDisabled(),
				"no next image after the last one");
		press("image-editor-button-ccw");
		press("image-editor-button-ok");
		waitFor(() -> view() == copies);

		assertEquals(90, nieve.getRotation());
		// the flipped crop is upright: 2:3 of the 1600x900 photo
		double ratio = nieve.getCrop().getWidth() * 1600 / (nieve.getCrop().getHeight() * 900);
		assertEquals(2.0 / 3, ratio, 0.02);
		assertEquals(-90, retrato.getRotation());
	}

	/**
	 * A landscape photo stored turned (EXIF orientation 3, 6 and 8) keeps its turn on the
	 * 15x10 paper in its thumbnail, the image editor and the LAC.
	 */
	@Test
	void j22ExifOrientation() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		drop(List.of(exif(jpeg(photos, "giro3.jpg", 1200, 800), 3), exif(jpeg(photos, "giro6.jpg", 800, 1200), 6),
				exif(jpeg(photos, "giro8.jpg", 800, 1200), 8)), 3);
		List<Integer> turns = List.of(180, 90, -90);
		assertEquals(turns, thumbnails().stream().map(FXThumbnail::getRotation).collect(Collectors.toList()));
		press(find(thumbnails().get(0), javafx.scene.control.Button.class, b -> "E".equals(b.getText())));
		for (int i = 0; i < 3; i++) {
			int turn = turns.get(i);
			waitFor(() -> view() instanceof ImageEditorView editor && editor.getRotation() == turn ? true : null);
			if (i < 2) press("image-editor-button-next");
		}
		press("image-editor-button-ok");
		waitFor(() -> view() instanceof CopiesView);
		waitFx();
		assertEquals(turns, thumbnails().stream().map(FXThumbnail::getRotation).collect(Collectors.toList()));
		next();
		String lac = waitFor(() -> view() instanceof CartView && cartLac().contains("giro3") ? cartLac() : null);
		Matcher files = Pattern.compile("1_NAME=P\\d+_COPIES_giro3\\.jpg\\R[^\\[]*").matcher(lac);
		assertTrue(files.find(), lac);
		assertTrue(files.group().contains("1_ROTATION=180") && files.group().contains("2_ROTATION=90")
				&& files.group().contains("3_ROTATION=-90"), files.group());
	}

	/**
	 * Reopened from the cart, a photo stored fitted (no crop) shows Encajar and takes a crop
	 * from Rellenar; a photo stored with a crop keeps it.
	 */
	@Test
	void j22FitReopened() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		drop(List.of(jpeg(photos, "encaje.jpg", 1200, 700), jpeg(photos, "relleno.jpg", 1200, 700)), 2);
		click(thumbnails().get(0), true);
		waitFx();
		press("Encajar");
		next();
		String stored = waitFor(() -> view() instanceof CartView && cartLac().contains("encaje") ? cartLac() : null);
		Matcher files = Pattern.compile("1_NAME=P\\d+_COPIES_encaje\\.jpg\\R1_COPIES=1\\R1_BORDER=DEF\\R2_NAME=.*\\R2_COPIES=1\\R(2_CROP=.*)\\R").matcher(stored);
		assertTrue(files.find(), stored);
		String kept = files.group(1);

		List<Node> edits = find(n -> n.getStyleClass().contains("edit-button"));
		press(edits.get(edits.size() - 1));
		waitView(OptionsView.class);
		next();
		waitFor(() -> view() instanceof CopiesView && thumbnails().size() == 2 ? true : null);
		click(thumbnails().get(0), true);
		waitFx();
		assertTrue(find(javafx.scene.control.RadioButton.class, r -> "Encajar".equals(r.getText())).isSelected());
		press("Rellenar");
		next();
		String lac = waitFor(() -> view() instanceof CartView && Pattern.compile("encaje\\.jpg\\R1_COPIES=1\\R1_CROP=").matcher(cartLac()).find() ? cartLac() : null);
		assertTrue(lac.contains(kept), lac);
	}

	/** Next copies the photos into cart/ under the product's prefix and stores copies, crop, rotation and border. */
	@Test
	void j24Next() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		drop(List.of(jpeg(photos, "playa.jpg", 1200, 800), jpeg(photos, "retrato.jpg", 600, 900)), 2);
		FXThumbnail playa = thumbnails().get(0), retrato = thumbnails().get(1);
		press(find(retrato, javafx.scene.control.Button.class, b -> "+".equals(b.getText())));
		click(playa, true);
		waitFx();
		press("set-border-white-thin");
		press(find(retrato, javafx.scene.control.Button.class, b -> "E".equals(b.getText())));
		waitFor(() -> view() instanceof ImageEditorView);
		Thread.sleep(500);
		press("image-editor-button-cw");
		press("image-editor-button-cw");
		press("image-editor-button-ok");
		waitFor(() -> view() instanceof CopiesView);
		waitFx();
		next();
		waitFor(() -> view() instanceof CartView);
		waitFx();

		String lac = cartLac();
		Matcher files = Pattern.compile("\\[Files<(P\\d+)_COPIES>\\]\\R1_NAME=\\1_COPIES_playa\\.jpg\\R1_COPIES=1\\R1_CROP=[0-9.E;-]+\\R"
				+ "1_BORDER=16777215\\R2_NAME=\\1_COPIES_retrato\\.jpg\\R2_COPIES=2\\R2_CROP=0\\.0;0\\.0;1\\.0;1\\.0\\R"
				+ "2_ROTATION=180\\R2_BORDER=DEF\\R").matcher(lac);
		assertTrue(files.find(), lac);
		String prefix = files.group(1);
		assertTrue(Pattern.compile("COPIES=" + prefix + "_COPIES\\RNUMCOPIES=3\\R").matcher(lac).find(), lac);
		File cart = home.resolve("orders/cart").toFile();
		assertEquals(Files.size(photos.resolve("playa.jpg")), new File(cart, prefix + "_COPIES_playa.jpg").length());
		assertTrue(new File(cart, prefix + "_COPIES_retrato.jpg").isFile());
		// the same LAC went to the web service for the bill
		synchronized (run.calls) {
			assertTrue(run.calls.stream().anyMatch(c -> c.startsWith("atlbilling.php") && c.contains(prefix + "_COPIES_retrato.jpg")), run.calls.toString());
		}
	}
}
