package com.allerel.atlmanager3d.app;

import static com.allerel.atlmanager3d.ProgramRun.*;
import static com.allerel.atlmanager3d.app.CopiesJobsTest.jpeg;
import static com.allerel.atlmanager3d.app.CopiesJobsTest.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.utils.jfx.FXThumbnail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the copies editor jobs rest on, through the program (debug and admin mode): duplicate
 * names and file types, PDFs, the copy check of the editor's limits, the border ids stored in the
 * LAC, actions without a selection, a photo that cannot be saved.
 */
class CopiesRulesTest {

	@TempDir
	static Path home;
	@TempDir
	static Path photos;

	static ProgramRun run;

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (xvfb-run)");
		run = new ProgramRun(home).config("USER_CODE=100001\nUSER_PASS=luz2024\nDISABLE_FIRSTORDER_MESSAGE=true\n");
		run.start("--debug=stubs/data", "--admin");
		waitFor(() -> view() instanceof CatalogueView && shownTexts().contains("FOTOGRAFÍA"));
	}

	@AfterAll
	static void stop() {
		if (run != null) run.close();
	}

	static File photo(String folder, String name) throws Exception {
		return jpeg(Files.createDirectories(photos.resolve(folder)), name, 1200, 800);
	}

	static String names() throws Exception {
		return CopiesJobsTest.names();
	}

	static String lac() throws Exception {
		return Files.readString(home.resolve("orders/cart/order.lac"), StandardCharsets.ISO_8859_1);
	}

	/** The Files section of the LAC for the product whose first photo has this name: prefix and lines. */
	static Matcher filesOf(String firstPhoto) throws Exception {
		Matcher section = Pattern.compile("\\[Files<(P\\d+)_COPIES>\\]\\R1_NAME=\\1_COPIES_" + Pattern.quote(firstPhoto) + "\\R((?:\\d+_\\w+=.*\\R)*)")
				.matcher(lac());
		assertTrue(section.find(), lac());
		return section;
	}

	static void toCart() throws Exception {
		next();
		waitFor(() -> view() instanceof CartView);
		waitFx();
	}

	/**
	 * Duplicate names are refused: in one drop, against the panel, and against the photos of a
	 * reopened product, which come back with their copies and crop.
	 */
	@Test
	void duplicateNamesRefused() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		File mar = photo("uno", "mar.jpg");
		CopiesJobsTest.drop(List.of(mar, photo("dos", "mar.jpg"), photo("uno", "rio.jpg")), 2);
		assertTrue(answer("Aceptar").contains("\"MAR.JPG\""));
		waitFx();
		assertEquals("mar.jpg,rio.jpg", names());
		press(find(CopiesJobsTest.thumbnails().get(0), javafx.scene.control.Button.class, b -> "+".equals(b.getText())));
		waitFx();
		javafx.scene.shape.Rectangle crop = CopiesJobsTest.thumbnails().get(0).getCrop();
		toCart();
		String prefix = filesOf("mar.jpg").group(1);

		// reopen it from the cart: the photos come back from cart/ under their own names
		List<Button> edits = new ArrayList<>();
		find(Button.class, b -> {
			if (b.getStyleClass().contains("edit-button") || b.getStyleClass().contains("edit-button-text")) edits.add(b);
			return false;
		});
		press(edits.get(edits.size() - 1));
		waitFor(() -> view() instanceof OptionsView);
		waitFx();
		next();
		waitFor(() -> view() instanceof CopiesView && CopiesJobsTest.thumbnails().size() == 2);
		waitFx();
		assertEquals("mar.jpg,rio.jpg", names());
		FXThumbnail reloaded = CopiesJobsTest.thumbnails().get(0);
		assertEquals(2, reloaded.getCopies());
		assertEquals(crop.getY(), reloaded.getCrop().getY(), 1e-9);
		assertEquals(crop.getHeight(), reloaded.getCrop().getHeight(), 1e-9);
		CopiesJobsTest.drop(List.of(jpeg(Files.createDirectories(photos.resolve("tres")), "mar.jpg", 800, 1200)), 2);
		assertTrue(answer("Aceptar").contains("\"MAR.JPG\""));
		waitFx();
		assertEquals("mar.jpg,rio.jpg", names());

		// removing one on the reopened product deletes its copy in cart/
		press(find(CopiesJobsTest.thumbnails().get(1), javafx.scene.control.Button.class, b -> "X".equals(b.getText())));
		waitFx();
		toCart();
		File cart = home.resolve("orders/cart").toFile();
		assertFalse(new File(cart, prefix + "_COPIES_rio.jpg").exists());
		assertEquals(mar.length(), new File(cart, prefix + "_COPIES_mar.jpg").length());
		assertFalse(filesOf("mar.jpg").group(2).contains("2_NAME"), lac());
	}

	/** A PDF: its page count is its copies, one PDF per product, no other type beside it; a JPEG panel takes no PDF. */
	@Test
	void pdfRules() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		File album = pdf(photos, "album.pdf", 3);
		File otro = pdf(photos, "otro.pdf", 2);
		File foto = photo("pdf", "foto.jpg");
		CopiesJobsTest.drop(List.of(album, foto, otro), 1);
		waitFx();
		assertEquals("album.pdf", names());
		assertEquals(3, CopiesJobsTest.thumbnails().get(0).getCopies());
		assertFalse(find(Node.class, n -> "set-adjust-box".equals(n.getId())).isVisible(), "no framing for a PDF");

		for (File more : List.of(otro, foto)) {
			CopiesJobsTest.drop(List.of(more), 1);
			assertTrue(answer("Aceptar").contains("SÓLO SE PUEDE AÑADIR UN FICHERO PDF"));
		}
		assertEquals("album.pdf", names());
		toCart();
		Matcher files = filesOf("album.pdf");
		assertTrue(files.group(2).startsWith("1_COPIES=3"), files.group());
		assertTrue(new File(home.resolve("orders/cart").toFile(), files.group(1) + "_COPIES_album.pdf").isFile());

		openProduct("Fotografía", "Copias 10x15");
		CopiesJobsTest.drop(List.of(foto), 1);
		CopiesJobsTest.drop(List.of(album), 1);
		waitFx();
		assertEquals("", dialogTexts());
		assertEquals("foto.jpg", names());
	}

	/** Next checks the editor's limits in order (min copies, max copies, step, min files, max files); Cancelar stays, Continuar saves. */
	@Test
	void copyCheck() throws Exception {
		// PRUEBA_COPIAS_9X13: minCopies 2, maxCopies 10, stepCopies 2, minFiles 2, maxFiles 4, default border WHITE
		openProduct("Fotografía", "Copias 9x13");
		CopiesView copies = (CopiesView) view();
		Spinner<Integer> spinner = find(Spinner.class, s -> "set-copies-spinner".equals(s.getId()));
		CopiesJobsTest.drop(List.of(photo("check", "a.jpg")), 1);
		click(CopiesJobsTest.thumbnails().get(0), true);
		// (with more than one file required, the thumbnails have no +/- buttons: copies go by the spinner)
		Object[][] steps = {{"AL MENOS 2 COPIAS", 2}, {"AL MENOS 2 ARCHIVOS", "b.jpg"}, {"MÚLTIPLO DE 2", 10}, {"COMO MÁXIMO 10 COPIAS", null}};
		for (Object[] step : steps) {
			next();
			answer("Cancelar");
			assertTrue(view() == copies);
			if (step[1] instanceof Integer) {
				onFx(() -> {
					spinner.getValueFactory().setValue((Integer) step[1]);
					return null;
				});
				press("set-copies-button");
			} else if (step[1] != null) {
				CopiesJobsTest.drop(List.of(photo("check", (String) step[1])), 2);
			}
			waitFx();
		}

		CopiesJobsTest.drop(List.of(photo("check", "c.jpg"), photo("check", "d.jpg"), photo("check", "e.jpg")), 5);
		press("select-all-button");
		onFx(() -> {
			spinner.getValueFactory().setValue(2);
			return null;
		});
		press("set-copies-button");
		waitFx();
		next();
		answer("Continuar");
		waitFor(() -> view() instanceof CartView);
		waitFx();
		String files = filesOf("a.jpg").group();
		for (int i = 1; i <= 5; i++) {
			assertTrue(files.contains(i + "_COPIES=2") && files.contains(i + "_BORDER=WHITE"), files);
		}
	}

	/** Automatic framing fills a photo that loses little to the print's shape and fits one that would lose more than 15 %. */
	@Test
	void automaticFraming() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		Path folder = Files.createDirectories(photos.resolve("encuadre"));
		// 1200x850 loses about 6 % to 3:2, a square 33 %
		CopiesJobsTest.drop(List.of(jpeg(folder, "casi.jpg", 1200, 850), jpeg(folder, "cuadrada.jpg", 1000, 1000)), 2);
		press("select-all-button");
		for (String mode : new String[] {"Encajar", "Automático"}) {
			RadioButton button = find(RadioButton.class, r -> mode.equals(r.getText()));
			press(button);
			waitFx();
		}
		List<FXThumbnail> thumbs = CopiesJobsTest.thumbnails();
		assertEquals(850.0 / 800, 1 / thumbs.get(0).getCrop().getHeight(), 0.01, "casi.jpg filled to 3:2");
		assertNull(thumbs.get(1).getCrop(), "cuadrada.jpg fitted, not cut");
	}

	/** Each border choice is stored in the LAC under its own id. */
	@Test
	void bordersStoredById() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		String[] buttons = {"set-border-none", "set-border-white-thin", "set-border-white-wide", "set-border-black-thin", "set-border-black-wide"};
		List<File> files = new ArrayList<>();
		for (int i = 0; i < buttons.length; i++) files.add(photo("bordes", "b" + i + ".jpg"));
		CopiesJobsTest.drop(files, buttons.length);
		List<FXThumbnail> thumbs = CopiesJobsTest.thumbnails();
		for (int i = 0; i < buttons.length; i++) {
			press("select-none-button");
			click(thumbs.get(i), true);
			waitFx();
			press(buttons[i]);
			waitFx();
		}
		toCart();
		String section = filesOf("b0.jpg").group(2);
		List<String> borders = section.lines().filter(l -> l.matches("\\d+_BORDER=.*")).map(l -> l.substring(l.indexOf('=') + 1))
				.collect(Collectors.toList());
		assertEquals(List.of("DEF", "16777215", "WHITE", "0", "BLACK"), borders, section);
	}

	/** Copies, borders and framing without a selection tell the user and change nothing; removing without a selection asks about all photos. */
	@Test
	void actionsWithoutSelection() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		CopiesJobsTest.drop(List.of(photo("sel", "x.jpg"), photo("sel", "y.jpg")), 2);
		press("set-copies-button");
		assertTrue(answer("Aceptar").contains("NÚMERO DE COPIAS"));
		RadioButton black = find(RadioButton.class, r -> "set-border-black-thin".equals(r.getId()));
		press(black);
		assertTrue(answer("Continuar").contains("LOS BORDES"));
		assertFalse(black.isSelected());
		RadioButton fit = find(RadioButton.class, r -> "Encajar".equals(r.getText()));
		press(fit);
		assertTrue(answer("Continuar").contains("EL ENCUADRE"));
		assertFalse(fit.isSelected());
		for (FXThumbnail thumb : CopiesJobsTest.thumbnails()) {
			assertEquals(1, thumb.getCopies());
			assertNull(thumb.getBordersSize());
			assertTrue(thumb.getCrop() != null);
		}

		press("rmv-button");
		assertTrue(answer("NO").contains("TODAS LAS IMÁGENES"));
		assertEquals("x.jpg,y.jpg", names());
		press("rmv-button");
		answer("SÍ");
		assertEquals("", names());
		assertTrue(find(Node.class, n -> "no-images-box".equals(n.getId())) != null);
	}

	/** An empty photo file stops next with its name and the size error; the view stays. */
	@Test
	void emptyPhotoNotSaved() throws Exception {
		openProduct("Fotografía", "Copias 10x15");
		CopiesView copies = (CopiesView) view();
		File empty = Files.createFile(Files.createDirectories(photos.resolve("vacia")).resolve("vacia.jpg")).toFile();
		CopiesJobsTest.drop(List.of(photo("vacia", "buena.jpg"), empty), 2);
		next();
		assertTrue(answer("").contains("VACIA.JPG (TAMAÑO 0 KB)."));
		assertTrue(view() == copies);
	}
}
